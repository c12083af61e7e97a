package app.group.util;

/**
 * What the UDP transport last reported of its link; nothing is available until it reports.
 */
public final class ConnectionStats {

    private static boolean available;
    private static int linkMode;

    private ConnectionStats() {
    }

    public static synchronized boolean isAvailable() {
        return available;
    }

    public static synchronized int getLinkMode() {
        return linkMode;
    }
}
