package com.lornevex.android.apps.lifering;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

/**
 * Shows the screens' dialogs.
 */
public final class DialogHelper {

    private DialogHelper() {
    }

    /** Shows the built dialog, or nothing (null) when the screen it belongs to is closing. */
    public static AlertDialog show(AlertDialog.Builder builder, Context context) {
        if (context instanceof Activity && ((Activity) context).isFinishing())
            return null;
        return builder.show();
    }
}
