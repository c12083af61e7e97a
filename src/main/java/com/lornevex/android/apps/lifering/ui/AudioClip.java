package com.lornevex.android.apps.lifering.ui;

/**
 * The play state of one audio message in a list: its file, length, how far it has played (in
 * tenths of a second) and the list row that shows it.
 */
public class AudioClip {

    private String id;
    private String path;
    private int duration;
    private int progress;
    private boolean playing;
    private int rowPosition;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /** In ms. */
    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getMinutes() {
        return duration / 1000 / 60;
    }

    public int getSeconds() {
        return duration / 1000 % 60;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public int getRowPosition() {
        return rowPosition;
    }

    public void setRowPosition(int rowPosition) {
        this.rowPosition = rowPosition;
    }
}
