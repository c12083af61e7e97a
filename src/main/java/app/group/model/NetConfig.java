package app.group.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The nine nets, kept in SharedPreferences: entry 0 switches the nets on, entries 1 to 8 are the
 * nets themselves (net i is numbered i until the user changes it, and listens).
 */
public class NetConfig {

    public static final String PREFS_NAME = "nets";
    private static final int COUNT = 9;

    private final SharedPreferences prefs;
    private final NetEntry[] entries = new NetEntry[COUNT];

    public NetConfig(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        for (int i = 0; i < COUNT; i++) {
            entries[i] = new NetEntry(prefs.getBoolean("net" + i + ".enabled", false),
                    prefs.getString("net" + i + ".name", i == 0 ? "" : "NET " + i),
                    prefs.getInt("net" + i + ".value", i), prefs.getInt("net" + i + ".mode", 0));
        }
    }

    public int getCount() {
        return COUNT;
    }

    /** The entry at index, or null past the last. */
    public NetEntry getEntry(int index) {
        return index >= 0 && index < COUNT ? entries[index] : null;
    }

    public void save() {
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < COUNT; i++) {
            editor.putBoolean("net" + i + ".enabled", entries[i].isEnabled())
                    .putString("net" + i + ".name", entries[i].getName())
                    .putInt("net" + i + ".value", entries[i].getValue())
                    .putInt("net" + i + ".mode", entries[i].getMode());
        }
        editor.commit();
    }
}
