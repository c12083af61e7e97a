package com.lornevex.android.apps.lifering;

/**
 * The spoken-command control: its commands reach the screens as in-app broadcasts whose action
 * is the phrase. It is paused while a screen takes dictation, so dictated words are no commands.
 */
public class VoiceControl {

    private boolean paused;

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }
}
