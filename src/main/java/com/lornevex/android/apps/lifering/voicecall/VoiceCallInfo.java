package com.lornevex.android.apps.lifering.voicecall;

/**
 * The call that the voice-call session is in.
 */
public final class VoiceCallInfo {

    private final String number;

    public VoiceCallInfo(String number) {
        this.number = number;
    }

    /** The number called. */
    public String getNumber() {
        return number;
    }
}
