package com.lornevex.android.apps.lifering;

import android.os.Environment;

import java.io.File;

/**
 * Names and folders that the screens share.
 */
public final class Constants {

    public static final String TAG = "LifeRing";

    /** The app's folder on the device's shared storage. */
    public static final File BASE_DIR = new File(Environment.getExternalStorageDirectory(), "LifeRing");

    /** Data files a user keeps for the app, such as the server list. */
    public static final String DATA_DIR = BASE_DIR + "/data";

    private Constants() {
    }
}
