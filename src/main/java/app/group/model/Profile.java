package app.group.model;

/**
 * What a session shows of its member besides the position: its options and site contacts.
 */
public class Profile {

    /** Whether the profile's extras are shown. */
    public static class Options {

        private boolean enabled;

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }

    private final Options options = new Options();
    private AlertList alerts;

    public Options getOptions() {
        return options;
    }

    public AlertList getAlerts() {
        return alerts;
    }

    public void setAlerts(AlertList alerts) {
        this.alerts = alerts;
    }
}
