package com.lornevex.android.apps.lifering.voicecall;

import java.util.ArrayList;
import java.util.List;

/**
 * A call to one number, with the other numbers invited to it (none for a call to one).
 */
public final class GroupCallRequest {

    private final String primary;
    private final List<String> others;

    private GroupCallRequest(String primary, List<String> others) {
        this.primary = primary;
        this.others = others;
    }

    /** The request, or null without a number to call. */
    public static GroupCallRequest create(String primary, List<String> others) {
        if (primary == null || primary.isEmpty()) return null;
        return new GroupCallRequest(primary, others == null ? new ArrayList<String>() : new ArrayList<String>(others));
    }

    public String getPrimary() {
        return primary;
    }

    public List<String> getOthers() {
        return others;
    }
}
