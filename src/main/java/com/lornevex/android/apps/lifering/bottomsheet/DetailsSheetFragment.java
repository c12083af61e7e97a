/*
 * Builds the details bottom sheet for a selected target, which may be a ClientSession, a
 * ReportRequest or any other object, and lays it out differently for each. onCreateView inflates
 * and themes the layout, wires scrolling and the quick-action grid, shows or hides sections by
 * target type, and places child fragments into the frames; a delayed refreshActions then fills the
 * grid from the application's ClientHub commands. The shared flags expanded, hasOverflow,
 * activityShown and infoShown decide the sheet header text and toggle button through
 * updateHeaderState, and scroll changes update them through updatePanelVisibility. While resumed,
 * a main-thread handler reruns refreshActions every second for sessions, and onPause and
 * onDestroyView stop that loop.
 */
package com.lornevex.android.apps.lifering.bottomsheet;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lornevex.android.apps.lifering.Constants;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.LifeRingMain;
import com.lornevex.android.apps.lifering.R;
import com.lornevex.android.apps.lifering.ThemeSettings;
import com.lornevex.android.widget.WidgetConfig;

import app.group.model.ClientHub;
import app.group.model.ClientSession;
import app.group.model.ReportRequest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class DetailsSheetFragment extends Fragment {
    private View sortHeader;
    private View detailsTitle;
    private View bottomShade;
    /**
     * True while the activity sort header has scrolled under the top edge of the scroll view, for
     * activity targets only; the sheet header then reads "Activity" and its toggle switches the
     * sort order.
     */
    private boolean activityShown = false;
    /**
     * True while the details title has scrolled under the top edge, for session targets only; the
     * sheet header then reads "Info" and the toggle is hidden.
     */
    private boolean infoShown = false;

    /**
     * Decides every layout and action choice by its runtime type. It is set only by the
     * one-argument constructor, so an instance built with the no-argument constructor has a null
     * target and takes the branches for targets that are neither sessions nor reports.
     */
    private Object target;
    private View topShade;

    private RecyclerView actionsList;
    private ActionsAdapter actionsAdapter;
    private RecyclerView.ItemDecoration spacingDecoration;
    private NestedScrollView scrollView;
    private ImageView scrollDownArrow;

    private TextView headerText;
    private TextView toggleText;

    private View actionsTitle;
    private View actionsCard;
    /**
     * Whether the grid shows every action or only the first row; it is forced back to false
     * whenever there is no overflow.
     */
    private boolean expanded;
    /**
     * Set by refreshActions when there are more actions than grid columns; without it the Show
     * More toggle is hidden and setExpanded ignores requests.
     */
    private boolean hasOverflow;

    private TextView sortToggle;
    /**
     * Sort order shown as "Latest" or "Oldest" and passed to the ActivityFragment; toggleSort
     * flips it.
     */
    private boolean newestFirst = true;

    /**
     * Read in the poll task's finally block, so clearing it stops the loop even if a run is
     * already in progress.
     */
    private boolean polling = false;
    /**
     * Bound to the main looper so the poll task runs on the UI thread, where it may touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    // Refreshes the quick actions every second while a session is shown.
    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // The finally block reposts even after an early return or a swallowed exception, so
            // the loop keeps ticking for as long as polling is true, doing nothing for targets
            // that are not sessions.
            try {
                if (!isAdded() || getView() == null) {
                    return;
                }
                // Only session actions are refreshed periodically; report and other targets keep
                // the grid built at creation and on resume.
                if (!(target instanceof ClientSession)) {
                    return;
                }
                refreshActions();
            } catch (Exception ignored) {
            } finally {
                if (polling) {
                    handler.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Required by the fragment framework to re-instantiate the fragment; a sheet created this way
     * has no target.
     */
    public DetailsSheetFragment() {}

    public DetailsSheetFragment(Object target) {
        this.target = target;
    }

    /**
     * Truncates toward zero: 48dp at density 2.75 gives 132px, and 1dp at density 0.75 gives 0px.
     */
    private int dpToPx(float dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    private int withAlpha(int color, float alpha) {
        // Converts a 0–1 alpha to 0–255 and clamps it, keeping the RGB of the input; 0.18 becomes
        // round(45.9) = 46, and 0.42 becomes 107.
        int value = Math.max(0, Math.min(255, Math.round(alpha * 255.0f)));
        return Color.argb(value, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Maps an action key to a drawable by testing key groups in order and returning the first
     * match; an unmatched key gets the fallback, or the list icon when the fallback is 0. A null
     * key returns the fallback unchanged.
     */
    private int iconResFor(String key, int fallback) {
        if (key == null) {
            return fallback;
        }
        if ("TLEVEL".equals(key)) {
            return R.drawable.ic_action_quality;
        }
        if ("DB_NAME".equals(key) || "TRACK_NAME".equals(key)) {
            return R.drawable.ic_action_track;
        }
        if ("DB_TAMP".equals(key) || "TRACK_TAMP".equals(key) ||
            "MSG_FREETEXT".equals(key) || "SHARE_MSG".equals(key) || "SHARE_CHAT".equals(key)) {
            return R.drawable.ic_action_message;
        }
        if ("DB_PAMP".equals(key) || "TRACK_PAMP".equals(key) ||
            "MSG_PHOTO".equals(key) || "MSG_PHOTO".equals(key)) {
            return R.drawable.ic_action_photo;
        }
        if ("DB_AAMP".equals(key) || "TRACK_AAMP".equals(key) ||
            "MSG_AUDIO".equals(key)) {
            return R.drawable.ic_action_recordings;
        }
        if ("DB_MIC_AMP".equals(key)) {
            return R.drawable.ic_action_music;
        }
        if ("DB_VAMP".equals(key) || "TRACK_VAMP".equals(key) ||
            "MSG_VIDEO".equals(key) || "DIRECT_VIDEO".equals(key) || WidgetConfig.titleText.equals(key)) {
            return R.drawable.ic_action_video;
        }
        if ("DB_FAMP".equals(key) || "TRACK_FAMP".equals(key)) {
            return R.drawable.ic_action_file;
        }
        if ("DB_DELETE".equals(key) || "DEL_WBORD".equals(key)) {
            return R.drawable.ic_action_warning;
        }
        if ("TRACK_NAVIGATE".equals(key)) {
            return R.drawable.ic_action_location;
        }
        if ("TRACK_PAMP".equals(key)) {
            return R.drawable.ic_action_settings;
        }
        if ("HIST_SELECT".equals(key)) {
            return R.drawable.ic_action_view_chart;
        }
        if ("CALL".equals(key) || "MUMBLE_CALL".equals(key) ||
            "CCALL".equals(key) || "800CALL".equals(key) ||
            "CALL".equals(key)) {
            return R.drawable.ic_action_call;
        }
        if ("GROUP".equals(key) || "GROUP_ADHOC".equals(key) ||
            "GROUP_ADMIN".equals(key) || "GROUP_INVITE".equals(key) ||
            "GROUP_MY_GROUPS".equals(key)) {
            return R.drawable.ic_action_group;
        }
        // A fallback of 0 means no icon was supplied, so the generic list icon is used instead.
        return fallback == 0 ? R.drawable.ic_action_list : fallback;
    }

    /**
     * Builds one grid item for a key when the hub did not supply it. It returns null for an empty
     * key or for the voice call when isMumbleAvailable is false, so callers must skip null
     * results.
     */
    private ActionsAdapter.Item buildAction(String key, ClientHub hub) {
        if (key == null || key.length() == 0) {
            return null;
        }
        if ("MUMBLE_CALL".equals(key) && !isMumbleAvailable()) {
            return null;
        }
        String label = null;
        // The hub's label wins when it has non-blank text; otherwise a built-in short label is
        // chosen, and a key with no built-in label is shown as its raw text.
        if (hub != null && hub.labels != null) {
            label = hub.labels.get(key);
        }
        if (label == null || label.trim().length() == 0) {
            if ("DB_TAMP".equals(key) || "TRACK_TAMP".equals(key)) {
                label = "Text";
            } else if ("DB_PAMP".equals(key) || "TRACK_PAMP".equals(key)) {
                label = "Photo";
            } else if ("DB_VAMP".equals(key) || "TRACK_VAMP".equals(key)) {
                label = "Video";
            } else if ("DB_AAMP".equals(key) || "TRACK_AAMP".equals(key)) {
                label = "Audio";
            } else if ("DB_NAME".equals(key) || "TRACK_NAME".equals(key)) {
                label = "Name";
            } else if ("CALL".equals(key)) {
                label = "Call";
            } else if ("MSG_FREETEXT".equals(key)) {
                label = "Message";
            } else if ("MUMBLE_CALL".equals(key)) {
                label = "VOICE CALL";
            } else if ("TRACK_NAVIGATE".equals(key)) {
                label = "Directions";
            } else if ("SHARE_MSG".equals(key)) {
                label = "Share Msg";
            } else if ("SHARE_CHAT".equals(key)) {
                label = "Share Chat";
            } else if ("DIRECT_VIDEO".equals(key)) {
                label = "Direct Video";
            } else if ("TLEVEL".equals(key)) {
                label = "Modify";
            } else if (WidgetConfig.titleText.equals(key)) {
                label = "Stream";
            } else {
                label = key;
            }
        }
        // CALL always takes the localized string resource, overriding both the hub label and the
        // built-in "Call".
        if ("CALL".equals(key)) {
            label = getString(R.string.call_title);
        }
        Integer icon = WidgetConfig.iconResources.get(key);
        // The WidgetConfig icon for the key serves only as the fallback; iconResFor's key groups
        // take precedence, so a key in a known group such as GROUP gets the group icon even when
        // WidgetConfig lists another. With no WidgetConfig icon, the titleText key falls back to
        // the stream icon and every other key to the generic icon.
        int fallback = (icon == null || icon == 0) ? (WidgetConfig.titleText.equals(key) ? R.drawable.ic_action_stream : R.drawable.ic_action_all) : icon;
        return new ActionsAdapter.Item(key, label, iconResFor(key, fallback), false, isDeleteKey(key));
    }

    /**
     * The target is held only in a field, not in the fragment arguments.
     */
    public static DetailsSheetFragment newInstance(Object target) {
        return new DetailsSheetFragment(target);
    }

    /**
     * Reorders the items for a session that is not in track mode into a fixed sequence of eight
     * keys, dropping any item whose key is not in that sequence. Duplicates keep their first
     * occurrence. For example, source [SHARE_MSG, CALL, X] yields [CALL, SHARE_MSG].
     */
    private List<ActionsAdapter.Item> orderActions(List<ActionsAdapter.Item> source, ClientHub hub) {
        LinkedHashMap<String, ActionsAdapter.Item> byKey = new LinkedHashMap<>();
        if (source != null) {
            for (ActionsAdapter.Item item : source) {
                if (item != null && item.key != null && item.key.length() > 0 && !byKey.containsKey(item.key)) {
                    byKey.put(item.key, item);
                }
            }
        }

        List<String> order = new ArrayList<>();
        order.add("CALL");
        order.add("MSG_FREETEXT");
        order.add("MUMBLE_CALL");
        order.add("DIRECT_VIDEO");
        // The titleText key comes fifth, between direct video and directions.
        order.add(WidgetConfig.titleText);
        order.add("TRACK_NAVIGATE");
        order.add("SHARE_MSG");
        order.add("SHARE_CHAT");

        List<ActionsAdapter.Item> result = new ArrayList<>();
        for (String key : order) {
            // The voice call is skipped when isMumbleAvailable is false, even if the source list
            // contains it.
            if ("MUMBLE_CALL".equals(key) && !isMumbleAvailable()) {
                continue;
            }
            ActionsAdapter.Item item = byKey.get(key);
            // A key missing from the source is built only if the hub lists it as a command, or if
            // it is the voice call and the voice call is available.
            if (item == null) {
                if ("MUMBLE_CALL".equals(key) && isMumbleAvailable()) {
                    item = buildAction(key, hub);
                }
                if (hub != null && hub.commandNames != null && hub.commandNames.contains(key)) {
                    item = buildAction(key, hub);
                }
            }
            if (item != null) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Applies ThemeSettings colours, radii and text styles to every section of the sheet. Each
     * view lookup may return null because every helper returns early on a null view, so the layout
     * may omit any of these ids.
     */
    private void applyTheme(View root) {
        if (root == null) {
            return;
        }
        ThemeSettings theme = ThemeSettings.forContext(root.getContext());
        root.setBackgroundColor(theme.backgroundColor);

        View actionsPanel = root.findViewById(R.id.lifering_sheet_actions);
        // The actions panel rounds only its bottom corners, so it joins a header bar above it that
        // rounds only its top corners.
        applyCornerBackground(actionsPanel, theme.cardColor, theme.borderColor, theme.cornerRadius, false, false, true, true);

        View activityCard = root.findViewById(R.id.lifering_agis_android_sort_card);
        applyRoundedBackground(activityCard, theme.cardColor, theme.borderColor, theme.panelCornerRadius);

        View sortHeader = root.findViewById(R.id.lifering_agis_android_sort_header);
        if (sortHeader != null) {
            // Border colour 0 is fully transparent, so the header bar gets no visible outline.
            applyCornerBackground(sortHeader, theme.barColor, 0, theme.panelCornerRadius, true, true, false, false);
        }

        View sortPanel = root.findViewById(R.id.lifering_agis_android_sort_frame);
        if (sortPanel != null) {
            applyCornerBackground(sortPanel, theme.cardColor, 0, theme.panelCornerRadius, false, false, true, true);
        }

        View sortDivider = root.findViewById(R.id.lifering_agis_android_sort_divider);
        applyBackground(sortDivider, theme);

        View detailsCard = root.findViewById(R.id.lifering_agis_android_details_card);
        applyRoundedBackground(detailsCard, theme.cardColor, theme.borderColor, theme.cornerRadius);

        // The three detail frames get a transparent fill and stroke with square corners, so they
        // show whatever card lies behind them.
        applyRoundedBackground(root.findViewById(R.id.lifering_agis_android_details_info_frame), 0, 0, 0f);
        applyRoundedBackground(root.findViewById(R.id.lifering_agis_android_details_photos_frame), 0, 0, 0f);
        applyRoundedBackground(root.findViewById(R.id.lifering_agis_android_details_media_frame), 0, 0, 0f);
        applyRoundedBackground(root.findViewById(R.id.lifering_agis_android_reports_frame), theme.cardColor, theme.borderColor, theme.cornerRadius);
        applyRoundedBackground(root.findViewById(R.id.lifering_sheet_actions_card), theme.cardColor, theme.borderColor, theme.cornerRadius);

        applyTextStyle(root.findViewById(R.id.lifering_agis_android_details_title), theme, true);
        applyTextStyle(root.findViewById(R.id.lifering_agis_android_details_info_title), theme, true);
        applyTextStyle(root.findViewById(R.id.lifering_agis_android_details_photos_title), theme, true);
        applyTextStyle(root.findViewById(R.id.lifering_agis_android_details_media_title), theme, true);
        applyTextStyle(root.findViewById(R.id.lifering_agis_android_reports_title), theme, true);
        applyTextStyle(root.findViewById(R.id.lifering_sheet_actions_title), theme, true);
        applyTextStyle(root.findViewById(R.id.lifering_agis_android_sort_label), theme, false);

        applyTextTheme(root.findViewById(R.id.lifering_agis_android_details_info_menu), theme);
        applyTextTheme(root.findViewById(R.id.lifering_agis_android_details_photos_menu), theme);
        applyTextTheme(root.findViewById(R.id.lifering_agis_android_details_media_menu), theme);
        applyBackground(root.findViewById(R.id.lifering_agis_android_details_photos_divider), theme);
        applyBackground(root.findViewById(R.id.lifering_agis_android_details_media_divider), theme);

        TextView sortTitle = (TextView) root.findViewById(R.id.lifering_agis_android_sort_title);
        if (sortTitle != null) {
            sortTitle.setTextColor(theme.textColor);
            sortTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, theme.titleTextSize);
            sortTitle.setTypeface(theme.isMonospace() ? Typeface.MONOSPACE : Typeface.DEFAULT_BOLD);
            // A transparent fill with an accent border makes the sort title look like an outlined
            // button.
            applyRoundedBackground(sortTitle, 0, theme.accentColor, theme.buttonCornerRadius);
        }

        applyIconTheme((ImageView) root.findViewById(R.id.lifering_sheet_scroll_hint), theme);
        // When called from onCreateView before bindScroll, the shade and scroll fields are still
        // null, and these two calls do nothing; later calls from refreshActions apply them.
        applyGradients(theme);
        updateScrollArrows();
    }

    /**
     * Fills the view with a rounded rectangle; the radius is given in dp, and the stroke is 1dp
     * but never less than 1px.
     */
    private void applyRoundedBackground(View view, int color, int border, float radiusDp) {
        if (view == null) {
            return;
        }
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        drawable.setCornerRadius(dpToPx(radiusDp));
        drawable.setStroke(Math.max(1, Math.round(dpToPx(1))), border);
        view.setBackground(drawable);
    }

    private void applyCornerBackground(View view, int color, int border, float radiusDp,
                                       boolean topLeft, boolean topRight,
                                       boolean bottomRight, boolean bottomLeft) {
        if (view == null) {
            return;
        }
        float radius = dpToPx(radiusDp);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        // GradientDrawable expects eight values, an x and y radius for each corner in the order
        // top-left, top-right, bottom-right, bottom-left; an unselected corner gets 0 and stays
        // square.
        drawable.setCornerRadii(new float[]{
            topLeft ? radius : 0f, topLeft ? radius : 0f,
            topRight ? radius : 0f, topRight ? radius : 0f,
            bottomRight ? radius : 0f, bottomRight ? radius : 0f,
            bottomLeft ? radius : 0f, bottomLeft ? radius : 0f
        });
        drawable.setStroke(Math.max(1, Math.round(dpToPx(1))), border);
        view.setBackground(drawable);
    }

    /**
     * Used for dividers, which are drawn as solid blocks of the theme border colour.
     */
    private void applyBackground(View view, ThemeSettings theme) {
        if (view == null) {
            return;
        }
        view.setBackgroundColor(theme.borderColor);
    }

    /**
     * Sets alpha along with visibility, so a view that was hidden at alpha 0 returns fully opaque
     * when shown.
     */
    private void setShown(View view, boolean shown) {
        if (view == null) {
            return;
        }
        view.setVisibility(shown ? View.VISIBLE : View.GONE);
        view.setAlpha(shown ? 1f : 0f);
    }

    private void applyIconTheme(ImageView view, ThemeSettings theme) {
        if (view == null || theme == null) {
            return;
        }
        // A 999dp radius exceeds any button size, making a pill or circle; monospace themes pass
        // border colour 0 and so show no outline.
        applyRoundedBackground(view, theme.buttonColor, theme.isMonospace() ? 0 : theme.borderColor, 999f);
        view.setColorFilter(theme.accentColor);
        view.setAlpha(theme.isDarkTheme() ? 0.92f : 0.72f);
    }

    private void applyTextTheme(TextView view, ThemeSettings theme) {
        if (view == null) {
            return;
        }
        view.setTextColor(theme.titleColor);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, theme.titleTextSize);
        view.setTypeface(theme.isMonospace() ? Typeface.MONOSPACE : Typeface.DEFAULT_BOLD);
        view.setIncludeFontPadding(false);
        // Menu labels get a filled label background with 6dp corners in monospace themes and 10dp
        // corners otherwise.
        applyRoundedBackground(view, theme.labelColor, theme.borderColor, theme.isMonospace() ? 6 : 10);
    }

    private void applyTextStyle(TextView view, ThemeSettings theme, boolean active) {
        if (view == null) {
            return;
        }
        // Active titles use the highlight colour and title size; inactive ones use the body colour
        // and size.
        view.setTextColor(active ? theme.highlightTextColor : theme.textColor);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, active ? theme.titleTextSize : theme.bodyTextSize);
        view.setTypeface(theme.isMonospace() ? Typeface.MONOSPACE : Typeface.DEFAULT_BOLD);
        view.setIncludeFontPadding(false);
    }

    private void applyGradients(ThemeSettings theme) {
        if (theme == null) {
            return;
        }
        // Dark themes tint the shades with the accent colour and light themes with the text
        // colour, at stronger alphas in dark themes; for example, the dark mid alpha is 0.42,
        // which gives 107 of 255.
        int base = theme.isDarkTheme() ? theme.accentColor : theme.textColor;
        int transparent = withAlpha(base, 0f);
        int lowAlpha = withAlpha(base, theme.isDarkTheme() ? 0.18f : 0.14f);
        int midAlpha = withAlpha(base, theme.isDarkTheme() ? 0.42f : 0.30f);
        int lightTop = withAlpha(base, theme.isDarkTheme() ? 0.18f : 0.10f);
        int darkTop = withAlpha(base, theme.isDarkTheme() ? 0.42f : 0.20f);
        if (bottomShade != null) {
            // The bottom shade darkens toward the bottom edge and the top shade toward the top
            // edge, so each fades out toward the content it overlaps.
            GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{transparent, lowAlpha, midAlpha});
            bottomShade.setBackground(gradient);
        }
        if (topShade != null) {
            GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{darkTop, lightTop, transparent});
            topShade.setBackground(gradient);
        }
    }

    /**
     * Without overflow the request is ignored and the header is only refreshed. With overflow,
     * refreshActions rebuilds the visible slice, and it recomputes hasOverflow as it does so.
     */
    private void setExpanded(boolean value) {
        if (!hasOverflow) {
            expanded = false;
            updateHeaderState();
            return;
        }
        expanded = value;
        updateHeaderState();
        refreshActions();
    }

    private boolean isDeleteKey(String key) {
        return "DB_DELETE".equals(key) || "DEL_WBORD".equals(key);
    }

    /**
     * Activity targets are requests of type fixed point, location, S2S or reports; these get the
     * sortable activity list instead of the detail frames.
     */
    private boolean isSpecialItem(ReportRequest request) {
        return isFixedOrLocationOrS2S(request) || isReports(request);
    }

    /**
     * Reorders items for a track-mode session into six fixed keys and drops every other key. A
     * missing key is built only when the hub lists it as a command.
     */
    private List<ActionsAdapter.Item> orderInfoActions(List<ActionsAdapter.Item> source, ClientHub hub) {
        LinkedHashMap<String, ActionsAdapter.Item> byKey = new LinkedHashMap<>();
        if (source != null) {
            for (ActionsAdapter.Item item : source) {
                if (item != null && item.key != null && item.key.length() > 0 && !byKey.containsKey(item.key)) {
                    byKey.put(item.key, item);
                }
            }
        }
        List<String> order = new ArrayList<>();
        order.add("TLEVEL");
        order.add("TRACK_TAMP");
        order.add("TRACK_PAMP");
        order.add("SHARE_MSG");
        order.add("SHARE_CHAT");
        order.add(WidgetConfig.titleText);
        List<ActionsAdapter.Item> result = new ArrayList<>();
        for (String key : order) {
            ActionsAdapter.Item item = byKey.get(key);
            if (item == null && hub != null && hub.commandNames != null && hub.commandNames.contains(key)) {
                item = buildAction(key, hub);
            }
            if (item != null) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Shows or hides sections according to the target and resets the header flags. The activity
     * label and frame, the details title and the photos, media, info and reports views are used
     * without null checks, so the layout must provide them.
     */
    private void bindViews(View root) {
        TextView actionsTitle = root.findViewById(R.id.lifering_sheet_actions_title);
        this.actionsTitle = actionsTitle;
        actionsCard = root.findViewById(R.id.lifering_sheet_actions_card);
        sortHeader = root.findViewById(R.id.lifering_agis_android_sort_header);
        sortToggle = root.findViewById(R.id.lifering_agis_android_sort_title);
        TextView detailsTitle = root.findViewById(R.id.lifering_agis_android_details_title);
        this.detailsTitle = detailsTitle;
        View detailsCard = root.findViewById(R.id.lifering_agis_android_details_card);
        TextView infoTitle = root.findViewById(R.id.lifering_agis_android_details_info_title);
        TextView photosTitle = root.findViewById(R.id.lifering_agis_android_details_photos_title);
        TextView mediaTitle = root.findViewById(R.id.lifering_agis_android_details_media_title);
        TextView activityLabel = root.findViewById(R.id.lifering_agis_android_sort_label);
        View activityCard = root.findViewById(R.id.lifering_agis_android_sort_card);
        View activityFrame = root.findViewById(R.id.lifering_agis_android_sort_frame);
        View infoFrame = root.findViewById(R.id.lifering_agis_android_details_info_frame);
        View photosFrame = root.findViewById(R.id.lifering_agis_android_details_photos_frame);
        View mediaFrame = root.findViewById(R.id.lifering_agis_android_details_media_frame);
        View reportsFrame = root.findViewById(R.id.lifering_agis_android_reports_frame);
        TextView reportsTitle = root.findViewById(R.id.lifering_agis_android_reports_title);
        boolean isTrack = target instanceof ClientSession;
        // A REPORTS request is also an activity target, because isSpecialItem includes isReports,
        // so it takes the activity branch and additionally shows the reports frame below.
        boolean isReportWithReports = target instanceof ReportRequest && isReports((ReportRequest) target);
        boolean isActivity = target instanceof ReportRequest && isSpecialItem((ReportRequest) target);
        actionsTitle.setText("Actions");
        expanded = false;
        activityShown = false;
        infoShown = false;
        // On the first bind hasOverflow is still false, so this hides the toggle until
        // refreshActions counts the actions.
        updateHeaderState();
        if (this.actionsTitle != null) {
            this.actionsTitle.setVisibility(View.GONE);
        }
        if (actionsCard != null) {
            actionsCard.setVisibility(View.GONE);
        }
        if (isActivity) {
            infoShown = false;
            if (activityCard != null) {
                activityCard.setVisibility(View.VISIBLE);
            }
            if (this.sortHeader != null) {
                this.sortHeader.setVisibility(View.VISIBLE);
            }
            activityLabel.setText("ACTIVITY");
            activityLabel.setVisibility(View.VISIBLE);
            activityFrame.setVisibility(View.VISIBLE);
            // The activity list frame wraps its content instead of keeping a layout height, so the
            // list grows with its rows inside the scroll view.
            ViewGroup.LayoutParams listLp = activityFrame.getLayoutParams();
            if (listLp != null) {
                listLp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                activityFrame.setLayoutParams(listLp);
            }
            if (sortToggle != null) {
                sortToggle.setText(newestFirst ? "Latest" : "Oldest");
                // This click listener belongs to the sort title inside the sheet, separate from
                // the header toggle, which updateHeaderState rewires.
                sortToggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleSort();
                    }
                });
            }
            detailsTitle.setVisibility(View.GONE);
            if (detailsCard != null) {
                detailsCard.setVisibility(View.GONE);
            }
            infoFrame.setVisibility(View.GONE);
            photosTitle.setVisibility(View.GONE);
            photosFrame.setVisibility(View.GONE);
            mediaTitle.setVisibility(View.GONE);
            mediaFrame.setVisibility(View.GONE);
        } else if (!isTrack) {
            activityShown = false;
            infoShown = false;
            if (activityCard != null) {
                activityCard.setVisibility(View.GONE);
            }
            if (this.sortHeader != null) {
                this.sortHeader.setVisibility(View.GONE);
            }
            detailsTitle.setText("Details");
            if (infoTitle != null) {
                infoTitle.setText("Details");
            }
            activityLabel.setVisibility(View.GONE);
            activityFrame.setVisibility(View.GONE);
            detailsTitle.setVisibility(View.VISIBLE);
            if (detailsCard != null) {
                detailsCard.setVisibility(View.VISIBLE);
            }
            infoFrame.setVisibility(View.VISIBLE);
            photosTitle.setVisibility(View.VISIBLE);
            photosFrame.setVisibility(View.VISIBLE);
            mediaTitle.setVisibility(View.VISIBLE);
            mediaFrame.setVisibility(View.VISIBLE);
        } else {
            activityShown = false;
            if (activityCard != null) {
                activityCard.setVisibility(View.GONE);
            }
            if (this.sortHeader != null) {
                this.sortHeader.setVisibility(View.GONE);
            }
            detailsTitle.setText("Details");
            if (infoTitle != null) {
                // For sessions the info frame is titled "Amplification" while the card title stays
                // "Details".
                infoTitle.setText("Amplification");
            }
            photosTitle.setText("Photos");
            mediaTitle.setText("Media");
            ViewGroup.LayoutParams infoLp = infoFrame.getLayoutParams();
            if (infoLp != null) {
                infoLp.height = dpToPx(184);
                infoFrame.setLayoutParams(infoLp);
            }
            ViewGroup.LayoutParams photosLp = photosFrame.getLayoutParams();
            if (photosLp != null) {
                photosLp.height = dpToPx(148);
                photosFrame.setLayoutParams(photosLp);
            }
            ViewGroup.LayoutParams mediaLp = mediaFrame.getLayoutParams();
            if (mediaLp != null) {
                mediaLp.height = dpToPx(72);
                mediaFrame.setLayoutParams(mediaLp);
            }
            activityLabel.setVisibility(View.GONE);
            activityFrame.setVisibility(View.GONE);
            detailsTitle.setVisibility(View.VISIBLE);
            if (detailsCard != null) {
                detailsCard.setVisibility(View.VISIBLE);
            }
            infoFrame.setVisibility(View.VISIBLE);
            photosTitle.setVisibility(View.VISIBLE);
            photosFrame.setVisibility(View.VISIBLE);
            mediaTitle.setVisibility(View.VISIBLE);
            mediaFrame.setVisibility(View.VISIBLE);
        }
        reportsFrame.setVisibility(isReportWithReports ? View.VISIBLE : View.GONE);
        reportsTitle.setVisibility(isReportWithReports ? View.VISIBLE : View.GONE);
        // Posted so that screen positions are read after layout; bindScroll runs before this
        // method in onCreateView, so scrollView is already set here.
        if (scrollView != null) {
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    updatePanelVisibility();
                }
            });
        }
    }

    /**
     * Compares the request's type string with the enum constant names; a null type counts as no
     * match.
     */
    private boolean isFixedOrLocationOrS2S(ReportRequest request) {
        return request != null &&
            request.getType() != null &&
            (request.getType().equals(Constants.MessageType.FIXEDPT.name()) ||
                request.getType().equals(Constants.MessageType.LOCATION.name()) ||
                request.getType().equals(Constants.MessageType.S2S.name()));
    }

    private void bindScroll(View root) {
        scrollView = root.findViewById(R.id.lifering_sheet_scroll);
        scrollDownArrow = root.findViewById(R.id.lifering_sheet_scroll_hint);
        topShade = root.findViewById(R.id.lifering_sheet_top_shade);
        bottomShade = root.findViewById(R.id.lifering_sheet_bottom_shade);
        if (scrollView != null) {
            scrollView.setNestedScrollingEnabled(true);
            // Every scroll re-checks whether a section title has slid under the top edge and
            // whether the shades and down arrow should show.
            scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                @Override
                public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    updatePanelVisibility();
                    updateScrollArrows();
                }
            });
            // Keeps the parent sheet from stealing the drag while the content scrolls.
            scrollView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Claims the gesture for the scroll view on every event and releases it on up
                    // or cancel; returning false still lets the scroll view handle the touch
                    // itself.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                    return false;
                }
            });
        }
        actionsList = root.findViewById(R.id.lifering_sheet_actions);

        // The header is bound before the adapter exists, so the toggle is wired even if the grid
        // ends up empty.
        bindHeader();

        // The span count set here is what columnCount reports, and it fixes how many actions fit
        // in one collapsed row.
        actionsList.setLayoutManager(new GridLayoutManager(getActivity(), BottomSheetUtils.columnsFor(getActivity())));
        actionsList.setNestedScrollingEnabled(false);
        actionsList.setOverScrollMode(View.OVER_SCROLL_NEVER);
        final int spacing = (int) (8 * getResources().getDisplayMetrics().density);
        spacingDecoration = new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int position = parent.getChildAdapterPosition(view);
                // Adds 8dp of top spacing only to items beyond the first row, and only while
                // expanded. With 4 columns, positions 4 and up are spaced; a collapsed grid holds
                // a single row and needs no gap.
                outRect.top = position >= columnCount() && expanded ? spacing : 0;
            }
        };
        actionsList.addItemDecoration(spacingDecoration);

        actionsAdapter = new ActionsAdapter(new ActionsAdapter.OnActionClickListener() {
            @Override
            public void onActionClick(ActionsAdapter.Item item) {
                // Clicks are forwarded by key to the application's action handler; an item without
                // a key, or the lack of a handler, makes the click do nothing.
                if (item == null || item.key == null || item.key.length() <= 0 || LifeRingApplication.getInstance().getActionHandler() == null) {
                    return;
                }
                LifeRingApplication.getInstance().getActionHandler().handleAction(item.key);
            }
        });
        actionsList.setAdapter(actionsAdapter);

        if (scrollDownArrow != null) {
            scrollDownArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pageDown();
                }
            });
            // Posted so that view heights are known before deciding whether the down arrow should
            // show.
            scrollDownArrow.post(new Runnable() {
                @Override
                public void run() {
                    updateScrollArrows();
                }
            });
        }
    }

    /**
     * Calling equals on the constant's name keeps a null request type from throwing.
     */
    private boolean isReports(ReportRequest request) {
        return request != null &&
            Constants.MessageType.REPORTS.name().equals(request.getType());
    }

    private void refreshActivityFragment() {
        // Only acts once the child transaction has attached an ActivityFragment to the sort frame;
        // before that the lookup returns nothing and the call has no effect.
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.lifering_agis_android_sort_frame);
        if (fragment instanceof ActivityFragment) {
            ((ActivityFragment) fragment).setNewestFirst(newestFirst);
        }
    }

    /**
     * Places the child fragments for the target: an ActivityFragment for activity targets, or the
     * info, media and details fragments otherwise, plus a ReportsFragment for REPORTS requests.
     */
    private void setupChildFragments() {
        androidx.fragment.app.FragmentTransaction tx = getChildFragmentManager().beginTransaction();
        boolean isActivity = target instanceof ReportRequest && isSpecialItem((ReportRequest) target);
        if (isActivity) {
            tx.replace(R.id.lifering_agis_android_sort_frame, ActivityFragment.newInstance(target));
        } else {
            tx.replace(R.id.lifering_agis_android_details_info_frame, InfoFragment.newInstance(target));
            tx.replace(R.id.lifering_agis_android_details_photos_frame, MediaFragment.newInstance(target));
            tx.replace(R.id.lifering_agis_android_details_media_frame, DetailsFragment.newInstance(target));
        }
        if (target instanceof ReportRequest && isReports((ReportRequest) target)) {
            tx.replace(R.id.lifering_agis_android_reports_frame, ReportsFragment.newInstance(target));
        }
        // commit only schedules the transaction, so the fragments cannot be found right away; the
        // delayed call below gives the transaction time to run before the sort order is pushed.
        tx.commit();
        if (isActivity) {
            actionsList.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshActivityFragment();
                }
            }, 80);
        }
    }

    /**
     * The header title and toggle belong to the hosting activity, not to this fragment's layout,
     * so they are looked up again on every call. Because updateHeaderState calls this method, each
     * header update also re-themes the header and resets the toggle's click to expand or collapse.
     */
    private void bindHeader() {
        View header = null;
        if (getActivity() != null) {
            header = getActivity().findViewById(R.id.lifering_sheet_title);
        }
        headerText = header instanceof TextView ? (TextView) header : null;
        View toggle = null;
        if (getActivity() != null) {
            toggle = getActivity().findViewById(R.id.lifering_sheet_toggle);
        }
        toggleText = toggle instanceof TextView ? (TextView) toggle : null;

        BottomSheetUtils.prepareView(headerText);
        BottomSheetUtils.prepareView(toggleText);

        if (getActivity() != null) {
            ThemeSettings theme = ThemeSettings.forContext(getActivity());
            View headerBar = getActivity().findViewById(R.id.lifering_sheet_header_bar);
            applyCornerBackground(headerBar, theme.barColor, theme.borderColor, theme.panelCornerRadius, true, true, false, false);
            applyTextStyle(headerText, theme, false);
            if (toggleText != null) {
                toggleText.setTextColor(theme.accentColor);
                toggleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, theme.titleTextSize);
                applyRoundedBackground(toggleText, 0, theme.accentColor, theme.buttonCornerRadius);
            }
        }
        if (toggleText != null) {
            toggleText.setClickable(true);
            toggleText.setEnabled(true);
            toggleText.setVisibility(View.VISIBLE);
            // The default toggle action flips expanded; updateHeaderState overrides it with the
            // sort toggle while the activity header is stuck.
            toggleText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setExpanded(!expanded);
                }
            });
        }
    }

    /**
     * Returns the preferred action keys for the target, in order. Fixed point, location and S2S
     * requests get none; a track-mode session gets six, any other session eight, and every other
     * target four.
     */
    private List<String> buildActionKeys() {
        List<String> keys = new ArrayList<>();
        if (target instanceof ReportRequest && isFixedOrLocationOrS2S((ReportRequest) target)) {
            return keys;
        }
        if (target instanceof ClientSession) {
            if (((ClientSession) target).isTrackMode()) {
                keys.add("TLEVEL");
                keys.add("TRACK_TAMP");
                keys.add("TRACK_PAMP");
                keys.add("SHARE_MSG");
                keys.add("SHARE_CHAT");
                keys.add(WidgetConfig.titleText);
                return keys;
            }
            keys.add("CALL");
            keys.add("MSG_FREETEXT");
            keys.add("MUMBLE_CALL");
            keys.add("DIRECT_VIDEO");
            keys.add(WidgetConfig.titleText);
            keys.add("TRACK_NAVIGATE");
            keys.add("SHARE_MSG");
            keys.add("SHARE_CHAT");
            return keys;
        }
        keys.add("TRACK_TAMP");
        keys.add("DB_TAMP");
        keys.add("TRACK_NAVIGATE");
        keys.add("CALL");
        return keys;
    }

    /**
     * Falls back to 4 before bindScroll has set up the grid layout manager.
     */
    private int columnCount() {
        if (actionsList == null || !(actionsList.getLayoutManager() instanceof GridLayoutManager)) {
            return 4;
        }
        return ((GridLayoutManager) actionsList.getLayoutManager()).getSpanCount();
    }

    private boolean isActivityTarget() {
        return target instanceof ReportRequest && isSpecialItem((ReportRequest) target);
    }

    private boolean isInfoTarget() {
        return target instanceof ClientSession;
    }

    /**
     * True only for a session whose member the application can place voice calls to.
     */
    private boolean isMumbleAvailable() {
        if (!(target instanceof ClientSession)) {
            return false;
        }
        ClientSession session = (ClientSession) target;
        return LifeRingApplication.getInstance().isMumbleEnabled(session.getUser().getId());
    }

    /**
     * Asks every child fragment that is present to reload; a frame that holds no fragment, or a
     * fragment of another type, is skipped.
     */
    private void refreshChildren() {
        Fragment activityFragment = getChildFragmentManager().findFragmentById(R.id.lifering_agis_android_sort_frame);
        if (activityFragment instanceof ActivityFragment) {
            ((ActivityFragment) activityFragment).reload();
        }

        Fragment reportsFragment = getChildFragmentManager().findFragmentById(R.id.lifering_agis_android_reports_frame);
        if (reportsFragment instanceof ReportsFragment) {
            ((ReportsFragment) reportsFragment).reload();
        }

        Fragment infoFragment = getChildFragmentManager().findFragmentById(R.id.lifering_agis_android_details_info_frame);
        if (infoFragment instanceof InfoFragment) {
            ((InfoFragment) infoFragment).reload();
        }

        Fragment mediaFragment = getChildFragmentManager().findFragmentById(R.id.lifering_agis_android_details_photos_frame);
        if (mediaFragment instanceof MediaFragment) {
            ((MediaFragment) mediaFragment).reload();
        }

        Fragment detailsFragment = getChildFragmentManager().findFragmentById(R.id.lifering_agis_android_details_media_frame);
        if (detailsFragment instanceof DetailsFragment) {
            ((DetailsFragment) detailsFragment).reload();
        }
    }

    /**
     * Rebuilds the quick-action grid and keeps the header, overflow state and host activity in
     * step. It runs at creation after a short delay, on resume, on reload, on expand or collapse,
     * and every second for sessions. It returns early before bindScroll has created the list and
     * adapter.
     */
    private void refreshActions() {
        bindHeader();
        if (actionsList == null || actionsAdapter == null) {
            return;
        }
        // Tells the host activity which object the sheet shows; any exception from that call is
        // swallowed so the grid is still built.
        if (getActivity() instanceof LifeRingMain) {
            try {
                ((LifeRingMain) getActivity()).setSheetTarget(target);
            } catch (Exception ignored) {
            }
        }
        ClientHub hub = LifeRingApplication.getInstance().getClientHub();
        LinkedHashMap<String, ActionsAdapter.Item> available = new LinkedHashMap<>();
        // Builds one item per distinct, non-empty hub command, keeping the hub's order; a blank
        // label falls back to the key text.
        if (hub != null && hub.commandNames != null) {
            for (String key : hub.commandNames) {
                if (key == null || key.length() == 0 || available.containsKey(key)) {
                    continue;
                }
                String label = hub.labels != null ? hub.labels.get(key) : null;
                if (label == null || label.trim().length() == 0) {
                    label = key;
                }
                if ("CALL".equals(key)) {
                    label = getString(R.string.call_title);
                }
                // Track mode relabels the TRACK_PAMP and TRACK_TAMP actions and maps both TLEVEL
                // and any label equal to the modify string to the alternative modify string.
                if (target instanceof ClientSession && ((ClientSession) target).isTrackMode()) {
                    if ("TRACK_PAMP".equals(key)) {
                        label = "PROFILE";
                    } else if ("TRACK_TAMP".equals(key)) {
                        label = "TEST";
                    } else if ("TLEVEL".equals(key) || getString(R.string.modify_title).equals(label)) {
                        label = getString(R.string.i_modify_title);
                    }
                } else {
                    if (getString(R.string.modify_title).equals(label)) {
                        label = getString(R.string.i_modify_title);
                    }
                }
                Integer icon = WidgetConfig.iconResources.get(key);
                int fallback = (icon == null || icon == 0) ? (WidgetConfig.titleText.equals(key) ? R.drawable.ic_action_stream : R.drawable.ic_action_all) : icon;
                available.put(key, new ActionsAdapter.Item(key, label, iconResFor(key, fallback), false, isDeleteKey(key)));
            }
        }

        List<ActionsAdapter.Item> items = new ArrayList<>();
        for (String key : buildActionKeys()) {
            // Removing each matched key means the loop at the end appends only the hub commands
            // that were not among the preferred keys.
            ActionsAdapter.Item item = available.remove(key);
            // Keys the hub lacks are built locally only for targets that are neither sessions nor
            // requests, so sessions and requests show only hub-supported actions.
            if (item == null && !(target instanceof ClientSession) && !(target instanceof ReportRequest)) {
                item = buildAction(key, hub);
            }
            if (item != null) {
                items.add(item);
            }
        }

        for (ActionsAdapter.Item item : available.values()) {
            items.add(item);
        }
        // Sessions are then reordered into their fixed sequences, which drops every key outside
        // those sequences; other targets keep the preferred keys first, followed by the remaining
        // hub commands.
        if (target instanceof ClientSession && !((ClientSession) target).isTrackMode()) {
            items = orderActions(items, hub);
        } else {
            if (target instanceof ClientSession && ((ClientSession) target).isTrackMode()) {
                items = orderInfoActions(items, hub);
            }
        }

        int columns = columnCount();
        // With 4 columns and 6 items, the grid overflows: collapsed it shows 4, expanded it shows
        // all 6.
        hasOverflow = items.size() > columns;
        if (!hasOverflow) {
            expanded = false;
        }
        updateHeaderState();
        // With no items the grid is hidden and the overflow and expanded flags are reset, so the
        // toggle disappears.
        if (items.isEmpty()) {
            hasOverflow = false;
            expanded = false;
            updateHeaderState();
            actionsList.setVisibility(View.GONE);
            return;
        }
        List<ActionsAdapter.Item> visibleItems = new ArrayList<>();
        // The loop bound also checks the list size, so a collapsed grid with fewer items than
        // columns does not read past the end.
        int count = expanded ? items.size() : columns;
        for (int i = 0; i < count && i < items.size(); i++) {
            visibleItems.add(items.get(i));
        }
        actionsList.setVisibility(View.VISIBLE);
        actionsAdapter.setItems(visibleItems);
        // The theme is reapplied on every refresh, including each one-second poll tick.
        applyTheme(getView());
        if (getActivity() instanceof LifeRingMain) {
            ((LifeRingMain) getActivity()).onSheetUpdated();
        }
        updatePanelVisibility();
    }

    /**
     * Scrolls down by one viewport less 48dp so some content stays in view, clamped to the end.
     * For example, with a 1000px viewport, density 2, 3000px of content and scrollY 0, the step is
     * 904px. The minimum of 1 still moves the view when it is shorter than 48dp.
     */
    private void pageDown() {
        if (scrollView == null) {
            return;
        }
        int maxScroll = 0;
        if (scrollView.getChildCount() > 0) {
            maxScroll = Math.max(0, scrollView.getChildAt(0).getHeight() - scrollView.getHeight());
        }
        int destination = Math.min(maxScroll, scrollView.getScrollY() + Math.max(1, scrollView.getHeight() - dpToPx(48)));
        scrollView.smoothScrollTo(0, destination);
    }

    private void startPolling() {
        polling = true;
        // Removing a pending task first keeps repeated resumes from starting several loops.
        handler.removeCallbacks(pollTask);
        handler.postDelayed(pollTask, 1000);
    }

    private void stopPolling() {
        polling = false;
        handler.removeCallbacks(pollTask);
    }

    /**
     * Keeps the sort title, the header toggle text and the ActivityFragment's order in agreement
     * after each flip.
     */
    private void toggleSort() {
        newestFirst = !newestFirst;
        if (sortToggle != null) {
            sortToggle.setText(newestFirst ? "Latest" : "Oldest");
        }
        updateHeaderState();
        refreshActivityFragment();
    }

    /**
     * Sets the header text with a fixed precedence: "Activity" when the sort header is stuck, then
     * "Info" when the details title is stuck, otherwise "Quick Actions". It then sets the toggle's
     * text, visibility and click action to match.
     */
    private void updateHeaderState() {
        bindHeader();
        if (headerText != null) {
            if (activityShown && isActivityTarget()) {
                headerText.setText("Activity");
            } else if (infoShown && isInfoTarget()) {
                headerText.setText("Info");
            } else {
                headerText.setText("Quick Actions");
            }
        }
        if (toggleText != null) {
            if (activityShown && isActivityTarget()) {
                toggleText.setVisibility(View.VISIBLE);
                toggleText.setText(newestFirst ? "Latest" : "Oldest");
                // Replaces the expand or collapse listener set by bindHeader, so the same toggle
                // flips the sort order only while the activity header is stuck.
                toggleText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleSort();
                    }
                });
                return;
            }
            if (infoShown && isInfoTarget()) {
                toggleText.setVisibility(View.GONE);
                return;
            }
            if (hasOverflow) {
                toggleText.setVisibility(View.VISIBLE);
                toggleText.setText(expanded ? "Show Less" : "Show More");
            } else {
                toggleText.setVisibility(View.GONE);
            }
        }
        // The two early returns above skip this step, so the actions title and card are hidden
        // here only in the Quick Actions state.
        if (actionsTitle != null) {
            actionsTitle.setVisibility(View.GONE);
        }
        if (actionsCard != null) {
            actionsCard.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the top shade once the view has scrolled past 3dp, and shows the bottom shade and down
     * arrow while more than 3dp of scrolling remains; at density 2 that threshold is 6px. Content
     * that fits the viewport shows neither.
     */
    private void updateScrollArrows() {
        if (scrollView == null) {
            return;
        }
        int maxScroll = 0;
        if (scrollView.getChildCount() > 0) {
            maxScroll = Math.max(0, scrollView.getChildAt(0).getHeight() - scrollView.getHeight());
        }
        boolean upVisible = scrollView.getScrollY() > dpToPx(3);
        boolean downVisible = maxScroll > 0 && scrollView.getScrollY() < maxScroll - dpToPx(3);
        setShown(topShade, upVisible);
        setShown(bottomShade, downVisible);
        setShown(scrollDownArrow, downVisible);
    }

    // Moves a section title into the sheet header once it scrolls under the top edge.
    private void updatePanelVisibility() {
        if (scrollView == null) {
            return;
        }
        boolean changed = false;
        if (isActivityTarget() && sortHeader != null) {
            int[] scrollLocation = new int[2];
            int[] panelLocation = new int[2];
            scrollView.getLocationOnScreen(scrollLocation);
            sortHeader.getLocationOnScreen(panelLocation);
            // A section counts as stuck once its top is within 2dp of the scroll view's top on
            // screen.
            boolean stuck = panelLocation[1] <= scrollLocation[1] + dpToPx(2);
            if (activityShown != stuck) {
                activityShown = stuck;
                // INVISIBLE keeps the header's space in the layout, so the content does not jump
                // when the title moves into the sheet header.
                sortHeader.setVisibility(activityShown ? View.INVISIBLE : View.VISIBLE);
                changed = true;
            }
            // Activity targets never show the Info header.
            if (infoShown) {
                infoShown = false;
                changed = true;
            }
        } else {
            if (activityShown) {
                activityShown = false;
                changed = true;
            }
            if (sortHeader != null) {
                sortHeader.setVisibility(isActivityTarget() ? View.VISIBLE : View.GONE);
            }
        }

        if (isInfoTarget() && detailsTitle != null) {
            int[] scrollLocation = new int[2];
            int[] titleLocation = new int[2];
            scrollView.getLocationOnScreen(scrollLocation);
            detailsTitle.getLocationOnScreen(titleLocation);
            boolean stuck = titleLocation[1] <= scrollLocation[1] + dpToPx(2);
            if (infoShown != stuck) {
                infoShown = stuck;
                detailsTitle.setVisibility(infoShown ? View.INVISIBLE : View.VISIBLE);
                changed = true;
            }
        } else if (infoShown) {
            infoShown = false;
            changed = true;
        }

        // updateHeaderState rebinds and re-themes the header, so it runs only when a flag actually
        // changed.
        if (changed) {
            updateHeaderState();
        }
    }

    /**
     * Public refresh entry point: it re-themes the sheet, rebuilds the actions and asks every
     * child fragment to reload. It does nothing when no view exists.
     */
    public void reload() {
        View root = getView();
        if (root == null) {
            return;
        }
        applyTheme(root);
        bindHeader();
        refreshActions();
        refreshChildren();
    }

    /**
     * Consumes back whenever an ActivityFragment occupies the sort frame, whatever that fragment
     * does with it; otherwise it reports the event unhandled.
     */
    public boolean handleBack() {
        Fragment activityFragment = getChildFragmentManager().findFragmentById(R.id.lifering_agis_android_sort_frame);
        if (activityFragment instanceof ActivityFragment) {
            ((ActivityFragment) activityFragment).handleBack();
            return true;
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.lifering_details_sheet, container, false);
        BottomSheetUtils.prepareView(root);
        applyTheme(root);
        // The order matters: bindScroll creates the list and scroll view that bindViews posts to
        // and that setupChildFragments uses for its delayed call.
        bindScroll(root);
        bindViews(root);
        setupChildFragments();
        // The first grid fill is delayed until after layout and after the child transaction has
        // been scheduled.
        root.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshActions();
            }
        }, 80);
        return root;
    }

    @Override
    public void onDestroyView() {
        // Polling stops before the views go away, so the task never touches a released layout;
        // toggleText is cleared because it belongs to the activity.
        stopPolling();
        toggleText = null;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        stopPolling();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes immediately on resume, then every second until pause.
        bindHeader();
        refreshActions();
        startPolling();
    }
}
