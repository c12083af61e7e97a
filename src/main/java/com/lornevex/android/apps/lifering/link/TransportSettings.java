package com.lornevex.android.apps.lifering.link;

/**
 * Which transports this build offers besides the server link: no UDP transport runs in it.
 */
public class TransportSettings {

    public boolean isUdpEnabled() {
        return false;
    }
}
