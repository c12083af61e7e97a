package com.lornevex.android.apps.lifering.util;

import java.util.List;

/**
 * Checks a list of photos and their captions before a screen returns them.
 */
public final class PhotoListValidator {

    /** Decides whether one photo path can be used. */
    public interface PathPredicate {
        boolean accept(String path);
    }

    private PhotoListValidator() {
    }

    /**
     * True when there is at least one photo, each photo has its caption at the same index, and
     * the predicate accepts every path.
     */
    public static boolean validate(List<String> paths, List<String> captions, PathPredicate predicate) {
        if (paths == null || captions == null || paths.isEmpty() || paths.size() != captions.size()) {
            return false;
        }
        for (String path : paths) {
            if (!predicate.accept(path)) {
                return false;
            }
        }
        return true;
    }
}
