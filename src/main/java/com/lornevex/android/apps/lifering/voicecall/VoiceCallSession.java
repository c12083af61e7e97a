package com.lornevex.android.apps.lifering.voicecall;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.R;
import com.lornevex.android.apps.lifering.link.Protocol;
import com.lornevex.android.apps.lifering.link.ServerLink;
import com.lornevex.android.apps.lifering.voicecall.history.CallDetail;
import com.lornevex.android.apps.lifering.voicecall.history.CallLogEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.group.model.GroupMember;

/**
 * The app's voice-call session. The voice-call server is a host that this project doesn't have:
 * a call request goes over the server link ({@link Protocol#CALL}) and, with no audio, a call
 * rings until the server answers that the callee can't be reached or RING_MS pass. Calls placed
 * and received are logged; a received call that nothing answers is missed.
 */
public class VoiceCallSession implements ServerLink.LineHandler {

    static final long RING_MS = 30000L;

    private final LifeRingApplication app;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable ringOut = new Runnable() {
        @Override
        public void run() {
            end();
        }
    };
    private VoiceCallInfo call;
    private CallLogEntry callEntry;

    public VoiceCallSession(LifeRingApplication app) {
        this.app = app;
    }

    /** The call the session is in, or null. */
    public VoiceCallInfo getCall() {
        return call;
    }

    /** In a call. */
    public boolean isInCall() {
        return call != null;
    }

    /** In a call with that number. */
    public boolean isInCallWith(String number) {
        return call != null && call.getNumber().equals(number);
    }

    /** The server link has joined and the member has joined it too. */
    public boolean canReach(String number) {
        return app.getConnectionState() == ServerLink.STATE_JOINED
                && app.getSessionManager().findSession(new GroupMember(number)) != null;
    }

    /** Which of the entry's parties can be reached now. */
    public CallDetail detail(CallLogEntry entry) {
        List<String> reachable = new ArrayList<String>();
        for (CallLogEntry.Participant participant : entry.getParticipants()) {
            if (canReach(participant.getNumber())) reachable.add(participant.getNumber());
        }
        return new CallDetail(reachable, app.getString(reachable.isEmpty() ? R.string.call_unavailable : R.string.call_available));
    }

    /** Sends the request and rings, unless in a call or the number called can't be reached. */
    public boolean start(GroupCallRequest request) {
        if (isInCall() || !canReach(request.getPrimary())) return false;
        List<String> fields = new ArrayList<String>(Arrays.asList(Protocol.CALL, app.getClientSettings().getUserId(), request.getPrimary()));
        fields.addAll(request.getOthers());
        app.getLink().send(fields.toArray(new String[0]));
        call = new VoiceCallInfo(request.getPrimary());
        callEntry = log("outgoing", "no_answer", request.getPrimary(), fields.subList(2, fields.size()));
        handler.postDelayed(ringOut, RING_MS);
        return true;
    }

    /** A call to this user is logged as missed; the server's answer that the callee can't be reached ends the call. */
    @Override
    public void onLine(String[] fields) {
        List<String> parties = Arrays.asList(fields).subList(1, fields.length);
        if (Protocol.CALL.equals(fields[0]) && fields.length >= 3
                && parties.subList(1, parties.size()).contains(app.getClientSettings().getUserId())) {
            log("incoming", "missed", fields[1], parties);
        } else if (Protocol.CALL_UNAVAILABLE.equals(fields[0]) && fields.length >= 3 && isInCallWith(fields[2])) {
            app.getCallLog().setStatus(callEntry, "unavailable");
            end();
            Toast.makeText(app, R.string.call_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    private void end() {
        handler.removeCallbacks(ringOut);
        call = null;
        callEntry = null;
    }

    private CallLogEntry log(String direction, String status, String number, List<String> parties) {
        String own = app.getClientSettings().getUserId();
        List<CallLogEntry.Participant> others = new ArrayList<CallLogEntry.Participant>();
        List<String> seen = new ArrayList<String>();
        for (String party : parties) {
            if (party.equals(own) || seen.contains(party)) continue;
            seen.add(party);
            others.add(new CallLogEntry.Participant(party, app.getDisplayName(party)));
        }
        CallLogEntry entry = new CallLogEntry(number, direction, others.size() > 1 ? "group" : "direct", status,
                System.currentTimeMillis() / 1000L, 0L, !"missed".equals(status), others);
        app.getCallLog().add(entry);
        return entry;
    }
}
