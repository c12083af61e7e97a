package app.group.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.lornevex.android.apps.lifering.Constants;

import app.group.client.core.common.model.HandsetName;

import java.io.File;
import java.util.UUID;

/**
 * The app's settings, kept in SharedPreferences: read by reload(), written by save().
 */
public class ClientSettings {

    public static final String PREFS_NAME = "client_settings";

    /** The name a user has until they set their own. */
    public static final String DEFAULT_USER_NAME = "New User";

    private final SharedPreferences prefs;

    private String serverHost;
    private int serverPort;
    private String serverMode;
    private Constants.ConnectionType connectionType;
    private Constants.ActivityType activityType;
    private Constants.ServiceLevel serviceLevel;
    private String userId;
    private String sendMode;
    private int messageMode;
    private boolean voiceAlert;
    private boolean voiceControlEnabled;
    private String userName;
    private String picturePath;
    private long pictureSize;
    private boolean pictureShrink;
    private boolean directPublish;
    private boolean largeUploads;
    private String mode;
    private String securityPhone;
    private String handsetName;
    private String defaultPhoneNumber;
    private GroupMember handsetNumber;
    private GroupMember phoneNumber;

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
        userName = prefs.getString("user.name", DEFAULT_USER_NAME);
        picturePath = prefs.getString("picture.path", "");
        pictureSize = prefs.getLong("picture.size", 0L);
        pictureShrink = prefs.getBoolean("picture.shrink", true);
        directPublish = prefs.getBoolean("picture.publish", true);
        largeUploads = prefs.getBoolean("uploads.large", false);
        mode = prefs.getString("mode", "");
        securityPhone = prefs.getString("security.phone", "");
        handsetName = prefs.getString("handset.name", "");
        defaultPhoneNumber = prefs.getString("phone.default", "");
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
                .putString("user.name", userName)
                .putString("picture.path", picturePath)
                .putLong("picture.size", pictureSize)
                .putBoolean("picture.shrink", pictureShrink)
                .putBoolean("picture.publish", directPublish)
                .putBoolean("uploads.large", largeUploads)
                .putString("mode", mode)
                .putString("security.phone", securityPhone)
                .putString("handset.name", handsetName)
                .putString("phone.default", defaultPhoneNumber)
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

    /** This device's user under the name they set. */
    public GroupMember getUserName() {
        return new GroupMember(userId, userName);
    }

    public void setUserName(String name) {
        userName = name;
    }

    public String getPicturePath() {
        return picturePath;
    }

    public void setPicturePath(String path) {
        picturePath = path;
    }

    public long getPictureSize() {
        return pictureSize;
    }

    public void setPictureSize(long size) {
        pictureSize = size;
    }

    /** A large picture is replaced by a shrunk copy before it is attached. */
    public boolean isPictureShrinkEnabled() {
        return pictureShrink;
    }

    /** A new picture is published with its content, rather than announced. */
    public boolean isDirectPublishEnabled() {
        return directPublish;
    }

    public boolean allowsLargeUploads() {
        return largeUploads;
    }

    /** The client's mode ("TEST" once the distress screen has sent a command). */
    public void setMode(String mode) {
        this.mode = mode;
    }

    /** The number the distress screen's SECURITY button calls; empty for none. */
    public String getSecurityPhone() {
        return securityPhone;
    }

    /** The name this handset shows; empty when none is set. */
    public HandsetName getHandsetName() {
        return new HandsetName(handsetName);
    }

    /** Sets the handset's name and saves it. */
    public void setHandsetName(HandsetName name) {
        handsetName = name.toString();
        save();
    }

    /** The stored number a Wi-Fi link (link type 2) uses as the phone number. */
    public String getDefaultPhoneNumber() {
        return defaultPhoneNumber;
    }

    /** The handset's number (its ANDROID_ID), as the distress screen registers it at each start. */
    public void setHandsetNumber(GroupMember number) {
        handsetNumber = number;
    }

    /** The phone number registered at this start; null when none is known. */
    public GroupMember getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(GroupMember number) {
        phoneNumber = number;
    }

    /** The user has entered a server (the host is stored, not the default). */
    public boolean isConfigured() {
        return prefs.contains("server.host");
    }

    /** Points the link at host:port for this run, without saving it. */
    public void setServer(String host, int port) {
        serverHost = host;
        serverPort = port;
    }

    /** Where the app keeps its videos, audio and photos. */
    public String getVideoPath() {
        return new File(Constants.BASE_DIR, "videos").getPath();
    }

    public String getAudioPath() {
        return new File(Constants.BASE_DIR, "audio").getPath();
    }

    public String getPhotoPath() {
        return new File(Constants.BASE_DIR, "photos").getPath();
    }

    /** The handset's model, as its maker names it. */
    public String getDeviceModel() {
        return Build.MODEL;
    }
}
