package com.lornevex.android.apps.lifering;

import com.lornevex.android.apps.lifering.util.Logger;

/**
 * Notes in the app's log which screens the user opens, each by its one-letter code.
 */
public class Tracker {

    public void track(char screen) {
        if (!active) {
            return;
        }
        Logger.d(Constants.TAG, "screen " + screen + " opened");
    }

    private boolean active = true;

    /** An inactive tracker notes nothing. */
    public void setActive(boolean active) {
        this.active = active;
    }
}
