package app.group.model;

/**
 * One net of NetConfig: whether it is on, its name, its number and its mode (the place in the
 * ListenSendProceed choices).
 */
public class NetEntry {

    private boolean enabled;
    private String name;
    private int value;
    private int mode;

    public NetEntry(boolean enabled, String name, int value, int mode) {
        this.enabled = enabled;
        this.name = name;
        this.value = value;
        this.mode = mode;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setChecked(boolean enabled) {
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}
