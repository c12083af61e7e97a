/*
 * Stub: stands in for the yarolegovich MaterialPreferences choice preference, which no registry
 * here serves. A row showing its title; a click hands its key, title and entries (android:key,
 * android:title, android:entries, android:entryValues in the layout) to the user-input module,
 * and the value given is kept in the default SharedPreferences under the key.
 */
package com.yarolegovich.mp;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.yarolegovich.mp.io.UserInputModule;

public class MaterialChoicePreference extends TextView implements View.OnClickListener {

    // Ascending, as obtainStyledAttributes needs.
    private static final int[] ATTRS = {android.R.attr.entries, android.R.attr.title,
            android.R.attr.key, android.R.attr.entryValues};

    private final String key;
    private final CharSequence[] entries;
    private final CharSequence[] entryValues;
    private UserInputModule userInputModule;

    public MaterialChoicePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        entries = a.getTextArray(0);
        setText(a.getText(1));
        key = a.getString(2);
        entryValues = a.getTextArray(3);
        a.recycle();
        setOnClickListener(this);
    }

    public void setUserInputModule(UserInputModule userInputModule) {
        this.userInputModule = userInputModule;
    }

    @Override
    public void onClick(View v) {
        if (userInputModule == null)
            return;
        userInputModule.showSingleChoiceInput(key, getText(), entries, entryValues,
                value -> PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString(key, value).apply());
    }
}
