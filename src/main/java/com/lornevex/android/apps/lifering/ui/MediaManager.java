package com.lornevex.android.apps.lifering.ui;

import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The app's media players (each AudioPlayer adds itself), so that all can be stopped at once.
 */
public class MediaManager {

    private final Set<MediaPlayer> players = Collections.newSetFromMap(new WeakHashMap<MediaPlayer, Boolean>());

    public synchronized void add(MediaPlayer player) {
        players.add(player);
    }

    /** Stops each player that plays; a released one is left as it is. */
    public synchronized void stopAll() {
        for (MediaPlayer player : new ArrayList<MediaPlayer>(players)) {
            try {
                if (player.isPlaying()) {
                    player.stop();
                }
            } catch (IllegalStateException e) {
                // Released already.
            }
        }
    }
}
