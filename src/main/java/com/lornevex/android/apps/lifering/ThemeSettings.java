package com.lornevex.android.apps.lifering;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;

import androidx.core.content.ContextCompat;

/**
 * The colours and sizes of the app's theme, read from its resources.
 */
public class ThemeSettings {

    private ThemeSettings(Context context) {
        Resources res = context.getResources();
        primaryColor = res.getColor(R.color.primary);
        primaryDarkColor = res.getColor(R.color.primary_dark);
        accentColor = res.getColor(R.color.primary);
        badgeColor = res.getColor(R.color.msg_badge);
        badgeStrokeColor = res.getColor(R.color.msg_badge_stroke);
        badgeTextColor = res.getColor(R.color.msg_badge_text);
        outgoingBubbleColor = res.getColor(R.color.msg_outgoing_bubble);
        incomingBubbleColor = res.getColor(R.color.msg_incoming_bubble);
        borderColor = res.getColor(R.color.msg_border);
        titleColor = res.getColor(R.color.msg_title);
        secondaryTextColor = res.getColor(R.color.msg_secondary_text);
        previewTextColor = res.getColor(R.color.msg_preview_text);
        iconTint = res.getColor(R.color.msg_icon_tint);
        outgoingTextColor = res.getColor(R.color.msg_outgoing_text);
        incomingTextColor = res.getColor(R.color.msg_incoming_text);
        outgoingTimeColor = res.getColor(R.color.msg_outgoing_time);
        labelColor = res.getColor(R.color.msg_label);
        labelStrokeColor = res.getColor(R.color.msg_label_stroke);
        monospace = res.getBoolean(R.bool.msg_monospace);
        titleTextSize = res.getInteger(R.integer.msg_title_text_size);
        bodyTextSize = res.getInteger(R.integer.msg_body_text_size);
        secondaryTextSize = res.getInteger(R.integer.msg_secondary_text_size);
        captionTextSize = res.getInteger(R.integer.msg_caption_text_size);
        badgeTextSize = res.getInteger(R.integer.msg_badge_text_size);
        bubbleCornerRadius = res.getInteger(R.integer.msg_bubble_corner_radius);
        bubbleStrokeWidth = res.getInteger(R.integer.msg_bubble_stroke_width);
        bubbleInset = res.getInteger(R.integer.msg_bubble_inset);
        backgroundColor = ContextCompat.getColor(context, R.color.theme_background);
        textColor = ContextCompat.getColor(context, R.color.theme_text);
        selectedBackgroundColor = ContextCompat.getColor(context, R.color.theme_selected_background);
        selectedTextColor = ContextCompat.getColor(context, R.color.theme_selected_text);
    }

    public static ThemeSettings forContext(Context context) {
        return new ThemeSettings(context);
    }

    public final int primaryColor;
    public final int primaryDarkColor;
    public final int accentColor;
    public final int badgeColor;
    public final int badgeStrokeColor;
    public final int badgeTextColor;
    public final int outgoingBubbleColor;
    public final int incomingBubbleColor;
    public final int borderColor;
    public final int titleColor;
    public final int secondaryTextColor;
    public final int previewTextColor;
    public final int iconTint;
    public final int outgoingTextColor;
    public final int incomingTextColor;
    public final int outgoingTimeColor;
    public final int labelColor;
    public final int labelStrokeColor;
    /** Text in a monospace face with square corners, rather than the default face. */
    public final boolean monospace;
    /** In sp. */
    public final float titleTextSize;
    public final float bodyTextSize;
    public final float secondaryTextSize;
    public final float captionTextSize;
    public final float badgeTextSize;
    /** In dp. */
    public final float bubbleCornerRadius;
    public final float bubbleStrokeWidth;
    public final float bubbleInset;

    public boolean usesMonospace() {
        return monospace;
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
