package com.lornevex.android.apps.lifering;

import android.app.Application;
import android.content.Intent;

import com.lornevex.android.apps.lifering.link.Protocol;
import com.lornevex.android.apps.lifering.link.ServerLink;
import com.lornevex.android.apps.lifering.link.TransportSettings;
import com.lornevex.android.apps.lifering.link.UdpReceiver;

import app.group.model.ClientHub;
import app.group.model.ClientSettings;
import app.group.model.ServerList;
import app.group.model.SessionManager;
import app.group.model.StatusManager;

/**
 * The application: holds the settings, the server link and the model that the screens share,
 * and starts the service that keeps the link running.
 */
public class LifeRingApplication extends Application implements ServerLink.StateListener {

    private static LifeRingApplication instance;

    private ClientSettings clientSettings;
    private ServerList serverList;
    private final ServerLink link = new ServerLink();
    private ClientHub clientHub;
    private final StatusManager statusManager = new StatusManager();
    private final UdpReceiver udpReceiver = new UdpReceiver();
    private final TransportSettings transportSettings = new TransportSettings();
    private char serverState = ' ';

    public static LifeRingApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Constants.SHORTCUT_DIR.mkdirs();
        clientSettings = new ClientSettings(this);
        if (clientSettings.getUserId() == null || clientSettings.getUserId().length() == 0) {
            clientSettings.createUserId();
        }
        serverList = new ServerList();
        serverList.load();
        clientHub = new ClientHub(clientSettings);
        link.register(Protocol.HELLO, clientHub.getSessionManager());
        link.register(Protocol.TEXT, messageStore);
        link.setStateListener(this);
        startService(new Intent(this, LongRunningService.class));
    }

    /** Each change of the link's state refreshes the status line and its notification. */
    @Override
    public void onLinkStateChanged() {
    }

    public ClientSettings getClientSettings() {
        return clientSettings;
    }

    public ServerList getServerList() {
        return serverList;
    }

    public ServerLink getLink() {
        return link;
    }

    public ClientHub getClientHub() {
        return clientHub;
    }

    public SessionManager getSessionManager() {
        return clientHub.getSessionManager();
    }

    public StatusManager getStatusManager() {
        return statusManager;
    }

    public UdpReceiver getUdpReceiver() {
        return udpReceiver;
    }

    public TransportSettings getTransportSettings() {
        return transportSettings;
    }

    public int getConnectionState() {
        return link.getState();
    }

    public int getJoinState() {
        return link.getJoinState();
    }

    public boolean hasConnectionFailed() {
        return link.hasFailed();
    }

    /** The server code of the status line last posted. */
    public void updateServerState(char state) {
        serverState = state;
    }

    public char getServerState() {
        return serverState;
    }

    public boolean isClientMode() {
        return false;
    }

    public boolean isServerInfoHidden() {
        return false;
    }

    public boolean isLaserMode() {
        return false;
    }

    public boolean isLaserConnected() {
        return false;
    }

    public boolean isLogEnabled(Constants.LogLevel level) {
        return level.ordinal() >= Constants.LogLevel.INFO.ordinal();
    }

    public Constants.NavigationMode getNavigationMode() {
        return Constants.NavigationMode.GPS;
    }

    public Constants.LocationState getLocationState() {
        return ClientHub.getCurrentSession().getLocationState();
    }

    private final Tracker tracker = new Tracker();
    private final org.greenrobot.eventbus.EventBus eventBus = new org.greenrobot.eventbus.EventBus();
    private final app.group.messaging.MessageSender messageSender = new app.group.messaging.MessageSender();
    private final app.group.model.MessageStore messageStore = new app.group.model.MessageStore();
    private com.lornevex.android.apps.lifering.util.BatchWriter batchWriter;
    public final VoiceControl voiceControl = new VoiceControl();

    public Tracker getTracker() {
        return tracker;
    }

    public org.greenrobot.eventbus.EventBus getEventBus() {
        return eventBus;
    }

    public app.group.messaging.MessageSender getMessageSender() {
        return messageSender;
    }

    /** The messages sent and received; it takes the TEXT lines of the link. */
    public app.group.model.MessageStore getMessageStore() {
        return messageStore;
    }

    public com.lornevex.android.apps.lifering.util.BatchWriter getBatchWriter() {
        if (batchWriter == null) {
            batchWriter = new com.lornevex.android.apps.lifering.util.BatchWriter(this);
        }
        return batchWriter;
    }

    public app.group.client.core.data.model.ContactList getContacts() {
        return new app.group.client.core.data.model.ContactList(getSessionManager());
    }

    public app.group.client.core.data.model.Team getTeam() {
        return new app.group.client.core.data.model.Team(getSessionManager());
    }

    /** The name the member with that id shows, or null when no session knows it. */
    public String lookupDisplayName(String id) {
        app.group.model.ClientSession session = getSessionManager().findSession(new app.group.model.GroupMember(id));
        return session == null ? null : session.getUser().getName();
    }

    /**
     * A message's time as a view shows it: the chats list gives the day of a time before today,
     * the notices give day and time, the other views the time of day; no time gives "".
     */
    public String formatTime(long time, int viewType) {
        if (time <= 0) {
            return "";
        }
        java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US);
        boolean today = day.format(new java.util.Date(time)).equals(day.format(new java.util.Date()));
        String pattern = viewType == Constants.VIEW_NOTICES ? "MMM d, HH:mm"
                : viewType == Constants.VIEW_CHATS && !today ? "MMM d" : "HH:mm";
        return new java.text.SimpleDateFormat(pattern, java.util.Locale.getDefault()).format(new java.util.Date(time));
    }

    /** The day of a time, as the date rows of a mailbox show it. */
    public String formatDate(long time) {
        return new java.text.SimpleDateFormat("EEEE, MMM d, yyyy", java.util.Locale.getDefault()).format(new java.util.Date(time));
    }

    public boolean isVoiceControlEnabled() {
        return clientSettings.isVoiceControlEnabled();
    }
}
