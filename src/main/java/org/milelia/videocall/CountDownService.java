package org.milelia.videocall;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows a large red countdown number in an overlay window, one tick per second, then starts
 * ScreenRecordService with this service's start extras and stops itself.
 */
public class CountDownService extends Service{
	private TextView countTV;
	private WindowManager windowManager;
	private int countDown=0;
	Context context;
	Handler handler;	 
	Intent serviceIntent;
	public static final String MY_PREFS_NAME = "com.funrary.screenrecorder";
	SharedPreferences sharedpreferences;
	Timer timer;
	MyTimerTask myTimerTask;
	int localCounter=0;	
	private CountDownAnimation countDownAnimation;	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		try{
			// Created on the main thread in onCreate, so runnables posted to it run on the UI
			// thread.
			handler = new Handler();
			windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
			countTV = new TextView(this);
			countTV.setText("");
			countTV.setMaxLines(1);
			countTV.setTypeface(null, Typeface.BOLD);
			countTV.setTextSize(120);
			countTV.setTextColor(Color.RED);
			countTV.setShadowLayer(8, 0, 0, Color.GREEN);
					     
			// TYPE_PHONE puts the number above other apps; FLAG_NOT_FOCUSABLE leaves key input to
			// the windows underneath.
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(
					  WindowManager.LayoutParams.WRAP_CONTENT,
					  WindowManager.LayoutParams.WRAP_CONTENT,
					  WindowManager.LayoutParams.TYPE_PHONE,
					  WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					  PixelFormat.TRANSLUCENT);
			params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			params.x = 0;
			// With BOTTOM gravity, y is the offset in pixels up from the bottom edge.
			params.y = 100;
			windowManager.addView(countTV, params);
			//Time Limit
			sharedpreferences = getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
			// The limit is only read when a resolution has been stored; otherwise countDown stays
			// 0 and the first tick starts recording. If addView throws, this read is skipped too.
			String restoredText = sharedpreferences.getString("resolution", null);
			if(restoredText!=null){
				String count = sharedpreferences.getString("countdownLimit", ""); 
				countDown = String2Second(count);
			}
		}catch(Exception e){
		}
		try{
			timer = new Timer();
			myTimerTask = new MyTimerTask();
		}catch(Exception e){
		}
	}
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.serviceIntent = intent;
		try{
			// Scheduled once the start intent is stored, which the last tick passes on. First
			// tick runs at once, then every 1000 ms on the Timer thread; a later start finds the
			// task already scheduled and only replaces the intent.
			timer.schedule(myTimerTask,0,1000);
		}catch(Exception e){
		}
        return START_STICKY_COMPATIBILITY;
    }
	class MyTimerTask extends TimerTask {
		@Override
		public void run() {
			// The tick that finds localCounter equal to countDown ends the countdown. For example,
			// countDown 3 shows three ticks and starts recording on the fourth, about three
			// seconds after start.
			if(localCounter>=countDown){
				timer.cancel(); //Terminates the timer thread
				Intent captureIntent = new Intent(CountDownService.this, ScreenRecordService.class);
				// Passes on the extras this service was started with, stored in onStartCommand. A
				// sticky restart brings no intent, and so no extras.
				if (serviceIntent != null) {
					captureIntent.putExtras(serviceIntent);
				}
				startService(captureIntent);
				stopSelf();
			}else{
				// The TextView may only be changed on the main thread, not from the Timer thread.
				// The number is taken here, before localCounter moves on, so "5 sec" shows 5 to 1.
				final int shown = countDown-localCounter;
				runOnUiThread(new Runnable(){
		            @Override
		            public void run() {
		               countTV.setText(""+shown);
		            }
		        });
				localCounter ++;
			}
		}
	}
	private void runOnUiThread(Runnable runnable) {
		handler.post(runnable);
	}
	/**
	 * Takes the integer before the first space, e.g. "5 sec" gives 5. A non-numeric first token
	 * throws NumberFormatException.
	 */
	public int String2Second(String format){
		int timeLimit=0;
		String[] tokens = format.split(" ");
		timeLimit = Integer.parseInt(tokens[0]);
		return timeLimit;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The view is only removed if onCreate added it to the window.
		if (countTV != null && countTV.getParent() != null){
			windowManager.removeView(countTV);
		}
	}
}
