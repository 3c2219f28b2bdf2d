package com.callarex.suara.masteran.burung.murai.batu.terbaik;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

final class ThemeUtils {

    // Sorted by attribute id, as obtainStyledAttributes needs
    private static final int[] TOOLBAR_ATTRS = {
        android.R.attr.textColorSecondary, android.R.attr.background, R.attr.titleTextColor
    };

    private ThemeUtils() {
    }

    // The resource an attribute of the theme refers to, or 0 when it doesn't resolve
    static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    // The colour of a theme attribute
    static int getColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    // The toolbar colours of a style
    static TypedArray loadStyle(Context context, int styleRes) {
        return context.obtainStyledAttributes(styleRes, TOOLBAR_ATTRS);
    }

    static int getSecondaryColor(TypedArray style, int fallbackColor) {
        return style.getColor(0, fallbackColor);
    }

    static int getBackgroundColor(TypedArray style) {
        return style.getColor(1, Color.WHITE);
    }

    static int getTitleColor(TypedArray style) {
        return style.getColor(2, Color.WHITE);
    }
}
