package com.lornevex.android.apps.lifering.bottomsheet;

import java.util.List;

/** The sheet's media frame: the audio and video files of a session's conversation. */
public class DetailsFragment extends TargetFragment {

    public static DetailsFragment newInstance(Object target) {
        return withTarget(new DetailsFragment(), target);
    }

    @Override
    List<String> entries() {
        return files("av");
    }
}
