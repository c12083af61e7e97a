package app.group.client.core.common.model;

import java.util.Random;

/**
 * The name a handset shows to the group.
 */
public class HandsetName {

    private final String name;

    /** A name; null counts as empty. */
    public HandsetName(String name) {
        this.name = name == null ? "" : name;
    }

    /** A new name for a handset that has none, such as "Handset 4821". */
    public static String generate() {
        return "Handset " + (1000 + new Random().nextInt(9000));
    }

    public int length() {
        return name.length();
    }

    @Override
    public String toString() {
        return name;
    }
}
