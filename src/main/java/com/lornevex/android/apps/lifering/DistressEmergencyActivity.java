/*
 * Runs the emergency screen. onCreate reloads the application's settings and server list,
 * registers the handset, creates the media folders and restarts the communication service, then
 * shows either the declare or the cancel controls, depending on the current session's emergency
 * state. Every click goes through one onClick switch: the five emergency icons declare through
 * sendCommand, and the 911 and security buttons place a call and then mark the emergency active.
 * Cancelling, by the cancel button or by confirming on back, works through the application's link,
 * resetLinkAndWait and clearPendingMessages. onDestroy reverses the start-up work, ending with the
 * link's socket and stream, the services, the torch and reporting.
 */
package com.lornevex.android.apps.lifering;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.group.model.ClientHub;
import app.group.model.ClientSession;
import app.group.model.ClientSettings;
import app.group.model.GroupMember;
import app.group.client.core.common.model.HandsetName;
import app.group.model.ServerList;
import app.group.util.CharFormat;

import com.lornevex.android.apps.filetransfer.service.FileTransferService;
import com.lornevex.android.apps.lifering.ui.CircleButton;
import com.lornevex.android.apps.lifering.util.DeviceMonitor;
import com.lornevex.android.apps.lifering.util.Logger;
import com.lornevex.android.apps.lifering.util.ReportSender;
import com.lornevex.android.apps.movement.MovementMonitor;

import java.io.File;

/**
 * Screen for declaring and cancelling an emergency. onCreate reloads settings and servers,
 * registers the device and restarts the communication service. onDestroy tears down the link, the
 * service, the connections, the torch and reporting.
 */
public class DistressEmergencyActivity extends AppCompatActivity implements View.OnClickListener {

	/**
	 * Used only by the debug line in initServices; the other log lines pass the literal "LIFE
	 * ASSIST".
	 */
	private static final String LOG_TAG = Constants.LOG_TAG;

	/**
	 * Key that onCreate registers with the application and onDestroy unregisters. It is the simple
	 * name of LifeRingMain, so both calls use that same value.
	 */
	private static final String TAG = LifeRingMain.class.getSimpleName();

	/**
	 * Taken from the singleton in the constructor, so every lifecycle method here can use it;
	 * isApplicationReady still checks it for null.
	 */
	LifeRingApplication application;
	/**
	 * Loaded in onCreate with a 100 ms duration and reused for every show and hide animation in
	 * onClick.
	 */
	Animation showAnimation;
	Animation hideAnimation;

	Toolbar toolbar;
	ImageView menuButton;
	LinearLayout menuLayout;
	LinearLayout emergencyLayout;
	ImageView helpImage;


	/**
	 * Flipped on each flash_button click; camera is non-null only between turnOnFlash and
	 * turnOffFlash.
	 */
	boolean flashOn;
	Camera camera;

	ImageView topIcon;
	ImageView leftIcon;
	ImageView rightIcon;
	ImageView bottomIcon;
	ImageView bottomLeftIcon;

	/**
	 * Declare and cancel are shown in turn: onCreate, sendCommand, showEmergencyActive and the
	 * cancel dialog each show one of them and hide the other.
	 */
	CircleButton declareButton;
	CircleButton cancelButton;
	CircleButton phoneButton;
	CircleButton securityButton;

	/**
	 * Created in initServices and released in onDestroy.
	 */
	private SessionHelper sessionHelper;


	/**
	 * Runs before onCreate, so the torch starts off and the application is available from the
	 * first lifecycle call.
	 */
	public DistressEmergencyActivity() {
		application = LifeRingApplication.getInstance();
		camera = null;
		flashOn = false;
	}



	/**
	 * Removes pending handler messages with each of the eight listed what codes, so no delayed
	 * work fires after a cancel, a back confirm or destroy. Each removal has its own try, so a
	 * failure on one code does not skip the rest.
	 */
	private void clearPendingMessages() {

		int msgList[] = new int[]{250, 1000, 2000, 10000, 20000, 30000, 60000, 120000}; // msg.what's

		try {
			application.handler.removeMessages(msgList[0]);
		} catch (Exception e) {
		}
		try {
			application.handler.removeMessages(msgList[1]);
		} catch (Exception e) {
		}
		try {
			application.handler.removeMessages(msgList[2]);
		} catch (Exception e) {
		}
		try {
			application.handler.removeMessages(msgList[3]);
		} catch (Exception e) {
		}
		try {
			application.handler.removeMessages(msgList[4]);
		} catch (Exception e) {
		}
		try {
			application.handler.removeMessages(msgList[5]);
		} catch (Exception e) {
		}
		try {
			application.handler.removeMessages(msgList[6]);
		} catch (Exception e) {
		}
		try {
			application.handler.removeMessages(msgList[7]);
		} catch (Exception e) {
		}
	}

	/**
	 * Acts only when the link type is 1 and the application is ready. It starts LongRunningService
	 * when the service is not running, has failed at most twice, and either a restart is asked for
	 * or communication isn't suspended. If any of these conditions fails, including when the
	 * service is already running, it records comm error 1 and status 0 and counts retries. From
	 * zero the count goes 1, 2, 3, and on the fourth such call it is reset to 0 and a stop is
	 * requested.
	 */
	private void ensureCommService(final boolean restart) {
		try {
			if (application.getLinkType() == 1) {
				if (!isApplicationReady()) {
					return;
				}
				if (!LongRunningService.isRunning() && LongRunningService.getFailureCount() <= 2
						&& (restart || !application.isCommSuspended())) {
					// From Android O a background start has to use startForegroundService, and the
					// service must then call startForeground soon after.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						startForegroundService(new Intent(this, LongRunningService.class));
					} else {
						startService(new Intent(this, LongRunningService.class));
					}
				} else {
					application.setCommError(1);
					application.setConnectionStatus(0);
					if (application.commRetryCount > 2) {
						application.commRetryCount = 0;
						LongRunningService.requestStop();
					} else {
						application.commRetryCount++;
					}
					Logger.error("LIFE ASSIST", String.format(
							"%s - Error - ongoing exceptions encountered in communications service...unable to continue %b %b %d",
							"LIFE ASSIST", LongRunningService.isConnecting(), LongRunningService.isStarted(),
							application.getCommError()));
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Resets the application's alert manager before initServices runs; onCreate reads the session
	 * afterwards to pick the visible buttons.
	 */
	private void resetSession() {
		LifeRingApplication.getInstance().getAlertManager().reset();
		ClientHub.getCurrentSession();
	}

	/**
	 * Null-safe readiness check used by ensureCommService.
	 */
	private boolean isApplicationReady() {
		if (application == null) {
			return false;
		}
		return application.isReady();
	}

	/**
	 * Must run after onCreate has reloaded settings and servers. The setup toast appears only when
	 * the settings aren't configured and the application isn't ready. A running service is stopped
	 * before the start is attempted, so the service comes up fresh. Then new device and movement
	 * monitors and a new session helper are set, and application.initialize runs.
	 */
	private void initServices() {
		if (!LifeRingApplication.getInstance().getClientSettings().isConfigured() && !isApplicationReady()) {
			Toast.makeText(this,
					"Initial Startup: \nPlease enter your Server and/or Port\nby pressing the handset's menus button, \nthen selecting 'Settings', then 'Network Preferences'",
					Toast.LENGTH_LONG).show();
		}
		if (LongRunningService.isRunning()) {
			LongRunningService.requestStop();
			boolean ret = stopService(new Intent(this, LongRunningService.class));
			Logger.debug(LOG_TAG, String.format("     return from stopservice [%b]", ret));
		}
		// Passing true skips the suspended check in ensureCommService, so a suspended state can't
		// block this start.
		if (!LongRunningService.isStarted()) {
			ensureCommService(true);
		}
		LifeRingApplication.getInstance().setDeviceMonitor(new DeviceMonitor());
		LifeRingApplication.getInstance().setMovementMonitor(new MovementMonitor());
		this.sessionHelper = new SessionHelper();
		application.initialize();
	}

	/**
	 * For the video, audio and photo paths from settings, creates each missing folder with its
	 * parents. A failure shows a short toast and the next folder is still tried; folders that
	 * already exist are left alone.
	 */
	private void createMediaDirectories() {
		File videoDir = new File(LifeRingApplication.getInstance().getClientSettings().getVideoPath());
		if (!videoDir.exists()) {
			if (!videoDir.mkdirs()) {
				Toast.makeText(getApplicationContext(),
						"Cannot create video directory - " + videoDir.getAbsolutePath(), Toast.LENGTH_SHORT)
						.show();
			}
		}
		File audioDir = new File(LifeRingApplication.getInstance().getClientSettings().getAudioPath());
		if (!audioDir.exists()) {
			if (!audioDir.mkdirs()) {
				Toast.makeText(getApplicationContext(),
						"Cannot create audio directory - " + audioDir.getAbsolutePath(), Toast.LENGTH_SHORT)
						.show();
			}
		}
		File imageDir = new File(LifeRingApplication.getInstance().getClientSettings().getPhotoPath());
		if (!imageDir.exists()) {
			if (!imageDir.mkdirs()) {
				Toast.makeText(getApplicationContext(),
						"Cannot create photo directory - " + imageDir.getAbsolutePath(), Toast.LENGTH_SHORT)
						.show();
			}
		}
	}


	/**
	 * Stores the command as the emergency state and sets the settings mode to "TEST". It then
	 * schedules message 250, sends 'J' on the link, and switches the screen to the cancel button.
	 */
	public void sendCommand(char command) {
		application.getClientSettings().setMode("TEST");
		ClientHub.getCurrentSession().getUser().getEmergencyState().setState(command);
		clearPendingMessages();
		// Scheduled after clearPendingMessages, which also removes code 250; in the reverse order
		// this message would be dropped at once.
		application.handler.sendEmptyMessageDelayed(250, 250L);
		application.getLink().sendCommand('J');
		// Sends a click through this activity's onClick, running the emergency_button branch,
		// which shows or hides menuLayout depending on whether it is showing now.
		declareButton.callOnClick();
		declareButton.setVisibility(View.GONE);
		if (emergencyLayout.isShown())
			emergencyLayout.setVisibility(View.GONE);
		cancelButton.setVisibility(View.VISIBLE);

	}


	/**
	 * Normalises the SIM line number to 10 with CharFormat; registerDevice uses the result as the
	 * phone GroupMember. The platform may report no number.
	 */
	public String getPhoneNumber() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		return CharFormat.normalize(manager.getLine1Number(), 10);
	}


	/**
	 * Sends 'X', sets connection status 0 and link delay 0, then blocks the calling thread for one
	 * second. Its callers are dialog handlers and onDestroy, so that thread is the UI thread. An
	 * interrupt just ends the wait early.
	 */
	private void resetLinkAndWait() {
		application.getLink().sendCommand('X');
		application.setConnectionStatus(0);
		application.getLink().setDelay(0L);
		try {
			Thread.sleep(1000L);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Order matters here: settings and servers are reloaded before registration, the media folders
	 * and initServices. The button state is read from the session only after resetSession and
	 * initServices have run.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.distress_emergency_activity_layout);

		this.setTitle("Declaring an Emergency");

		// From Lollipop on, the window draws its own status bar background instead of a
		// translucent one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = this.getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		}
		ActionBar ab = getSupportActionBar();
		ab.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		ab.setDisplayShowTitleEnabled(false);
		ab.setElevation(10.0F);


		showAnimation = AnimationUtils.loadAnimation(this, R.anim.top_show);
		hideAnimation = AnimationUtils.loadAnimation(this, R.anim.top_hide);
		showAnimation.setDuration(100);
		hideAnimation.setDuration(100);

		helpImage = (ImageView) findViewById(R.id.help_img);

		menuLayout = (LinearLayout) findViewById(R.id.menulayout);
		emergencyLayout = (LinearLayout) findViewById(R.id.emergency_layout);

		// Found as an ImageButton but held as an ImageView, which is all the visibility and
		// animation calls need.
		menuButton = (ImageButton) findViewById(R.id.menu_button);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setContentInsetsAbsolute(0, 0);

		topIcon = (ImageView) findViewById(R.id.emergency_top_icon);
		leftIcon = (ImageView) findViewById(R.id.emergency_left_icon);
		rightIcon = (ImageView) findViewById(R.id.emergency_right_icon);
		bottomIcon = (ImageView) findViewById(R.id.emergency_bottom_icon);
		bottomLeftIcon = (ImageView) findViewById(R.id.emergency_bottom_icon_other);

		declareButton = (CircleButton) findViewById(R.id.emergency_button);
		declareButton.setText("DECLARE EMERGENCY");
		declareButton.setup(this, 15);

		cancelButton = (CircleButton) findViewById(R.id.cancel_emergency_button);
		cancelButton.setText("CANCEL EMERGENCY");
		cancelButton.setup(this, 15);

		phoneButton = (CircleButton) findViewById(R.id.phone911_button);
		phoneButton.setText("911");
		phoneButton.setup(this, 15);

		securityButton = (CircleButton) findViewById(R.id.security_button);
		securityButton.setText("SECURITY");
		securityButton.setup(this, 15);

		// Settings are set to null, then read back and reloaded. The old server list's entries are
		// cleared and a new, empty ServerList is loaded before updateServers runs.
		application.setSettings((ClientSettings) null);

		ClientSettings settings = application.getClientSettings();
		ServerList serverList = LifeRingApplication.getInstance().getServerList();

		// Skipped when there is no list or it is already empty.
		if (serverList != null && serverList.size() > 0) {
			serverList.getServers().clear();
		}

		application.setServerList(new ServerList());
		settings.reload();
		LifeRingApplication.getInstance().getServerList().load();
		application.updateServers();

		// A user id is created only when it is missing or empty; an existing one is kept.
		if (settings.getUserId() == null || settings.getUserId().length() == 0) {
			application.getClientSettings().createUserId();
		}

		// Paired with the unregister call in onDestroy under the same TAG.
		application.register(TAG, application);
		application.setPaused(false);

		// Enabled here and flushed and shut down at the end of onDestroy.
		ReportSender.setEnabled(true);

		// registerDevice may call finish, but onCreate still runs to the end; the activity closes
		// only after it returns.
		registerDevice();
		ensureHandsetName();
		// The base folder is created before the media folders; the mkdirs result is not checked
		// here.
		final File baseDir = Constants.BASE_DIR;
		if (!baseDir.exists()) {
			baseDir.mkdirs();
		}
		createMediaDirectories();

		resetSession();
		initServices();

		ClientSession session = ClientHub.getCurrentSession();


		// Each link is checked for null. An active emergency shows only the cancel button;
		// otherwise the declare button and the icon layout show.
		if (session != null
				&& session.getUser() != null
				&& session.getUser().getEmergencyState() != null
				&& session.getUser().getEmergencyState().isActive()) {
			cancelButton.setVisibility(View.VISIBLE);
			declareButton.setVisibility(View.GONE);
			emergencyLayout.setVisibility(View.GONE);
		} else {
			cancelButton.setVisibility(View.GONE);
			declareButton.setVisibility(View.VISIBLE);
			emergencyLayout.setVisibility(View.VISIBLE);
		}


		helpImage.setOnClickListener(this);
		menuButton.setOnClickListener(this);
		declareButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		securityButton.setOnClickListener(this);
		phoneButton.setOnClickListener(this);

		topIcon.setOnClickListener(this);
		leftIcon.setOnClickListener(this);
		rightIcon.setOnClickListener(this);
		bottomIcon.setOnClickListener(this);
		bottomLeftIcon.setOnClickListener(this);

		// These four buttons are found only by id, with no field.
		findViewById(R.id.inbox_button).setOnClickListener(this);
		findViewById(R.id.red_button).setOnClickListener(this);
		findViewById(R.id.flash_button).setOnClickListener(this);
		findViewById(R.id.noflash_button).setOnClickListener(this);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

	}

	/**
	 * With an active emergency, back asks for confirmation. Confirming clears messages, resets the
	 * link and finishes with RESULT_OK, while "GO BACK" has no listener and leaves the screen
	 * open. Without an emergency the screen closes at once.
	 */
	@Override
	public void onBackPressed() {
		ClientSession session = ClientHub.getCurrentSession();
		if (session != null
				&& session.getUser() != null
				&& session.getUser().getEmergencyState() != null
				&& session.getUser().getEmergencyState().isActive()
		) {
			DialogHelper.showConfirm(new AlertDialog.Builder(this)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle("Exiting will cancel the emergency.")
							.setPositiveButton(R.string.abc_action_mode_done,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											clearPendingMessages();
											resetLinkAndWait();
											setResult(RESULT_OK);
											finish();
										}
									}).setNegativeButton("GO BACK", null),
					this);
		} else {
			setResult(RESULT_OK);
			finish();
		}

	}

	/**
	 * Every registered view is routed to its action by view id.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.emergency_button:
				// Opening the menu hides menuButton, shows menuLayout, hides the icons and
				// relabels the button "CANCEL". Closing it restores all of this, but brings the
				// icons back only when no emergency is active.
				if (!menuLayout.isShown()) {
					if (menuButton.isShown()) {
						menuButton.setVisibility(View.GONE);
						menuButton.startAnimation(hideAnimation);
					}
					// When the toolbar is showing, the branch stops after hiding menuButton, so
					// menuLayout stays hidden and the label stays the same.
					if (toolbar.isShown()) return;
					menuLayout.setVisibility(View.VISIBLE);
					menuLayout.startAnimation(showAnimation);
					if (emergencyLayout.isShown()) {
						emergencyLayout.setVisibility(View.GONE);
						emergencyLayout.startAnimation(hideAnimation);
					}
					declareButton.setImageDrawable(getResources().getDrawable(R.drawable.cancel_circle_button));
					declareButton.setText("CANCEL");
				} else {
					menuLayout.setVisibility(View.GONE);
					menuLayout.startAnimation(hideAnimation);
					if (!ClientHub.getCurrentSession().getUser().getEmergencyState().isActive()) {
						emergencyLayout.setVisibility(View.VISIBLE);
						emergencyLayout.startAnimation(showAnimation);
					}
					declareButton.setImageDrawable(getResources().getDrawable(R.drawable.big_red_button));
					declareButton.setText("DECLARE EMERGENCY");
					menuButton.setVisibility(View.VISIBLE);
					menuButton.startAnimation(showAnimation);
				}
				break;


			// ACTION_CALL dials at once and needs the call permission. The emergency is then
			// marked active on the device only, with nothing sent on the link.
			case R.id.phone911_button:
				Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "911"));
				startActivity(i);
				showEmergencyActive();
				break;

			case R.id.security_button:
				// Calls the security number from settings, or 911 when it is null or empty.
				String phone = application.getClientSettings().getSecurityPhone();
				String numb = "911";
				if (phone != null && phone.length() > 0) {
					numb = phone;
				}
				Intent i2 = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + numb));
				startActivity(i2);
				showEmergencyActive();
				break;
			// The dialog appears only while an emergency is active; otherwise the click does
			// nothing.
			case R.id.cancel_emergency_button:
				if (ClientHub.getCurrentSession().getUser().getEmergencyState().isActive()) {
					DialogHelper.showConfirm(new AlertDialog.Builder(this)
									.setIcon(android.R.drawable.ic_dialog_alert)
									.setTitle("Cancel the emergency?")

									.setPositiveButton(R.string.abc_action_mode_done,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog,
														int which) {

													// Cancel emergency
													cancelButton
															.setVisibility(View.GONE);
													declareButton.setVisibility(View.VISIBLE);
													emergencyLayout.setVisibility(View.VISIBLE);
													// The state is set to ' ' and 'F' goes out with null
													// data before resetLinkAndWait sends 'X', so the
													// cancel is sent first. Pending messages are cleared
													// last.
													ClientHub
															.getCurrentSession()
															.getUser()
															.getEmergencyState()
															.setState(' ');

													application.getLink()
															.sendCommandWithData('F', null);
													resetLinkAndWait();
													clearPendingMessages();
												}
											}).setNegativeButton("GO BACK", null),
							this);
				}
				break;

			// All five icons declare the same emergency through sendCommand('E').
			case R.id.emergency_top_icon:
			case R.id.emergency_left_icon:
			case R.id.emergency_right_icon:
			case R.id.emergency_bottom_icon:
			case R.id.emergency_bottom_icon_other:
				declareEmergency();
				break;

			case R.id.flash_button:
				// flashOn changes with each click, whatever happens inside the torch call.
				if (!flashOn) {
					turnOnFlash();
					flashOn = true;
				} else {
					turnOffFlash();
					flashOn = false;
				}
				break;

			// Opens MailBoxActivity2 with type 3 and allMessages set. inbox_button has a listener
			// but no case, so its clicks fall to default and do nothing.
			case R.id.red_button:
				Intent inboxInt = new Intent(this, MailBoxActivity2.class);
				inboxInt.putExtra("type", 3);
				inboxInt.putExtra("allMessages", true);
				startActivity(inboxInt);
				break;

			// Opens MessagesMain, building the intent from the application context.
			case R.id.noflash_button:
				Intent intent = new Intent(application, MessagesMain.class);
				intent.putExtra("type", Constants.MESSAGES_TYPE);
				startActivity(intent);
				break;

			default:

				break;

		}
	}

	/**
	 * Pending messages are cleared, then the link is disabled and the tracker made inactive before
	 * resetLinkAndWait sends 'X'. The comm error, status and state are reset before any service or
	 * connection is closed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		clearPendingMessages();
		LifeRingApplication.getInstance().getLink().setEnabled(false);
		LifeRingApplication.getInstance().getTracker().setActive(false);
		resetLinkAndWait();
		this.sessionHelper.release();
		application.setCommError(1);
		application.setConnectionStatus(0);
		application.setCommError(1);
		application.clearState();
		LifeRingApplication.getInstance().setMediaScannerConnection();
		// The service is stopped only if it is running. For a device model containing "PLRF25C",
		// an exit broadcast goes out first. Each close has its own try, and each closed field is
		// set to null, so later code sees the socket and stream as gone.
		if (LongRunningService.isRunning()) {
			Logger.debug("LIFE ASSIST", String.format("     stopping comm service"));
			String deviceModel = application.getClientSettings().getDeviceModel();
			if ((deviceModel != null) && deviceModel.contains("PLRF25C")) {
				LifeRingApplication.getInstance().sendBroadcast(new Intent("com.lornevex.android.private.ACTION_EXIT_RANGE_FINDER"));
			}
			LongRunningService.requestStop();
			if ((application.getLink() != null) && (application.getLink().socket != null)) {
				try {
					application.getLink().socket.getInputStream().close();
				} catch (Exception ex) {
				}
				try {
					application.getLink().socket.close();
				} catch (Exception ex) {
				}
				application.getLink().socket = null;
			}
			if ((application.getLink() != null) && (application.getLink().stream != null)) {
				try {
					application.getLink().stream.close();
				} catch (Exception ex) {
				}
				application.getLink().stream = null;
			}
			Logger.debug("LIFE ASSIST", String.format("     after requestserviceclose comm service"));
			// stopService comes after requestStop and the closes; its result is only logged.
			boolean ret = stopService(new Intent(this, LongRunningService.class));
			Logger.debug("LIFE ASSIST", String.format("     return from stopservice [%b]", ret));
		}

		//when exiting release the server connections
		if (this.application.getLink().isRunning()) {
			try {
				if (this.application.getLink() != null) this.application.getLink().disconnect();
			} catch (Exception e) {
			}
		}

		// Stopped only when an instance exists and is running.
		FileTransferService fts = FileTransferService.getInstance();
		if (fts != null && fts.isRunning()) {
			fts.stop();
		}

		application.unregister(TAG);
		LifeRingApplication.getInstance().getMediaManager().stopAll();
		// A torch left on goes off with the screen, which releases the camera.
		if (camera != null) {
			turnOffFlash();
		}

		// The logger closes before the final report. A send failure, such as a missing user name,
		// is swallowed so that flush and shutdown still run.
		Logger.close();
		try {
			ReportSender.send(true, application.getClientSettings().getUserName().getName().trim(), true);
		} catch (Exception e2) {
		}
		ReportSender.flush();
		ReportSender.shutdown();
	}

	/**
	 * When the handset name is missing or empty, a toast explains how to change it. The device id
	 * is tried as the name first, and then a generated name. The result is always written to both
	 * the application and the settings, even when it has not changed.
	 */
	public void ensureHandsetName() {
		HandsetName name = application.getClientSettings().getHandsetName();
		if (name == null || name.length() <= 0) {
			Toast.makeText(
					this,
					"Initial Startup: \nTo change your Handset Name, \npress the handset's menus button, \nthen selecting 'Settings', then 'System Setup'",
					Toast.LENGTH_LONG).show();
			if (name == null || name.length() <= 0)
				name = new HandsetName(application.getDeviceInfo().getId());
			if (name == null || name.length() <= 0) name = new HandsetName(HandsetName.generate());
		}

		application.setHandsetName(name);
		application.getClientSettings().setHandsetName(name);

	}

	/**
	 * The handset number comes from ANDROID_ID as type 2, and a value of zero or less closes the
	 * screen. With link type 2 the stored default number is saved as type 4. Otherwise the SIM
	 * number is saved only when it is above zero, and a stored number is kept when it isn't. Any
	 * throwable shows a toast with its message.
	 */
	public void registerDevice() {
		try {
			ClientSettings userData = application.getClientSettings();
			GroupMember handsetNumber = new GroupMember(Settings.Secure.getString(getApplicationContext()
					.getContentResolver(), Settings.Secure.ANDROID_ID), 2);

			if (handsetNumber.getNumber() <= 0) {
				Toast.makeText(this, "Must have valid android number ", Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			application.setHandsetNumber(handsetNumber);
			userData.setHandsetNumber(handsetNumber);

			GroupMember phoneNumber = new GroupMember(getPhoneNumber(), 1);

			if (application.getLinkType() == 2) {
				GroupMember wifiPhoneNumber = new GroupMember(userData.getDefaultPhoneNumber(), 4);
				userData.setPhoneNumber(wifiPhoneNumber);
			} else {
				if (phoneNumber.getNumber() > 0) {
					userData.setPhoneNumber(phoneNumber);
				}
			}

			// Ask for setup when no valid phone number is known
			if (phoneNumber.getNumber() <= 0) {
				// The dialog appears only when the SIM number is zero or less and no usable number
				// is stored, whatever the link type.
				if (userData.getPhoneNumber() == null || userData.getPhoneNumber().getNumber() <= 0) {
					final AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(this.getString(R.string.start_up_msg)
							+ this.getString(R.string.start_up_msg_settings))
							.setTitle("Initial Setup")
							.setPositiveButton(R.string.abc_action_mode_done,
									new DialogInterface.OnClickListener() {
										// OK only dismisses the dialog.
										@Override
										public void onClick(final DialogInterface dialog, final int which) {

										}
									});
					DialogHelper.show(builder, this);
				}
			}

		} catch (Throwable throwable) {
			Toast.makeText(this, "Cannot register the handset - " + throwable.getMessage(), Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * Declares through sendCommand, so 'E' becomes the state, message 250 is scheduled and 'J' is
	 * sent.
	 */
	public void declareEmergency() {
		sendCommand('E');
	}


	/**
	 * Sets the state to 'E' and activates alerts on this device only. Unlike sendCommand, nothing
	 * is sent on the link and no message is scheduled.
	 */
	public void showEmergencyActive() {

		ClientSession session = ClientHub.getCurrentSession();
		session.getUser().getEmergencyState().setState('E');

		application.getAlertManager().activate();

		declareButton.setVisibility(View.GONE);
		emergencyLayout.setVisibility(View.GONE);
		cancelButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Acts only on devices that report a camera flash. It stops the preview, releases the camera
	 * and clears the field; exceptions are printed.
	 */
	public void turnOffFlash() {
		try {
			if (getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_CAMERA_FLASH)) {
				camera.stopPreview();
				camera.release();
				camera = null;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void turnOnFlash() {
		try {
			if (getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_CAMERA_FLASH)) {
				// The camera stays open, with its preview running for the torch, until
				// turnOffFlash releases it, at the latest when the screen is destroyed.
				camera = Camera.open();
				// Parameters are read, changed to torch mode and written back before the preview
				// starts, so the torch lights with the preview.
				Camera.Parameters p = camera.getParameters();
				p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				camera.setParameters(p);
				camera.startPreview();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}


}
