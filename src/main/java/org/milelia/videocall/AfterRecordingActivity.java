package org.milelia.videocall;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

/**
 * Invisible activity started from the "Recording finished" notification. With the extra
 * action=SHARE it opens the share chooser for the last recorded file, then closes.
 */
public class AfterRecordingActivity extends Activity {
	public static final String MY_PREFS_NAME = "com.funrary.screenrecorder";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.initialize_recording);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		if ("SHARE".equals(getIntent().getStringExtra("action"))) {
			String path = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE)
					.getString("lastRecordedFilePath", "");
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("video/*");
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			startActivity(Intent.createChooser(shareIntent, "Share video via"));
		}
		finish();
	}
}
