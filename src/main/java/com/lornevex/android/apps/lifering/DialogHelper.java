package com.lornevex.android.apps.lifering;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

/**
 * Shows the app's dialogs, unless their screen is already closing.
 */
public final class DialogHelper {

    private DialogHelper() {
    }

    /** The shown dialog, or null when the screen is finishing. */
    public static AlertDialog show(AlertDialog.Builder builder, Context context) {
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return null;
        }
        return builder.show();
    }

    /** Like show, but only a button closes it. */
    public static AlertDialog showConfirm(AlertDialog.Builder builder, Context context) {
        return show(builder.setCancelable(false), context);
    }
}
