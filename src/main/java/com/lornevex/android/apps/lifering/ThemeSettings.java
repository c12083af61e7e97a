package com.lornevex.android.apps.lifering;

import android.content.Context;
import android.graphics.Typeface;

import androidx.core.content.ContextCompat;

/**
 * The colours and sizes of the app's theme, read from its resources.
 */
public class ThemeSettings {

    private ThemeSettings(Context context) {
        backgroundColor = ContextCompat.getColor(context, R.color.theme_background);
        textColor = ContextCompat.getColor(context, R.color.theme_text);
        selectedBackgroundColor = ContextCompat.getColor(context, R.color.theme_selected_background);
        selectedTextColor = ContextCompat.getColor(context, R.color.theme_selected_text);
    }

    public static ThemeSettings forContext(Context context) {
        return new ThemeSettings(context);
    }

    public final int backgroundColor;
    public final int textColor;
    public final int selectedBackgroundColor;
    public final int selectedTextColor;

    public Typeface getTypeface(Context context) {
        return Typeface.DEFAULT;
    }

    public Typeface getSelectedTypeface(Context context) {
        return Typeface.DEFAULT_BOLD;
    }
}
