package com.lornevex.android.apps.lifering.ui;

import android.media.MediaPlayer;

import com.lornevex.android.apps.lifering.LifeRingApplication;

/**
 * A MediaPlayer that knows which AudioClip it plays.
 */
public class AudioPlayer extends MediaPlayer {

    private String clipId;

    /** A player that the app's MediaManager can stop. */
    public AudioPlayer() {
        LifeRingApplication.getInstance().getMediaManager().add(this);
    }

    public String getClipId() {
        return clipId;
    }

    public void setClipId(String clipId) {
        this.clipId = clipId;
    }
}
