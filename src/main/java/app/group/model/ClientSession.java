package app.group.model;

import com.lornevex.android.apps.lifering.Constants;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.link.ServerLink;

import java.io.File;
import java.io.IOException;

/**
 * One member's session: the user, its position and state, and its track history values.
 */
public class ClientSession {

    private GroupMember user;
    private double latitude;
    private double longitude;
    private Constants.LocationState locationState = Constants.LocationState.OFF;
    private int batteryLevel = 100;
    private int trackHistoryV1;
    private int trackHistoryV2;
    private String summary;
    private boolean changed;
    private final Profile profile = new Profile();
    private Constants.ContactType contactType = Constants.ContactType.ID_UNKNOWN;
    private Constants.TrackType trackType = Constants.TrackType.TT_UNSET;
    private int icon;
    private boolean active = true;
    private boolean notified;

    public ClientSession(GroupMember user) {
        this.user = user;
    }

    public GroupMember getUser() {
        return user;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public Constants.LocationState getLocationState() {
        return locationState;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    /** An emergency is confirmed once it is declared and the server link has joined. */
    public boolean isEmergencyConfirmed() {
        return user.getEmergencyState().isActive()
                && LifeRingApplication.getInstance().getConnectionState() == ServerLink.STATE_JOINED;
    }

    public int getTrackHistoryV1() {
        return trackHistoryV1;
    }

    public void setTrackHistoryV1(int value) {
        trackHistoryV1 = value;
    }

    public int getTrackHistoryV2() {
        return trackHistoryV2;
    }

    public void setTrackHistoryV2(int value) {
        trackHistoryV2 = value;
    }

    /** Names the session: its member's id. */
    public Identifier getIdentifier() {
        Identifier identifier = new Identifier();
        identifier.set(user.getId());
        return identifier;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    /** Marks the session as changed since it was last drawn. */
    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    /** A session whose member is set later by setId. */
    public ClientSession() {
        this(new GroupMember(""));
    }

    public void setId(String id) {
        user = new GroupMember(id);
    }

    /** The drawable resource of the member's avatar; 0 for the default one. */
    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    /** False for a member known only from the record of earlier sessions. */
    public void setActive(boolean active) {
        this.active = active;
    }

    /** Set when a text from the member arrives; cleared when its mailbox opens. */
    public void setNotified(boolean notified) {
        this.notified = notified;
    }

    public Profile getProfile() {
        return profile;
    }

    /** Places the track and sets what it is. */
    public void setTrack(double latitude, double longitude, Constants.ContactType contactType, Constants.TrackType trackType) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.contactType = contactType;
        this.trackType = trackType;
    }

    /** Largest side, in pixels, of a shrunk picture. */
    public static final int PICTURE_SIDE = 1024;

    /** A copy of the picture at path, scaled to fit PICTURE_SIDE, in the app's files. */
    public File shrinkPicture(String path) throws IOException {
        LifeRingApplication app = LifeRingApplication.getInstance();
        File shrunk = new File(app.getFilesDir(), "picture_" + user.getId() + ".jpg");
        app.scalePhoto(new File(path), shrunk, PICTURE_SIDE, true);
        return shrunk;
    }

    public void setHasPicture(boolean value) {
        user.picture = value;
    }

    /** The name the user's files are kept under on the server. */
    public String getAccountName() {
        return user.getName();
    }

    public void setBatteryLevel(int level) {
        batteryLevel = level;
    }

    public void setLocationState(Constants.LocationState state) {
        locationState = state;
    }

    /** A track placed with a track type, rather than a member's own session. */
    public boolean isTrackMode() {
        return trackType != Constants.TrackType.TT_UNSET;
    }
}
