package com.lornevex.android.apps.lifering;

/**
 * The spoken-command control: its commands reach the screens as in-app broadcasts whose action
 * is the phrase. The recogniser that hears them is the handset's and none runs here, so there is
 * nothing to hold back while a screen takes dictation (pause) and nothing to restart (resume).
 */
public class VoiceControl {

    public void pause() {
    }

    public void resume() {
    }
}
