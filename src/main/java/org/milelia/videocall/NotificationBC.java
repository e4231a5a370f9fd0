/*
 * Handles the play, share, trim and delete actions from the recording notification, each applied
 * to the last recording path kept in shared preferences. Play opens the file in a video viewer,
 * share opens AfterRecordingActivity, trim copies the file and opens VideoEditActivity on the
 * original path, and delete removes the file. Play, trim and delete also cancel the notification;
 * share leaves it showing.
 */
package org.milelia.videocall;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class NotificationBC extends BroadcastReceiver {
	NotificationManager myNotificationManager;
	Intent sendingIntent;
	String path = null;
	public static final String MY_PREFS_NAME = "com.funrary.screenrecorder";
	SharedPreferences sharedpreferences;
	/**
	 * ID of the notification that play, trim and delete cancel.
	 */
	int notificationID = 124563;
	@Override
	public void onReceive(Context context, Intent intent) {
		sharedpreferences = context.getSharedPreferences(MY_PREFS_NAME,
				Context.MODE_PRIVATE);
		// The last recording's path, saved by ScreenRecordService.
		path = sharedpreferences.getString("lastRecordedFilePath", "");
		myNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		if (intent.getAction().equals("com.funrary.screenrecorder.ACTION_PLAY")) {
			sendingIntent = new Intent(Intent.ACTION_VIEW);
			Uri data = Uri.fromFile(new File(path));
			sendingIntent.setDataAndType(data,
					"video/*");
			// NEW_TASK is required because a receiver's context has no activity task to start
			// into.
			sendingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(sendingIntent);
			myNotificationManager.cancel(notificationID);
		} else if (intent.getAction().equals(
				"com.funrary.screenrecorder.ACTION_SHARE")) {
			sendingIntent = new Intent(context,
					AfterRecordingActivity.class);
			sendingIntent.putExtra("action", "SHARE");
			sendingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(sendingIntent);
		} else if (intent.getAction().equals(
				"com.funrary.screenrecorder.ACTION_TRIM")) {
			trimVideo(path, context);
			myNotificationManager.cancel(notificationID);

		} else if (intent.getAction().equals(
				"com.funrary.screenrecorder.ACTION_DELETE")) {
			// status stays false when the file is missing or the delete fails, so the toast
			// appears only after an actual deletion; the notification is cancelled in every case.
			boolean status;
			status=false;
			File file = new File(path);
			if (file.exists())
			{
				try
				{
					status = file.delete();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		      
		    if( status ) 
		    	Toast.makeText(context, "Video file deleted!", Toast.LENGTH_SHORT).show();
		      
		    myNotificationManager.cancel(notificationID);
		}
	}


	public void trimVideo(String path,Context c){
		File file = new File(path);
		// The copy goes to the name that VideoEditActivity.createName builds from path. A failed
		// copy is only logged, and the editor opens anyway.
		String url_file = VideoEditActivity.createName(path);
		File file2 = new File(url_file);
		try {
			FileUtils.copyFile(file, file2);
		} catch (IOException e) {
			e.printStackTrace();
		}
		Intent i = new Intent(c,VideoEditActivity.class);
		Bundle b = new Bundle();
		// The editor receives the original path under the Old_Video_Path key, not the path of the
		// copy.
		b.putString(GetFrameVideoFragment.Old_Video_Path, path);
		i.putExtras(b);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		c.startActivity(i);
	}

}
