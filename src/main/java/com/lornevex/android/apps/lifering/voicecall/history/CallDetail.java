package com.lornevex.android.apps.lifering.voicecall.history;

import java.util.List;

/**
 * What a logged call's parties are now: those that can be reached, and the label that says so.
 */
public final class CallDetail {

    /** The name of a number. */
    public interface NameResolver {
        String resolveName(String number);
    }

    private final List<String> reachable;
    private final String label;

    public CallDetail(List<String> reachable, String label) {
        this.reachable = reachable;
        this.label = label;
    }

    /** How many of the parties can be reached. */
    public int getReachableCount() {
        return reachable.size();
    }

    public String getLabel() {
        return label;
    }

    public boolean isReachable(String number) {
        return reachable.contains(number);
    }
}
