package com.callarex.suara.masteran.burung.murai.batu.terbaik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for the app's services under Robolectric, which runs none by itself:
 * one live instance per service class, each recorded start delivered to its onStartCommand, and
 * each bind answered with the live instance's own binder.
 */
final class ServiceHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> live = new HashMap<>();
    private int startId;

    // The intents the activity binds with; Robolectric records a bind like a start
    private final Intent playerBind = new Intent("com.callarex.suara.masteran.burung.murai.batu.terbaik.audio.action.START", null, app, AudioService.class);
    private final Intent cacheBind = new Intent(app, AudioCacheService.class);

    ServiceHost() {
        // The support library keeps one LocalBroadcastManager per process: drop the receivers
        // that screens of earlier tests left registered
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        bind(playerBind);
        bind(cacheBind);
        // playTrackAt binds with its play intent while the player is not bound
        bind(new Intent("com.callarex.suara.masteran.burung.murai.batu.terbaik.audio.action.PLAY", null, app, AudioService.class));
    }

    private void bind(Intent intent) {
        Class<? extends Service> serviceClass = AudioCacheService.class.getName().equals(intent.getComponent().getClassName())
            ? AudioCacheService.class : AudioService.class;
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
            service(serviceClass).onBind(intent));
    }

    // The live instance of a service, created on first use
    <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = live.get(serviceClass);
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            live.put(serviceClass, controller);
        }
        return serviceClass.cast(controller.get());
    }

    // Delivers every recorded start to its service, until none is left
    void deliver() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            if (intent.filterEquals(playerBind) || intent.filterEquals(cacheBind)) {
                continue;
            }
            try {
                Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(serviceClass).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // Delivers starts and runs the main looper until done, for work on the services' own threads
    void settle(BooleanSupplier done, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        deliver();
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not settled in " + timeoutMillis + " ms");
            }
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            deliver();
        }
    }

    void destroy() {
        for (ServiceController<? extends Service> controller : live.values()) {
            controller.destroy();
        }
        live.clear();
    }
}
