package com.lornevex.android.apps.lifering;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lornevex.android.apps.lifering.link.ServerLink;

import app.group.model.ClientSettings;

/**
 * Keeps the server link running while the app runs: started by the application, it connects to
 * the host and port of the settings.
 */
public class LongRunningService extends Service {

    private static boolean created;
    private static boolean started;

    public static boolean isCreated() {
        return created;
    }

    public static boolean isStarted() {
        return started;
    }

    /** The server link is running. */
    public static boolean isActive() {
        LifeRingApplication app = LifeRingApplication.getInstance();
        return started && app != null && app.getLink().isRunning();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        created = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        started = true;
        LifeRingApplication app = (LifeRingApplication) getApplication();
        ClientSettings settings = app.getClientSettings();
        // Enabled again: the distress screen disables the link on its way out.
        app.getLink().setEnabled(true);
        app.getLink().connect(settings.getServerHost(), settings.getServerPort(), settings.getUserId());
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        ((LifeRingApplication) getApplication()).getLink().disconnect();
        created = false;
        started = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Started and not asked to stop. */
    public static boolean isRunning() {
        return created && started;
    }

    /** The server link's failed connection attempts since it last joined. */
    public static int getFailureCount() {
        LifeRingApplication app = LifeRingApplication.getInstance();
        return app == null ? 0 : app.getLink().getFailureCount();
    }

    /** Asks the service to stop: its server link disconnects and it counts as stopped. */
    public static void requestStop() {
        started = false;
        LifeRingApplication app = LifeRingApplication.getInstance();
        if (app != null) {
            app.getLink().disconnect();
        }
    }

    /** The server link is connecting or joining. */
    public static boolean isConnecting() {
        LifeRingApplication app = LifeRingApplication.getInstance();
        return app != null && (app.getConnectionState() == ServerLink.STATE_CONNECTING
                || app.getConnectionState() == ServerLink.STATE_JOINING);
    }
}
