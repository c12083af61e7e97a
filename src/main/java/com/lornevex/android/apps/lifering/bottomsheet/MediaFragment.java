package com.lornevex.android.apps.lifering.bottomsheet;

import java.util.List;

/** The sheet's photos frame: the photos of a session's conversation. */
public class MediaFragment extends TargetFragment {

    public static MediaFragment newInstance(Object target) {
        return withTarget(new MediaFragment(), target);
    }

    @Override
    List<String> entries() {
        return files("p");
    }
}
