package app.group.model;

/**
 * What a member tells about itself, its options and its site contacts.
 */
public class Profile {

    /** Whether the profile's extras are shown. */
    public static class Options {

        private boolean enabled;

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }

    private final ProfileInfo info = new ProfileInfo();
    private final Options options = new Options();
    private AlertList alerts;

    public ProfileInfo getInfo() {
        return info;
    }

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
