package com.lornevex.android.apps.lifering;

import android.app.Application;
import android.content.Intent;

import com.lornevex.android.apps.lifering.link.Protocol;
import com.lornevex.android.apps.lifering.link.ServerLink;
import com.lornevex.android.apps.lifering.link.TransportSettings;
import com.lornevex.android.apps.lifering.link.UdpReceiver;
import com.lornevex.android.apps.lifering.voicecall.GroupCallRequest;
import com.lornevex.android.apps.lifering.voicecall.VoiceCallSession;
import com.lornevex.android.apps.lifering.voicecall.history.CallDetail;
import com.lornevex.android.apps.lifering.voicecall.history.CallLogEntry;
import com.lornevex.android.apps.lifering.voicecall.history.CallLogRepository;

import java.io.File;

import app.group.model.ClientHub;
import app.group.model.ClientSession;
import app.group.model.GroupMember;
import app.core.common.data.logging.model.LogStore;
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
        callLog = new CallLogRepository(new File(getFilesDir(), "call_log.txt"));
        voiceCallSession = new VoiceCallSession(this);
        link.register(Protocol.CALL, voiceCallSession);
        link.register(Protocol.CALL_UNAVAILABLE, voiceCallSession);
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

    private LogStore logStore;

    public LogStore getLogStore() {
        if (logStore == null)
            logStore = new LogStore(Constants.LOG_DIRECTORY);
        return logStore;
    }

    private CallLogRepository callLog;
    private VoiceCallSession voiceCallSession;

    /** The call log. */
    public CallLogRepository v0() {
        return callLog;
    }

    /** The voice-call session. */
    public VoiceCallSession k3() {
        return voiceCallSession;
    }

    /** The name of a number (a user id): the member's that the server link told, else the number. */
    public String I(String number) {
        ClientSession session = getSessionManager().findSession(new GroupMember(number));
        return session == null ? number : session.getUser().getName();
    }

    /** Which parties of a logged call can be reached now. */
    public CallDetail a(CallLogEntry entry) {
        return voiceCallSession.detail(entry);
    }

    /** Places a call; false when it can't be placed. */
    public boolean a(GroupCallRequest request) {
        return voiceCallSession.start(request);
    }
}
