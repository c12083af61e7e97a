/*
 * Holds a medevac report as one string array of type 0. The public constructor passes its sixteen
 * values through stamped, which appends the creation time, and the package constructor takes an
 * array already in that layout, as QueuedReport.create rebuilds it. The getters read fixed slots 0
 * to 12, and Report reads the uuid and timestamp from the last two slots.
 */
package app.group.model;

/**
 * A medevac report: the form's eight lines and five choices, in the form's order.
 */
public class MedevacReport extends Report {

    /**
     * Sixteen given values plus the appended timestamp; QueuedReport.create builds this report
     * from type "0" fields only when exactly this many follow the type.
     */
    static final int FIELDS = 17;

    public MedevacReport(String battleId, String hls, String callSign, String latitude, String longitude,
            String frequency, String precedence, String litters, String ambulatory, String equipment,
            String security, String marking, String nationality, String name, String userId, String uuid) {
        super(0, stamped(battleId, hls, callSign, latitude, longitude, frequency, precedence, litters,
                ambulatory, equipment, security, marking, nationality, name, userId, uuid));
    }

    MedevacReport(String[] fields) {
        super(0, fields);
    }

    public String getBattleId() {
        return fields[0];
    }

    public String getHls() {
        return fields[1];
    }

    public String getCallSign() {
        return fields[2];
    }

    public String getLatitude() {
        return fields[3];
    }

    public String getLongitude() {
        return fields[4];
    }

    public String getFrequency() {
        return fields[5];
    }

    public String getPrecedence() {
        return fields[6];
    }

    public String getLitters() {
        return fields[7];
    }

    public String getAmbulatory() {
        return fields[8];
    }

    public String getEquipment() {
        return fields[9];
    }

    public String getSecurity() {
        return fields[10];
    }

    public String getMarking() {
        return fields[11];
    }

    public String getNationality() {
        return fields[12];
    }
}
