package app.group.model;

import com.lornevex.android.apps.lifering.Constants;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.link.Protocol;

/**
 * Asks the server for the messages of the given types it holds near a place, within radius
 * since a time, from the given sender ("*" for all).
 */
public class LocationRequest {

    private final double latitude;
    private final double longitude;
    private final int radius;
    private final long since;
    private final Constants.MessageType[] types;
    private final String from;

    public LocationRequest(double latitude, double longitude, int radius, long since, Constants.MessageType[] types, String from) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.since = since;
        this.types = types;
        this.from = from;
    }

    public void send() {
        StringBuilder kinds = new StringBuilder();
        for (Constants.MessageType type : types) {
            kinds.append(kinds.length() > 0 ? "," : "").append(type.name());
        }
        LifeRingApplication app = LifeRingApplication.getInstance();
        app.getLink().send(Protocol.LOCATE, app.getClientSettings().getUserId(), String.valueOf(latitude),
                String.valueOf(longitude), String.valueOf(radius), String.valueOf(since), kinds.toString(), from);
    }
}
