package com.lornevex.android.apps.lifering;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.Toast;

import com.lornevex.android.apps.lifering.link.Protocol;
import com.lornevex.android.apps.lifering.link.ServerLink;
import com.lornevex.android.apps.lifering.link.TransportSettings;
import com.lornevex.android.apps.lifering.link.UdpReceiver;
import com.lornevex.android.apps.lifering.ui.MediaManager;
import com.lornevex.android.apps.lifering.util.BatchWriter;
import com.lornevex.android.apps.lifering.util.DatabaseWriter;
import com.lornevex.android.apps.lifering.util.DeviceMonitor;
import com.lornevex.android.apps.lifering.voicecall.GroupCallRequest;
import com.lornevex.android.apps.lifering.voicecall.VoiceCallSession;
import com.lornevex.android.apps.lifering.voicecall.history.CallDetail;
import com.lornevex.android.apps.lifering.voicecall.history.CallLogEntry;
import com.lornevex.android.apps.lifering.voicecall.history.CallLogRepository;
import com.lornevex.android.apps.movement.MovementMonitor;
import com.lornevex.android.widget.WidgetConfig;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import app.core.common.data.logging.model.LogStore;
import app.group.client.core.common.model.HandsetName;
import app.group.client.core.data.model.ContactList;
import app.group.client.core.data.model.InviteList;
import app.group.client.core.data.model.Team;
import app.group.messaging.MessageSender;
import app.group.model.ClientHub;
import app.group.model.ClientSession;
import app.group.model.ClientSettings;
import app.group.model.GroupController;
import app.group.model.GroupManager;
import app.group.model.GroupMember;
import app.group.model.MessageStore;
import app.group.model.NetConfig;
import app.group.model.QueuedReport;
import app.group.model.ReportList;
import app.group.model.ServerList;
import app.group.model.SessionManager;
import app.group.model.StatusManager;
import app.group.model.StatusNotifier;

/**
 * The application: holds the settings, the server link and the model that the screens share,
 * and starts the service that keeps the link running.
 */
public class LifeRingApplication extends Application implements ServerLink.StateListener {

    private static LifeRingApplication instance;

    public boolean tracksChanged;
    /** The failed starts of the communications service since its counter was last reset. */
    public int commRetryCount;
    public final VoiceControl voiceControl = new VoiceControl();
    /** The screens' shared handler: each message it is sent refreshes the status line. */
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            onLinkStateChanged();
        }
    };

    /**
     * Once the distress screen, which stops the server link on its way out, has closed while the
     * main screen goes on, starts the link's service again, as the app's start does. Posted: the
     * screen tears the link down after its super.onDestroy() has reported it destroyed.
     */
    private final ActivityLifecycleCallbacks linkRestarter = new ActivityLifecycleCallbacks() {
        @Override
        public void onActivityDestroyed(Activity activity) {
            if (activity instanceof DistressEmergencyActivity && activity.isFinishing() && LifeRingMain.shown != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        startService(new Intent(LifeRingApplication.this, LongRunningService.class));
                    }
                });
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    };

    private final ServerLink link = new ServerLink();
    private final StatusManager statusManager = new StatusManager();
    private final UdpReceiver udpReceiver = new UdpReceiver();
    private final TransportSettings transportSettings = new TransportSettings();
    private final ReportList reportList = new ReportList();
    private final MessageSender messageSender = new MessageSender();
    private final ArrayList<String> companyList = new ArrayList<String>();
    private final Tracker tracker = new Tracker();
    private final EventBus eventBus = new EventBus();
    private final MessageStore messageStore = new MessageStore();
    private final FileSender fileSender = new FileSender();
    private final GroupManager groupManager = new GroupManager();
    /** The attached files, by user id and file type. */
    private final HashMap<String, File> attachedFiles = new HashMap<String, File>();
    private final AlertManager alertManager = new AlertManager();
    private final MediaManager mediaManager = new MediaManager();
    private final HashMap<String, Object> registered = new HashMap<String, Object>();
    private final ActionHandler actionHandler = new ActionHandler();
    private final InviteList inviteList = new InviteList();

    private ClientSettings clientSettings;
    private ServerList serverList;
    private ClientHub clientHub;
    private DatabaseWriter databaseWriter;
    private CallLogRepository callLog;
    private VoiceCallSession voiceCallSession;
    private GroupController groupController;
    private NetConfig netConfig;
    private LogStore logStore;
    private BatchWriter batchWriter;
    private StatusNotifier statusNotifier;

    private File tempPhotoFile;
    private boolean customized;
    private DeviceMonitor deviceMonitor;
    private MovementMonitor movementMonitor;
    private GroupMember handsetNumber;
    private HandsetName handsetName;
    private boolean paused;
    private int commError;
    private int connectionStatus;
    private boolean groupsChanged;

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
        loadMenu();
        link.register(Protocol.HELLO, clientHub.getSessionManager());
        link.register(Protocol.TEXT, messageStore);
        callLog = new CallLogRepository(new File(getFilesDir(), "call_log.txt"));
        voiceCallSession = new VoiceCallSession(this);
        link.register(Protocol.CALL, voiceCallSession);
        link.register(Protocol.CALL_UNAVAILABLE, voiceCallSession);
        link.setStateListener(this);
        startReports();
        startGroups();
        startService(new Intent(this, LongRunningService.class));
        registerActivityLifecycleCallbacks(linkRestarter);
    }

    /** Each change of the link's state refreshes the status line and its notification. */
    @Override
    public void onLinkStateChanged() {
        if (statusNotifier == null) {
            statusNotifier = new StatusNotifier();
        }
        statusNotifier.buildStatusLine(false);
    }

    /** The settings; read again from their preferences after setSettings(null). */
    public ClientSettings getClientSettings() {
        if (clientSettings == null) {
            clientSettings = new ClientSettings(this);
        }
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

    /** The server code of the status line last posted: StatusNotifier keeps it (getServerState). */
    public void updateServerState(char state) {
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

    public LogStore getLogStore() {
        if (logStore == null)
            logStore = new LogStore(Constants.LOG_DIRECTORY);
        return logStore;
    }

    /**
     * Reads the reports kept in the database into the report list, and takes the reports and the
     * company list that the server sends.
     */
    void startReports() {
        databaseWriter = new DatabaseWriter(this);
        databaseWriter.open();
        reportList.addAll(databaseWriter.readReports());
        databaseWriter.close();
        link.register(Protocol.REPORT, new ServerLink.LineHandler() {
            @Override
            public void onLine(String[] fields) {
                QueuedReport report = QueuedReport.create(Arrays.copyOfRange(fields, 2, fields.length));
                if (report != null) {
                    reportList.add(report);
                    LifeRingMain.updateReportIndicator(true);
                    sendBroadcast(new Intent("com.lornevex.android.private.ACTION_REPORT_RECEIVED").setPackage(getPackageName()));
                }
            }
        });
        link.register(Protocol.COMPANIES, new ServerLink.LineHandler() {
            @Override
            public void onLine(String[] fields) {
                companyList.clear();
                companyList.addAll(Arrays.asList(fields).subList(2, fields.length));
                sendBroadcast(new Intent("com.lornevex.android.private.COMPANY_UPDATE").setPackage(getPackageName()));
            }
        });
    }

    public DatabaseWriter getDatabaseWriter() {
        return databaseWriter;
    }

    public ReportList getReportList() {
        return reportList;
    }

    public MessageSender getMessageSender() {
        return messageSender;
    }

    public ArrayList<String> getCompanyList() {
        return companyList;
    }

    public LifeRingMain getMainView() {
        return LifeRingMain.shown;
    }

    public String formatTime(long time) {
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(new Date(time));
    }

    /** Shows msg in a toast; an error is logged too, with where it came from. */
    public void showMessage(String msg, int duration, char type, String source, boolean isError) {
        Toast.makeText(this, msg, duration == 1 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        if (isError) {
            Log.w(Constants.LOG_TAG, source + ": " + msg);
        }
    }

    public Tracker getTracker() {
        return tracker;
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    /** The messages sent and received; it takes the TEXT lines of the link. */
    public MessageStore getMessageStore() {
        return messageStore;
    }

    public BatchWriter getBatchWriter() {
        if (batchWriter == null) {
            batchWriter = new BatchWriter(this);
        }
        return batchWriter;
    }

    public ContactList getContacts() {
        return new ContactList(getSessionManager());
    }

    public Team getTeam() {
        return new Team(getSessionManager());
    }

    /** The name the member with that id shows, or null when no session knows it. */
    public String lookupDisplayName(String id) {
        ClientSession session = getSessionManager().findSession(new GroupMember(id));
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
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        boolean today = day.format(new Date(time)).equals(day.format(new Date()));
        String pattern = viewType == Constants.VIEW_NOTICES ? "MMM d, HH:mm"
                : viewType == Constants.VIEW_CHATS && !today ? "MMM d" : "HH:mm";
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    /** The day of a time, as the date rows of a mailbox show it. */
    public String formatDate(long time) {
        return new SimpleDateFormat("EEEE, MMM d, yyyy", Locale.getDefault()).format(new Date(time));
    }

    public boolean isVoiceControlEnabled() {
        return clientSettings.isVoiceControlEnabled();
    }

    public boolean isCustomized() {
        return customized;
    }

    public void setCustomized(boolean customized) {
        this.customized = customized;
    }

    public String getDefaultUserName() {
        return ClientSettings.DEFAULT_USER_NAME;
    }

    public boolean isUserNameRequired() {
        return getResources().getBoolean(R.bool.user_name_required);
    }

    /** Asks for the user name; OK keeps a name that isn't blank in the settings and the own session. */
    public void showUserSetup(Activity activity) {
        final EditText name = (EditText) LayoutInflater.from(activity).inflate(R.layout.user_setup, null);
        name.setText(clientSettings.getUserName().getName());
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(R.string.user_setup).setView(name)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String value = name.getText().toString().trim();
                        if (value.length() > 0) {
                            clientSettings.setUserName(value);
                            clientSettings.save();
                            ClientHub.getCurrentSession().getUser().setName(value);
                        }
                    }
                });
        DialogHelper.show(builder, activity);
    }

    public boolean isMessagingDisabled() {
        return false;
    }

    public GroupManager getGroupManager() {
        return groupManager;
    }

    public FileSender getFileSender() {
        return fileSender;
    }

    /** Attaches the readable file at path as the session's file of that type. */
    public boolean attachFile(ClientSession session, String path, char type) {
        File file = new File(path);
        if (!file.isFile() || !file.canRead()) {
            return false;
        }
        attachedFiles.put(session.getUser().getId() + type, file);
        return true;
    }

    public void detachFile(ClientSession session, char type) {
        attachedFiles.remove(session.getUser().getId() + type);
    }

    File getAttachedFile(String userId, char type) {
        return attachedFiles.get(userId + type);
    }

    /** Sends the user's attached file of that type with its content. */
    public void publishFile(String userId, char type, String accountName) {
        fileSender.send(userId, type, accountName, getAttachedFile(userId, type), true);
    }

    /** The photo that the camera writes and the photo screens hand on. */
    public File getTempPhotoFile() {
        return tempPhotoFile != null ? tempPhotoFile : new File(getClientSettings().getPhotoPath(), "photo.jpg");
    }

    /** Makes a copy of source, under its name in the temp photo's folder, the temp photo. */
    public void prepareTempPhoto(File source) {
        File target = new File(getTempPhotoFile().getParentFile(), source.getName());
        target.getParentFile().mkdirs();
        if (!target.equals(source)) {
            try (InputStream in = new FileInputStream(source)) {
                copy(in, target);
            } catch (IOException e) {
                Log.w(Constants.LOG_TAG, "Can't copy " + source, e);
            }
        }
        tempPhotoFile = target;
    }

    /** Scales the temp photo down to fit width by height either way round (see scalePhoto). */
    public void resizeTempPhoto(boolean always, int width, int height) {
        try {
            scalePhoto(getTempPhotoFile(), getTempPhotoFile(), Math.max(width, height), always);
        } catch (IOException e) {
            Log.w(Constants.LOG_TAG, "Can't resize " + getTempPhotoFile(), e);
        }
    }

    /**
     * Writes the photo in to out as a JPEG whose larger side is at most maxSide, keeping its
     * orientation tag. A photo that fits already is copied as it is, unless always.
     */
    public void scalePhoto(File in, File out, int maxSide, boolean always) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream stream = new FileInputStream(in)) {
            BitmapFactory.decodeStream(stream, null, options);
        }
        int side = Math.max(options.outWidth, options.outHeight);
        if (side <= 0) {
            throw new IOException("Not a photo: " + in);
        }
        if (side <= maxSide && !always) {
            if (!in.equals(out)) {
                try (InputStream stream = new FileInputStream(in)) {
                    copy(stream, out);
                }
            }
            return;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = Integer.highestOneBit(Math.max(1, side / maxSide));
        Bitmap photo;
        try (InputStream stream = new FileInputStream(in)) {
            photo = BitmapFactory.decodeStream(stream, null, options);
        }
        float scale = Math.min(1f, maxSide / (float) Math.max(photo.getWidth(), photo.getHeight()));
        photo = Bitmap.createScaledBitmap(photo, Math.round(photo.getWidth() * scale), Math.round(photo.getHeight() * scale), true);
        String orientation = new ExifInterface(in.getPath()).getAttribute(ExifInterface.TAG_ORIENTATION);
        try (OutputStream stream = new FileOutputStream(out)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 85, stream);
        }
        if (orientation != null) {
            ExifInterface exif = new ExifInterface(out.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
            exif.saveAttributes();
        }
    }

    /** The file behind a picked item: a file URI's path, else a copy of its content in the cache. */
    public String getPathFromUri(Context context, Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        File copy = new File(context.getCacheDir(), uri.getLastPathSegment());
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new IOException("No content at " + uri);
            }
            copy(in, copy);
        }
        return copy.getPath();
    }

    private static void copy(InputStream in, File out) throws IOException {
        try (OutputStream stream = new FileOutputStream(out)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                stream.write(buffer, 0, n);
            }
        }
    }

    /** The call log. */
    public CallLogRepository getCallLog() {
        return callLog;
    }

    /** The voice-call session. */
    public VoiceCallSession getVoiceCallSession() {
        return voiceCallSession;
    }

    /** The name of a number (a user id): the member's that the server link told, else the number. */
    public String getDisplayName(String number) {
        String name = lookupDisplayName(number);
        return name == null ? number : name;
    }

    /** Which parties of a logged call can be reached now. */
    public CallDetail getCallDetail(CallLogEntry entry) {
        return voiceCallSession.detail(entry);
    }

    /** Places a call; false when it can't be placed. */
    public boolean placeCall(GroupCallRequest request) {
        return voiceCallSession.start(request);
    }

    /** The link in use: the connection type's number, 1 the TCP server link, 2 UDP (Wi-Fi), ... */
    public int getLinkType() {
        return getClientSettings().getConnectionType().ordinal() + 1;
    }

    /** onCreate has set up the settings, the model and the server link. */
    public boolean isReady() {
        return clientHub != null;
    }

    /** Starts the monitors that the screens installed. */
    public void initialize() {
        if (deviceMonitor != null) {
            deviceMonitor.start();
        }
        if (movementMonitor != null) {
            movementMonitor.start();
        }
    }

    /** A paused app keeps communications suspended. */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isCommSuspended() {
        return paused;
    }

    public void setCommError(int error) {
        commError = error;
    }

    public int getCommError() {
        return commError;
    }

    /** The connection status as the screens last set it (0 after a reset). */
    public void setConnectionStatus(int status) {
        connectionStatus = status;
    }

    public AlertManager getAlertManager() {
        return alertManager;
    }

    public MediaManager getMediaManager() {
        return mediaManager;
    }

    /** Installs a monitor in place of the one before, which stops. */
    public void setDeviceMonitor(DeviceMonitor monitor) {
        if (deviceMonitor != null) {
            deviceMonitor.stop();
        }
        deviceMonitor = monitor;
    }

    public void setMovementMonitor(MovementMonitor monitor) {
        if (movementMonitor != null) {
            movementMonitor.stop();
        }
        movementMonitor = monitor;
    }

    /** Drops the settings; getClientSettings reads them again. */
    public void setSettings(ClientSettings settings) {
        clientSettings = settings;
    }

    public void setServerList(ServerList list) {
        serverList = list;
    }

    /** With no server entered by the user, the link uses the first server of the list. */
    public void updateServers() {
        if (!getClientSettings().isConfigured() && serverList.size() > 0) {
            getClientSettings().setServer(serverList.getServers().get(0).getIp(), serverList.getServers().get(0).getPort());
        }
    }

    /** Keeps an object that a screen registers under its tag, until it unregisters. */
    public void register(String tag, Object object) {
        registered.put(tag, object);
    }

    public void unregister(String tag) {
        registered.remove(tag);
    }

    /** The handset's number (its ANDROID_ID) as the distress screen registered it. */
    public void setHandsetNumber(GroupMember number) {
        handsetNumber = number;
    }

    /** The handset as the group knows it: its ANDROID_ID (member type 2), empty when it has none. */
    public GroupMember getDeviceInfo() {
        return new GroupMember(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID), 2);
    }

    public void setHandsetName(HandsetName name) {
        handsetName = name;
    }

    /** Ends the run's state: the monitors stop, the alerts end and the own emergency is cleared. */
    public void clearState() {
        setDeviceMonitor(null);
        setMovementMonitor(null);
        alertManager.reset();
        ClientHub.getCurrentSession().getUser().getEmergencyState().setState(' ');
    }

    /** Has the media scanner index the app's videos, audio and photos, so other apps see them. */
    public void setMediaScannerConnection() {
        ArrayList<String> paths = new ArrayList<String>();
        for (String dir : new String[] {getClientSettings().getVideoPath(), getClientSettings().getAudioPath(), getClientSettings().getPhotoPath()}) {
            File[] files = new File(dir).listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                paths.add(files[i].getPath());
            }
        }
        MediaScannerConnection.scanFile(this, paths.toArray(new String[0]), null, null);
    }

    public ActionHandler getActionHandler() {
        return actionHandler;
    }

    /**
     * Loads the button grid the app ships and the commands' icons; the hub takes the grid's
     * commands and labels.
     */
    void loadMenu() {
        try {
            WidgetConfig.load(getResources().openRawResource(R.raw.menu_grid));
        } catch (IOException e) {
            Log.w(Constants.LOG_TAG, "Can't read the button grid", e);
        }
        WidgetConfig.initIcons();
        for (WidgetConfig.ConfigItem item : WidgetConfig.getItems()) {
            if (!clientHub.commandNames.contains(item.command)) {
                clientHub.commandNames.add(item.command);
            }
            clientHub.labels.put(item.command, item.label);
        }
    }

    /** Voice calls to the member with that id can be placed now (see VoiceCallSession). */
    public boolean isMumbleEnabled(String id) {
        return voiceCallSession.canReach(id);
    }

    /** Reads the groups and the nets back, and takes the group lines of the server link. */
    void startGroups() {
        groupController = new GroupController(new File(getFilesDir(), "groups.dat"));
        netConfig = new NetConfig(this);
        link.register(Protocol.GROUP, groupController);
        link.register(Protocol.GROUPS, groupController);
        link.register(Protocol.GROUP_SAVED, GroupSaveTask.ANSWER);
    }

    /** The user's group list. */
    public GroupController getGroupController() {
        return groupController;
    }

    /** The group invites waiting for an answer. */
    public InviteList getInviteList() {
        return inviteList;
    }

    public NetConfig getNetConfig() {
        return netConfig;
    }

    /** Marks that the groups changed since the rest of the app last looked. */
    public void setGroupsChanged(boolean changed) {
        groupsChanged = changed;
    }

    /** The push-to-talk group when the user has chosen none. */
    public String getDefaultPttGroup() {
        return "";
    }

    public Constants.ClientMode getClientMode() {
        return Constants.ClientMode.STANDARD;
    }

    /** Writes the settings and the group list to storage. */
    public void persist() {
        clientSettings.save();
        groupController.save();
    }
}
