package com.lornevex.android.apps.lifering;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the handset's processor awake while the distress screen runs, so that the server link
 * goes on with the display off; release() lets it sleep.
 */
public class SessionHelper {

    private final PowerManager.WakeLock wakeLock;

    public SessionHelper() {
        PowerManager power = (PowerManager) LifeRingApplication.getInstance().getSystemService(Context.POWER_SERVICE);
        wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LifeRing:session");
        wakeLock.acquire();
    }

    public void release() {
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
