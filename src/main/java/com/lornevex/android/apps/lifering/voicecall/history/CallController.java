package com.lornevex.android.apps.lifering.voicecall.history;

import java.util.ArrayList;
import java.util.List;

/**
 * Places the calls of the call history through the voice-call session: busy while in a call with
 * another number, unavailable when the session can't place it.
 */
public final class CallController {

    public interface LogLookup {
        CallLogEntry findEntry(String number);
    }

    public interface StateProbe {
        boolean isIdle();

        boolean isInCallWith(String number);

        boolean startGroupCall(String primary, List<String> others);

        /** The number of the call the session is in, or "". */
        String currentNumber();
    }

    /** Success, or failure with a reason ("busy", "unavailable", "too_many"). */
    public static final class CallResult {
        private final boolean success;
        private final boolean finished;
        private final String reason;

        CallResult(boolean success, boolean finished, String reason) {
            this.success = success;
            this.finished = finished;
            this.reason = reason;
        }

        public boolean isSuccess() {
            return success;
        }

        /** The session is in the call placed. */
        public boolean isFinished() {
            return finished;
        }

        public String reason() {
            return reason;
        }
    }

    private final String ownNumber;
    private final StateProbe probe;
    private final int maxParties;

    /** The log and names are the screen's lookups; placing a call needs neither. */
    public CallController(String ownNumber, LogLookup log, CallDetail.NameResolver names, StateProbe probe, int maxParties) {
        this.ownNumber = ownNumber;
        this.probe = probe;
        this.maxParties = maxParties;
    }

    public CallResult placeCall(String number) {
        return placeCall(number, new ArrayList<String>());
    }

    /** Calls primary with the invitees, leaving out this user and repeats; a call already up with primary stands. */
    public CallResult placeCall(String primary, List<String> invitees) {
        if (probe.isInCallWith(primary)) return new CallResult(true, true, null);
        if (!probe.isIdle()) return new CallResult(false, false, "busy");
        List<String> others = new ArrayList<String>();
        for (String number : invitees) {
            if (!number.equals(primary) && !number.equals(ownNumber) && !others.contains(number)) others.add(number);
        }
        if (others.size() + 1 > maxParties) return new CallResult(false, false, "too_many");
        if (!probe.startGroupCall(primary, others)) return new CallResult(false, false, "unavailable");
        return new CallResult(true, primary.equals(probe.currentNumber()), null);
    }
}
