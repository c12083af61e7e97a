package com.lornevex.android.apps.lifering;

import android.content.Context;
import android.os.Vibrator;

/**
 * The local alerts of an emergency: the handset vibrates until they are reset.
 */
public class AlertManager {

    /** Vibrate 800 ms, pause 400 ms, again and again. */
    private static final long[] PATTERN = {0, 800, 400};

    public void activate() {
        vibrator().vibrate(PATTERN, 0);
    }

    public void reset() {
        vibrator().cancel();
    }

    private static Vibrator vibrator() {
        return (Vibrator) LifeRingApplication.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
    }
}
