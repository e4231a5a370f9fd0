/*
 * A transparent activity that asks the user for screen-capture permission and then starts
 * recording through a service. onCreate reads the countdown preference and launches the system
 * capture prompt. onActivityResult picks ScreenRecordService when the countdown is Off and
 * CountDownService otherwise, copies the result extras onto that service's intent, and finishes. A
 * declined prompt or an unknown request code starts ChatHeadService instead.
 */
package org.milelia.videocall;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

public class InitializeRecordingActivity extends Activity {
	private MediaProjectionManager mProjectionManager;
	private static final int PERMISSION_CODE = 1;
	public static final String MY_PREFS_NAME = "com.funrary.screenrecorder";
	SharedPreferences sharedpreferences;
	/**
	 * Stays Off unless a saved resolution exists, in which case the saved countdown value replaces
	 * it. An empty value then selects CountDownService, because only Off selects direct recording.
	 */
	private String switchCD = "Off";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.initialize_recording);
		Window window = getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		try {
			Bundle extras = getIntent().getExtras();
			// Without the StartRecording extra the activity shows a toast and stays open; if the
			// intent has no extras at all, the exception is only logged.
			if (extras.getBoolean("StartRecording", false)) {
				sharedpreferences = getSharedPreferences(MY_PREFS_NAME,
						Context.MODE_PRIVATE);
				String restoredText = sharedpreferences.getString("resolution",
						null);
				if (restoredText != null) {
					switchCD = sharedpreferences.getString("countdown", "");
				}
				mProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
				Intent permissionIntent = mProjectionManager
						.createScreenCaptureIntent();
				startActivityForResult(permissionIntent, PERMISSION_CODE);
				return;
			} else {
				Toast.makeText(InitializeRecordingActivity.this,
						"StartRecording false", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// Any result other than RESULT_OK, such as the user declining the prompt, starts
			// ChatHeadService and closes this activity.
			if (resultCode != Activity.RESULT_OK) {
				startService(new Intent(InitializeRecordingActivity.this,
						ChatHeadService.class));
				finish();
				return;
			}
			switch (requestCode) {
			case PERMISSION_CODE:
				Intent intnt;
				if (switchCD != null && switchCD.equals("Off")) {
					intnt = new Intent(InitializeRecordingActivity.this,
							ScreenRecordService.class);
				} else {
					intnt = new Intent(InitializeRecordingActivity.this,
							CountDownService.class);
				}

				// The extras of the permission result are copied onto the service intent, together
				// with RECORDING_STATUS 0.
				intnt.putExtras(data);
				intnt.putExtra("RECORDING_STATUS", 0);

				// Only CountDownService is checked. When it is running, stopService and
				// startService are both called with this intent, so whichever service the intent
				// names is stopped and started again.
				if (!isMyServiceRunning(CountDownService.class)) {
					startService(intnt);
				} else {
					stopService(intnt);
					startService(intnt);
				}
				finish();
				break;
			default:
				startService(new Intent(InitializeRecordingActivity.this,
						ChatHeadService.class));
				finish();
				break;
			}
		} catch (Exception ee) {
		}
	}

	/**
	 * Compares full class names against every running service that ActivityManager reports.
	 */
	private boolean isMyServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
}
