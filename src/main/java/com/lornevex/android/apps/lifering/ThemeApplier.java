/*
 * Colours an AppCompat screen's status bar with the theme's dark primary colour and its action bar
 * with the primary colour.
 */
package com.lornevex.android.apps.lifering;

import android.graphics.drawable.ColorDrawable;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Colours a screen's status bar and action bar as ThemeSettings says.
 */
public final class ThemeApplier {

    private ThemeApplier() {
    }

    public static void apply(AppCompatActivity activity) {
        ThemeSettings theme = ThemeSettings.forContext(activity);
        activity.getWindow().setStatusBarColor(theme.primaryDarkColor);
        ActionBar bar = activity.getSupportActionBar();
        // A screen without a support action bar gets only its status bar coloured.
        if (bar != null) {
            bar.setBackgroundDrawable(new ColorDrawable(theme.primaryColor));
        }
    }
}
