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

    /** Where ShortcutSelectActivity writes agis_overlay_shortcuts.def. */
    public static final File SHORTCUT_DIR = new File(DATA_DIR);

    public enum NavigationMode {
        GPS, DEADRECKONING, NETWORK
    }

    public enum LocationState {
        OFF, ON, COAST, SYNC, STATIONARY
    }

    public enum ConnectionType {
        TCP, UDP, SMS, PDT, NONE
    }

    public enum ServerMode {
        SERVER, BROADCAST, UDP_RECEIVE
    }

    public enum ActivityType {
        TRACKING, DISTRESS
    }

    public enum ServiceLevel {
        FULL, LITE
    }

    public enum LogLevel {
        VERBOSE, DEBUG, INFO
    }

    public enum ContactType {
        ID_UNKNOWN, ID_PENDING, ID_FRIEND, ID_AFRIEND, ID_NEUTRAL, ID_SUSPECT, ID_HOSTILE, ID_JOKER, ID_FAKER
    }

    public enum TrackType {
        TT_UNSET, TT_GRND, TT_AIR
    }

    private Constants() {
    }

    /** A logo the user keeps for the app; the help screens show it in place of their own. */
    public static final File LOGO_DIRECTORY = new File(BASE_DIR, "logo");

    /** The tutorial videos, under assets/<language>/videos/. */
    public static final String VIDEO_LIFE_RING = "life_ring.mp4";
    public static final String VIDEO_TELEGRAM = "telegram.mp4";
    public static final String VIDEO_CALC = "calc.mp4";
    public static final String VIDEO_FOK = "fok.mp4";
    public static final String VIDEO_EQU_ID = "equ_id.mp4";
    public static final String VIDEO_GEN_LAB = "gen_lab.mp4";
    public static final String VIDEO_GEN_NAME = "gen_name.mp4";
    public static final String VIDEO_GEN_ROUTE = "gen_route.mp4";
    public static final String VIDEO_GEN_EXT = "gen_ext.mp4";
    public static final String VIDEO_GEN_FOK = "gen_fok.mp4";
    public static final String VIDEO_GEN_FIN = "gen_fin.mp4";
    public static final String VIDEO_GEN_PRELIM = "gen_prelim.mp4";
    public static final String VIDEO_WX_PREDICT = "wx_predict.mp4";
    public static final String VIDEO_GEN_WX = "gen_wx.mp4";
    public static final String VIDEO_GEN_BOUNDS = "gen_bounds.mp4";
    public static final String VIDEO_AUTO_ROUTE = "auto_route.mp4";
    public static final String VIDEO_INSTALL_DATA = "install_data.mp4";
    public static final String VIDEO_AIS = "ais.mp4";
    public static final String VIDEO_AIS_BOUNDARIES = "ais_boundaries.mp4";
    public static final String VIDEO_AIS_TARGETS = "ais_targets.mp4";
    public static final String VIDEO_AIS_HISTORY = "ais_history.mp4";

    /** The group names of the combo picker, in the order of its typeCodes. */
    public static final String[] TRACK_LEVEL_PARTS = { "Assumed Friend", "Pending", "Friend", "Neutral",
            "Suspect", "Unknown", "Hostile", "Joker", "Faker" };

    /** The rows of the identity picker's type table, in the order of its trackTypeCodes. */
    public static final String[] TRACK_TYPE_STRINGS = { "Unknown", "Friend", "Hostile", "Assumed Friend",
            "Suspect", "Faker", "Joker", "Neutral", "Pending" };
    public enum MessageType {
        REPORTS, LOCATION, FIXEDPT, S2S
    }
    /** A message title that starts with this names its conversation by the rest of the title. */
    public static final String CUSTOM_NAME_PREFIX = "name:";

    /** MessageAdapter's view types besides 3 (the mailbox's bubbles) and 4 (starred files). */
    public static final int VIEW_CHATS = 1;
    public static final int VIEW_NOTICES = 2;

    /** CustomizedListView's "type" extra. */
    public static final int LIST_TYPE_CONTACTS = 5;
    public static final int LIST_TYPE_TEAM = 6;

    /** Photo, audio and video files of messages, the received ones in a folder per sender. */
    public static final File mediaDir = new File(BASE_DIR, "media");

    /** The "type" extra of MessagesMain as the distress screen opens it: its chats. */
    public static final int MESSAGES_TYPE = VIEW_CHATS;
    /** The view type of MessageAdapter that draws notices, such as the group invites. */
    public static final int MESSAGE_ROW_LAYOUT = VIEW_NOTICES;

    /** The prompt of a net's mode choice, by mode (R.array.ListenSendProceed). */
    public static final String[] PROMPTS = { "Listen", "Send", "Proceed" };

    /** EXTENDED allows any character in a group name made on the admin screen. */
    public enum ClientMode {
        STANDARD, EXTENDED
    }
}
