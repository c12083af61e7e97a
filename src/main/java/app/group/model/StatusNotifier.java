/*
 * Turns the app's connection, location, emergency, chat, Bluetooth and file-transfer state into
 * single-character status codes, and renders them as a text status line, per-icon status text, a
 * map of icon ids to drawables and a system notification. buildStatusLine and getIconMap both
 * begin by calling updateNetworkStatus, updateLocationProvider, updateEmergencyState and
 * showNotification, so each view reflects current state. The character fields are working state:
 * resetState clears them to spaces, and buildStatusLine calls it after every build. Message
 * indicators live apart in the pendingFlags bit field, which resetState never touches. The flags
 * stay set until clearPendingFlag is called.
 */
package app.group.model;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.lornevex.android.apps.lifering.Constants;
import com.lornevex.android.apps.lifering.DistressEmergencyActivity;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.LifeRingMain;
import com.lornevex.android.apps.lifering.LongRunningService;
import com.lornevex.android.apps.lifering.link.ServerLink;
import com.agisinc.media.android.R;

import java.util.HashMap;
import java.util.Locale;

import app.group.util.CharFormat;
import app.group.util.ConnectionStats;

public class StatusNotifier {
	private static final String TAG = Constants.LOG_TAG;
	/**
	 * Holds the code written by updateNetworkStatus: 'F', 'A', 'S', 'J', 'C', 's', 'p', 'P', 'd',
	 * 'D' or a space. showNotification reads this field directly rather than through
	 * getServerState.
	 */
	private char serverState;
    private char locationProvider;
	private char lockIndicator;
	private char relayState;
	private char miscState;
	private char exchangeState;
	private char hubState;
    private char emergencyState;
    private char batteryState;
	private String title;
    private char laserTag;
    /**
     * Used as a bit field: 1 marks a new userlog ('u'), 2 a new chat ('m') and 4 an unread chat
     * ('M'). Multiple bits can be set at once.
     */
    private char pendingFlags;

	private static final String className = StatusNotifier.class
			.getSimpleName();

    private LifeRingApplication app;

	public StatusNotifier() {
        // The application instance is taken before setTitle runs, because setTitle checks app for
        // its debug-logging test.
        app = LifeRingApplication.getInstance();

        setTitle("");
        resetState();
	}

    /**
     * Returns the word for a known code letter. Any other code, such as 'F', 's' or a space, comes
     * back as that single character in a string, so the status line still shows something for
     * codes not listed here.
     */
    private String describeCode(char theCode) {
        String typeDescription = "";

        switch(theCode)
        {
            case 'A':
                typeDescription = "Acquire";
                break;
            case 'S':
                typeDescription = "Server";
                break;
            case 'J':
                typeDescription = "Join";
                break;
            case 'G':
                typeDescription = "Gps";
                break;
            case 'D':
                typeDescription = "InertialNav";
                break;
            case 'N':
                typeDescription = "Network";
                break;
            case 'C':
                typeDescription = "Connect";
                break;
            default:
                typeDescription = theCode + "";
                break;
        }

        return typeDescription;
    }

    /**
     * Dead-reckoning and network navigation modes win over GPS. 'G' is set only when the location
     * state is ON, COAST or SYNC. In any other case the field keeps its previous value, which is a
     * space after resetState.
     */
    private void updateLocationProvider() {
        if(LifeRingApplication.getInstance().getNavigationMode() == Constants.NavigationMode.DEADRECKONING)
           setLocationProvider('D');
        else if(LifeRingApplication.getInstance().getNavigationMode() == Constants.NavigationMode.NETWORK)
            setLocationProvider('N');
        else if(LifeRingApplication.getInstance().getLocationState() == Constants.LocationState.ON ||
                LifeRingApplication.getInstance().getLocationState() == Constants.LocationState.COAST ||
                LifeRingApplication.getInstance().getLocationState() == Constants.LocationState.SYNC)
            setLocationProvider('G');
    }

    /**
     * Returns tooltip-style text for the given icon id, or null when an icon has nothing to
     * report. Reading the message icon has a side effect: it clears that pending flag.
     */
    public String getStatusText(int theIconId) {
        String statusText = null;

        if(theIconId == R.id.serverState) {
            String serverConfigurationString = "";

            if(!app.isServerInfoHidden())
                serverConfigurationString = "IP: " + LifeRingApplication.getInstance().getClientSettings().getServerHost() + " Port: " + LifeRingApplication.getInstance().getClientSettings().getServerPort() + "\n";

            statusText = serverConfigurationString + "Server Status: ";

            char theState = getServerState();

            // 'A' and 'S' are described through describeCode. 'F' gets its own text, and every
            // other code, including 'C', 'P' and 'D', reads as "Not Connected".
            switch(theState)
            {
                case 'A':
                case 'S':
                    statusText += describeCode(getServerState());
                    break;
                case 'F':
                    statusText += "Failed to connect";
                    break;
                default:
                    statusText += "Not Connected";
            }
        } else if(theIconId == R.id.locationProvider) {
            // Any exception, for example from a missing current session, leaves only the bare
            // "Location Provider: " prefix instead of failing the caller.
            try {
                ClientSession clientSession = ClientHub.getCurrentSession();
                Constants.LocationState locationState = clientSession.getLocationState();

                char locationProviderKey = getLocationProvider();

                // Coordinates are shown for SYNC or STATIONARY fixes, and always for the 'D' and
                // 'N' providers. They are formatted with Locale.US to four decimals, so 12.34567
                // prints as "12.3457" with a dot. Other states show only the GPS state name.
                if(locationState == Constants.LocationState.SYNC || locationState == Constants.LocationState.STATIONARY ||
                        locationProviderKey == 'D' || locationProviderKey == 'N')
                    statusText = "Location Provider: " + describeCode(locationProviderKey) + "\n" + "Lat:" + "\t" + String.format(Locale.US, "%.4f", clientSession.getLatitude()) + "\n" + "Lon:" + "\t" + String.format(Locale.US, "%.4f", clientSession.getLongitude());
                else
                    statusText = "GPS Status: " + locationState.name();
            } catch(Exception e) { statusText = "Location Provider: "; }
        } else if(theIconId == R.id.emergencyState) {
            if(getEmergencyState() != ' ')
                statusText = "Emergency";
        } else if(theIconId == R.id.messageState) {
            char messageState = getMessageState();

            if(messageState == ' ')
                return null;

            // Viewing the text consumes the highest-priority flag, so the next call shows the next
            // one. For example, with pendingFlags 5 ('M' and 'u') this call returns the
            // unread-chat text and leaves 1, and the following call reports "New userlog".
            clearPendingFlag(messageState);

            if(messageState == 'M')
                statusText = app.getString(R.string.unreadChat);
            else if(messageState == 'm')
                statusText = "New chat";
            else if(messageState == 'u')
                statusText = "New userlog";
        } else if(theIconId == R.id.bluetoothState) {
            if(getLaserTag() != ' ')
                statusText = "Bluetooth Connected";
        } else if(theIconId == R.id.miscState) {
            // The same test as the sync icon in getIconMap.
            if(getLockIndicator() == '-' && LongRunningService.isActive())
                statusText = "File Transfer in Progress";
        }

        return statusText;
    }

    /**
     * Each call refreshes state and the notification, builds the line, and then clears every
     * character field except pendingFlags and title. A second call therefore sees fresh values
     * only for what the update methods recompute. Relay, exchange, hub, misc and lock codes set by
     * setters survive for only one build.
     */
    public String buildStatusLine(boolean showVerboseInfo) {
        // Make sure server icon & text are updated if status changed.
        updateNetworkStatus();

        // Make sure location provider is accurate.
        updateLocationProvider();

        // Make sure emergency status cases are accurate.
        updateEmergencyState();

        // Make sure the notification bar info is up-to-date.
        showNotification();
        
		StringBuffer line = new StringBuffer();
	
		// %-8s left-justifies the title and pads it to at least eight characters. Longer titles,
		// up to 50 characters, are not cut here.
		line.append(String.format("%-8s ", getTitle()));
		//if any of these are set, then we want a space before the next character, it makes things look better.
		if (getLockIndicator() != ' ' || getServerState() != ' ' 
				|| getLocationProvider() != ' ' || getRelayState() != ' ' 
				|| getExchangeState() != ' ' || getHubState() != ' ' ||
                getMessageState() != ' '  || getEmergencyState() != ' '
                || getBatteryState() != ' ' || getMiscState() != ' ') {
			// A separating space is added when any indicator other than the laser tag is
			// non-blank.
			line.append(" ");
		}
		line.append(getLockIndicator());
		// Server and location codes go through describeCode, so 'S' appears as "Server" and an
		// unknown code appears as itself.
		line.append(describeCode(getServerState()) + " ");
		line.append(describeCode(getLocationProvider()) + " ");
        if(showVerboseInfo) {
            line.append(getRelayState());
            line.append(getExchangeState());
            line.append(getHubState());
            line.append(getMessageState());
            line.append(getEmergencyState());

            ClientSession clientSession = ClientHub.getCurrentSession();

            if(clientSession != null) {
                int batteryLevel = clientSession.getBatteryLevel();

                // Below 25 gives 'b' and 25 to 74 gives 'B'. At 75 or more the state is left as it
                // was, which is a space after the previous resetState. For example, 60 gives 'B'
                // and 80 gives a space.
                if (batteryLevel < 25)
                    setBatteryState('b');
                else if (batteryLevel < 75)
                    setBatteryState('B');

                line.append(getBatteryState());
            }
        }

		line.append(getMiscState());

        if(app.isLaserMode())
            line.append(" Laser");

		// Runs after the line is built so that setter-driven codes apply to exactly one line.
		resetState();
		
		return line.toString();
	}

    /**
     * Sets the bit for 'u', 'm' or 'M'. Any other character changes nothing, and adding the same
     * flag twice has no further effect.
     */
    public void addPendingFlag(char _flag) {
        if(_flag == 'u')
            pendingFlags = (char) (pendingFlags | 1);

        if(_flag == 'm')
            pendingFlags = (char) (pendingFlags | 2);

        if(_flag == 'M')
            pendingFlags = (char) (pendingFlags | 4);
    }

    /**
     * Clears only the bit for the given character. Unknown characters and flags that are not set
     * leave pendingFlags unchanged.
     */
    public void clearPendingFlag(char _flag) {
        try {
            if (_flag == 'u')
                pendingFlags = (char) (pendingFlags & ~1);

            if (_flag == 'm')
                pendingFlags = (char) (pendingFlags & ~2);

            if (_flag == 'M')
                pendingFlags = (char) (pendingFlags & ~4);
        } catch(Exception ex) { }
    }

    /**
     * Counts how many of the three message bits are set, from 0 to 3. For example, pendingFlags 6
     * gives 2.
     */
    public int countPendingFlags() {
        int count = 0;

        if((pendingFlags & 4) > 0)
            count++;

        if((pendingFlags & 2) > 0)
            count++;

        if((pendingFlags & 1) > 0)
            count++;

        return count;
    }

	public void setTitle(String titleStr) {
		// A null or empty title falls back to "LifeRing". Longer titles keep their first 50
		// characters, so a 60-character string is stored as 50.
		this.title = (titleStr == null || titleStr.length() <= 0) ? "LifeRing"
				: titleStr.substring(0, titleStr.length() < 50 ? titleStr.length(): 50);

        // Logs only when app is available and debug logging is enabled.
        if(app != null && app.isLogEnabled(Constants.LogLevel.DEBUG))
		    Log.d(TAG, String.format("%s - setTitle - titleStr [%s]",
				className, titleStr));
	}

	public String getTitle() {
		return CharFormat.toDisplayString(title);
	}

	public void setServerState(char tag) {
		this.serverState = tag;
	}

	public void setLockIndicator(boolean isLocked) {
		// '-' marks the locked state. getIconMap and getStatusText require '-' together with an
		// active LongRunningService before they show the sync icon or the file-transfer text.
		this.lockIndicator = isLocked ? '-' : ' ';
	}

	public char getRelayState() {
		return CharFormat.toDisplayChar(relayState);
	}

	/**
     * Only 'R' is kept; any other code clears the relay state.
	 */
	public void setRelayState(char tag) {
		this.relayState = (tag == 'R') ? tag : ' ';
	}

	public char getExchangeState() {
		return CharFormat.toDisplayChar(exchangeState);
	}

	/**
     * Only 'X' is kept; any other code clears the exchange state.
	 */
	public void setExchangeState(char tag) {
		this.exchangeState = (tag == 'X') ? tag : ' ';
	}

	public char getHubState() {
		return CharFormat.toDisplayChar(hubState);
	}

	public char getMessageState() {
        // Priority runs from unread chat (4) to new chat (2) to userlog (1). Only one code is
        // returned even when several bits are set.
        if((pendingFlags & 4) > 0)
            return 'M';
        else if((pendingFlags & 2) > 0)
            return 'm';
        else if((pendingFlags & 1) > 0)
            return 'u';

		return CharFormat.toDisplayChar(' ');
	}

	public void setLaserTag(char laserState) {
        Log.w(TAG, "Changing laser tag from " + laserTag + ", to new laser tag:" + laserState);
		this.laserTag = laserState;
	}

	public char getLaserTag() {
		return CharFormat.toDisplayChar(laserTag);
	}

	/**
	 * Recomputed from the status manager on every call. Any earlier value is dropped, and 'E' is
	 * set when an emergency is active or pending.
	 */
	public void updateEmergencyState() {
        this.emergencyState = ' ';

        if(LifeRingApplication.getInstance().getStatusManager().isEmergencyActive() || LifeRingApplication.getInstance().getStatusManager().isEmergencyPending())
            emergencyState = 'E';
    }

	public char getEmergencyState() {
		return CharFormat.toDisplayChar(emergencyState);
	}


	public void setBatteryState(char batteryState) {
		// Only 'b' and 'B' are kept. Any other value stores a space.
		this.batteryState = (batteryState == 'b' || batteryState == 'B') ? batteryState : ' ';
	}

    public char getLocationProvider() {
        return CharFormat.toDisplayChar(locationProvider);
    }

    public void setLocationProvider(char tag) {
        this.locationProvider = tag;
    }

	/**
	 * Returns the battery indicator code ('b', 'B' or ' ').
	 */
	public char getBatteryState() {
		return CharFormat.toDisplayChar(batteryState);
	}

	public char getServerState() {
		return CharFormat.toDisplayChar(serverState);
	}

	public char getLockIndicator() {
		return CharFormat.toDisplayChar(lockIndicator);
	}

	/**
	 * Builds a fresh map on each call from the refreshed state. Every icon id except location gets
	 * an entry, with ic_blank where nothing is shown. The location entry can be missing if an
	 * exception is thrown before it is put.
	 */
	public HashMap<Integer, Integer> getIconMap() {
		HashMap<Integer, Integer> iconMap = new HashMap<Integer, Integer>();

        boolean isUdpReceive = false;

        updateNetworkStatus();
        updateLocationProvider();
        updateEmergencyState();

        showNotification();

        // Sets the laser tag but never clears it. Only resetState returns it to a space.
        if(app.isLaserConnected())
            setLaserTag('L');

        String linkType = LifeRingApplication.getInstance().getClientSettings().getServerMode();

        // In UDP_RECEIVE mode the server icon follows packet age rather than the server code, and
        // the message icons stay blank.
        if(linkType != null && linkType.equals(Constants.ServerMode.UDP_RECEIVE.name().trim()))
            isUdpReceive = true;

        if(!isUdpReceive) {
            // Servers
            if (getServerState() == 'A')   // Acquiring
                iconMap.put(R.id.serverState, R.drawable.ic_device_access_not_secure);
            else if (getServerState() == 'S')  // Secured
                iconMap.put(R.id.serverState, R.drawable.ic_device_access_secure);
            else if (getServerState() == 'F')  // Failed
                iconMap.put(R.id.serverState, R.drawable.ic_device_access_secure_faded);
            else                             // Not Connected
                iconMap.put(R.id.serverState, R.drawable.ic_dontknow);
        } else {
            // Age in milliseconds since the last received packet. Up to 45000 shows the secure
            // icon, 60000 or more shows the faded icon, and anything between shows not-secure. For
            // example, 50000 ms gives not-secure.
            long udpReceiveDiff = System.currentTimeMillis() - app.getUdpReceiver().getLastReceiveTime();

            if(udpReceiveDiff <= 45000L)
                iconMap.put(R.id.serverState, R.drawable.ic_device_access_secure);
            else if(udpReceiveDiff >= 60000L)
                iconMap.put(R.id.serverState, R.drawable.ic_device_access_secure_faded);
            else
                iconMap.put(R.id.serverState, R.drawable.ic_device_access_not_secure);
        }

        // GPS Lock
        ClientSession clientSession = ClientHub.getCurrentSession();

        try {
            // The GPS icon depends on the session's location state. A null session throws here and
            // is swallowed by the catch, which leaves no location entry in the map.
            if(getLocationProvider() == 'G') {
                if (clientSession.getLocationState() == Constants.LocationState.SYNC || clientSession.getLocationState() == Constants.LocationState.STATIONARY)
                    iconMap.put(R.id.locationProvider, R.drawable.ic_location_searching);
                else if (clientSession.getLocationState() == Constants.LocationState.COAST)
                    iconMap.put(R.id.locationProvider, R.drawable.ic_location_disabled);
                else
                    iconMap.put(R.id.locationProvider, R.drawable.ic_location_not_searching);
            }
            else if(getLocationProvider() == 'D')
                iconMap.put(R.id.locationProvider, R.drawable.ic_location_neither);
            else if(getLocationProvider() == 'N')
                iconMap.put(R.id.locationProvider, R.drawable.ic_location_legacy);
            else
                iconMap.put(R.id.locationProvider, R.drawable.ic_location_not_searching);
        } catch(Exception ex) { }

        if(getEmergencyState() == 'E')
            iconMap.put(R.id.emergencyState, R.drawable.ic_emergency_uncancelled);
        else
            iconMap.put(R.id.emergencyState, R.drawable.ic_blank);

		if (!isUdpReceive && (getMessageState() == 'M' || getMessageState() == 'm'))
			iconMap.put(R.id.messageState, R.drawable.ic_forum_informative);
		else if(!isUdpReceive && getMessageState() == 'u')
            iconMap.put(R.id.messageState, R.drawable.ic_adb);
        else
			iconMap.put(R.id.messageState, R.drawable.ic_blank);

        if (getLaserTag() == 'L')
            iconMap.put(R.id.bluetoothState, R.drawable.ic_bluetooth_connected);
        else
            iconMap.put(R.id.bluetoothState, R.drawable.ic_blank);

        // The same test as the file-transfer text in getStatusText.
        if(getLockIndicator() == '-' && LongRunningService.isActive())
            iconMap.put(R.id.miscState, R.drawable.ic_sync);
        else
            iconMap.put(R.id.miscState, R.drawable.ic_blank);

		return iconMap;
	}

	public char getMiscState() {
		return CharFormat.toDisplayChar(miscState);
	}

	/**
	 * Clears every working character field. pendingFlags and title are not touched, so message
	 * indicators persist across status lines.
	 */
	public void resetState() {
		this.lockIndicator = ' ';
		this.serverState = ' ';
        this.locationProvider = ' ';
		this.relayState = ' ';
		this.exchangeState = ' ';
		this.hubState = ' ';
		this.miscState = ' ';
		this.emergencyState = ' ';
        this.batteryState = ' ';
        this.laserTag = ' ';
	}

	@Override
	public boolean equals(Object obj) {
		// Builds both plain and verbose lines on each side. Two notifiers are equal when either
		// pair matches and is non-empty. Each buildStatusLine call also refreshes state, posts the
		// notification and resets the character fields on that object.
		if (obj != null && obj instanceof StatusNotifier) {
			String lhsLineToCompare = buildStatusLine(false);
            String lhsVerboseLineToCompare = buildStatusLine(true);

			StatusNotifier localStatus = (StatusNotifier) obj;
            String rhsLineToCompare = localStatus.buildStatusLine(false);
            String rhsVerboseLineToCompare = localStatus.buildStatusLine(true);

			// Empty lines are never considered equal.
			if ((lhsLineToCompare.length() > 0 && lhsLineToCompare.equals(rhsLineToCompare)) ||
                    (lhsVerboseLineToCompare.length() > 0 &&  lhsVerboseLineToCompare.equals(rhsVerboseLineToCompare))) {
				// They are equal.
                return true;
			}
		}

		return false;
	}

    /**
     * Posts or cancels the single notification with id -1, using the current raw serverState and
     * emergencyState fields. Any Throwable is swallowed, so a failure leaves the previous
     * notification in place and app.updateServerState is not called.
     */
    public void showNotification() {
        try {
            NotificationManager nm = (NotificationManager) LifeRingApplication.getInstance().getSystemService(LifeRingApplication.getInstance().NOTIFICATION_SERVICE);
            Intent lrmIntent = null;

            // For distress activity at the LITE service level, the notification is cancelled
            // unless an emergency is flagged and the session confirms it.
            if(app.getClientSettings().getActivityType() == Constants.ActivityType.DISTRESS &&
                    app.getClientSettings().getServiceLevel() == Constants.ServiceLevel.LITE &&
                    (emergencyState != 'E' || !ClientHub.getCurrentSession().isEmergencyConfirmed()))
                nm.cancel(-1);
            else {
                // The same distress/LITE combination that reaches this branch has a confirmed
                // emergency, so tapping the notification opens the emergency screen rather than
                // the main activity.
                if (app.getClientSettings().getActivityType() == Constants.ActivityType.DISTRESS && app.getClientSettings().getServiceLevel() == Constants.ServiceLevel.LITE)
                    lrmIntent = new Intent(LifeRingApplication.getInstance(), DistressEmergencyActivity.class);
                else
                    lrmIntent = new Intent(LifeRingApplication.getInstance(), LifeRingMain.class);

                lrmIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                PendingIntent contentIntent = PendingIntent.getActivity(LifeRingApplication.getInstance(), 0, lrmIntent, 0);
                int iconRes = R.drawable.ic_edit_location_white_24dp;
                String contentTitle = app.getResources().getString(R.string.app_name);
                String contentText = "Connecting...";
                String serverAddress = LifeRingApplication.getInstance().getClientSettings().getServerHost();

                // Only 'A' and 'S' change the icon and text. Every other code keeps the default
                // icon and "Connecting...". With 'S', an emergency swaps in the orange icon and an
                // "EMERGENCY" title.
                if (serverState == 'A') {
                    iconRes = R.drawable.ic_edit_location_red_24dp;
                    contentText = "Acquiring to " + serverAddress;
                } else if (serverState == 'S') {
                    if(emergencyState == 'E') {
                        iconRes = R.drawable.ic_edit_location_orange_24dp;
                        contentText = app.getString(R.string.secured) + " " + serverAddress;
                        contentTitle = "EMERGENCY";
                    } else {
                        iconRes = R.drawable.ic_location_24dp;
                        contentText = app.getString(R.string.secured) + " " + serverAddress;
                    }
                }

                NotificationCompat.Builder builder;

                // Android 8.0 and later require a channel for notifications, so a low-importance
                // channel with a fixed id is created before the builder uses it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String CHANNEL_ID = "ID";// The id of the channel.
                    CharSequence name = LifeRingApplication.getInstance().getString(R.string.notificationChannelName);
                    int importance = NotificationManager.IMPORTANCE_LOW;
                    NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);

                    nm.createNotificationChannel(mChannel);
                    builder = new NotificationCompat.Builder(LifeRingApplication.getInstance(), mChannel.getId());
                } else
                    builder = new NotificationCompat.Builder(LifeRingApplication.getInstance());

                builder.setContentTitle(contentTitle);
                builder.setContentText(contentText);
                builder.setSmallIcon(iconRes);
                builder.setContentIntent(contentIntent);
                builder.setPriority(NotificationCompat.PRIORITY_LOW);
                builder.setAutoCancel(false);
                builder.setOngoing(false);

                nm.notify(-1, builder.build());
                // The app is told the server state only after a notification was actually posted,
                // not when it is cancelled.
                app.updateServerState(serverState);
            }
        } catch(Throwable t) { }
    }

    /**
     * Picks a server code from the first matching case: connection failure, UDP transport, server
     * mode outside client mode, broadcast or client mode, then SMS, PDT or no connection. Early
     * returns leave whatever code that case set last, and an unrecognized mode leaves a space.
     */
    public void updateNetworkStatus() {
        if(app == null)
            app = LifeRingApplication.getInstance();

        if (app.isLogEnabled(Constants.LogLevel.VERBOSE))
            Log.d(TAG, String.format("%s - updateNetworkStatus - app == null? [%b] - lra == null? [%b]",
                    className, app == null, LifeRingApplication.getInstance() == null));

        // Clears the code first so that any path that returns early without setting a value reads
        // as a space.
        serverState = ' ';

        // A failed connection is flagged directly.
        if(app.hasConnectionFailed()) {
            // A failed connection is reported as 'F' before the client settings are examined, even
            // when they are null.
            serverState = 'F';
            return;
        }

        if (app.getClientSettings() == null)
            return;

        String linkType = app.getClientSettings().getServerMode();

        // UDP applies only when transport settings enable UDP and the connection type is UDP. The
        // code stays 'A' until ConnectionStats reports availability.
        if(LifeRingApplication.getInstance().getTransportSettings().isUdpEnabled() && app.getClientSettings().getConnectionType() == Constants.ConnectionType.UDP) {
            serverState = 'A';

            if (!ConnectionStats.isAvailable()) {
                return;
            }

            // Link mode 1 gives 'd', and any other mode gives 'D'.
            serverState = ConnectionStats.getLinkMode() == 1 ? 'd' : 'D';
        } else if((linkType != null && (linkType.trim().equals(Constants.ServerMode.SERVER.name().trim()))) &&
                !app.isClientMode()) {
            serverState = ' ';

            // The server-mode state is evaluated only while LongRunningService is created, started
            // and active. Otherwise the code stays a space.
            if(!LongRunningService.isCreated() || !LongRunningService.isStarted() || !LongRunningService.isActive())
                return;

            // Connecting or joining gives 'A'. Joined, or join state 2, gives 'S', and join state
            // 1 gives 'J'. Any other combination keeps the space.
            if(app.getConnectionState() == ServerLink.STATE_CONNECTING || app.getConnectionState() == ServerLink.STATE_JOINING)
                serverState = 'A';
            else if(app.getConnectionState() == ServerLink.STATE_JOINED || app.getJoinState() == 2)
                serverState = 'S';
            else if(app.getJoinState() == 1)
                serverState = 'J';
            else
                return;
        } else if((linkType != null && linkType.trim().equals(Constants.ServerMode.BROADCAST.name().trim())) ||
                app.isClientMode()) {
            serverState = ' ';

            // 'C' needs either at least one received UDP packet (last receive time above zero) or
            // client mode.
            if(app.getUdpReceiver().getLastReceiveTime() > 0 || app.isClientMode())
                serverState = 'C'; // Which is simply 'Connect'
            else
                return;
        } else if (app.getClientSettings().getConnectionType() == Constants.ConnectionType.SMS) {
            serverState = 's';
        } else if(app.getClientSettings().getConnectionType() == Constants.ConnectionType.PDT) {
            serverState = 'p';

            // PDT shows 'p' until the link reports joined, which upgrades it to 'P'.
            if(app.getConnectionState() != ServerLink.STATE_JOINED)
                return;

            serverState = 'P';
        } else if (app.getClientSettings().getConnectionType() == Constants.ConnectionType.NONE) {
            serverState = ' ';
        } else
            return; // Unrecognized communications mode.
    }
}
