/*
 * Holds the app's theme values, each read once from colour, integer and boolean resources when an
 * instance is built. Every field is final, and forContext builds a fresh instance each time, so a
 * value always reflects the resources of the context passed in. ThemeApplier takes the primary
 * colours from it and ScreenHelper the background colour.
 */
package com.lornevex.android.apps.lifering;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;

/**
 * The colours and sizes of the app's theme, read from its resources.
 */
public class ThemeSettings {

    /**
     * Reads resources in the constructor, so a missing resource id fails here rather than at use.
     * Radii, sizes and widths come from integer resources widened to float, so they only ever hold
     * whole numbers.
     */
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
        primaryColor = res.getColor(R.color.primary);
        primaryDarkColor = res.getColor(R.color.primary_dark);
        badgeColor = res.getColor(R.color.msg_badge);
        badgeStrokeColor = res.getColor(R.color.msg_badge_stroke);
        badgeTextColor = res.getColor(R.color.msg_badge_text);
        outgoingBubbleColor = res.getColor(R.color.msg_outgoing_bubble);
        incomingBubbleColor = res.getColor(R.color.msg_incoming_bubble);
        titleColor = res.getColor(R.color.msg_title);
        secondaryTextColor = res.getColor(R.color.msg_secondary_text);
        previewTextColor = res.getColor(R.color.msg_preview_text);
        iconTint = res.getColor(R.color.msg_icon_tint);
        outgoingTextColor = res.getColor(R.color.msg_outgoing_text);
        incomingTextColor = res.getColor(R.color.msg_incoming_text);
        outgoingTimeColor = res.getColor(R.color.msg_outgoing_time);
        labelColor = res.getColor(R.color.msg_label);
        labelStrokeColor = res.getColor(R.color.msg_label_stroke);
        bodyTextSize = res.getInteger(R.integer.msg_body_text_size);
        secondaryTextSize = res.getInteger(R.integer.msg_secondary_text_size);
        captionTextSize = res.getInteger(R.integer.msg_caption_text_size);
        badgeTextSize = res.getInteger(R.integer.msg_badge_text_size);
        bubbleCornerRadius = res.getInteger(R.integer.msg_bubble_corner_radius);
        bubbleStrokeWidth = res.getInteger(R.integer.msg_bubble_stroke_width);
        bubbleInset = res.getInteger(R.integer.msg_bubble_inset);
        backgroundColor = res.getColor(R.color.theme_background);
        selectedBackgroundColor = res.getColor(R.color.theme_selected_background);
        selectedTextColor = res.getColor(R.color.theme_selected_text);
        cardColor = res.getColor(R.color.theme_card);
        availableColor = res.getColor(R.color.theme_available);
        unavailableColor = res.getColor(R.color.theme_unavailable);
        missedColor = res.getColor(R.color.theme_missed);
        strokeColor = res.getColor(R.color.theme_stroke);
        selectedColor = res.getColor(R.color.theme_selected);
        initialsColor = res.getColor(R.color.theme_initials);
        disabledColor = res.getColor(R.color.theme_disabled);
        nameTextSize = res.getInteger(R.integer.theme_name_text_size);
        detailTextSize = res.getInteger(R.integer.theme_body_text_size);
        cornerRadius = res.getInteger(R.integer.theme_corner_radius);
        inputColor = res.getColor(R.color.theme_input);
        warningColor = res.getColor(R.color.theme_warning);
    }

    /**
     * Nothing is cached: each call rereads every resource, which lets a different context yield
     * its own values.
     */
    public static ThemeSettings forContext(Context context) {
        return new ThemeSettings(context);
    }

    /**
     * Read from the theme_dark boolean resource and returned by isDarkTheme.
     */
    public final boolean dark;
    /** Text in a monospace face with square corners, rather than the default face. */
    public final boolean monospace;
    /**
     * General screen colours, read from the theme_ colour resources.
     */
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
    /**
     * Used by ThemeApplier, for the action bar and the status bar respectively.
     */
    public final int primaryColor;
    public final int primaryDarkColor;
    /**
     * Message view colours, read from the msg_ colour resources.
     */
    public final int badgeColor;
    public final int badgeStrokeColor;
    public final int badgeTextColor;
    public final int outgoingBubbleColor;
    public final int incomingBubbleColor;
    public final int titleColor;
    public final int secondaryTextColor;
    public final int previewTextColor;
    public final int iconTint;
    public final int outgoingTextColor;
    public final int incomingTextColor;
    public final int outgoingTimeColor;
    public final int labelColor;
    public final int labelStrokeColor;
    /** In sp. */
    public final float bodyTextSize;
    public final float secondaryTextSize;
    public final float captionTextSize;
    public final float badgeTextSize;
    /** In dp. */
    public final float bubbleCornerRadius;
    public final float bubbleStrokeWidth;
    public final float bubbleInset;
    /**
     * ScreenHelper paints the window's decor view with this colour.
     */
    public final int backgroundColor;
    public final int selectedBackgroundColor;
    public final int selectedTextColor;
    /** Call history colours: card, can call, can't call, missed, outline, selected, initials, disabled. */
    public final int cardColor, availableColor, unavailableColor, missedColor, strokeColor, selectedColor, initialsColor, disabledColor;
    /** Call history text sizes in sp (name, body) and its corner radius in dp. */
    public final float nameTextSize, detailTextSize, cornerRadius;

    public boolean isDarkTheme() {
        return dark;
    }

    public boolean isMonospace() {
        return monospace;
    }

    /**
     * Returns the platform default face for any context; the context argument is not read.
     */
    public Typeface getTypeface(Context context) {
        return Typeface.DEFAULT;
    }

    /**
     * Returns the default bold face, whatever the context.
     */
    public Typeface getSelectedTypeface(Context context) {
        return Typeface.DEFAULT_BOLD;
    }

    /** The background of an input field, and the colour of a warning or a destructive action. */
    public final int inputColor, warningColor;
}
