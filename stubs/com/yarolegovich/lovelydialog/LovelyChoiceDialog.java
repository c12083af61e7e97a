/*
 * Stub: stands in for the yarolegovich lovely-dialog choice dialog, which no registry here serves.
 * A list dialog under a coloured top with an icon and a title; picking an item closes it and
 * hands the item on.
 */
package com.yarolegovich.lovelydialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class LovelyChoiceDialog {

    public interface OnItemSelectedListener<T> {
        void onItemSelected(int position, T item);
    }

    private final AlertDialog.Builder builder;
    private final TextView top;

    public LovelyChoiceDialog(Context context) {
        builder = new AlertDialog.Builder(context);
        top = new TextView(context);
        top.setTextColor(Color.WHITE);
        top.setTextSize(20);
        top.setCompoundDrawablePadding(24);
        top.setPadding(32, 32, 32, 32);
        builder.setCustomTitle(top);
    }

    public void setTopColorRes(int colorRes) {
        top.setBackgroundColor(top.getContext().getResources().getColor(colorRes));
    }

    public void setTitle(int titleRes) {
        top.setText(titleRes);
    }

    public void setIcon(int iconRes) {
        top.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
    }

    public <T> void setItems(ArrayAdapter<T> adapter, OnItemSelectedListener<T> listener) {
        builder.setAdapter(adapter, (dialog, which) -> listener.onItemSelected(which, adapter.getItem(which)));
    }

    public void show() {
        builder.show();
    }
}
