/*
 * Handles the stop and pause broadcasts for screen recording, told apart by their action strings.
 * A stop action stops ScreenRecordService and clears its notifications. A pause action sends the
 * service a RECORDING_STATUS of 1 or 2, chosen by the PAUSED extra, and cancels the matching
 * notification. Other actions are ignored, and exceptions are printed instead of thrown.
 */
package org.milelia.videocall;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class StopPauseBCR extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {

		NotificationManager myNotificationManager;

		myNotificationManager = (NotificationManager)context.
				getSystemService(Context.NOTIFICATION_SERVICE);
		
		if(intent.getAction().equals("com.funrary.screenrecorder.ACTION_STOP_REC"))
		{
			try{

				context.stopService(new Intent(context,ScreenRecordService.class));
				// A stop clears the foreground and the control (MyNotification) notifications.
				myNotificationManager.cancel(786);
				myNotificationManager.cancel(MyNotification.NOTIFICATION_ID);

			}catch(Exception e){

				e.printStackTrace();

			}
		}
		else if(intent.getAction().equals("com.funrary.screenrecorder.ACTION_PAUSE_REC"))
		{
			if(intent!=null)
			{
				// PAUSED true sends status 1 and clears notification 78608; false or missing sends
				// 2 and clears 78609.
				if(intent.getBooleanExtra("PAUSED", false))
				{
					try{
						Intent intnt = new Intent(context, ScreenRecordService.class);
						intnt.putExtra("RECORDING_STATUS",1);
						context.startService(intnt);
						myNotificationManager.cancel(78608);
					}catch(Exception e){

						e.printStackTrace();

					}
				}
				else
				{
					Toast.makeText(context, "REsume", Toast.LENGTH_SHORT).show();
					try{
						Intent intnt = new Intent(context, ScreenRecordService.class);
						intnt.putExtra("RECORDING_STATUS",2);
						context.startService(intnt);
						
						myNotificationManager.cancel(78609);
					}catch(Exception e){

						e.printStackTrace();

					}
				}
			}
		}
	}

}
