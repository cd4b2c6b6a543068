package com.talnora.android.followme;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.talnora.android.followme.shotmobile.R;

/**
 * Plays the video of the Intent's data: a downloaded file (its path or a file: URI) or a URL to
 * stream, with the platform's playback controls.
 */
public class VideoPlayer extends Activity {

	VideoView videoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_player);
		videoView = (VideoView) findViewById(R.id.video);
		Uri video = getIntent().getData();
		// With no data there is nothing to play, so the screen closes before any player is set up.
		if (video == null) {
			finish();
			return;
		}
		videoView.setMediaController(new MediaController(this));
		// A plain path with no scheme goes to setVideoPath; a file: or streaming URL goes to
		// setVideoURI.
		if (video.getScheme() == null) {
			videoView.setVideoPath(video.getPath());
		} else {
			videoView.setVideoURI(video);
		}
		videoView.requestFocus();
		videoView.start();
	}
}
