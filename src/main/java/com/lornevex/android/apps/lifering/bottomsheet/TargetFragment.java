package com.lornevex.android.apps.lifering.bottomsheet;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.R;
import com.lornevex.android.apps.lifering.ThemeSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.group.model.ClientSession;
import app.group.model.Message;

/**
 * A frame of the details sheet: one line for each entry of the part of the sheet's target that it
 * lists, or "None".
 */
abstract class TargetFragment extends Fragment {

    Object target;

    static <T extends TargetFragment> T withTarget(T fragment, Object target) {
        fragment.target = target;
        return fragment;
    }

    /** The entries of the target that this frame lists. */
    abstract List<String> entries();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(inflater.getContext());
        ThemeSettings theme = ThemeSettings.forContext(inflater.getContext());
        view.setTextColor(theme.textColor);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, theme.bodyTextSize);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        reload();
    }

    /** Lists the entries again, as the target holds them now. */
    public void reload() {
        if (getView() != null) {
            List<String> entries = entries();
            ((TextView) getView()).setText(entries.isEmpty() ? getString(R.string.sheet_none) : TextUtils.join("\n", entries));
        }
    }

    /** The time and file of each message of a session target's conversation whose type starts with one of types. */
    List<String> files(String types) {
        List<String> files = new ArrayList<String>();
        if (target instanceof ClientSession) {
            String member = ((ClientSession) target).getUser().getId();
            for (Message message : LifeRingApplication.getInstance().getMessageStore().getAll()) {
                if (message.getConversation().equals(member) && types.indexOf(message.getType().charAt(0)) >= 0) {
                    files.add(message.getTime() + "  " + new File(message.getBody()).getName());
                }
            }
        }
        return files;
    }
}
