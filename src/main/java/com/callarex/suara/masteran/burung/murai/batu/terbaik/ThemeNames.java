package com.callarex.suara.masteran.burung.murai.batu.terbaik;

import android.content.Context;

/**
 * Names of the app's themes. The app has one theme, named after the app.
 */
final class ThemeNames {

    private ThemeNames() {
    }

    static int getThemeIndex(Context context) {
        return 0;
    }

    static String getThemeName(Context context, int themeIndex) {
        return context.getString(R.string.app_name);
    }
}
