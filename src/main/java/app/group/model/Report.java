package app.group.model;

/**
 * One report's values in the order its form lists them, then the sender's name and id, the
 * report's uuid (the sending session's identifier) and the time it was made.
 */
public abstract class Report {

    final int type;
    final String[] fields;

    Report(int type, String[] fields) {
        this.type = type;
        this.fields = fields;
    }

    /** The values of a new report, with the current time added as its timestamp. */
    static String[] stamped(String... values) {
        String[] fields = new String[values.length + 1];
        System.arraycopy(values, 0, fields, 0, values.length);
        fields[values.length] = String.valueOf(System.currentTimeMillis());
        return fields;
    }

    public String getUuid() {
        return fields[fields.length - 2];
    }

    public String getTimestamp() {
        return fields[fields.length - 1];
    }
}
