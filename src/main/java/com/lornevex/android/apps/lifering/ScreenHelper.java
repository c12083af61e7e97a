package com.lornevex.android.apps.lifering;

import android.app.Activity;

/**
 * Gives a screen the theme's look.
 */
public final class ScreenHelper {

    private ScreenHelper() {
    }

    /** Paints the screen's background in the theme's colour. */
    public static void apply(Activity activity) {
        activity.getWindow().getDecorView().setBackgroundColor(ThemeSettings.forContext(activity).backgroundColor);
    }
}
