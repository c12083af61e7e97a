package com.lornevex.android.apps.lifering.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * The app's check box: its listener is told of every change of state, whether made by a tap or
 * by setChecked, with or without the tick's animation (the framework's box animates it).
 */
public class AnimCheckBox extends CheckBox {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(boolean isChecked);
    }

    public AnimCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setChecked(boolean checked, boolean animate) {
        setChecked(checked);
        if (!animate) {
            jumpDrawablesToCurrentState();
        }
    }

    public void setOnCheckedChangeListener(final OnCheckedChangeListener listener) {
        super.setOnCheckedChangeListener(listener == null ? null : new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                listener.onCheckedChanged(isChecked);
            }
        });
    }
}
