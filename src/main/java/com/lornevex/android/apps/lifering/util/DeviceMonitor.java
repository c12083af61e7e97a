/*
 * Registers for the battery-change broadcast and writes the level as a percent to the current
 * session; stop() undoes start().
 */
package com.lornevex.android.apps.lifering.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.lornevex.android.apps.lifering.LifeRingApplication;

import app.group.model.ClientHub;

/**
 * Keeps the own session's battery level (in percent) up to date while it runs.
 */
public class DeviceMonitor extends BroadcastReceiver {

    public void start() {
        LifeRingApplication.getInstance().registerReceiver(this, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    public void stop() {
        LifeRingApplication.getInstance().unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        // Skips a broadcast without a level or with a zero scale; integer division truncates, so
        // level 7 of scale 9 gives 77.
        if (level >= 0 && scale > 0) {
            ClientHub.getCurrentSession().setBatteryLevel(level * 100 / scale);
        }
    }
}
