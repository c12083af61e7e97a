package app.group.model;

import com.lornevex.android.apps.lifering.Constants;
import com.lornevex.android.apps.lifering.LifeRingApplication;

import java.io.File;
import java.io.IOException;

/**
 * One member's session: the user, its position and state, and its track history values.
 */
public class ClientSession {

    private final GroupMember user;
    private double latitude;
    private double longitude;
    private Constants.LocationState locationState = Constants.LocationState.OFF;
    private int batteryLevel = 100;
    private int trackHistoryV1;
    private int trackHistoryV2;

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
                && LifeRingApplication.getInstance().getConnectionState() == 0;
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
}
