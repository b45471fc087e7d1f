/*
 * Stand-in for the VLC video player's activity, an outside player not built here. It plays
 * nothing: it shows the "videopath" extra it was started with.
 */
package org.videolan.vlc;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the videopath extra as text; a missing extra shows empty text.
 */
public class VideoPlayerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView view = new TextView(this);
		view.setText(getIntent().getStringExtra("videopath"));
		setContentView(view);
	}
}
