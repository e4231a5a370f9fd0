/*
 * Shows and edits screen-recording preferences kept in one SharedPreferences file.
 * getSettingDefaults copies the stored strings into the text views and switches at creation, and
 * updateSharedPreferences writes the widget state back from onSaveInstanceState and onDestroy. In
 * between, click handlers open single-choice dialogs, a countdown picker, a folder browser or
 * other screens. A change stays only in its widget until that save runs, except the countdown OK
 * button and the visualFB switch, which act at once. Resolution choices come from the back
 * camera's video sizes, ordered to match the screen orientation, and the alert and checkedItem
 * fields are shared by every dialog.
 */
package org.milelia.videocall;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Settings extends Activity implements CircleTimerViewSecond.CircleTimerListener {
	private String[] orientationModes = { "Portrait", "Landscape" };
	private String[] confirmationDialog = { "I have read CAREFULLY" };
	/**
	 * Each label is both a dialog item and the stored value: the picked string goes into a
	 * TextView and is saved as-is, so stored text must equal an entry exactly for getItemIndex to
	 * pre-check it in the dialog.
	 */
	private String[] bitRates = { "1 Mbps", "1.5 Mbps", "2.5 Mbps", "4 Mbps",
			              	"6 Mbps", "7.5 Mbps", "8 Mbps", "12 Mbps" };
	private String[] frameRates = { "25 FPS", "30 FPS", "48 FPS", "50 FPS", "60 FPS" };

	private String[] outputOptions = { "Internal Storage", "External Storage"};
	/**
	 * Stays null when the camera can't be read; ResolutionDialog then hits its catch block and
	 * shows nothing.
	 */
	private String[] resolutionList = null;

	/**
	 * Set by onTimerSetValueChanged when the picker reaches 3600, and read by formatString to
	 * print "60" instead of the 0 the modulo would give.
	 */
	private boolean minORsec = false;
	private boolean switchTimer = false;
	/**
	 * Holds one of the outputOptions labels; loaded from preferences and replaced in
	 * updateSharedPreferences only once outputDirectory has been set.
	 */
	private String selectedStorage="";

	/**
	 * Recomputed by each dialog method right before it builds its list; -1 means no item is
	 * checked.
	 */
	private int checkedItem = -1;
	/**
	 * -1 until a storage choice is made in this activity: 0 for the internal choice, 1 once
	 * external storage is confirmed. OutputDirectory uses it for pre-selection and
	 * updateSharedPreferences maps it back to a label.
	 */
	private int outputDirectory =-1;
	/**
	 * Every loop pass in getResolutionList takes the same branch, so this ends up true exactly
	 * when the sizes were listed width first.
	 */
	boolean isOrientationChanged = false;
	public static final String MY_PREFS_NAME = "com.funrary.screenrecorder";
	/**
	 * The most recently created AlertDialog; item listeners dismiss through this field, which is
	 * assigned before show(), so a click always reaches the dialog on screen.
	 */
	AlertDialog alert;
	TextView resolution, fram_rate, bit_rate, orientation,
			cancelDialog, okDialog, credits_text,storageDirectory,countdownTime,stopRecordingOption,
			overlayLayout;

	CircleTimerViewSecond picker;
	ScrollView scrollView;
	File file;

	Switch timerSwitch,visualFB,audioMic;
	SharedPreferences sharedpreferences;
	LinearLayout timerLayout;
	View timerView;
	private String m_chosen = null;

	/**
	 * Tints thumb and track with MULTIPLY by the checked state; the tint doesn't follow setChecked
	 * by itself, so every place that changes a switch calls this afterwards, or the old colors
	 * stay.
	 */
	public void switchTheme(Switch button){
		if(button.isChecked()){
			button.getThumbDrawable().setColorFilter(Color.parseColor("#61e0f7") , PorterDuff.Mode.MULTIPLY );
			button.getTrackDrawable().setColorFilter(Color.parseColor("#2c96a9") , PorterDuff.Mode.MULTIPLY );
		}else{
			button.getThumbDrawable().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.MULTIPLY );
			button.getTrackDrawable().setColorFilter(0xFF888888, PorterDuff.Mode.MULTIPLY );
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_activity);

		scrollView 		= (ScrollView) findViewById(R.id.scrollView);
		timerLayout 	= (LinearLayout)findViewById(R.id.settimer_layout);
		timerSwitch 	= (Switch)findViewById(R.id.timer_option);
		visualFB		= (Switch)findViewById(R.id.visualfeedback);
		audioMic		= (Switch)findViewById(R.id.mic);
		timerView 		= findViewById(R.id.timer_view);
		resolution 		= (TextView) findViewById(R.id.resolution);
		fram_rate 		= (TextView) findViewById(R.id.frame);
		bit_rate 		= (TextView) findViewById(R.id.bit_rate);
		orientation 	= (TextView) findViewById(R.id.videoOrientation);
		storageDirectory = (TextView) findViewById(R.id.storage);
		countdownTime 	= (TextView) findViewById(R.id.set_timer);
		stopRecordingOption = (TextView) findViewById(R.id.stop_option_text);
		overlayLayout = (TextView) findViewById(R.id.overlay_text);
		
		// Views must be bound above first, since this writes stored values straight into them.
		getSettingDefaults();
		// Only fills resolutionList; the displayed resolution is left as restored.
		getResolutionList();
	}
	
	public void onResolutionClick(View view) {
		ResolutionDialog();
	}
	
	public void onFRClick(View view) {
		FrameRateDialog();
	}
	
	public void onBRClick(View view) {
		BitRateDialog();
	}

	/**
	 * The row click flips the switch by hand; the new state is saved only later by
	 * updateSharedPreferences.
	 */
	public void onAudioClick(View view){
		if(audioMic.isChecked()){
			audioMic.setChecked(false);
		}else{
			audioMic.setChecked(true);
		}
		
		switchTheme(audioMic);
	}
	
	public void onOrientationClick(View view) {
		OrientationDialog();
	}
	
	public void onVFClick(View view) {
		
		if(visualFB.isChecked()){
			visualFB.setChecked(false);
		}else
		{
			visualFB.setChecked(true);
		}
		// Unlike the other toggles, this one writes the system setting immediately instead of
		// waiting for the save.
		setVisualFeedback(visualFB.isChecked());
		
		switchTheme(visualFB);
	}
	
	public void onStorageClick(View view) {
		OutputDirectory();
	}
	public void onSOClick(View view){
		Intent intent= new Intent(this,StopOptionsActivity.class);
		startActivity(intent);
		// finish() leads to onDestroy, which saves the current widget values through
		// updateSharedPreferences.
		finish();
		}
	public void onOverlayClick(View view){
		Intent intent= new Intent(this,RecordingOverlayActivity.class);
		startActivity(intent);
		finish();
		}

	/**
	 * Toggles the countdown switch and shows or hides the picker row with it, then scrolls to the
	 * bottom where that row sits.
	 */
	public void onTimerClick(View view){
		if(timerSwitch.isChecked()){
			timerSwitch.setChecked(false);
		}else{
			timerSwitch.setChecked(true);
		}
		
		switchTheme(timerSwitch);
		
		switchTimer = timerSwitch.isChecked();
		
		if(timerSwitch.isChecked()){
			timerLayout.setVisibility(View.VISIBLE);
			timerView.setVisibility(View.VISIBLE);
		}else{
			timerLayout.setVisibility(View.GONE);
			timerView.setVisibility(View.GONE);
		}
		
		scrollView.fullScroll(ScrollView.FOCUS_DOWN);
	}

	public void onSTClick(View view){
		SetCountDown();
	}

	
	/**
	 * Opens the countdown picker seeded from the current label. OK formats the picked time, shows
	 * it and commits it at once; Cancel leaves both label and preferences unchanged.
	 */
	public void SetCountDown() {
		final Dialog dlg = new Dialog(Settings.this);
		dlg.setContentView(R.layout.timer_second);
		dlg.setTitle("Countdowm Delay");

		// Getting the count Down sec
		picker = (CircleTimerViewSecond) dlg.findViewById(R.id.ctv);
		cancelDialog = (TextView) dlg.findViewById(R.id.cancel);
		okDialog = (TextView) dlg.findViewById(R.id.ok);

		picker.setCircleTimerListener(this);

		// Example: label "5 sec" gives String2Second 5 * 60 = 300, so the picker starts at 300.
		picker.setCurrentTime(String2Second(countdownTime.getText().toString()));
		picker.setHintText("Set countdown delay");
		cancelDialog.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});

		okDialog.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Example: a picker value of 300 gives (300 % 3600) / 60 = 5, shown as "5 sec".
				String formattedString = formatString(picker.getCurrentTime());
				countdownTime.setText(formattedString);
				SharedPreferences.Editor editor = getSharedPreferences(MY_PREFS_NAME,
						MODE_PRIVATE).edit();
				// Stored as "On" here whatever the switch shows; updateSharedPreferences later
				// overwrites "countdown" from timerSwitch when it saves.
				editor.putString("countdown", "On");
				editor.putString("countdownLimit", formattedString);
				editor.commit();
				dlg.dismiss();
			}
		});

		dlg.show();

	}
	
	@Override
	public void onTimerStop() {

	}

	@Override
	public void onTimerStart(int time) {
	}

	@Override
	public void onTimerPause(int time) {
	}

	/**
	 * Only picker callback with a body: exactly 3600 sets minORsec, anything below clears it, and
	 * values above 3600 leave it as it was.
	 */
	@Override
	public void onTimerSetValueChanged(int time) {
		if(time==3600){
			minORsec = true;
		}else if(time<3600){
			minORsec = false;
		}
		
	}

	@Override
	public void onTimerSetValueChange(int time) {
	}

	@Override
	public void onTimerTimingValueChanged(int time) {
	}

	/**
	 * Parses the text before the first space and multiplies it by 60. Example: "5 sec" gives 300.
	 * A non-numeric or empty first token throws NumberFormatException.
	 */
	public int String2Second(String strVal) {
		String temp[] = strVal.split(" ");
		int value = Integer.parseInt(temp[0]);

		return value * 60;
	}


	/**
	 * Keeps whole minutes of the remainder under an hour, so 3600 would give 0; minORsec turns
	 * that case into "60". Example: 125 gives 2, printed "2 sec".
	 */
	public String formatString(int totalSeconds){
		// total seconds left
		int minutes = (totalSeconds % 3600) / 60;
		String temp = Integer.toString(minutes);

		if(minORsec){
			temp = "60";
		}else{
			temp = Integer.toString(minutes);
		}
		
		return temp+" sec";
	}

	
	/**
	 * Does nothing unless a "resolution" value has been saved before, so on first launch the
	 * widgets keep the layout's own text and states.
	 */
	public void getSettingDefaults() {
		
		String stopOptions="",overlayOptions="";
		sharedpreferences = getSharedPreferences(MY_PREFS_NAME,	MODE_PRIVATE);
		String restoredText = sharedpreferences.getString("resolution", null);

		if (restoredText != null) {
			resolution.setText(sharedpreferences.getString("resolution",""));		
			
			int orentation = getResources().getConfiguration().orientation; 
			// In portrait the larger number is put first, so a stored "720x1280" is shown as
			// "1280x720". In landscape the smaller number is put first, so "1280x720" becomes
			// "720x1280".
			if(orentation == Configuration.ORIENTATION_PORTRAIT){
				// Expects integer text of the form NxM; anything else throws NumberFormatException
				// here.
				String temp[] = resolution.getText().toString().split("x");
				int height 	=	Integer.parseInt(temp[0]);
				int width	=	Integer.parseInt(temp[1]);
				
				if(width>height){
					resolution.setText( width + "x" + height);
				}
			}else{
				String temp[] = resolution.getText().toString().split("x");
				int height 	=	Integer.parseInt(temp[0]);
				int width	=	Integer.parseInt(temp[1]);

				if(width<height){
					resolution.setText( width + "x" + height);
				}
			}
			
			
			
			// Keys that are absent come back as empty text.
			fram_rate.setText(sharedpreferences.getString("frameRate", ""));
			bit_rate.setText(sharedpreferences.getString("bitRate", ""));
			orientation.setText(sharedpreferences.getString("orientation", ""));
			storageDirectory.setText(sharedpreferences.getString("outputPath",""));
			selectedStorage = sharedpreferences.getString("selectedStorage", "");
			String temp_CD  = sharedpreferences.getString("countdown", "");
			countdownTime.setText(sharedpreferences.getString("countdownLimit", ""));
			String temp_RA	= sharedpreferences.getString("audioRecord", "");
			String temp_VF	= sharedpreferences.getString("visualFeedback","");
			String not_Stop = sharedpreferences.getString("notificationStop", "");
			String screen_LockStop = sharedpreferences.getString("screenLockStop", "");
			String enableTimeout = sharedpreferences.getString("enableTimeLimit", "");
			String text_overlay = sharedpreferences.getString("textOverlay", "");
			String logo_overlay = sharedpreferences.getString("logoOverlay", "");
			
			// Cleared only when both overlays are On, so " only" is appended for a single one.
			// Example: text On, logo Off gives "displaying text only"; both On give "displaying
			// text and logo".
			boolean tempCheck=true;
			if(text_overlay.equals("On")){
				overlayOptions="displaying text";
			}
			if(logo_overlay.equals("On")){
				if(overlayOptions.length()<1){
					overlayOptions="displaying logo";
				}else{
					overlayOptions= overlayOptions+" and logo";
					tempCheck =false;
				}
			}
			
			if(tempCheck && (text_overlay.equals("On")||logo_overlay.equals("On"))){
				overlayOptions= overlayOptions+" only";
			}
			
			// Needs an explicit "Off" for both keys; an absent key counts as neither On nor Off.
			if(text_overlay.equals("Off") && logo_overlay.equals("Off")){
				overlayOptions= "No text or logo is displaying";
			}
			
			// Capitalizes only the first character of the assembled phrase.
			String upperString = overlayOptions.substring(0,1).toUpperCase() + overlayOptions.substring(1);
            overlayLayout.setText(upperString);

			
			if(not_Stop.equals("On")){
				// Length above 2 means an earlier entry was already added, so a separator goes
				// first. Example: notification and screen lock both On give "Notification, on
				// locking screen".
				if(stopOptions.length()>2){
					stopOptions=stopOptions + ", ";
				}
				stopOptions=stopOptions + "Notification";
			}
			
			if(screen_LockStop.equals("On")){
				if(stopOptions.length()>2){
					stopOptions=stopOptions + ", ";
				}
				stopOptions=stopOptions + "on locking screen";
			}
			
			// Any value but "Off", an absent key included, adds the time-out entry.
			if(!enableTimeout.equals("Off")){
				if(stopOptions.length()>2){
					stopOptions=stopOptions + ", ";
				}
				stopOptions=stopOptions + "on time out";
			}
			
			upperString = stopOptions.substring(0,1).toUpperCase() + stopOptions.substring(1);
            stopRecordingOption.setText(upperString);

            // A value that is neither "On" nor "Off" leaves the switch and rows as the layout set
            // them; the same holds for the two switches below.
            if(temp_CD.equals("On")){
				timerSwitch.setChecked(true);
				timerLayout.setVisibility(View.VISIBLE);
				timerView.setVisibility(View.VISIBLE);
			}else if(temp_CD.equals("Off")){
				timerSwitch.setChecked(false);
				timerLayout.setVisibility(View.GONE);
				timerView.setVisibility(View.GONE);
			}
			
			if(temp_RA.equals("Off")){
				audioMic.setChecked(false);
			}else if(temp_RA.equals("On")){
				audioMic.setChecked(true);
			}
			
			if(temp_VF.equals("Off")){
				visualFB.setChecked(false);
			}else if(temp_VF.equals("On")){
				visualFB.setChecked(true);
			}
			
			//Handling switch thumb and track color
			switchTheme(audioMic);
			switchTheme(visualFB);
			switchTheme(timerSwitch);
		}
		
		
	}

	/**
	 * Reads the camera parameters afresh on each call; getResolutionList uses the first entry of
	 * the result to judge the sensor's aspect.
	 */
	public List<Camera.Size> getSupportedVideoSizes(Camera camera) {
	    if (camera.getParameters().getSupportedVideoSizes() != null) {
	        return camera.getParameters().getSupportedVideoSizes();
	    } else {
	        // Video sizes may be null, which indicates that all the supported
	         // preview sizes are supported for video recording.
	        return camera.getParameters().getSupportedPreviewSizes();
	    }
	}
	
	@SuppressWarnings("deprecation")
	void getResolutionList(){
		
		try {
			// Camera.open() without an id opens the first back-facing camera. Any exception in
			// this block ends in the empty catch, leaving resolutionList null.
			Camera camera = Camera.open();
			camera.getParameters();
			int orientation=0;
			int index = Camera.CameraInfo.CAMERA_FACING_BACK;
			Camera.CameraInfo camInfo = new Camera.CameraInfo();
			Camera.getCameraInfo(index, camInfo);
			orientation = camInfo.orientation;
			int orentation = getResources().getConfiguration().orientation; 
				
			List<Camera.Size> listSupportedPictureSizes = getSupportedVideoSizes(camera);
			Camera.Size camSize = listSupportedPictureSizes.get(0);
			boolean isCameraLandScape = camSize.width > camSize.height;
			
			resolutionList=null;
			ArrayList<String> temp = new ArrayList<String>();
			for (int i = 0; i <listSupportedPictureSizes.size(); i++){
					
					if(orentation == Configuration.ORIENTATION_PORTRAIT && isCameraLandScape){
						temp.add(String.valueOf( listSupportedPictureSizes.get(i).width) + "x" + String.valueOf(listSupportedPictureSizes.get(i).height));
						isOrientationChanged = true;
					}else if(orentation == Configuration.ORIENTATION_LANDSCAPE && !isCameraLandScape){
						isOrientationChanged = true;
						temp.add(String.valueOf( listSupportedPictureSizes.get(i).width) + "x" + String.valueOf(listSupportedPictureSizes.get(i).height));
					}else{
						isOrientationChanged = false;
						temp.add(String.valueOf( listSupportedPictureSizes.get(i).height) + "x" + String.valueOf(listSupportedPictureSizes.get(i).width));
					}
			}
			// Copied into an array because AlertDialog.Builder.setSingleChoiceItems takes a
			// CharSequence array.
			resolutionList = new String [temp.size()];
			for (int i = 0; i <temp.size(); i++){
				resolutionList[i] = temp.get(i);
			}
			// Frees the camera once the sizes are read, so it can be opened again elsewhere.
			camera.release();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Returns the index of the first exact, case-sensitive match, or -1. The dialogs pass that -1
	 * straight to setSingleChoiceItems, which then shows no item checked.
	 */
	private int getItemIndex(String[] list, String matchItem){
		int ret = -1;
		
		for(int i=0;i<list.length;i++){
			if(matchItem.equals(list[i])){
				ret = i;
				break;
			}
		}
		
		return ret;
	}
	
	@SuppressWarnings("deprecation")
	public void ResolutionDialog() {
		try {
			checkedItem = getItemIndex(resolutionList,resolution.getText().toString());
			AlertDialog.Builder alt_bld = new AlertDialog.Builder(Settings.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
			alt_bld.setTitle("Screen Resolution  H x W");
			alt_bld.setNegativeButton("Cancel", null);
			alt_bld.setSingleChoiceItems(resolutionList, checkedItem,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							resolution.setText(resolutionList[item]);
							alert.dismiss();
						}
					});
			
			alert = alt_bld.create();
			alert.show();
		} catch (Exception e) {

		}
	}
	
	@SuppressWarnings("deprecation")
	public void FrameRateDialog() {
		checkedItem = getItemIndex(frameRates,fram_rate.getText().toString());
		
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(Settings.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		alt_bld.setTitle("Frame rate");
		alt_bld.setNegativeButton("Cancel", null);
		alt_bld.setSingleChoiceItems(frameRates, checkedItem,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						fram_rate.setText(frameRates[item]);
						alert.dismiss();
					}
				});
		alert = alt_bld.create();
		alert.show();
	}

	@SuppressWarnings("deprecation")
	public void BitRateDialog() {

		checkedItem = getItemIndex(bitRates,bit_rate.getText().toString());
		
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(Settings.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		alt_bld.setTitle("Bit-rate");
		alt_bld.setNegativeButton("Cancel", null);
		alt_bld.setSingleChoiceItems(bitRates, checkedItem,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						bit_rate.setText(bitRates[item]);
						alert.dismiss();
					}
				});
		alert = alt_bld.create();
		alert.show();
	}

	@SuppressWarnings("deprecation")
	public void OrientationDialog() {
		
		checkedItem = getItemIndex(orientationModes,orientation.getText().toString());
		
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(Settings.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		alt_bld.setTitle("Select Orientation");
		alt_bld.setNegativeButton("Cancel", null);
		alt_bld.setSingleChoiceItems(orientationModes, checkedItem,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						orientation.setText(orientationModes[item]);
						alert.dismiss();
					}
				});
		alert = alt_bld.create();
		alert.show();
	}

	/**
	 * Writes the "show_touches" system value, 1 or 0. Settings.System.putInt needs the
	 * WRITE_SETTINGS permission.
	 */
	public void setVisualFeedback(boolean status) {
		if (status) {
			android.provider.Settings.System.putInt(getContentResolver(),
					"show_touches", 1);
		} else if (!status) {
			android.provider.Settings.System.putInt(getContentResolver(),
					"show_touches", 0);
		}
	}

	/**
	 * Pre-selects from outputDirectory when a choice was made in this activity, otherwise from the
	 * stored label. The internal choice opens a folder browser; the external one asks for
	 * confirmation and creates a folder on removable storage.
	 */
	public void OutputDirectory() {
		if(outputDirectory ==-1){
			checkedItem = getItemIndex(outputOptions,selectedStorage);
		}else{
			checkedItem = outputDirectory; 
		}
		
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(Settings.this);
		alt_bld.setTitle("Output Storage");
		alt_bld.setNegativeButton("Cancel", null);
		alt_bld.setSingleChoiceItems(outputOptions, checkedItem,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						final String temp = outputOptions[item];
						if (temp.equals("Internal Storage")) {
							outputDirectory = 0; 
							// getExternalStorageDirectory is the primary shared storage volume.
							// The path reaches storageDirectory only through the callback in
							// openDirectory, while outputDirectory is already 0 even if the
							// browser is closed without a choice.
							openDirectory(Environment.getExternalStorageDirectory().getAbsolutePath());
						
						} else if (temp.equals("External Storage")) {
							final Dialog dlg = new Dialog(Settings.this);
							dlg.setContentView(R.layout.external_memory_confirmation);
							dlg.setTitle("Warning!");
							
							TextView cancelButton =	(TextView) dlg.findViewById(R.id.cancel);
							TextView okButton	  =	(TextView) dlg.findViewById(R.id.ok);
							
							final CheckBox checkBox =(CheckBox) dlg.findViewById(R.id.checkBox);
							
							cancelButton.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									dlg.dismiss();
								}
							});
							
							okButton.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									// With the box unticked, OK does nothing and the warning stays
									// open.
									if(checkBox.isChecked()){
										// Requires storage that is both mounted and removable;
										// either check failing shows the toast, and
										// outputDirectory keeps its previous value.
										Boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
												&& Environment.isExternalStorageRemovable();
											if (isSDPresent) {
												// Example: the storage root, then the package name,
												// then "Videos".
												File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/" + getPackageName()+"/Videos");
												dir.mkdirs();
												outputDirectory = 1;
												
												storageDirectory.setText(dir.getAbsolutePath());
											} else{
												Toast.makeText(Settings.this,"Insert Removable SD Card!", Toast.LENGTH_SHORT).show();
											}
											dlg.dismiss();
									}
								}
							});
							dlg.show();
							
							
						}
						// Closes the list right away; the warning dialog or folder browser opened
						// above stays on screen on its own.
						alert.dismiss();
					}
				});
		alert = alt_bld.create();
		alert.show();
	}
	
	public void openDialog(){
		final Dialog dlg = new Dialog(Settings.this);
		dlg.setContentView(R.layout.external_memory_confirmation);
		dlg.setTitle("Stop trimming");
		
		TextView cancelButton =	(TextView) dlg.findViewById(R.id.cancel);
		TextView okButton	  =	(TextView) dlg.findViewById(R.id.ok);
		
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		
		okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		dlg.show();
		
		
	}
	
	/**
	 * Opens the folder browser at path; only its OK result updates m_chosen and the storage label.
	 */
	public void openDirectory(String path){
		SimpleFileDialog FileOpenDialog = null;
		
		FileOpenDialog = new SimpleFileDialog(Settings.this, new SimpleFileDialog.SimpleFileDialogListener() {
			@Override
			public void onChosenDir(String chosenDir) {
				// The code in this function will be executed when the dialog OK button is pushed
				m_chosen = chosenDir;
				storageDirectory.setText(m_chosen);
			}
		});
		
		FileOpenDialog.chooseFile_or_Dir(path);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving here as well as in onDestroy keeps the choices if the system ends the activity
		// without onDestroy.
		updateSharedPreferences();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		updateSharedPreferences();
		
	}
	
	/**
	 * Turns switch states into "On"/"Off" strings and commits every setting synchronously under
	 * the keys getSettingDefaults reads. The overlay and stop-option keys are only read in this
	 * class, never written.
	 */
	public void updateSharedPreferences(){
		String temp_RA="Off",temp_VF="Off",temp_CD="Off";
		
		if(timerSwitch.isChecked()){
			temp_CD	="On";
		}
		
		if(audioMic.isChecked()){
			temp_RA	="On";
		}
		
		if(visualFB.isChecked()){
			temp_VF ="On";
		}
		
		// With outputDirectory still -1, selectedStorage keeps the value loaded from preferences.
		if(outputDirectory==0){
			selectedStorage="Internal Storage";
		}
		
		if(outputDirectory==1){
			selectedStorage="External Storage";
		}
		
		SharedPreferences.Editor editor = getSharedPreferences(MY_PREFS_NAME,	MODE_PRIVATE).edit();
		editor.putString("resolution", resolution.getText().toString());
		editor.putString("frameRate", fram_rate.getText().toString());
		editor.putString("bitRate", bit_rate.getText().toString());
		editor.putString("orientation", orientation.getText().toString());
		editor.putString("audioRecord", temp_RA);
		editor.putString("visualFeedback", temp_VF);
		editor.putString("countdown", temp_CD);
		editor.putString("countdownLimit", countdownTime.getText().toString());
		editor.putString("outputPath", storageDirectory.getText().toString());
		editor.putString("selectedStorage",selectedStorage);
		
		editor.commit();
	}
	
	/**
	 * Starts ChatHeadService before closing, so the service runs again when the user leaves
	 * settings.
	 */
	public void onBackClick(View view){
		Intent intent= new Intent(this,ChatHeadService.class);
				startService(intent);
				finish();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
				// Same service start as onBackClick, for the hardware back key.
				Intent intent= new Intent(this,ChatHeadService.class);
				startService(intent);
				finish();
	}
	
	/**
	 * Shows the credits layout; okDialog is reused here, replacing the reference set by
	 * SetCountDown.
	 */
	public void ShowCredits() {
		
		final Dialog dlg = new Dialog(Settings.this);
		dlg.setContentView(R.layout.credits);
		
		credits_text = (TextView) dlg.findViewById(R.id.credits_info);
		okDialog = (TextView) dlg.findViewById(R.id.ok);
		customTextView(credits_text);
		okDialog.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});

		dlg.show();

	}

	 /**
	  * Plain prefix text; customTextView appends two clickable parts after it.
	  */
	 String info="Alex Sample, Freepik, Google, Icomoon, Jordan Example,"+ 
	             "Vaadin, Webalys and Casey from ";
	 /**
	  * Each span covers the last N characters right after an append, so the append must come
	  * before its setSpan. Example: after the 16-character site text, the span runs from length -
	  * 16 to length. The shared Intent i is re-targeted on each click, and LinkMovementMethod is
	  * what lets the spans receive taps.
	  */
	 private void customTextView(TextView view) {
			final Intent i = new Intent(Intent.ACTION_VIEW);
		 SpannableStringBuilder spanTxt = new SpannableStringBuilder(
	                info);
		 spanTxt.append("www.flaticon.com");
	        spanTxt.setSpan(new ClickableSpan() {
	            @Override
	            public void onClick(View widget) {
	            	String url = "http://www.flaticon.com";
					i.setData(Uri.parse(url));
	            	startActivity(i);
	            }
	        }, spanTxt.length() - "www.flaticon.com".length(),
	                spanTxt.length(), 0);
	        spanTxt.append(" - licensed by ");
	        spanTxt.append("CC 3.0");
	        spanTxt.setSpan(new ClickableSpan() {
	            @Override
	            public void onClick(View widget) {
	            	String url = "https://creativecommons.org/licenses/by-nc/3.0/us/";
					i.setData(Uri.parse(url));
	            	startActivity(i);
	            }
	        }, spanTxt.length() - "CC 3.0".length(),
	        		spanTxt.length(), 0);
	        view.setMovementMethod(LinkMovementMethod.getInstance());
	        view.setText(spanTxt, TextView.BufferType.SPANNABLE);
	 }
	 
	 public static boolean isPopupShowing = false;
	 int screenHeight=0;
	 /**
	  * Shows a small menu next to the tapped icon. It is shown once at 0,0 so it gets measured,
	  * then 20 ms later dismissed and shown again, centered on the icon and placed below it or
	  * above it when it wouldn't fit.
	  */
	 public void onMoreClick(View view){
			screenHeight = getResources().getDisplayMetrics().heightPixels;
			
			final ImageView temp=(ImageView) view;
			
			final LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
			final View popupView = inflater.inflate(R.layout.activity_credits, null);
			
			final PopupWindow popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT,
			                          LinearLayout.LayoutParams.WRAP_CONTENT);
			
			Button credits = (Button)popupView.findViewById(R.id.creditBtn);
			
			credits.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
					Intent intent= new Intent(Settings.this,Icon_Credits.class);
					
					startActivity(intent);
					// Closing here also runs onDestroy, which saves the current settings.
					finish();
				}
			});
			
		    // Closes the popup window when touch outside of it - when looses focus
			popupWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
			popupWindow.setOutsideTouchable(true);
			popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				
				@Override
				public void onDismiss() {
					isPopupShowing = false;
				}
			});
			
			popupView.postDelayed(new Runnable() {
				public void run() {
					// Dismissed before being shown again at the computed spot, since
					// showAtLocation is used to position it.
					popupWindow.dismiss();
					int postin[]=new int [2];
					int height, width;
					width=popupView.getMeasuredWidth();
					height=popupView.getMeasuredHeight();
					temp.getLocationOnScreen(postin);
					
					width=popupView.getMeasuredWidth();
					height=popupView.getMeasuredHeight();
					
					// Example: screen 1920 high, icon top at 1700, popup 300 high: 2000 > 1920, so
					// the popup is placed at y = 1400 plus the icon height, ending at the icon's
					// bottom.
					if (postin[1] + height> screenHeight) {
						popupWindow.showAtLocation(temp, Gravity.NO_GRAVITY, postin[0]-(width/2)+temp.getMeasuredWidth()/2,
									postin[1]-height+temp.getMeasuredHeight() );
					} else {
						popupWindow.showAtLocation(temp, Gravity.NO_GRAVITY,postin[0]-(width/2)+temp.getMeasuredWidth()/2 ,
								postin[1]+temp.getMeasuredHeight()/2 );
					}
						
				}
				}, 20L);
			// Showing it once here lets the view be laid out, so the delayed task reads a real
			// measured size.
			popupWindow.showAtLocation(temp, Gravity.NO_GRAVITY, 0, 0);
		}

	private boolean haveNetworkConnection() {
	    boolean haveConnectedWifi = false;
	    boolean haveConnectedMobile = false;

	    ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
	    NetworkInfo[] netInfo = cm.getAllNetworkInfo();
	    for (NetworkInfo ni : netInfo) {
	        if (ni.getTypeName().equalsIgnoreCase("WIFI"))
	            if (ni.isConnected())
	                haveConnectedWifi = true;
	        if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
	            if (ni.isConnected())
	                haveConnectedMobile = true;
	    }
	    return haveConnectedWifi || haveConnectedMobile;
	}
	

	
}
