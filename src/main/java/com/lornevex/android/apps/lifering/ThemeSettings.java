package com.lornevex.android.apps.lifering;

import android.content.Context;

/**
 * The colours and sizes of the app's theme, read from its resources.
 */
public class ThemeSettings {

    private ThemeSettings(Context context) {
    }

    public static ThemeSettings forContext(Context context) {
        return new ThemeSettings(context);
    }
}
