/*
 * Keeps a UXO/IED report as the string array of its Report base, and each getter reads one fixed
 * index, from 0 for power up to 11 for the container use. The getter indexes follow the order of
 * the public constructor's first twelve parameters, so reordering those parameters means
 * renumbering the getters.
 */
package app.group.model;

/**
 * A UXO/IED report: the form's eight fields and four choices, in the form's order.
 */
public class UxoReport extends Report {

    static final int FIELDS = 16;

    public UxoReport(String power, String powerLevel, String quantity, String size, String place, String trigger,
            String item, String structure, String container, String latitude, String longitude,
            String containerUse, String name, String userId, String uuid) {
        super(2, stamped(power, powerLevel, quantity, size, place, trigger, item, structure, container,
                latitude, longitude, containerUse, name, userId, uuid));
    }

    /**
     * Takes a ready array unchanged, whose indexes 0 to 11 must hold the values in the getters'
     * order; both constructors pass 2 to Report.
     */
    UxoReport(String[] fields) {
        super(2, fields);
    }

    public String getPower() {
        return fields[0];
    }

    public String getPowerLevel() {
        return fields[1];
    }

    public String getQuantity() {
        return fields[2];
    }

    public String getSize() {
        return fields[3];
    }

    public String getPlace() {
        return fields[4];
    }

    public String getTrigger() {
        return fields[5];
    }

    public String getItem() {
        return fields[6];
    }

    public String getStructure() {
        return fields[7];
    }

    public String getContainer() {
        return fields[8];
    }

    public String getLatitude() {
        return fields[9];
    }

    public String getLongitude() {
        return fields[10];
    }

    public String getContainerUse() {
        return fields[11];
    }
}
