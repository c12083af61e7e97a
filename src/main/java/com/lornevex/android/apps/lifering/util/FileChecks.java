package com.lornevex.android.apps.lifering.util;

import java.io.File;

/**
 * Checks on the files that the screens hand on.
 */
public final class FileChecks {

    private FileChecks() {
    }

    /** True when path names a readable regular file, which must not be empty when requireContent. */
    public static boolean isAccessible(boolean requireContent, String path) {
        if (path == null || path.length() == 0) {
            return false;
        }
        File file = new File(path);
        return file.isFile() && file.canRead() && (!requireContent || file.length() > 0);
    }
}
