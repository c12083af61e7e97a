package com.lornevex.android.apps.lifering.ui;

import android.media.MediaPlayer;

/**
 * A MediaPlayer that knows which AudioClip it plays.
 */
public class AudioPlayer extends MediaPlayer {

    private String clipId;

    public String getClipId() {
        return clipId;
    }

    public void setClipId(String clipId) {
        this.clipId = clipId;
    }
}
