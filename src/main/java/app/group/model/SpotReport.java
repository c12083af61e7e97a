/*
 * Keeps a spot report as the string array of its Report base and reads its fields back by fixed
 * index: the carry-over id, text message, altitude, latitude and longitude sit at 0 to 4.
 */
package app.group.model;

/**
 * A spot report: the form's five fields, in the form's order.
 */
public class SpotReport extends Report {

    static final int FIELDS = 9;

    public SpotReport(String carryOverId, String textMessage, String altitude, String latitude, String longitude,
            String name, String userId, String uuid) {
        super(1, stamped(carryOverId, textMessage, altitude, latitude, longitude, name, userId, uuid));
    }

    /**
     * Takes an array as given, so its order must match the getters' indexes; both constructors
     * pass 1 to Report.
     */
    SpotReport(String[] fields) {
        super(1, fields);
    }

    public String getCarryOverId() {
        return fields[0];
    }

    public String getTextMessage() {
        return fields[1];
    }

    public String getAltitude() {
        return fields[2];
    }

    public String getLatitude() {
        return fields[3];
    }

    public String getLongitude() {
        return fields[4];
    }
}
