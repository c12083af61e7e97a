package com.lornevex.android.apps.lifering;

import android.os.Environment;

import java.io.File;

/**
 * Names and folders that the screens share.
 */
public final class Constants {

    public static final String TAG = "LifeRing";
    public static final String LOG_TAG = TAG;

    /** The app's folder on the device's shared storage. */
    public static final File BASE_DIR = new File(Environment.getExternalStorageDirectory(), "LifeRing");

    /** Data files a user keeps for the app, such as the server list. */
    public static final String DATA_DIR = BASE_DIR + "/data";

    /** The app's own log files, written by util.Logger. */
    public static final File LOG_DIRECTORY = new File(BASE_DIR, "logs");

    public enum ContactType {
        ID_UNKNOWN, ID_PENDING, ID_FRIEND, ID_AFRIEND, ID_NEUTRAL, ID_SUSPECT, ID_HOSTILE, ID_JOKER, ID_FAKER
    }

    public enum TrackType {
        TT_UNSET, TT_GRND, TT_AIR
    }

    private Constants() {
    }

    /** The group names of the combo picker, in the order of its typeCodes. */
    public static final String[] TRACK_LEVEL_PARTS = { "Assumed Friend", "Pending", "Friend", "Neutral",
            "Suspect", "Unknown", "Hostile", "Joker", "Faker" };

    /** The rows of the identity picker's type table, in the order of its trackTypeCodes. */
    public static final String[] TRACK_TYPE_STRINGS = { "Unknown", "Friend", "Hostile", "Assumed Friend",
            "Suspect", "Faker", "Joker", "Neutral", "Pending" };
}
