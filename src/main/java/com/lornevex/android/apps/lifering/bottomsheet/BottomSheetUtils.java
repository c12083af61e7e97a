package com.lornevex.android.apps.lifering.bottomsheet;

import android.content.Context;
import android.view.View;

/**
 * What the details sheet's views share: the quick actions' column count and the touch handling
 * of the sheet's own views.
 */
public final class BottomSheetUtils {

    private BottomSheetUtils() {}

    /** One quick-action column per 80 dp of the screen's width, at least three. */
    public static int columnsFor(Context context) {
        return Math.max(3, context.getResources().getConfiguration().screenWidthDp / 80);
    }

    /** Keeps the touches on a view of the sheet from reaching the screen beneath; null is skipped. */
    public static void prepareView(View view) {
        if (view != null) {
            view.setClickable(true);
        }
    }
}
