package com.lornevex.android.widget;

import com.lornevex.android.apps.lifering.Constants.ContactType;
import com.lornevex.android.apps.lifering.Constants.TrackType;

/**
 * The identity codes that the track-level definitions use, and the entries read from them.
 */
public class TrackInfo {
    public static final String CODE_UNKNOWN = "UNK";
    public static final String CODE_PENDING = "PND";
    public static final String CODE_FRIEND = "FRD";
    public static final String CODE_ASSUMED_FRIEND = "AFD";
    public static final String CODE_NEUTRAL = "NEU";
    public static final String CODE_SUSPECT = "SUS";
    public static final String CODE_HOSTILE = "HST";
    public static final String CODE_JOKER = "JKR";
    public static final String CODE_FAKER = "FKR";

    /** The codes in the order of Constants.ContactType. */
    private static final String[] CODES = { CODE_UNKNOWN, CODE_PENDING, CODE_FRIEND,
            CODE_ASSUMED_FRIEND, CODE_NEUTRAL, CODE_SUSPECT, CODE_HOSTILE, CODE_JOKER, CODE_FAKER };

    public static final int typeCount = CODES.length;

    /** Read the definitions from Constants.DATA_DIR/font/*.def instead of the raw resources. */
    public static boolean USE_FILE_DEFS = false;

    /** The 2525 picker shows only the entries of the contact type it is given. */
    public static boolean filterByContactType = true;

    /** The contact type of an identity code, null for an unknown code. */
    public static ContactType findContactType(String code) {
        for (int i = 0; i < CODES.length; i++) {
            if (CODES[i].equals(code)) {
                return ContactType.values()[i];
            }
        }
        return null;
    }

    /** One line of a definition: a track type of one identity at a place in the tree. */
    public static class TrackEntry {
        public ContactType contactType;
        public TrackType trackType;
        public String iconName;
        public String label;
        /** The place in the tree: the codes from the top down, separated by commas. */
        public String path;
        /** The id of the entry's node in the picker that shows it. */
        public int treeId;
    }

    /** Set once a loaded button grid holds a TRACK_ID button. */
    public static boolean hasTrackIdCommand;
}
