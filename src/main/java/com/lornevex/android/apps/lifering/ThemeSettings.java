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
        H0 = res.getColor(R.color.theme_background);
        I0 = res.getColor(R.color.theme_bar);
        J0 = res.getColor(R.color.theme_card);
        K0 = res.getColor(R.color.theme_text);
        L0 = res.getColor(R.color.theme_text_secondary);
        M0 = res.getColor(R.color.theme_accent);
        N0 = res.getColor(R.color.theme_available);
        O0 = res.getColor(R.color.theme_unavailable);
        P0 = res.getColor(R.color.theme_missed);
        Q0 = res.getColor(R.color.theme_stroke);
        R0 = res.getColor(R.color.theme_selected);
        S0 = res.getColor(R.color.theme_initials);
        T0 = res.getColor(R.color.theme_disabled);
        J1 = res.getInteger(R.integer.theme_title_text_size);
        K1 = res.getInteger(R.integer.theme_name_text_size);
        L1 = res.getInteger(R.integer.theme_body_text_size);
        M1 = res.getInteger(R.integer.theme_caption_text_size);
        N1 = res.getInteger(R.integer.theme_corner_radius);
    }

    public static ThemeSettings forContext(Context context) {
        return new ThemeSettings(context);
    }

    /** A dark theme: the bars get light icons. */
    public final boolean dark;
    private final boolean monospace;

    /** Colours: screen, top bar, card, text, secondary text, accent, can call, can't call, missed, outline, selected, initials, disabled. */
    public final int H0, I0, J0, K0, L0, M0, N0, O0, P0, Q0, R0, S0, T0;
    /** Text sizes in sp (title, name, body, caption) and the corner radius in dp. */
    public final float J1, K1, L1, M1, N1;

    /** Texts are set in a monospace face. */
    public boolean isMonospace() {
        return monospace;
    }
}
