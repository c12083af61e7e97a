package app.group.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in SharedPreferences.
 */
public class ClientSettings {

    public static final String PREFS_NAME = "client_settings";
    static final String KEY_SERVER_HOST = "server.host";
    static final String KEY_SERVER_PORT = "server.port";

    private final SharedPreferences prefs;

    public ClientSettings(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getServerHost() {
        return prefs.getString(KEY_SERVER_HOST, "localhost");
    }

    public int getServerPort() {
        return prefs.getInt(KEY_SERVER_PORT, 8080);
    }
}
