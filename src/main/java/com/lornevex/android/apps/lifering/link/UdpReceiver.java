package com.lornevex.android.apps.lifering.link;

/**
 * The UDP broadcast receiver of the broadcast server modes. No UDP transport runs in this build,
 * so nothing has been received.
 */
public class UdpReceiver {

    private long lastReceiveTime;

    /** When the last packet arrived, in ms since the epoch; 0 before any. */
    public long getLastReceiveTime() {
        return lastReceiveTime;
    }
}
