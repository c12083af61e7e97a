package app.group.model;

import java.util.ArrayList;

/**
 * The reports the app holds: those written by its forms and those the server sent.
 */
public class ReportList extends ArrayList<QueuedReport> {

    public int getCount() {
        return size();
    }
}
