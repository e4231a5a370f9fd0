/*
 * A transparent activity that carries out a notification button tap and then finishes at once. The
 * DO extra selects the action. "radio" stops ScreenRecordService if it is running and cancels two
 * notifications. "volume" flips the static isRecordingPaused flag and sends ScreenRecordService
 * RECORDING_STATUS 1 when the flag becomes true, or 2 when it becomes false. Any other value does
 * nothing before finishing.
 */
package org.milelia.videocall;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;

public class NotificationHandlerActivity extends Activity {
	/**
	 * Process-wide toggle held only in memory, so it starts false again in a new process.
	 */
	public static boolean isRecordingPaused = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.initialize_recording);
		Window window = getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		Bundle extras = getIntent().getExtras();
		String action = (String) extras.get("DO");
		if (action.equals("radio")) {
			NotificationManager myNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			if (isMyServiceRunning(ScreenRecordService.class)) {
				try {
					stopService(new Intent(NotificationHandlerActivity.this,
							ScreenRecordService.class));
					myNotificationManager.cancel(786);
					myNotificationManager.cancel(MyNotification.NOTIFICATION_ID);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (action.equals("volume")) {
			if (isRecordingPaused == false) {
				isRecordingPaused = true;
				NotificationManager myNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				Intent i = new Intent(NotificationHandlerActivity.this,
						ScreenRecordService.class);
				i.putExtra("RECORDING_STATUS", 1);
				startService(i);
				// The notification with MyNotification.NOTIFICATION_ID is cancelled after each
				// toggle.
				myNotificationManager.cancel(MyNotification.NOTIFICATION_ID);
			} else {
				isRecordingPaused = false;
				NotificationManager myNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				Intent i = new Intent(NotificationHandlerActivity.this,
						ScreenRecordService.class);
				i.putExtra("RECORDING_STATUS", 2);
				startService(i);
				myNotificationManager.cancel(MyNotification.NOTIFICATION_ID);
			}
		}
		finish();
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
