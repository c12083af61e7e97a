package app.group.model;

import java.util.Arrays;

/**
 * A report the app keeps in its report list and database: type 0 Medevac, 1 Spot, 2 UXO/IED.
 */
public class QueuedReport {

    public final int type;
    private final Report report;

    public QueuedReport(Report report) {
        this.report = report;
        this.type = report.type;
    }

    public Report getReport() {
        return report;
    }

    /** The given head fields, then the type and the report's fields. */
    public String[] toFields(String... head) {
        String[] fields = Arrays.copyOf(head, head.length + 1 + report.fields.length);
        fields[head.length] = String.valueOf(type);
        System.arraycopy(report.fields, 0, fields, head.length + 1, report.fields.length);
        return fields;
    }

    /** The report that toFields() wrote, or null when the fields fit no report type. */
    public static QueuedReport create(String[] fields) {
        String[] values = Arrays.copyOfRange(fields, 1, fields.length);
        Report report = null;
        if ("0".equals(fields[0]) && values.length == MedevacReport.FIELDS) {
            report = new MedevacReport(values);
        } else if ("1".equals(fields[0]) && values.length == SpotReport.FIELDS) {
            report = new SpotReport(values);
        } else if ("2".equals(fields[0]) && values.length == UxoReport.FIELDS) {
            report = new UxoReport(values);
        }
        return report == null ? null : new QueuedReport(report);
    }
}
