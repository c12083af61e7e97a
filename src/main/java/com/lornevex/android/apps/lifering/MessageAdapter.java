/*
 * Binds a mixed list of Message and Notice items to row views for a message thread, a conversation
 * list and starred_file rows, picking the layout in getView from the item's class and the viewType
 * field. Each branch inflates its layout only when no view is recycled, caches the row's views in
 * a holder stored in the view tag, fills them from the item and then applies ThemeSettings
 * colours, fonts and drawables through the style helpers. Audio rows share one AudioPlayer, one
 * Handler progress ticker and the audioClips cache, which keep play state and progress in tenths
 * of a second while rows are recycled. Selection lives in a SparseBooleanArray changed through
 * setChecked, toggleChecked and clearChecked, each of which triggers a redraw.
 */
package com.lornevex.android.apps.lifering;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lornevex.android.apps.lifering.ui.AudioClip;
import com.lornevex.android.apps.lifering.ui.AudioPlayer;
import com.lornevex.android.apps.lifering.ui.CircleButton;
import com.lornevex.android.apps.lifering.ui.CircularImageView;
import com.lornevex.android.apps.lifering.ui.ImageFetcher;
import com.lornevex.android.apps.lifering.util.BatchWriter;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import app.group.model.ClientHub;
import app.group.model.ClientSession;
import app.group.model.GroupMember;
import app.group.model.Message;
import app.group.model.Notice;
import app.group.util.CharFormat;

/**
 * Extends the raw ArrayAdapter type but overrides getCount, getItem and getItemId, so the items
 * field, not the superclass list, decides which rows exist.
 */
public class MessageAdapter extends ArrayAdapter{
	/**
	 * Application singleton used for display-name lookup and the contact list.
	 */
	LifeRingApplication app;
	private Activity activity;
	private ArrayList<Object> items;
	/**
	 * Static, so all instances share one inflater; every constructor and both reconfigure methods
	 * replace it with the one from their activity.
	 */
	private static LayoutInflater inflater=null;
	/**
	 * Holds only checked positions mapped to true; unchecking deletes the entry instead of storing
	 * false.
	 */
	private SparseBooleanArray checkedItems;
	/**
	 * Selects the row layout in getView: 3 gives message bubbles, Constants.VIEW_CHATS the
	 * conversation list and 4 the starred_file rows; isEnabled also reads it.
	 */
	int viewType;
	/**
	 * Keyed by the string getDisplayName returns; index 0 is the unread count shown as a badge,
	 * and viewType 4 rows also show index 1.
	 */
	private HashMap<String, Integer[]> unreadCounts=null;
	private ImageFetcher imageLoader;
	private AvatarLoader avatarLoader;
	/**
	 * Scratch flag reset at the start of every getView call and then set from the current item; it
	 * is not kept per position.
	 */
	boolean outgoing=false;
	/**
	 * Base text size in sp; bubble rows start from it and scale it by factors such as .75f for the
	 * time.
	 */
	float textScale=25;
	/**
	 * One player shared by all audio rows; null whenever nothing is loaded, since stopPlayback
	 * releases and clears it.
	 */
	AudioPlayer mediaPlayer;
	/**
	 * Cache of audio clips seen so far, matched by an id of sender plus "_" plus time, so play
	 * state and progress survive row recycling; only the second constructor and the first
	 * reconfigure create it.
	 */
	private ArrayList<AudioClip> audioClips;
	/**
	 * Clip bound by the most recent audio row in getView.
	 */
	AudioClip currentAudio=null;
	/**
	 * Created lazily by playAudio; it carries at most one progress ticker, because each start
	 * clears earlier callbacks first.
	 */
	Handler handler;



	/**
	 * Passes items to the superclass as well, but leaves audioClips and imageLoader unset, so
	 * audio and video bubble rows need the second constructor or the first reconfigure.
	 */
	public MessageAdapter(Context context, int textViewResourceId, Activity activity,
			ArrayList<Object> items, int viewType, float textSize){
		super(context,0,items);
		this.activity=activity;
		this.items = items;
		inflater = (LayoutInflater)this.activity.
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		avatarLoader=new AvatarLoader(activity.getApplicationContext());
		this.app=LifeRingApplication.getInstance();
		this.viewType=viewType;
		this.checkedItems = new SparseBooleanArray();
		this.textScale = textSize;
	}

	/**
	 * The only constructor that sets imageLoader and creates audioClips, which video and audio
	 * bubble rows in viewType 3 use; the superclass gets no list because getCount reads items
	 * directly.
	 */
	public MessageAdapter(Context context, int textViewResourceId, Activity activity,
						  ArrayList<Object> items, int viewType, ImageFetcher imageLoader, float textSize){
		super(context,textViewResourceId);
		this.activity=activity;
		this.items = items;
		inflater = (LayoutInflater)this.activity.
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		avatarLoader=new AvatarLoader(activity.getApplicationContext());
		this.app=LifeRingApplication.getInstance();
		this.viewType=viewType;
		this.checkedItems = new SparseBooleanArray();
		this.imageLoader=imageLoader;
		this.textScale=textSize;
		if(audioClips==null)
			this.audioClips=new ArrayList<AudioClip>();
	}

	/**
	 * For lists that show unread counts; it sets neither imageLoader nor audioClips.
	 */
	public MessageAdapter(Context context, int textViewResourceId, Activity activity,
			ArrayList<Object> items, int viewType, HashMap<String, Integer[]> unreadCounts) {
		super(context,textViewResourceId);
		this.activity=activity;
		this.items = items;
		inflater = (LayoutInflater)this.activity.
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		avatarLoader=new AvatarLoader(activity.getApplicationContext());
		this.app=LifeRingApplication.getInstance();
		this.viewType=viewType;
		this.checkedItems = new SparseBooleanArray();
		this.unreadCounts=unreadCounts;
	}

	/**
	 * Float overload without rounding, picked when a float is passed; an int argument picks the
	 * rounding int overload below.
	 */
	private float dpToPx(float dp) {
		return dp * activity.getResources().getDisplayMetrics().density;
	}

	/**
	 * Badge background for styleAudioHolder: corners are 2 dp in a monospace theme and 14 dp
	 * otherwise, and the stroke width is clamped to at least 1 px.
	 */
	private GradientDrawable createBubbleDrawable(ThemeSettings theme) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setShape(GradientDrawable.RECTANGLE);
		drawable.setColor(theme.badgeColor);
		drawable.setCornerRadius(dpToPx(theme.isMonospace() ? 2 : 14));

		int strokeWidth = Math.max(1, dpToPx(1));
		drawable.setStroke(strokeWidth, theme.badgeStrokeColor);
		return drawable;
	}

	/**
	 * Message bubble background: the fill depends on direction, and an outgoing bubble in a
	 * monospace theme takes the accent colour as its border. When the rounded stroke width is 0 or
	 * less the stroke colour is 0, which is fully transparent.
	 */
	private GradientDrawable createBubbleDrawable(ThemeSettings theme, boolean outgoing) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(outgoing ? theme.outgoingBubbleColor : theme.incomingBubbleColor);
		drawable.setCornerRadius(dpToPx(Math.round(theme.bubbleCornerRadius)));

		int strokeWidth = Math.round(dpToPx(theme.bubbleStrokeWidth));
		int strokeColor = outgoing && theme.monospace ? theme.accentColor : theme.borderColor;
		drawable.setStroke(strokeWidth, strokeWidth <= 0 ? 0 : strokeColor);
		return drawable;
	}

	/**
	 * Looks up every view of the message_cell layout once so getView can reuse them through the
	 * row tag; avatar is the thumb_image view that photo and video rows draw into.
	 */
	private MessageHolder createMessageHolder(View row) {
		MessageHolder holder = new MessageHolder();
		holder.title = (TextView) row.findViewById(R.id.sender);
		holder.time = (TextView) row.findViewById(R.id.time);
		holder.preview = (TextView) row.findViewById(R.id.preview);
		holder.avatar = (ImageView) row.findViewById(R.id.thumb_image);
		holder.bubble = (RelativeLayout) row.findViewById(R.id.message_row);
		holder.mediaContainer = (FrameLayout) row.findViewById(R.id.imagePreviewRow);
		holder.badge = (TextView) row.findViewById(R.id.date_header);
		holder.fileRow = (RelativeLayout) row.findViewById(R.id.audio_file);
		holder.seekBar = (SeekBar) row.findViewById(R.id.audio_seekBar);
		holder.playButton = (CircleButton) row.findViewById(R.id.audio_play);
		holder.duration = (TextView) row.findViewById(R.id.audio_duration);
		holder.mediaFrame = (FrameLayout) row.findViewById(R.id.videoFrame);
		holder.actionButton = (ImageButton) row.findViewById(R.id.playVideo);
		return holder;
	}

	/**
	 * Builds the key for unreadCounts. A title that starts with Constants.CUSTOM_NAME_PREFIX and
	 * is longer than it is returned trimmed, prefix included; otherwise the trimmed sender is cut
	 * after its first underscore. Example: sender " team_ops " trims to "team_ops" and yields
	 * "ops"; a null message or null sender yields "".
	 */
	private String getDisplayName(Message msg) {
		if (msg == null) {
			return "";
		}
		String name = null;
		String fileName = msg.getTitle();
		if (fileName != null && fileName.startsWith(Constants.CUSTOM_NAME_PREFIX) && fileName.length() > Constants.CUSTOM_NAME_PREFIX.length()) {
			return fileName.trim();
		}
		String raw = msg.getSender();
		if (raw != null) {
			name = raw.trim();
		}
		if (name != null && name.contains("_")) {
			return name.substring(name.indexOf("_") + 1);
		}
		return name != null ? name : "";
	}

	/**
	 * Themes a conversation-list row. getView passes its header flag as the third argument, so
	 * header rows get body-size bold titles and a tinted avatar icon.
	 */
	private void styleAudioHolder(View row, AudioHolder holder, boolean outgoing) {
		ThemeSettings theme = ThemeSettings.forContext(activity);
		int borderColor = theme.isMonospace() ? Color.TRANSPARENT : theme.borderColor;

		if (holder.title != null) {
			holder.title.setTextColor(theme.titleColor);
			holder.title.setTextSize(outgoing ? theme.bodyTextSize : theme.titleTextSize);
			holder.title.setTypeface(theme.isMonospace() ? Typeface.MONOSPACE : Typeface.DEFAULT_BOLD,
					theme.isMonospace() || outgoing ? Typeface.BOLD : Typeface.NORMAL);
		}
		if (holder.preview != null) {
			holder.preview.setTextColor(theme.secondaryTextColor);
			holder.preview.setTextSize(theme.secondaryTextSize);
			holder.preview.setTypeface(theme.isMonospace() ? Typeface.MONOSPACE : Typeface.DEFAULT,
					Typeface.NORMAL);
		}
		// Skips hidden times, so header rows are untouched; a visible badge turns the time bold
		// and accent-coloured, overriding the colour getView set just before.
		if (holder.time != null && holder.time.getVisibility() == View.VISIBLE) {
			boolean hasBadge = holder.badge != null && holder.badge.getVisibility() == View.VISIBLE;
			holder.time.setTextColor(hasBadge ? theme.accentColor : theme.previewTextColor);
			holder.time.setTextSize(theme.captionTextSize);
			holder.time.setTypeface(theme.isMonospace() ? Typeface.MONOSPACE : Typeface.DEFAULT,
					hasBadge ? Typeface.BOLD : Typeface.NORMAL);
		}
		if (holder.badge != null) {
			holder.badge.setTextColor(theme.badgeTextColor);
			holder.badge.setTextSize(theme.badgeTextSize);
			holder.badge.setTypeface(theme.isMonospace() ? Typeface.MONOSPACE : Typeface.DEFAULT_BOLD,
					Typeface.BOLD);
			// A new drawable per call, so badges on different rows never share drawable state.
			holder.badge.setBackgroundDrawable(createBubbleDrawable(theme));
		}
		// Monospace themes make separators and dividers transparent rather than gone, so the row
		// keeps its spacing.
		if (holder.separator != null) {
			holder.separator.setBackgroundColor(borderColor);
		}
		if (holder.divider != null) {
			holder.divider.setBackgroundColor(borderColor);
		}
		// The tint acts on the drawable currently set, so this must run after getView has put the
		// header icon in place.
		if (outgoing && holder.avatar != null && holder.avatar.getDrawable() != null) {
			holder.avatar.getDrawable().setColorFilter(theme.iconTint, PorterDuff.Mode.SRC_ATOP);
		}
	}

	/**
	 * Themes a starred_file row; subtitle and detail, which show the two count values, are always
	 * bold.
	 */
	private void styleFileHolder(View row, FileHolder holder) {
		ThemeSettings theme = ThemeSettings.forContext(activity);
		if (holder.title != null) {
			holder.title.setTextColor(theme.titleColor);
			holder.title.setTextSize(theme.titleTextSize);
			holder.title.setTypeface(theme.isMonospace() ? Typeface.MONOSPACE : Typeface.DEFAULT_BOLD,
					theme.isMonospace() ? Typeface.BOLD : Typeface.NORMAL);
		}
		if (holder.subtitle != null) {
			holder.subtitle.setTextColor(theme.previewTextColor);
			holder.subtitle.setTextSize(theme.captionTextSize);
			holder.subtitle.setTypeface(theme.isMonospace() ? Typeface.MONOSPACE : Typeface.DEFAULT,
					Typeface.BOLD);
		}
		if (holder.detail != null) {
			holder.detail.setTextColor(theme.previewTextColor);
			holder.detail.setTextSize(theme.captionTextSize);
			holder.detail.setTypeface(theme.isMonospace() ? Typeface.MONOSPACE : Typeface.DEFAULT,
					Typeface.BOLD);
		}
		if (holder.separator != null) {
			holder.separator.setBackgroundColor(theme.isMonospace() ? Color.TRANSPARENT : theme.borderColor);
		}
	}

	/**
	 * Removes an icon left on a recycled row; setIconDrawable adds one only for rows whose type
	 * starts with g.
	 */
	private void clearCompoundDrawables(TextView target) {
		if (target == null) {
			return;
		}
		target.setCompoundDrawables(null, null, null, null);
		target.setCompoundDrawablePadding(0);
	}

	/**
	 * Builds an 18 dp icon tinted with the bubble text colour and places it left of the text with
	 * 6 dp padding. mutate() gives this drawable its own state, so the colour filter does not
	 * spread to other users of the same resource.
	 */
	private void setIconDrawable(TextView target, boolean outgoing) {
		if (target == null) {
			return;
		}
		ThemeSettings theme = ThemeSettings.forContext(activity);
		int size = dpToPx(18);
		Drawable dot = activity.getResources().getDrawable(R.drawable.icon).mutate();
		dot.setBounds(0, 0, size, size);
		dot.setColorFilter(outgoing ? theme.outgoingTextColor : theme.incomingTextColor, PorterDuff.Mode.SRC_ATOP);
		target.setCompoundDrawablePadding(dpToPx(6));
		target.setCompoundDrawables(dot, null, null, null);
	}

	/**
	 * Shows the tinted default icon with custom drawing on and gray tint off, as header rows do.
	 */
	private void setDefaultAvatar(CircularImageView avatar) {
		if (avatar == null) {
			return;
		}
		ThemeSettings theme = ThemeSettings.forContext(activity);
		Drawable defaultIcon = activity.getResources().getDrawable(R.drawable.default_icon).mutate();
		defaultIcon.setColorFilter(theme.iconTint, PorterDuff.Mode.SRC_ATOP);
		avatar.setCustomDrawable(true);
		avatar.setGrayTint(false);
		avatar.setImageDrawable(defaultIcon);
	}

	/**
	 * Styles the date label of rows whose type starts with h: corners are 3 dp in monospace themes
	 * and 12 dp otherwise, with a stroke of at least 1 px.
	 */
	private void styleLabel(MessageHolder holder) {
		ThemeSettings theme = ThemeSettings.forContext(activity);
		if (holder.badge == null) {
			return;
		}
		holder.badge.setTextColor(theme.previewTextColor);
		holder.badge.setTextSize(theme.captionTextSize);
		holder.badge.setTypeface(theme.isMonospace() ? Typeface.MONOSPACE : Typeface.DEFAULT,
				Typeface.NORMAL);
		GradientDrawable labelBg = new GradientDrawable();
		labelBg.setColor(theme.labelColor);
		labelBg.setCornerRadius(dpToPx(theme.isMonospace() ? 3 : 12));
		labelBg.setStroke(Math.max(1, dpToPx(1)), theme.labelStrokeColor);
		holder.badge.setBackgroundDrawable(labelBg);
	}

	/**
	 * Starts or resumes a clip and ties the progress ticker to this holder's views. clipIndex must
	 * be a valid index into audioClips, because both the ticker and the completion listener read
	 * audioClips.get(clipIndex).
	 */
	private void playAudio(MessageHolder holder,int clipIndex, AudioClip audio, int position) {
		final SeekBar seekBar = holder.seekBar;
		final CircleButton playButton = holder.playButton;
		final TextView duration = holder.duration;
		try{
			if(mediaPlayer!=null){
				// A different clip is loaded: release it and build a fresh player at the clip's
				// saved progress, converting tenths of a second to milliseconds, so progress 754
				// seeks to 75400 ms.
				if(!mediaPlayer.getClipId().equals(audio.getId())){
					stopPlayback();
					mediaPlayer=new AudioPlayer();
					mediaPlayer.setDataSource(audio.getPath());
					mediaPlayer.prepare();
					mediaPlayer.setClipId(audio.getId());
					mediaPlayer.seekTo(audio.getProgress()*100);
					mediaPlayer.start();}
				else{
					if(!mediaPlayer.isPlaying())
						mediaPlayer.start();
				}
			}
			else{
				mediaPlayer=new AudioPlayer();
				mediaPlayer.setDataSource(audio.getPath());
				mediaPlayer.prepare();
				mediaPlayer.setClipId(audio.getId());
				mediaPlayer.seekTo(audio.getProgress()*100);
				mediaPlayer.start();}
		}
		catch(Exception e){e.printStackTrace();}
		// A failure while loading is printed and swallowed above; the ticker still starts and
		// skips its updates while mediaPlayer is null.
		if (handler==null) {
			handler=new Handler();
		}
		// Clears any ticker started for an earlier row, so only one updates the UI.
		handler.removeCallbacksAndMessages(null);
		// Runs at once and then every 200 ms until stopPlayback or another playAudio clears the
		// handler.
		handler.postDelayed(new Runnable(){

			@Override
			public void run(){
				if(mediaPlayer!=null){
					// Example: a position of 75400 ms gives 75 s, shown as 01:15, and progress 754
					// for both the clip and the seek bar.
					int elapsedSeconds=( mediaPlayer.getCurrentPosition()/1000);
					int minutes =  elapsedSeconds/60;
					int seconds = elapsedSeconds%60;
					audioClips.get(clipIndex).setProgress(mediaPlayer.getCurrentPosition()/100);
					seekBar.setProgress(mediaPlayer.getCurrentPosition()/100);
					duration.setText(String.format("%02d", minutes)+":"+String.format("%02d", seconds));
				}
				handler.postDelayed(this, 200L);}

		}, 0L);

		if(mediaPlayer!=null){
			// On completion the clip and this row return to the start, the button goes back to the
			// play icon and stopPlayback releases the player and stops the ticker.
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					audioClips.get(clipIndex).setPlaying(false);
					audioClips.get(clipIndex).setProgress(0);
					seekBar.setProgress(0);
					duration.setText(String.format("%02d", audioClips.get(clipIndex).getMinutes())+":"+String.format("%02d", audioClips.get(clipIndex).getSeconds()));
					playButton.setImageResource(R.drawable.play_recorded);
					stopPlayback();
				}});

		}
	}

	/**
	 * Redraws a row from a clip's stored state. The seek bar counts tenths of a second, so a 90000
	 * ms clip gets max 900. A nonzero progress shows elapsed time: 754 gives 75 s, so m=1, s=15
	 * and "01:15"; zero progress shows the clip's own minutes and seconds.
	 */
	private void updateAudioProgress(MessageHolder holder, AudioClip audio) {
		holder.playButton.setImageResource(audio.isPlaying() ? R.drawable.pause_recorded : R.drawable.play_recorded);
		holder.seekBar.setMax(audio.getDuration() / 100);
		holder.seekBar.setProgress(audio.getProgress());
		if (audio.getProgress() != 0) {
			int s = audio.getProgress()/10 % 60;
			int m = audio.getProgress()/10 / 60;
			holder.duration.setText(String.format("%02d", m) + ":" + String.format("%02d", s));
		}
		else {
			holder.duration.setText(String.format("%02d", audio.getMinutes()) + ":" + String.format("%02d", audio.getSeconds()));
		}
	}

	/**
	 * Runs after alignBubble in every bubble path, so its gradient background and padding replace
	 * those alignBubble set, and its sizes replace the textScale sizes set earlier. Sizes never
	 * drop below the theme values: with textScale 25 the title is max(secondary, 12), the body
	 * max(body, 17.5) and the time max(caption, 11.5).
	 */
	private void styleBubble(MessageHolder holder, boolean outgoing) {
		ThemeSettings theme = ThemeSettings.forContext(activity);
		if (holder.bubble != null) {
			holder.bubble.setBackgroundDrawable(createBubbleDrawable(theme, outgoing));
			// textInset goes on the right of outgoing bubbles and on the left of incoming ones;
			// the other side gets 14 dp.
			int textInset = dpToPx(Math.round(theme.bubbleInset));
			if (outgoing) {
				holder.bubble.setPadding(dpToPx(14), dpToPx(9), textInset, dpToPx(9));
			} else {
				holder.bubble.setPadding(textInset, dpToPx(9), dpToPx(14), dpToPx(9));
			}
		}
		if (holder.title != null) {
			holder.title.setTextColor(theme.secondaryTextColor);
			holder.title.setTextSize(Math.max(theme.secondaryTextSize, textScale * .48f));
			holder.title.setTypeface(theme.monospace ? Typeface.MONOSPACE : Typeface.DEFAULT_BOLD,
					theme.monospace ? Typeface.BOLD : Typeface.NORMAL);
		}
		if (holder.preview != null) {
			holder.preview.setTextColor(outgoing ? theme.outgoingTextColor : theme.incomingTextColor);
			holder.preview.setTextSize(Math.max(theme.bodyTextSize, textScale * .7f));
			holder.preview.setTypeface(theme.monospace ? Typeface.MONOSPACE : Typeface.DEFAULT,
					Typeface.NORMAL);
		}
		if (holder.time != null) {
			holder.time.setTextColor(outgoing ? theme.outgoingTimeColor : theme.previewTextColor);
			holder.time.setTextSize(Math.max(theme.captionTextSize, textScale * .46f));
			holder.time.setTypeface(theme.monospace ? Typeface.MONOSPACE : Typeface.DEFAULT,
					Typeface.NORMAL);
		}
	}

	/**
	 * Looks up the facebook_chat_layout views used by conversation-list rows and their headers;
	 * badge is the unread-count view.
	 */
	private AudioHolder createAudioHolder(View row) {
		AudioHolder holder = new AudioHolder();
		holder.title = (TextView) row.findViewById(R.id.sender);
		holder.time = (TextView) row.findViewById(R.id.time);
		holder.preview = (TextView) row.findViewById(R.id.preview);
		holder.divider = row.findViewById(R.id.divider);
		holder.badge = (TextView) row.findViewById(R.id.unread_count);
		holder.avatar = (CircularImageView) row.findViewById(R.id.Avatar);
		holder.separator = row.findViewById(R.id.separator);
		return holder;
	}

	/**
	 * Sets the width to wrap content and pins the bubble right for outgoing rows or left for
	 * incoming ones. A rule value of 0 removes the opposite rule, which a recycled row may still
	 * carry; with both rules the bubble would be pinned to both edges.
	 */
	private void alignBubble(MessageHolder holder, boolean outgoing) {
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.bubble.getLayoutParams();
		layoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		if (outgoing) {
			holder.bubble.setBackgroundResource(R.drawable.speech_bubble_green);
			holder.bubble.setPadding(dpToPx(5), dpToPx(3), dpToPx(15), dpToPx(5));
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
		} else {
			holder.bubble.setBackgroundResource(R.drawable.speech_bubble_orange);
			holder.bubble.setPadding(dpToPx(15), dpToPx(3), dpToPx(5), dpToPx(5));
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
		}
		holder.bubble.setLayoutParams(layoutParams);
	}

	/**
	 * Looks up the starred_file views; primaryRow and secondaryRow are the two alternatives
	 * getView switches between depending on whether counts exist.
	 */
	private FileHolder createFileHolder(View row) {
		FileHolder holder = new FileHolder();
		holder.title = (TextView) row.findViewById(R.id.sender);
		holder.subtitle = (TextView) row.findViewById(R.id.received);
		holder.detail = (TextView) row.findViewById(R.id.sent);
		holder.primaryRow = (LinearLayout) row.findViewById(R.id.received_row);
		holder.secondaryRow = (LinearLayout) row.findViewById(R.id.sent_row);
		holder.avatar = (CircularImageView) row.findViewById(R.id.Avatar);
		holder.separator = row.findViewById(R.id.separator);
		return holder;
	}
	
	/**
	 * Rounds to the nearest pixel by adding 0.5 before truncating: 18 dp at density 2.75 is 49.5,
	 * giving 50 px.
	 */
	public int dpToPx(int dp) {		
        float density = activity.getResources().getDisplayMetrics().density;
        int px = (int)(dp * density + 0.5f);		
        return px;
	}
	/**
	 * Returns the live row for an adapter position, or a view built by getView when the row is off
	 * screen; that view is not attached to the list, so changes to it are not shown.
	 */
	public View getChildViewAt(int position, ListView listView) {
		int firstPosition = listView.getFirstVisiblePosition();
		int wantedChild = position - firstPosition;
		//Say, first visible position is 8, you want position 10, wantedChild will now be 2, so that means your view is child #2 in the ViewGroup
		if (wantedChild < 0 || wantedChild >= listView.getChildCount()) {
			//Not being displayed on screen, so build a detached view for the position
			return listView.getAdapter().getView(position, null, listView);
		}
		return listView.getChildAt(wantedChild);
	}


	/**
	 * Exposes the loader getView uses for contact avatars.
	 */
	public AvatarLoader getAvatarLoader(){
		return avatarLoader;
	}

	/**
	 * Reuses this adapter for a new activity and item list: existing avatarLoader, checkedItems
	 * and audioClips are kept, so selections and clip state carry over, while the inflater comes
	 * from the new activity.
	 */
	public void reconfigure(int textViewResourceId, Activity activity,
			ArrayList<Object> items, int viewType, ImageFetcher imageLoader, float textSize) {
		this.activity=activity;
		this.items = items;
		inflater = (LayoutInflater)this.activity.
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(avatarLoader==null)
			avatarLoader=new AvatarLoader(activity.getApplicationContext());
		this.viewType=viewType;
		if(checkedItems==null)
			this.checkedItems = new SparseBooleanArray();
		this.imageLoader=imageLoader;
		textScale=textSize;
		if(audioClips==null)
			this.audioClips=new ArrayList<AudioClip>();
	}
	/**
	 * Same as above for unread-count lists; imageLoader and audioClips keep their current values.
	 */
	public void reconfigure(int textViewResourceId, Activity activity,
			ArrayList<Object> items, int viewType, HashMap<String, Integer[]> unreadCounts) {
		this.activity=activity;
		this.items = items;
		inflater = (LayoutInflater)this.activity.
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(avatarLoader==null)
			avatarLoader=new AvatarLoader(activity.getApplicationContext());
		this.viewType=viewType;
		if(checkedItems==null)
			this.checkedItems = new SparseBooleanArray();
		this.unreadCounts=unreadCounts;
	}

	/**
	 * Storing only true entries keeps getCheckedItems().size() equal to the number of checked
	 * rows; each change redraws so activated states update.
	 */
	public void setChecked(int position, boolean isChecked) {
		if (isChecked) {
			checkedItems.put(position, isChecked);
		}
		else {
			checkedItems.delete(position);
		}
		notifyDataSetChanged();
	}

	public int pxToDp(int px) {
		DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
		int dp = (int) (px / (displayMetrics.density / DisplayMetrics.DENSITY_DEFAULT));	
		return dp;
	}

	/**
	 * Returns the live array itself; clearChecked replaces it, so a reference taken earlier no
	 * longer reflects later changes.
	 */
	public SparseBooleanArray getCheckedItems() {
		return checkedItems;
	}

	public void clearChecked() {
		checkedItems = new SparseBooleanArray();
		notifyDataSetChanged();
	}

	/**
	 * An absent position reads as false, so the first toggle checks it.
	 */
	public void toggleChecked(int position) {
		setChecked(position, !checkedItems.get(position));
	}

	/**
	 * Removes the ticker first so no further progress updates run, then stops and releases the
	 * player; mediaPlayer is null afterwards, so the next playAudio builds a new one.
	 */
	public void stopPlayback(){
		if (this.handler != null) {
			this.handler.removeCallbacksAndMessages(null);
		}
		if (mediaPlayer!=null){
			if(mediaPlayer.isPlaying()){
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer=null;
		}
	}





	/**
	 * The row count comes from items, not from the superclass list.
	 */
	@Override
	public int getCount() {
		return items.size();
	}
	/**
	 * Returns null rather than throwing for positions at or past the end, or when items is null.
	 */
	@Override
	public Object getItem(int position) {
		return (items!=null && items.size()>position)?items.get(position):null;
	}
	/**
	 * Ids are positions, so they change when items are inserted or removed.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Chooses a layout by item class and viewType: Message in viewType 3 becomes a bubble, Message
	 * in Constants.VIEW_CHATS a conversation-list row, Notice a bubble and Message in viewType 4 a
	 * starred_file row. A recycled view is reused through its tag and is expected to carry the
	 * holder type of its branch. Any exception is printed and the view is returned as far as it
	 * was bound.
	 */
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		View vi=convertView;
		outgoing=false;
		MessageHolder holder;
		AudioHolder audioHolder;
		FileHolder fileHolder;
		//Add our view holder pattern
		try{
			Object obj = items.get(position);
			Notice n;
			// Outgoing means the sender contains an underscore or equals the current session
			// user's id after trimming. The part after the first underscore is the lookup key, so
			// "x_alice" looks up "alice", and GroupMember supplies a name when lookupDisplayName
			// returns null.
			if(obj instanceof Message && (viewType == 3 || viewType == Constants.VIEW_CHATS)){
				String sender = ((Message) obj).getSender();
				outgoing = sender.contains("_") || 
						((Message) obj).getSender().trim().equals(ClientHub.getCurrentSession().getUser().getId().trim());
				if(sender!=null && sender.contains("_"))
					sender=sender.substring(sender.indexOf("_")+1);
				final String knownName=app.lookupDisplayName(sender!=null && sender.length()>0?sender:((Message) obj).getSender());
				final String displayName=knownName!=null?knownName:
					new GroupMember(((Message) obj).getSender()).getName();
				if (this.viewType==3){
					// If convertView is null create a new layout    
					if (vi == null) {        
						vi = inflater.inflate(R.layout.message_cell, null);
						//Store holder
						holder = createMessageHolder(vi);
						vi.setTag(holder);
					} else {
						//Re-use holder
						holder = (MessageHolder) vi.getTag();		}

					// Text rows drop the image reference, so look it up again on reuse
					try {
						if (holder.avatar != null) {
							// Clearing the old image first keeps a recycled row from showing
							// another row's picture.
							holder.avatar.setImageDrawable(null);
						}
						holder.avatar = (ImageView) vi.findViewById(R.id.thumb_image);
					} catch (Exception ignored) {}

					// Types starting with h show only the date label and hide the bubble;
					// isEnabled makes these rows unclickable.
					if(((Message) obj).getType().toLowerCase().startsWith("h")){
						holder.mediaContainer.setVisibility(View.VISIBLE);
						holder.bubble.setVisibility(View.GONE);
						holder.badge.setTextSize(textScale*.75f);
						holder.badge.setText(LifeRingApplication.getInstance().formatDate(CharFormat.parseDate(((Message)obj).getTime())));
						styleLabel(holder);
					}
					else{
						holder.bubble.setVisibility(View.VISIBLE);
						holder.mediaContainer.setVisibility(View.GONE);

						// Checked positions set the row's activated state.
						boolean selected=getCheckedItems().get(position);
						vi.setActivated(selected);
						alignBubble(holder, outgoing);

						// Provisional sizes; styleBubble at the end of this branch sets the final
						// ones.
						holder.title.setTextSize(textScale);
						holder.preview.setTextSize(textScale);
						holder.time.setTextSize(textScale*.75f);

						// Cleared on every bind, since a recycled view may still carry the icon
						// added for a g row.
						clearCompoundDrawables(holder.preview);

						//Group Name or Who The Message Comes From
						if(!outgoing){
							if(displayName!=null){
								holder.title.setVisibility(View.VISIBLE);
								holder.title.setText(displayName);}
							else{
								holder.title.setText("");
								holder.title.setVisibility(View.GONE);}}
						else{
							holder.title.setText("");
							holder.title.setVisibility(View.GONE);}

						//Set Time
						holder.time.setText(LifeRingApplication.getInstance().formatTime(CharFormat.parseDate(((Message) obj).getTime()),3));



						// Photo path: a body containing / is used as a full path; otherwise the
						// file sits under mediaDir in a folder named after the raw sender. The
						// placeholder shows until Picasso has loaded the file.
						if(((Message)obj).getType().toLowerCase().startsWith("p")){
							holder.fileRow.setVisibility(View.GONE);
							holder.mediaFrame.setVisibility(View.VISIBLE);
							holder.actionButton.setVisibility(View.GONE);
							String picName=((Message)obj).getBody();
							if(!((Message)obj).getCaption().equals("")){
								holder.preview.setVisibility(View.VISIBLE);
								holder.preview.setText(((Message)obj).getCaption());}
							else
								holder.preview.setVisibility(View.GONE);
							File imgFile = (picName.contains("/"))?new  File(picName):
								new  File(Constants.mediaDir.getPath()+"/"+((Message)obj).getSender()+"/"+picName);
							holder.avatar.setImageDrawable(activity.getResources().getDrawable(R.drawable.picture_preview_view));
							// inJustDecodeBounds reads only width and height, so sizing the view
							// needs no pixel memory.
							BitmapFactory.Options dimensions = new BitmapFactory.Options();
							dimensions.inJustDecodeBounds = true;
							BitmapFactory.decodeFile(imgFile.getAbsolutePath(), dimensions);
							FrameLayout.LayoutParams params=(FrameLayout.LayoutParams)holder.avatar.getLayoutParams();
							// Tall images are capped in height and wide ones in width, scaling the
							// other side by the aspect ratio: a 1200x1600 image with a 660 px cap
							// becomes 495x660.
							int maxHeight = dpToPx(240);
							int height = dimensions.outHeight;
							int width = dimensions.outWidth;
							if(height>width){
								if(pxToDp(dimensions.outHeight)>maxHeight){
									params.width=(int)((float)dimensions.outWidth/dimensions.outHeight*maxHeight);
									params.height=maxHeight;}
								else{
									params.width=RelativeLayout.LayoutParams.WRAP_CONTENT;
									params.height=RelativeLayout.LayoutParams.WRAP_CONTENT;}}
							else{
								if(pxToDp(dimensions.outWidth)>maxHeight){
									params.width=maxHeight;
									params.height=(int)((float)dimensions.outHeight/dimensions.outWidth*maxHeight);}
								else{
									params.width=dimensions.outWidth;
									params.height=RelativeLayout.LayoutParams.WRAP_CONTENT;
								}}
							holder.avatar.setLayoutParams(params);

							// Loads asynchronously into the same view; the layout params set above
							// fix the box before the bitmap arrives.
							Picasso.with(this.activity).load(imgFile).into(holder.avatar);

							System.gc();
						}
						else if(((Message)obj).getType().toLowerCase().startsWith("a")){
							// Audio rows hide the image frame and caption and show the seek-bar
							// row; their state lives in audioClips, so a recycled row redraws the
							// right clip.
							holder.mediaFrame.setVisibility(View.GONE);
							holder.preview.setVisibility(View.GONE);
							holder.fileRow.setVisibility(View.VISIBLE);
							final String filename=((Message)obj).getBody();
							final File newFile =new File(filename.contains("/")?filename:Constants.mediaDir.getPath()+"/"+filename);
							final Message current=((Message) obj);
							boolean found=false;
							int index=-1;
							// Clips match on sender + "_" + time; the last match wins and its row
							// position is refreshed so lookups by position find this row.
							for (int i=0;i<audioClips.size();i++) {
								if(audioClips.get(i).getId().equals(current.getSender()+"_"+current.getTime())){
									audioClips.get(i).setRowPosition(position);
									currentAudio=audioClips.get(i);
									found=true;
									index=i;
								}
							}

							// A new clip is cached only when MediaPlayer.create succeeds and
							// reports a positive duration; its path uses the sender folder under
							// mediaDir when the body has no slash. Otherwise currentAudio is an
							// empty clip outside audioClips and index stays -1.
							if (!found) {
								currentAudio=new AudioClip();
								MediaMetadataRetriever retriever = new MediaMetadataRetriever();
								try {
									retriever.setDataSource(newFile.getPath());
									String duration=retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
									Integer.parseInt(duration);
								}
								catch (Exception e) {	}
								try { retriever.release(); } catch (Exception e) {	}
								try {
									String fn=(filename.contains("/"))?
											filename:
												Constants.mediaDir.getPath()+"/"+current.getSender()+"/"+filename;
									MediaPlayer mp=MediaPlayer.create(this.getContext(), Uri.parse(fn));
									if (mp!=null) {
										if (mp.getDuration()>0 && fn!=null && fn.length()>0) {
											currentAudio=new AudioClip();
											currentAudio.setId(current.getSender()+"_"+current.getTime());
											currentAudio.setRowPosition(position);
											currentAudio.setDuration(mp.getDuration());
											currentAudio.setPath(fn);
											audioClips.add(currentAudio);
										}
										// The probe player is released at once; playback uses the
										// shared mediaPlayer.
										mp.release();
									}


								}
								catch (Exception e) {e.printStackTrace();}

							}
							// For an idle clip, if a playing clip's row has scrolled out of view
							// the ticker is stopped, because its views now belong to a recycled
							// row; the player itself keeps running.
							if(!currentAudio.isPlaying()){
								int playedPos=-1;
								for (int i = 0; i < audioClips.size(); i++) {
									if(audioClips.get(i).isPlaying()){
										playedPos=audioClips.get(i).getRowPosition();}
								}
								if (playedPos!=-1) {
									if (parent instanceof ListView){
										ListView list=(ListView)parent;
										int firstView=list.getFirstVisiblePosition();
										int lastView=list.getLastVisiblePosition();
										if (playedPos<firstView || playedPos>lastView) {
											if (list.getChildCount()>0 && this.handler!=null)
												this.handler.removeCallbacksAndMessages(null);
										}
									}
								}
							}
							else{
								// A clip marked playing rebinds the ticker to this row's views.
								playAudio(holder, index, currentAudio, position);}
							// Redrawn on every bind, so icon, seek bar and time match the cached
							// clip.
							updateAudioProgress(holder, currentAudio);
							// A new listener per bind captures this row's message, so it updates
							// the clip of the current item.
							holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {


								@Override
								public void onStopTrackingTouch(SeekBar seekBar) {}
								@Override
								public void onStartTrackingTouch(SeekBar seekBar) {}
								@Override
								public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
									// User drags store the bar value in tenths of a second and
									// move the player only if this clip is playing; seekTo takes
									// milliseconds, so progress 300 seeks to 30000 ms.
									if(fromUser){
										int pos=-1;
										for (int j = 0; j < audioClips.size(); j++) {
											if(audioClips.get(j).getId().equals(current.getSender()+"_"+current.getTime())){
												pos=j;
											}
										}
										if(pos!=-1){
											audioClips.get(pos).setProgress(progress);
											if(audioClips.get(pos).isPlaying()){
												if(mediaPlayer!=null){
													mediaPlayer.seekTo(progress*100);
												}
											}
										}
										else{
											audioClips.get(audioClips.size()-1).setProgress(progress);
											if(audioClips.get(audioClips.size()-1).isPlaying()){
												if(mediaPlayer!=null){
													mediaPlayer.seekTo(progress*100);
												}
											}}
									}
									// Also runs for programmatic changes, so the ticker's
									// setProgress refreshes the time as well: progress 754 shows
									// 01:15.
									int elapsedSeconds=progress/10;
									int minutes =  elapsedSeconds/60;
									int seconds = elapsedSeconds%60;
									holder.duration.setText(String.format("%02d", minutes)+":"+String.format("%02d", seconds));}});
							// The listener keeps audioClip and clipIndex from its last click.
							holder.playButton.setOnClickListener(new View.OnClickListener() {
								AudioClip audioClip=null;
								int clipIndex=-1;
								@Override
								public void onClick(View v) {
									for (int i = 0; i < audioClips.size(); i++) {
										if(audioClips.get(i).getId().equals(current.getSender()+"_"+current.getTime())){
											audioClip=audioClips.get(i);
											clipIndex=i;
										}
									}
									// Starting a clip marks it playing and every other clip
									// stopped, redraws each clip's row through getChildViewAt,
									// then plays; this happens only when parent is a ListView.
									if(audioClip!=null && !audioClip.isPlaying()){
										if (parent instanceof ListView) {
											ListView list=(ListView)parent;
											for (int i = 0; i < audioClips.size(); i++) {
												boolean child=true;
												if(i==clipIndex){
													audioClips.get(i).setPlaying(true);
													if (getChildViewAt(audioClips.get(i).getRowPosition(), list)==null) {
														child=false;
													}
												}
												else{
													audioClips.get(i).setPlaying(false);
													if (getChildViewAt(audioClips.get(i).getRowPosition(), list)==null) {
														child=false;
													}
												}
												if(child){
													View view=getChildViewAt(audioClips.get(i).getRowPosition(), list);
													MessageHolder rowHolder=createMessageHolder(view);
													updateAudioProgress(rowHolder, audioClips.get(i));
												}
											}
											playAudio(holder, clipIndex, audioClip, clipIndex);
										}
									}
									else if(audioClip!=null){
										// A click on the playing clip pauses it and redraws all
										// rows so its icon returns to play.
										audioClips.get(clipIndex).setPlaying(false);
										mediaPlayer.pause();
										notifyDataSetChanged();
									}
								}
							});

						}
						else if(((Message)obj).getType().toLowerCase().startsWith("g")){
							// Rows whose type starts with g show body and caption on separate
							// lines with a leading icon; holder.avatar is set to null here, which
							// is why the view is looked up again on reuse.
							holder.fileRow.setVisibility(View.GONE);
							holder.mediaFrame.setVisibility(View.GONE);
							holder.avatar=null;
							holder.preview.setVisibility(View.VISIBLE);
							if(!((Message) obj).getCaption().equals("")){
								holder.preview.setText(((Message) obj).getBody()+"\n"+((Message) obj).getCaption());}
							else
								holder.preview.setText(((Message) obj).getBody());
							setIconDrawable(holder.preview, outgoing);
						}

						else if(((Message)obj).getType().toLowerCase().startsWith("v")){
							holder.fileRow.setVisibility(View.GONE);
							holder.mediaFrame.setVisibility(View.VISIBLE);
							holder.preview.setVisibility(View.GONE);
							holder.actionButton.setVisibility(View.VISIBLE);
							String vidName=((Message)obj).getBody();
							if(!vidName.contains("/")){
								vidName=Constants.mediaDir.getPath()+"/"+((Message)obj).getSender()+"/"+vidName;}
							final File videoFile = new File(vidName);

							imageLoader.load(videoFile, holder.avatar, true);

							FrameLayout.LayoutParams params=(FrameLayout.LayoutParams)holder.avatar.getLayoutParams();
							params.width=dpToPx(200);
							params.height=dpToPx(240);
							holder.avatar.setLayoutParams(params);
							holder.actionButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setDataAndType(Uri.fromFile(videoFile), "video/*");
									activity.startActivity(Intent.createChooser(intent, "Complete action using"));
								}
							});
						}
						else{
							// Plain text rows; holder.avatar is set to null here, as in g rows.
							holder.fileRow.setVisibility(View.GONE);
							holder.mediaFrame.setVisibility(View.GONE);
							holder.avatar=null;
							holder.preview.setVisibility(View.VISIBLE);
							holder.preview.setText(((Message) obj).getBody());}
						styleBubble(holder, outgoing);
					}
				}
				else{
					// If convertView is null create a new layout    
					if (vi == null) {        
						vi = inflater.inflate(R.layout.facebook_chat_layout, null);
						//Store holder
						audioHolder = createAudioHolder(vi);
						vi.setTag(audioHolder);
					} else {
						//Re-use holder
						audioHolder = (AudioHolder) vi.getTag();        }

					// In the conversation list positions 0 and 1 are section headers and every
					// later position is a conversation; the flag is passed to styleAudioHolder.
					boolean header;
					// Conversation rows undo the header layout: the title drops CENTER_IN_PARENT
					// and sits above the preview, right of the avatar, since a recycled header
					// view keeps its rules.
					if(position>1){
						audioHolder.preview.setVisibility(View.VISIBLE);
						audioHolder.time.setVisibility(View.VISIBLE);
						audioHolder.divider.setVisibility(View.GONE);
						RelativeLayout.LayoutParams rlp=(RelativeLayout.LayoutParams)audioHolder.title.getLayoutParams();
						rlp.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
						rlp.addRule(RelativeLayout.ABOVE,R.id.preview);
						rlp.addRule(RelativeLayout.RIGHT_OF,R.id.Avatar);
						audioHolder.title.setLayoutParams(rlp);

						if(displayName!=null){
							audioHolder.title.setText(displayName);}
						else
							audioHolder.title.setText("");
						// The preview names the media kind instead of the body for p, a and v
						// types; outgoing rows get a "Me: " prefix.
						if(outgoing){

							if(((Message)obj).getType().toLowerCase().startsWith("p"))
								audioHolder.preview.setText("Me: "+"Photo Message");
							else if(((Message)obj).getType().toLowerCase().startsWith("a"))
								audioHolder.preview.setText("Me: Audio Message");
							else if(((Message)obj).getType().toLowerCase().startsWith("v"))
								audioHolder.preview.setText("Me: Video Message");
							else
								audioHolder.preview.setText("Me: "+((Message) obj).getBody());}
						else{
							if(((Message)obj).getType().toLowerCase().startsWith("p"))
								audioHolder.preview.setText("Photo Message");
							else if(((Message)obj).getType().toLowerCase().startsWith("a"))
								audioHolder.preview.setText("Audio Message");
							else if(((Message)obj).getType().toLowerCase().startsWith("v"))
								audioHolder.preview.setText("Video Message");
							else
								audioHolder.preview.setText(((Message)obj).getBody());}
						audioHolder.time.setText(LifeRingApplication.getInstance().formatTime(CharFormat.parseDate(((Message)obj).getTime()), Constants.VIEW_CHATS));
						// Contacts are matched by the sender part after the first underscore.
						String senderId=((Message)obj).getSender();
						if(senderId!=null && senderId.contains("_"))
							senderId=senderId.substring(senderId.indexOf("_")+1, senderId.length());

						ClientSession user = app.getContacts().find(new GroupMember(senderId));

						// Reset before loading because header rows and gray-tinted rows change
						// these flags on recycled views.
						audioHolder.avatar.setCustomDrawable(false);
						audioHolder.avatar.setGrayTint(false);

						// A title starting with CUSTOM_NAME_PREFIX shows the default icon and, if
						// longer than the prefix, the text after it as the row title instead of
						// displayName.
						boolean isFile = ((Message) obj).getTitle() != null
								&& ((Message) obj).getTitle().startsWith(Constants.CUSTOM_NAME_PREFIX);
						if (isFile) {
							setDefaultAvatar(audioHolder.avatar);
							String fileName = ((Message) obj).getTitle();
							if (fileName != null && fileName.startsWith(Constants.CUSTOM_NAME_PREFIX) && fileName.length() > Constants.CUSTOM_NAME_PREFIX.length()) {
								audioHolder.title.setText(fileName.substring(Constants.CUSTOM_NAME_PREFIX.length()));
							}
						} else if(user!=null)
							avatarLoader.load(user, audioHolder.avatar, this);
						else {
							// Senders not in contacts are looked up through the BatchWriter query;
							// each returned row sets the title to its display_name plus the
							// bot_preposition string and loads a gray-tinted avatar from its icon
							// and cat columns, so with several rows the last one wins. A new
							// BatchWriter is made when the application has none; it is opened
							// before the query and closed after.
							BatchWriter writer = LifeRingApplication.getInstance().getBatchWriter();
							if (writer == null) {
								writer = new BatchWriter(LifeRingApplication.getInstance());
							}
							writer.open();
							Cursor cursor = writer.query(senderId);
							if (cursor != null && cursor.getCount() > 0) {
								while (cursor.moveToNext()) {
									audioHolder.title.setText(cursor.getString(cursor.getColumnIndex("display_name")) + this.activity.getString(R.string.bot_preposition));
									ClientSession groupUser = new ClientSession();
									groupUser.setIcon(cursor.getInt(cursor.getColumnIndex("icon")));
									groupUser.setActive(false);
									groupUser.setId(senderId);
									groupUser.getProfile().getInfo().setCategory(cursor.getString(cursor.getColumnIndex("cat")));
									avatarLoader.load(groupUser, audioHolder.avatar, this);
									audioHolder.avatar.setGrayTint(true);
								}

							} else {

								avatarLoader.load(user, audioHolder.avatar, this);
							}
							cursor.close();
							writer.close();
						}

						// Unread counts are keyed by getDisplayName, not by the shown title; index
						// 0 above zero shows the badge and makes the time bold and
						// accent-coloured, and styleAudioHolder later sets the time colour again.
						String group = getDisplayName((Message) obj);
						if (this.unreadCounts != null) {
							Integer[] counts = this.unreadCounts.get(group);
							if (counts != null && counts[0] > 0) {
								audioHolder.badge.setVisibility(View.VISIBLE);
								audioHolder.badge.setText(counts[0].toString());

								audioHolder.time.setTextColor(ThemeSettings.forContext(activity).accentColor);
								audioHolder.time.setTypeface(null,Typeface.BOLD);}
							else{
								audioHolder.badge.setVisibility(View.GONE);
								audioHolder.time.setTextColor(activity.getResources().getColor(android.R.color.black));
								audioHolder.time.setTypeface(null,Typeface.NORMAL);

							}
						}
						header = false;
					}
					else{
						// Header rows hide preview, time and badge, show the divider and centre
						// the title; position 0 gets the previous_chats text and icon, position 1
						// the today ones.
						audioHolder.preview.setVisibility(View.GONE);
						audioHolder.time.setVisibility(View.GONE);
						audioHolder.badge.setVisibility(View.GONE);
						audioHolder.divider.setVisibility(View.VISIBLE);
						RelativeLayout.LayoutParams rlp=(RelativeLayout.LayoutParams)audioHolder.title.getLayoutParams();
						rlp.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
						rlp.addRule(RelativeLayout.ABOVE,0);
						rlp.addRule(RelativeLayout.RIGHT_OF,0);
						audioHolder.title.setLayoutParams(rlp);
						audioHolder.avatar.setCustomDrawable(true);
						audioHolder.avatar.setGrayTint(false);
						if(position==0){
							audioHolder.title.setText(R.string.previous_chats);
							Drawable drawable=activity.getResources()
									.getDrawable(R.drawable.previous_chats);
							audioHolder.avatar.setImageDrawable(drawable);
						}
						else{
							audioHolder.title.setText(R.string.today);
							Drawable drawable=activity.getResources()
									.getDrawable(R.drawable.today);
							audioHolder.avatar.setImageDrawable(drawable);
						}
						header = true;
					}
					styleAudioHolder(vi, audioHolder, header);
				}
			}
			else if(obj instanceof Notice){
				// Notices use the bubble layout with the image hidden; direction comes from the
				// notice itself, and the time is formatted with Constants.VIEW_NOTICES.
				n=(Notice)obj;
				outgoing = n.isOutgoing();
				// If convertView is null create a new layout    
				if (vi == null) {        
					vi = inflater.inflate(R.layout.message_cell, null);
					//Store holder
					holder = createMessageHolder(vi);
					vi.setTag(holder);
				} else {
					//Re-use holder
					holder = (MessageHolder) vi.getTag();		}

				//View Attributes
				holder.title.setTextSize(textScale);
				holder.preview.setTextSize(textScale);
				holder.time.setTextSize(textScale*.75f);

				//Image and Background 
				holder.avatar.setVisibility(View.GONE);
				alignBubble(holder, outgoing);

				//Group Name or Who The Message Comes From
				if(!outgoing){
					holder.title.setVisibility(View.VISIBLE);
					holder.title.setText(n.getSender());
				}
				else{
					holder.title.setText("");
					holder.title.setVisibility(View.GONE);}

				holder.preview.setText(n.getBody());
				//Set Time
				holder.time.setText(LifeRingApplication.getInstance().formatTime(n.getTime(), Constants.VIEW_NOTICES));

				styleBubble(holder, outgoing);

			}
			else if(obj instanceof Message && viewType==4){
				// Starred_file rows work out outgoing and displayName as the bubble branch does; a
				// title with CUSTOM_NAME_PREFIX replaces displayName with the text after the
				// prefix.
				String sender=((Message) obj).getSender();
				outgoing = sender.contains("_") || 
						((Message) obj).getSender().trim().equals(ClientHub.getCurrentSession().getUser().getId().trim());
				if(sender!=null && sender.contains("_"))
					sender=sender.substring(sender.indexOf("_")+1);
				final String knownName=app.lookupDisplayName(sender!=null && sender.length()>0?sender:((Message) obj).getSender());
				String displayName=knownName!=null?knownName:
					new GroupMember(((Message) obj).getSender()).getName();
				boolean isFile = ((Message) obj).getTitle() != null
						&& ((Message) obj).getTitle().startsWith(Constants.CUSTOM_NAME_PREFIX);
				if (isFile) {
					displayName = ((Message) obj).getTitle().substring(Constants.CUSTOM_NAME_PREFIX.length());
				}
				// If convertView is null create a new layout    
				if (vi == null) {        
					vi = inflater.inflate(R.layout.starred_file, null);
					//Store holder
					fileHolder = createFileHolder(vi);
					vi.setTag(fileHolder);
				} else {
					//Re-use holder
					fileHolder = (FileHolder) vi.getTag();
				}
				//Set Name Title
				fileHolder.title.setText(displayName);

				String senderId=((Message)obj).getSender();
				if(senderId!=null && senderId.contains("_"))
					senderId=senderId.substring(senderId.indexOf("_")+1, senderId.length());

				ClientSession user = app.getContacts().find(new GroupMember(senderId));

				fileHolder.avatar.setCustomDrawable(false);
				fileHolder.avatar.setGrayTint(false);

				// Avatar choice follows the conversation list: the default icon for prefixed
				// titles, the contact's avatar, or the BatchWriter lookup with a gray tint.
				if (isFile) {
					setDefaultAvatar(fileHolder.avatar);
				} else if(user!=null)
					avatarLoader.load(user, fileHolder.avatar, this);
				else {
					BatchWriter writer = LifeRingApplication.getInstance().getBatchWriter();
					if (writer == null) {
						writer = new BatchWriter(LifeRingApplication.getInstance());
					}
					writer.open();
					Cursor cursor = writer.query(senderId);
					if (cursor != null && cursor.getCount() > 0) {
						while (cursor.moveToNext()) {
							fileHolder.title.setText(cursor.getString(cursor.getColumnIndex("display_name")) + this.activity.getString(R.string.bot_preposition));
							ClientSession groupUser = new ClientSession();
							groupUser.setIcon(cursor.getInt(cursor.getColumnIndex("icon")));
							groupUser.setActive(false);
							groupUser.setId(senderId);
							groupUser.getProfile().getInfo().setCategory(cursor.getString(cursor.getColumnIndex("cat")));
							avatarLoader.load(groupUser, fileHolder.avatar, this);
							fileHolder.avatar.setGrayTint(true);
						}

					} else {

						avatarLoader.load(user, fileHolder.avatar, this);
					}
					cursor.close();
					writer.close();
				}
				// With counts present, primaryRow shows index 0 in subtitle and index 1 in detail;
				// without them secondaryRow is shown instead. When unreadCounts is null neither
				// row is touched, so a recycled view keeps its old visibility.
				String group = getDisplayName((Message) obj);
				if (this.unreadCounts != null) {
					Integer[] counts = this.unreadCounts.get(group);
					if (counts != null) {
						fileHolder.subtitle.setText(counts[0].toString());
						fileHolder.detail.setText(counts[1].toString());
						fileHolder.secondaryRow.setVisibility(View.GONE);
						fileHolder.primaryRow.setVisibility(View.VISIBLE);
					} else {
						fileHolder.primaryRow.setVisibility(View.GONE);
						fileHolder.secondaryRow.setVisibility(View.VISIBLE);
					}
				}
				styleFileHolder(vi, fileHolder);
			}}
		catch(Exception e){e.printStackTrace();}
		return vi;
	}


	/**
	 * Only viewType 3 disables rows, those whose type starts with h, so clicks and selection skip
	 * the date labels; in that mode every item must be a Message for the cast.
	 */
	@Override
	public boolean isEnabled(int position) {
		if(viewType == 3){
			String type=((Message)items.get(position)).getType();
			if (type.toLowerCase().startsWith("h"))
				return false;
			return true;
		}
		else
			return true;
	}


	/**
	 * View cache for starred_file rows, kept in the row tag.
	 */
	private static class FileHolder {
		public TextView title;
		public TextView subtitle;
		public TextView detail;
		public LinearLayout primaryRow;
		public LinearLayout secondaryRow;
		public CircularImageView avatar;
		public View separator;
	}

	/**
	 * View cache for the conversation-list layout and its header rows, kept in the row tag.
	 */
	private static class AudioHolder {
		public TextView title;
		public TextView time;
		public TextView preview;
		public View divider;
		public TextView badge;
		public CircularImageView avatar;
		public View separator;
	}

	/**
	 * View cache for bubble rows of Message and Notice items; getView may set avatar to null and
	 * looks it up again when the row is reused.
	 */
	private static class MessageHolder {
		public TextView title;
		public TextView time;
		public TextView preview;
		public ImageView avatar;
		public RelativeLayout bubble;
		public FrameLayout mediaContainer;
		public TextView badge;
		public RelativeLayout fileRow;
		public SeekBar seekBar;
		public CircleButton playButton;
		public TextView duration;
		public FrameLayout mediaFrame;
		public ImageButton actionButton;
	}

}
