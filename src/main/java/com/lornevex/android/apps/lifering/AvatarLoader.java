package com.lornevex.android.apps.lifering;

import android.content.Context;

import com.lornevex.android.apps.lifering.ui.CircularImageView;

import app.group.model.ClientSession;

/**
 * Shows a member's avatar: the icon of its session, or the default one when it has none or no
 * session is known.
 */
public class AvatarLoader {

    private final Context context;

    public AvatarLoader(Context context) {
        this.context = context;
    }

    public void load(ClientSession session, CircularImageView view, MessageAdapter adapter) {
        int icon = session != null && session.getIcon() != 0 ? session.getIcon() : R.drawable.default_icon;
        view.setImageDrawable(context.getResources().getDrawable(icon));
    }
}
