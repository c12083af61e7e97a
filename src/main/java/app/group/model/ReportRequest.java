package app.group.model;

import com.lornevex.android.apps.lifering.Constants;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A report built by a form for its caller: where it is, its body and text (the form's fields
 * joined by ';'), who sends it and its report type.
 */
public class ReportRequest implements Serializable {

    private final Constants.MessageType messageType;
    private double latitude;
    private double longitude;
    private int priority;
    private String reportBody;
    private String reportText;
    private String senderName;
    private long timestamp;
    private String reportType;

    public ReportRequest(Constants.MessageType messageType) {
        this.messageType = messageType;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setReportBody(String reportBody) {
        this.reportBody = reportBody;
    }

    public void setReportText(String reportText) {
        this.reportText = reportText;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    /** The given head fields, then this request's fields in the order Protocol.REPORT_REQUEST lists. */
    public String[] toFields(String... head) {
        String[] fields = Arrays.copyOf(head, head.length + 9);
        String[] own = {messageType.name(), String.valueOf(latitude), String.valueOf(longitude),
                String.valueOf(priority), reportType, senderName, String.valueOf(timestamp), reportBody, reportText};
        System.arraycopy(own, 0, fields, head.length, own.length);
        return fields;
    }

    /** The name of the request's message type. */
    public String getType() {
        return messageType.name();
    }
}
