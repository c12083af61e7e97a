package com.lornevex.android.apps.lifering;

import android.content.Context;
import android.content.res.Resources;

/**
 * The colours and sizes of the app's theme, read from its resources.
 */
public class ThemeSettings {

    private ThemeSettings(Context context) {
        Resources res = context.getResources();
        dark = res.getBoolean(R.bool.theme_dark);
        monospace = res.getBoolean(R.bool.theme_monospace);
        textColor = res.getColor(R.color.theme_text);
        hintColor = res.getColor(R.color.theme_hint);
        barColor = res.getColor(R.color.theme_bar);
        accentColor = res.getColor(R.color.theme_accent);
        buttonColor = res.getColor(R.color.theme_button);
        borderColor = res.getColor(R.color.theme_border);
        highlightColor = res.getColor(R.color.theme_highlight);
        highlightTextColor = res.getColor(R.color.theme_highlight_text);
        panelColor = res.getColor(R.color.theme_panel);
        footerColor = res.getColor(R.color.theme_footer);
        buttonCornerRadius = res.getInteger(R.integer.theme_button_corner_radius);
        panelCornerRadius = res.getInteger(R.integer.theme_panel_corner_radius);
        buttonTextSize = res.getInteger(R.integer.theme_button_text_size);
        titleTextSize = res.getInteger(R.integer.theme_title_text_size);
        inputTextSize = res.getInteger(R.integer.theme_input_text_size);
    }

    public static ThemeSettings forContext(Context context) {
        return new ThemeSettings(context);
    }

    public final boolean dark;
    private final boolean monospace;
    public final int textColor;
    public final int hintColor;
    public final int barColor;
    public final int accentColor;
    public final int buttonColor;
    public final int borderColor;
    public final int highlightColor;
    public final int highlightTextColor;
    public final int panelColor;
    public final int footerColor;
    /** Corner radii in dp. */
    public final float buttonCornerRadius;
    public final float panelCornerRadius;
    /** Text sizes in sp. */
    public final float buttonTextSize;
    public final float titleTextSize;
    public final float inputTextSize;

    public boolean isDarkTheme() {
        return dark;
    }

    public boolean isMonospace() {
        return monospace;
    }
}
