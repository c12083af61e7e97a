package com.lornevex.android.apps.lifering.bottomsheet;

import java.util.ArrayList;
import java.util.List;

import app.group.model.ReportRequest;

/** The sheet's reports frame: the report that a request carries: its type, sender, body and text. */
public class ReportsFragment extends TargetFragment {

    public static ReportsFragment newInstance(Object target) {
        return withTarget(new ReportsFragment(), target);
    }

    @Override
    List<String> entries() {
        List<String> entries = new ArrayList<String>();
        if (target instanceof ReportRequest) {
            // The fields in the order ReportRequest.toFields gives them.
            String[] fields = ((ReportRequest) target).toFields();
            for (int i : new int[] {4, 5, 7, 8}) {
                if (fields[i] != null && fields[i].length() > 0) {
                    entries.add(fields[i]);
                }
            }
        }
        return entries;
    }
}
