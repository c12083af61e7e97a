package app.group.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.lornevex.android.apps.lifering.Constants;

import java.util.UUID;

/**
 * The app's settings, kept in SharedPreferences: read by reload(), written by save().
 */
public class ClientSettings {

    public static final String PREFS_NAME = "client_settings";

    private final SharedPreferences prefs;

    private String serverHost;
    private int serverPort;
    private String serverMode;
    private Constants.ConnectionType connectionType;
    private Constants.ActivityType activityType;
    private Constants.ServiceLevel serviceLevel;
    private String userId;

    public ClientSettings(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        reload();
    }

    public void reload() {
        serverHost = prefs.getString("server.host", "localhost");
        serverPort = prefs.getInt("server.port", 8080);
        serverMode = prefs.getString("server.mode", Constants.ServerMode.SERVER.name());
        connectionType = Constants.ConnectionType.valueOf(prefs.getString("connection.type", Constants.ConnectionType.TCP.name()));
        activityType = Constants.ActivityType.valueOf(prefs.getString("activity.type", Constants.ActivityType.TRACKING.name()));
        serviceLevel = Constants.ServiceLevel.valueOf(prefs.getString("service.level", Constants.ServiceLevel.FULL.name()));
        userId = prefs.getString("user.id", "");
        messageMode = prefs.getInt("message.mode", 0);
        sendMode = prefs.getString("send.mode", "IMMEDIATE");
        voiceAlert = prefs.getBoolean("voice.alert", false);
        voiceControlEnabled = prefs.getBoolean("voice.control", false);
    }

    public void save() {
        prefs.edit()
                .putString("server.host", serverHost)
                .putInt("server.port", serverPort)
                .putString("server.mode", serverMode)
                .putString("connection.type", connectionType.name())
                .putString("activity.type", activityType.name())
                .putString("service.level", serviceLevel.name())
                .putString("user.id", userId)
                .putInt("message.mode", messageMode)
                .putString("send.mode", sendMode)
                .putBoolean("voice.alert", voiceAlert)
                .putBoolean("voice.control", voiceControlEnabled)
                .commit();
    }

    public String getServerHost() {
        return serverHost;
    }

    public int getServerPort() {
        return serverPort;
    }

    public String getServerMode() {
        return serverMode;
    }

    public Constants.ConnectionType getConnectionType() {
        return connectionType;
    }

    public Constants.ActivityType getActivityType() {
        return activityType;
    }

    public Constants.ServiceLevel getServiceLevel() {
        return serviceLevel;
    }

    public String getUserId() {
        return userId;
    }

    /** Gives this device a new random user id and saves it. */
    public void createUserId() {
        userId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        save();
    }

    /** 1: a report form started for a caller sends its report itself; else it hands it back. */
    public int getMessageMode() {
        return messageMode;
    }

    private String sendMode;
    private int messageMode;
    private boolean voiceAlert;
    private boolean voiceControlEnabled;

    /** "PERIODIC" queues texts for the periodic send; any other mode sends them at once. */
    public String getSendMode() {
        return sendMode;
    }

    /** Whether the receiver of a text is alerted by voice. */
    public void setVoiceAlert(boolean voiceAlert) {
        this.voiceAlert = voiceAlert;
    }

    /** Whether spoken commands drive the screens. */
    public boolean isVoiceControlEnabled() {
        return voiceControlEnabled;
    }
}
