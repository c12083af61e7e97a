/*
 * Lets the user set a profile picture and confirm a user name before leaving this setup screen.
 * The pick button starts the system image picker under request 127. Its Uri is passed on to
 * PhotoActivity under request 104, and that result brings back a file path and a size. When that
 * second result arrives, the name length is checked and any existing picture is detached and
 * cleared. applySelectedFile then optionally shrinks the new picture, attaches it, publishes or
 * sends it, and saves its path and size. The done button and the back key finish only when a
 * non-default user name is set or no name is required.
 */
package com.lornevex.android.apps.lifering;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.morlunk.jumble.R;

import app.group.model.ClientHub;
import app.group.model.ClientSession;
import app.group.model.GroupMember;

import org.taptwo.android.widget.CircleFlowIndicator;
import org.taptwo.android.widget.ViewFlow;

public class CustomizeSelfActivity extends BaseActivity implements View.OnClickListener {

	private ViewFlow viewFlow;

	/**
	 * Does nothing without a current session or with a null or empty path. If shrinkPicture throws
	 * or returns an empty path, the original path p is kept.
	 */
	private void applySelectedFile(String p, long s) {
		ClientSession session = ClientHub.getCurrentSession();
		// large pictures are replaced by a shrunk copy when enabled
		if (session != null && s > 1536000L && LifeRingApplication.getInstance().getClientSettings().isPictureShrinkEnabled()) {
			String lpath = null;
			try {
				lpath = session.shrinkPicture(p).getPath();
			} catch (Exception ue) {
			}
			if (lpath != null && lpath.length() > 0) {
				p = lpath;
			}
		}
		if (session != null && p != null && p.length() > 0) {
			// Settings change only when attachFile reports success. With direct publishing on, the
			// file is published under the user id and account name; otherwise the file sender
			// sends an update.
			if (LifeRingApplication.getInstance().attachFile(session, p, 'P')) {
				if (LifeRingApplication.getInstance().getClientSettings().isDirectPublishEnabled()) {
					LifeRingApplication.getInstance().publishFile(session.getUser().getId(), 'P', session.getAccountName());
				} else {
					LifeRingApplication.getInstance().getFileSender().sendFileUpdate(session, null, 'P', false, false);
				}
				session.setHasPicture(true);					
				// Stores the path that was actually attached, which may be the shrunk copy, but
				// always the size s that was passed in. So a picture of 2000000 that gets shrunk
				// is saved with size 2000000.
				LifeRingApplication.getInstance().getClientSettings().setPicturePath(p);
				LifeRingApplication.getInstance().getClientSettings().setPictureSize(s);
				LifeRingApplication.getInstance().getClientSettings().save();					
			}
		}
	}

	/**
	 * The picker accepts any image type, and request code 127 routes its result. If launching
	 * throws, for example because no activity can handle the intent, the user sees a short toast
	 * instead.
	 */
	public void pickImage() {
		try {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");
		    startActivityForResult(intent, 127);
		} catch (Exception e) {					
			Toast.makeText(this, getString(R.string.message_file_select_error), Toast.LENGTH_SHORT).show();
		} 
	}

	@Override
	protected void onActivityResult(int rc, int rs, Intent d) {
		// Any result other than RESULT_OK is ignored, so cancelling either the picker or
		// PhotoActivity leaves the current picture in place.
		if (rs == RESULT_OK) {
			switch (rc) {
				// Result from PhotoActivity, which carries the "path" and "size" extras.
				case 104: {
					try {
						boolean nameTooLong = false;
						String fp = d.getStringExtra("path");
						if (fp != null) {
							try {
							// The file name is the part after the last "/".
							if (fp.contains("/")) {
								String fileName = fp.substring(fp.lastIndexOf("/") + 1);
								// For example, a 49-character name shows the toast and returns
								// before the current picture is touched.
								if (fileName.length() > 48) {
									nameTooLong = true;
									Toast.makeText(this, "File name may not exceed 48 characters", Toast.LENGTH_SHORT).show();
								}
							}
							// A path without a slash counts as the whole name and is held to the
							// same 48-character limit.
							if (!nameTooLong && !fp.contains("/")) {
								if (fp.length() > 48) {
									nameTooLong = true;
									Toast.makeText(this, "File name may not exceed 48 characters", Toast.LENGTH_SHORT).show();
								}
							}
							} catch (Exception eq) {
							}
							if (nameTooLong) {
								return;
							}
						}
						// The old picture is detached, announced with a first flag of true, and
						// cleared from settings before the new one is applied. If
						// applySelectedFile then attaches nothing, the user is left with no
						// picture.
						ClientSession session = ClientHub.getCurrentSession();
						if (session != null) {
							if (session.getUser().hasPicture()) {
								LifeRingApplication.getInstance().detachFile(session, 'P');
								LifeRingApplication.getInstance().getFileSender().sendFileUpdate(session, null, 'P', true, false);
								session.setHasPicture(false);
								LifeRingApplication.getInstance().getClientSettings().setPicturePath("");
								LifeRingApplication.getInstance().getClientSettings().setPictureSize(0L);
								LifeRingApplication.getInstance().getClientSettings().save();
							}
						}
						// Reads the path extra again; a null path makes applySelectedFile do
						// nothing.
						applySelectedFile(d.getStringExtra("path"), d.getLongExtra("size", 0L));
					} catch (Exception e) {
					}					
				} break;
				case 127: {
					try {								
						// Chains the picker into PhotoActivity, whose OK result comes back under
						// request code 104.
						Uri selectedImage = d.getData();
						Intent intent = new Intent(this, PhotoActivity.class);
						intent.putExtra("pathUri", selectedImage);
						startActivityForResult(intent, 104);
					} catch (Exception e) {										
					} 
				} break;
			}			
		}
	}

	@Override
	public void onClick(View v) {
		try {
			if (v.getId() == R.id.pick_picture) {			
				pickImage();
			} else if (v.getId() == R.id.title) {
				LifeRingApplication.getInstance().showUserSetup(this);
			} else if (v.getId() == R.id.done) {
				// The name counts as ready when the trimmed saved name differs from the name
				// GroupMember derives from the default user name, or when the application does not
				// require a name.
				boolean snameReady = !LifeRingApplication.getInstance().getClientSettings().getUserName().getName().trim().equals(new GroupMember(LifeRingApplication.getInstance().getDefaultUserName()).getName()) ||
				(!LifeRingApplication.getInstance().isUserNameRequired());
				if (!snameReady) {						
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage("You must select a user name").setTitle("User Setup").
					setNeutralButton(R.string.pic_ok, 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface i, int q) {
									LifeRingApplication.getInstance().showUserSetup(CustomizeSelfActivity.this);
								}						
								});
					// The dialog's only button reopens user setup; this activity stays open
					// underneath.
					DialogHelper.show(builder, this);
				} else {
					finish();
				}
			}					
		} catch (Exception ue) {
		}			
	}

	@Override
	public void onConfigurationChanged(Configuration nc) {
		super.onConfigurationChanged(nc);
		viewFlow.onConfigurationChanged(nc);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(com.agisinc.media.android.R.string.app_name);
		setContentView(R.layout.customize_self);
		viewFlow = (ViewFlow) findViewById(R.id.viewflow);
		// The adapter supplies the setup pages, and the flow starts on page 0.
		viewFlow.setAdapter(new CustomizeSelfPagesAdapter(this), 0);
		CircleFlowIndicator indicator = (CircleFlowIndicator) findViewById(R.id.viewflowindic);
		viewFlow.setFlowIndicator(indicator);
		((Button) findViewById(R.id.pick_picture)).setOnClickListener(this);
		((Button) findViewById(R.id.title)).setOnClickListener(this);
		((Button) findViewById(R.id.done)).setOnClickListener(this);
	}

	@Override
	public boolean onKeyDown(int k, KeyEvent e) {		
		// Back is routed through the done button so the same name check applies, and returning
		// true consumes the key. If the click throws, or for any other key, the method returns
		// false.
		if (k == KeyEvent.KEYCODE_BACK) {
			try {
				((Button) findViewById(R.id.done)).callOnClick();
				return true;
			} catch (Exception ex) {
			}
		}
		return false;
	}


}
