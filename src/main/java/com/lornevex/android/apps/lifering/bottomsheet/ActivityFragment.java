package com.lornevex.android.apps.lifering.bottomsheet;

import com.lornevex.android.apps.lifering.LifeRingApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.group.model.QueuedReport;

/** The sheet's activity list for a request: the reports the app holds, by time, latest or oldest first. */
public class ActivityFragment extends TargetFragment {

    private static final String[] TYPES = {"Medevac", "Spot", "UXO/IED"};

    private boolean newestFirst = true;

    public static ActivityFragment newInstance(Object target) {
        return withTarget(new ActivityFragment(), target);
    }

    public void setNewestFirst(boolean newestFirst) {
        this.newestFirst = newestFirst;
        reload();
    }

    /** Back leaves the list as it is; the sheet keeps it from closing the screen. */
    public void handleBack() {
    }

    @Override
    List<String> entries() {
        LifeRingApplication app = LifeRingApplication.getInstance();
        List<QueuedReport> reports = new ArrayList<QueuedReport>(app.getReportList());
        Collections.sort(reports, new Comparator<QueuedReport>() {
            @Override
            public int compare(QueuedReport a, QueuedReport b) {
                int order = Long.compare(time(a), time(b));
                return newestFirst ? -order : order;
            }
        });
        List<String> entries = new ArrayList<String>();
        for (QueuedReport report : reports) {
            entries.add(app.formatTime(time(report)) + "  " + TYPES[report.type] + "  " + app.getDisplayName(report.getReport().getUuid()));
        }
        return entries;
    }

    private static long time(QueuedReport report) {
        return Long.parseLong(report.getReport().getTimestamp());
    }
}
