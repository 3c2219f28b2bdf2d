package com.callarex.suara.masteran.burung.murai.batu.terbaik;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.ForType;

/**
 * Gives activities Android's own managed dialogs. Robolectric's ShadowActivity keeps them in a
 * map of its own, where removeDialog does not dismiss, a dialog shown again is not prepared
 * again, and none is restored after a rotation.
 */
@Implements(Activity.class)
public class ManagedDialogsShadow extends ShadowActivity {

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Direct.class, realActivity).showDialog(id, args);
    }

    @Implementation
    protected void dismissDialog(int id) {
        reflector(Direct.class, realActivity).dismissDialog(id);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(Direct.class, realActivity).removeDialog(id);
    }

    @ForType(value = Activity.class, direct = true)
    interface Direct {

        boolean showDialog(int id, Bundle args);

        void dismissDialog(int id);

        void removeDialog(int id);
    }
}
