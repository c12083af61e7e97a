/*
 * Shows the message list in a fragment and opens and closes with a fade animation. On creation it
 * cancels notification 0, records a tracker event and, when there are group members, writes each
 * member's user id through a BatchWriter between begin() and end(). The back key and the Up button
 * both finish with the same transition.
 */
package com.lornevex.android.apps.lifering;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lornevex.android.apps.lifering.util.BatchWriter;
import com.agisinc.media.android.R;

import java.util.ArrayList;

import app.group.model.ClientSession;

public class MessagesMain extends AppCompatActivity {

  public MessagesMain() {
    String[] titles = new String[2];
    titles[0] = "Users";
    titles[1] = LifeRingApplication.getInstance().getString(R.string.messages);
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.fade_in_faster, R.anim.do_nothing);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The same fade pair is used when leaving, so entering and leaving look alike.
		overridePendingTransition(R.anim.fade_in_faster, R.anim.do_nothing);
		setContentView(R.layout.activity_messages_main); 
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		ThemeApplier.apply(this);
		
		NotificationManager notificationManager =
	            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels only the notification posted with id 0.
		notificationManager.cancel(0);
		
		// A tracker failure is ignored so the screen still opens.
		try {
			LifeRingApplication.getInstance().getTracker().track('M');
		} catch (Exception ex) { }
		
		ArrayList<ClientSession> members = LifeRingApplication.getInstance().getSessionManager().getMembers();
		int recordCount = members.size();
		
		// With no members no writer is touched; otherwise begin() and end() enclose the writes,
		// and a new writer is built when the application holds none.
		if (recordCount > 0) {
			BatchWriter writer = LifeRingApplication.getInstance().getBatchWriter();
			if (writer == null) writer = new BatchWriter(LifeRingApplication.getInstance());
			writer.begin();
			for (int i = 0; i < recordCount; i++) {
				writer.write(members.get(i).getUser().getId());
			}
			writer.end();
		}
		
		MessageListFragment messageListFragment = new MessageListFragment();
		
		// Only on a fresh start; after recreation the fragment manager restores the existing list
		// fragment.
		if (savedInstanceState == null) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(R.id.messages_container, messageListFragment);
			ft.commit();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				overridePendingTransition(R.anim.fade_in_faster, R.anim.do_nothing);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
