/*
 * Plays a single video in a VideoView with media controls, using the name passed in the launching
 * intent's "filename" extra. The "tutorial" extra, true by default, chooses between resolving the
 * name under the app's content URI prefix and using it as a direct path.
 */
package com.lornevex.android.apps.lifering.helpAndFeedback;

import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.lornevex.android.apps.lifering.R;

public class JavaVideoActivity extends AppCompatActivity {
    VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_video);
            Bundle extras = getIntent().getExtras();
            String filename = "";
            boolean internal = true;
            // With no extras, filename stays empty and nothing is played.
            if (extras != null) {
                try {
                    filename = extras.getString("filename", "");
                    internal = extras.getBoolean("tutorial",true);
                } catch (Exception e) {
                }
            }
            try {
                if (filename!=null && filename.length() > 0)
                {
                    videoView = (VideoView) findViewById(R.id.AndroidVideoView);
                    MediaController mediaController = new MediaController(this);
                    videoView.setMediaController(mediaController);
                    // VideoTutorialsActivity sends only "filename", so its videos take this
                    // branch; for example, "en/videos/x" becomes the content URI with that suffix.
                    if (internal)
                        videoView.setVideoPath("content://com.lornevex.android.apps.lifering/" + filename);
                    else
                        videoView.setVideoPath(filename);
                    // start can be called right away; VideoView begins playback once the source is
                    // prepared.
                    videoView.start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
