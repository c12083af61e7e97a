/*
 * Hosts a mail box fragment together with an image fetcher, which the fragment can reach through
 * getImageFetcher. onCreate sizes thumbnails from the display and builds the fetcher with a memory
 * cache. It then copies selected intent extras into the fragment's arguments, clears the notified
 * flag on the sender's session and posts that session on the application event bus when a bus
 * exists. The fetcher's work is paused in onPause, resumed in onResume and closed in onDestroy, so
 * it must be created in onCreate before any of those run.
 */
package com.lornevex.android.apps.lifering;

import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lornevex.android.apps.lifering.ui.ImageCache;
import com.lornevex.android.apps.lifering.ui.ImageFetcher;
import com.agisinc.media.android.R;

import app.group.model.ClientSession;
import app.group.model.GroupMember;

public class MailBoxActivity2 extends AppCompatActivity {
	/**
	 * Set once in onCreate and read by the hosted fragment; onPause, onResume and onDestroy all
	 * dereference it.
	 */
	private ImageFetcher imageFetcher;
	
	public ImageFetcher getImageFetcher() {
        return imageFetcher;
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.medevac_main);
		// On Lollipop and later, clearing the translucent flag and asking to draw system bar
		// backgrounds lets the window paint its own status bar colour.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		}
		ThemeApplier.apply(this);
		
		ImageCache.Builder cacheBuilder = new ImageCache.Builder(this, "images");
        // Gives a quarter of the memory cache budget to images.
        cacheBuilder.setMemCacheSizePercent(0.25f);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Thumbnail edge is one sixth of the display's longer side; for example, a 1080x1920
        // display gives 1920 / 6 = 320 pixels.
        int longer = (metrics.heightPixels > metrics.widthPixels) ? metrics.heightPixels : metrics.widthPixels;
        int imageThumbSize = longer / 6;
        imageFetcher = new ImageFetcher(this, imageThumbSize);
        imageFetcher.init(getSupportFragmentManager(), cacheBuilder);
        imageFetcher.setExitTasksEarly(true);
		
		Bundle extras = getIntent().getExtras();
		Bundle args = new Bundle();
		// With no extras, args stays empty and no session is looked up.
		if (extras != null) {
			args.putInt("type", extras.getInt("type"));
			args.putBoolean("allMessages", extras.getBoolean("allMessages", false));
			args.putString("fromNumber", extras.getString("fromNumber"));
			args.putString("name", extras.getString("name"));
			// A missing "type" reads as 0, a missing "allMessages" as false and missing strings as
			// null, except "shareMessage", which falls back to "".
			args.putString("shareMessage", extras.getString("shareMessage", ""));
			// The session is found by the sender number; resetting its notified flag and posting
			// it lets event bus subscribers refresh their state for that sender.
			ClientSession session = LifeRingApplication.getInstance().getSessionManager().findSession(new GroupMember(extras.getString("fromNumber")));
			if (session != null) {
				session.setNotified(false);
				if (LifeRingApplication.getInstance().getEventBus() != null) {
					LifeRingApplication.getInstance().getEventBus().post(session);
				}
			}
		}
		
		Fragment mailBoxFragment = new MailBoxFragment();
		mailBoxFragment.setArguments(args);
		
		// Only on a fresh start; after recreation the fragment manager restores the earlier
		// fragment, and the one built above is not added.
		if (savedInstanceState == null) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(R.id.container, mailBoxFragment);
			ft.commit();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		imageFetcher.close();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The action bar's Up button closes this activity instead of navigating to a parent.
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
    protected void onPause() {
        super.onPause();
        imageFetcher.setPauseWork(true);
        // Writes pending cache entries on pause, while image work is held back until onResume.
        imageFetcher.flushCache();
    }
	
	@Override
    public void onResume() {
        super.onResume();
        imageFetcher.setPauseWork(false);
    }
}
