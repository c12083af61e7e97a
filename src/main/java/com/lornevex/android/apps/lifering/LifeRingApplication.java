package com.lornevex.android.apps.lifering;

import android.app.Application;

import app.core.common.data.logging.model.LogStore;
import app.group.model.ClientSettings;
import app.group.model.ServerList;

/**
 * The application: holds the settings and the server list that the screens share.
 */
public class LifeRingApplication extends Application {

    private static LifeRingApplication instance;

    private ClientSettings clientSettings;
    private ServerList serverList;

    public static LifeRingApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        clientSettings = new ClientSettings(this);
        serverList = new ServerList();
        serverList.load();
    }

    public ClientSettings getClientSettings() {
        return clientSettings;
    }

    public ServerList getServerList() {
        return serverList;
    }

    private LogStore logStore;

    public LogStore getLogStore() {
        if (logStore == null)
            logStore = new LogStore(Constants.LOG_DIRECTORY);
        return logStore;
    }
}
