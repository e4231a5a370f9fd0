/*
 * Lets the user choose which of three stop options are on (notification, screen lock and a time
 * limit) and keeps at least one of them checked. onCreate binds the views, and getSettingDefaults
 * loads the saved "On"/"Off" strings and the time-limit text from the MY_PREFS_NAME preferences
 * file. Each click handler flips its switch and recolors it with switchTheme. The time-limit
 * dialog converts between H:M:S text and seconds with String2Second and formatString, and saves
 * the chosen value at once. updateSharedPreferences writes the switch states back when instance
 * state is saved and when the user leaves through onExit, which reopens Settings.
 */
package org.milelia.videocall;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

public class StopOptionsActivity extends Activity implements CircleTimerView.CircleTimerListener{

	Switch notificationSwitch,screenOffSwitch,enableTLSwitch;
	SharedPreferences sharedpreferences;

	/**
	 * Name of the preferences file read by getSettingDefaults and written by
	 * updateSharedPreferences and by the time dialog's OK button.
	 */
	public static final String MY_PREFS_NAME = "com.funrary.screenrecorder";
	CircleTimerView picker;
	TextView cancelDialog,okDialog,timeLimitText;
	LinearLayout timerLayout;
	View timerView;
	String time=null;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stop_activity);


		notificationSwitch =(Switch) findViewById(R.id.notification);
		screenOffSwitch=(Switch) findViewById(R.id.lock);
		enableTLSwitch=(Switch) findViewById(R.id.enable);
		timeLimitText=(TextView)findViewById(R.id.set_time);
		timerLayout=(LinearLayout)findViewById(R.id.settimelimit_layout);
		timerView=findViewById(R.id.time_view);

		getSettingDefaults();

	}

	/**
	 * Flips the notification switch only while one of the other two switches is on, so the last
	 * checked option cannot be turned off; otherwise it shows a toast and leaves every switch
	 * unchanged.
	 */
	public void onNotificationClick(View v)
	{
		if(screenOffSwitch.isChecked() || enableTLSwitch.isChecked())
		{
			if(notificationSwitch.isChecked())
			{
				notificationSwitch.setChecked(false);	
			}
			else
			{
				notificationSwitch.setChecked(true);	
			}
			// Recolor after every state change so the tint matches the new checked state.
			switchTheme(notificationSwitch);	
		}
		else
		{
			Toast.makeText(this, "Atleast one option should be On", Toast.LENGTH_SHORT).show();
		}
	}

	public void onScreenLock(View v)
	{
		if(notificationSwitch.isChecked() || enableTLSwitch.isChecked())
		{
			if(screenOffSwitch.isChecked())
			{
				screenOffSwitch.setChecked(false);	
			}
			else
			{
				screenOffSwitch.setChecked(true);	
			}
			switchTheme(screenOffSwitch);	
		}
		else
		{
			Toast.makeText(this, "Atleast one option should be On", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Uses the same guard as the other handlers, and also shows or hides the time-limit row and
	 * its view, so they are visible exactly while the limit is enabled.
	 */
	public void onEnableTimeLimitClick(View v)
	{
		if(notificationSwitch.isChecked() || screenOffSwitch.isChecked())
		{
			if(enableTLSwitch.isChecked())
			{
				enableTLSwitch.setChecked(false);	
			}
			else
			{
				enableTLSwitch.setChecked(true);	
			}
			switchTheme(enableTLSwitch);
			if(enableTLSwitch.isChecked())
			{
				timerLayout.setVisibility(View.VISIBLE);
				timerView.setVisibility(View.VISIBLE);
			}
			else
			{
				timerLayout.setVisibility(View.GONE);
				timerView.setVisibility(View.GONE);
			}
		}
		else
		{
			Toast.makeText(this, "Atleast one option should be On", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Builds a new dialog on each click and seeds the circle picker from the shown text. OK writes
	 * the picked seconds back to both the text and the timeLimit preference, and Cancel discards
	 * the pick.
	 */
	public void onSetTimeClick(View v)
	{
		final Dialog dlg=new Dialog(this);
		dlg.setContentView(R.layout.timer_main);
		dlg.setTitle("Time Limit");
		picker = (CircleTimerView) dlg.findViewById(R.id.ctv);
		cancelDialog=(TextView)dlg.findViewById(R.id.cancel);
		okDialog=(TextView)dlg.findViewById(R.id.ok);
		picker.setCircleTimerListener(this);
		// String2Second needs the text in H:M:S form; for example, "00:05:00" starts the picker at
		// 300 seconds.
		picker.setCurrentTime(String2Second(timeLimitText.getText().toString()));
		picker.setHintText("Set time limit");
		
		cancelDialog.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		okDialog.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String time=formatString(picker.getCurrentTime());
				timeLimitText.setText(time);
				
				SharedPreferences.Editor editor = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE).edit();
				editor.putString("timeLimit", time);
				// Committed right away, so the stored limit is current before any later
				// updateSharedPreferences call, which writes the same key from the text.
				editor.commit();
				
				dlg.dismiss();
			}
		});
		dlg.show();
	}

	/**
	 * Expects three colon-separated integers; fewer parts or non-numeric text throw. Example:
	 * "01:02:05" gives 3600 + 120 + 5 = 3725.
	 */
	public int String2Second(String time)
	{
		String s[]=time.split(":");
		int h=Integer.parseInt(s[0])*3600;
		int m=Integer.parseInt(s[1])*60;
		int sec=Integer.parseInt(s[2]);
		int seconds=h+m+sec;
		return seconds;
	}
	/**
	 * Inverse of String2Second: 3725 gives 3725 / 3600 = 1 hour, (3725 % 3600) / 60 = 2 minutes
	 * and 3725 % 60 = 5 seconds, so "01:02:05"; hours of 100 or more print with more than two
	 * digits.
	 */
	public String formatString (int totalSecs) {


		int hours = totalSecs / 3600;
		int minutes = (totalSecs % 3600) / 60;
		int seconds = totalSecs % 60;
		return String.format("%02d:%02d:%02d", hours,minutes,seconds);

	}

	/**
	 * The picker callbacks do nothing; the chosen time is read only when OK is pressed.
	 */
	@Override
	public void onTimerStop(){}

	@Override
	public void onTimerStart(int currentTime){}

	@Override
	public void onTimerPause(int currentTime){}

	@Override
	public void onTimerTimingValueChanged(int currentTime)
	{



	}
	@Override
	public void onTimerSetValueChange(int currentTime){

	}
	@Override
	public void onTimerSetValueChanged(int currentTime){	
	}

	/**
	 * Tints the thumb and track with MULTIPLY color filters, using two fixed colors when checked
	 * and white and gray when not. It must run after each setChecked, or the colors show the old
	 * state.
	 */
	public void switchTheme(Switch s)
	{
		if(s.isChecked())
		{
			s.getThumbDrawable().setColorFilter(Color.parseColor("#61e0f7"), PorterDuff.Mode.MULTIPLY);
			s.getTrackDrawable().setColorFilter(Color.parseColor("#2c96a9"), PorterDuff.Mode.MULTIPLY);
		}
		else
		{
			s.getThumbDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
			s.getTrackDrawable().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		updateSharedPreferences();
	}
	/**
	 * Applies stored settings only if a "resolution" key exists in the same file; otherwise the
	 * layout's defaults stay.
	 */
	public void getSettingDefaults()
	{
		//Retrieve the value
		sharedpreferences = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
		String restoredText = sharedpreferences.getString("resolution", null);
		if (restoredText != null) {


			String temp_NS=sharedpreferences.getString("notificationStop","");
			String temp_SLS=sharedpreferences.getString("screenLockStop","");
			String temp_ES=sharedpreferences.getString("enableTimeLimit","");
			// Falls back to the text already shown when no timeLimit is stored.
			timeLimitText.setText(sharedpreferences.getString("timeLimit", timeLimitText.getText().toString()));
			// Values other than "On" or "Off", including the empty default, leave the switch as
			// the layout set it.
			if(temp_NS.equals("Off"))
			{
				notificationSwitch.setChecked(false);
			}
			else if(temp_NS.equals("On"))
			{
				notificationSwitch.setChecked(true);
			}

			if(temp_SLS.equals("Off"))
			{
				screenOffSwitch.setChecked(false);
			}
			else if(temp_SLS.equals("On"))
			{
				screenOffSwitch.setChecked(true);
			}

			if(temp_ES.equals("Off"))
			{
				enableTLSwitch.setChecked(false);
				timerLayout.setVisibility(View.GONE);
				timerView.setVisibility(View.GONE);
			}
			else if(temp_ES.equals("On"))
			{
				enableTLSwitch.setChecked(true);
				timerLayout.setVisibility(View.VISIBLE);
				timerView.setVisibility(View.VISIBLE);
			}

			// All three are tinted after loading, since setChecked alone does not recolor.
			switchTheme(notificationSwitch);
			switchTheme(screenOffSwitch);
			switchTheme(enableTLSwitch);
		}    	

	}


	/**
	 * Writes each switch as "On" or "Off", plus the current time-limit text; commit writes
	 * synchronously before returning.
	 */
	public void updateSharedPreferences()
	{
		String temp_NS="Off",temp_SLS="Off",temp_ES="Off";
		if(enableTLSwitch.isChecked())
		{
			temp_ES="On";
		}		
		if(notificationSwitch.isChecked())
		{
			temp_NS="On";
		}
		if(screenOffSwitch.isChecked())
		{
			temp_SLS="On";
		}
		SharedPreferences.Editor editor = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE).edit();

		editor.putString("notificationStop", temp_NS);
		editor.putString("screenLockStop", temp_SLS);
		editor.putString("enableTimeLimit", temp_ES);

		editor.putString("timeLimit", timeLimitText.getText().toString());

		editor.commit();

	}
	public void onBackClick(View v)
	{
		onExit();
		finish();
	}
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		onExit();
		finish();
	}

	/**
	 * Saves the current choices, then starts Settings; both back paths call this and then finish.
	 */
	public void onExit()
	{
		updateSharedPreferences();
		Intent intent=new Intent(this,Settings.class);
		startActivity(intent);
	}	
}
