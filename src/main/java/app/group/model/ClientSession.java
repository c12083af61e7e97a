package app.group.model;

import com.lornevex.android.apps.lifering.Constants;
import com.lornevex.android.apps.lifering.LifeRingApplication;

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
}
