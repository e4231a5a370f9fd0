package org.milelia.videocall;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

/**
 * Posts the recording control notification (id 548853, which NotificationHandlerActivity cancels).
 * Its pause button shows the given icon and label and opens NotificationHandlerActivity with
 * DO=volume; its stop button opens it with DO=radio.
 */
public class MyNotification {
	public static final int NOTIFICATION_ID = 548853;

	public MyNotification(Context context, int icon, String label) {
		RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.recording_notification);
		view.setImageViewResource(R.id.notificationPauseIcon, icon);
		view.setTextViewText(R.id.notificationPauseText, label);
		// The two intents differ only in their extras, so distinct request codes keep them apart.
		view.setOnClickPendingIntent(R.id.notificationPause, handlerIntent(context, "volume", 1));
		view.setOnClickPendingIntent(R.id.notificationStop, handlerIntent(context, "radio", 2));
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.mipmap.camera_white)
				.setContent(view)
				.setOngoing(true);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(NOTIFICATION_ID, builder.build());
	}

	private PendingIntent handlerIntent(Context context, String action, int requestCode) {
		Intent intent = new Intent(context, NotificationHandlerActivity.class);
		intent.putExtra("DO", action);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return PendingIntent.getActivity(context, requestCode, intent, 0);
	}
}
