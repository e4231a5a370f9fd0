package org.milelia.videocall;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

/**
 * Gallery list adapter. Tapping a row's thumbnail opens the video in an external player; its
 * "more" button opens a popup with delete, trim and share.
 */
public class GalleryViewAdapter extends BaseAdapter{

	private Activity context;							// Adapter View Context
	
	// Data Variables
	DataHolder dH;										// Instance of data Holder Class to store Data
	ArrayList<DataHolder> dHolder = new ArrayList<DataHolder>();//An Array List to store data at run time

	ViewHolder viewHolder = null;							// Instance of View Holder Class
	/**
	 * index, vidName and vidPath are shared by all rows and overwritten on each click, so the
	 * popup actions act on the row clicked last.
	 */
	int index;												// Index of each Position, data count from index
	/**
	 * Static, so it applies across adapter instances. It blocks a second popup while one is open
	 * and is reset on every dismiss path.
	 */
	public static boolean isPopupShowing = false;			// Boolean to check whether popup window is showing or not

	String vidName;
	String vidPath;
	int screenHeight = 0;
	int screenWith = 0;
	
	public static final String MY_PREFS_NAME = "com.funrary.screenrecorder";
	SharedPreferences sharedpreferences;
	// Stores the context, reads the screen size and keeps the given list
	public GalleryViewAdapter(Activity context,ArrayList<DataHolder> dHolder) {
		setOwnContext(context);
		try{
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			screenHeight = metrics.heightPixels;
			screenWith = metrics.widthPixels;
		}catch(Exception e){

		}
		// Keeps the caller's list by reference, so a removal here also changes the activity's
		// list.
		this.dHolder = dHolder;
	}

	// Overridden Method To Get Array Size 
	@Override
	public int getCount() {
		return dHolder.size();
	}
	// Overridden Method To Get a Specific Item Of an Array
	@Override
	public Object getItem(int index) {
		return dHolder.get(index);
	}
	// Overridden Method To Get Specific Item Id Of an Array
	@Override
	public long getItemId(int index) {
		return index;
	}
	// Overridden Method To Create Each Row
	@Override
	public View getView(int position, View storedView, ViewGroup parent) {
		// Gets the DataHolder object of this row
		dH = dHolder.get(position);
		
		// Checks whether this View Is Created Or Not
		if (storedView == null) {
			// If Not Create It
			viewHolder = new ViewHolder();
			// Sets ViewHolder Content
			storedView = getOwnContext().getLayoutInflater().inflate(R.layout.gallery_xml, null,
					true);
			
			viewHolder.name = (TextView) storedView.findViewById(R.id.videoName);
			viewHolder.size = (TextView) storedView.findViewById(R.id.videoSize);
			viewHolder.length = (TextView) storedView.findViewById(R.id.videoLength);
			viewHolder.icon = (ImageView) storedView.findViewById(R.id.screenshot);
			viewHolder.dynamicSpinner = (ImageView) storedView.findViewById(R.id.more);
			
			// Stores Tag To This View For Later Use
			storedView.setTag(viewHolder);
		}
		else{
			viewHolder = (ViewHolder) storedView.getTag();
		}

		// Listeners are set again on every getView because row views are recycled. The row
		// position comes from the view tag set at the end of this method, not from a captured
		// variable.
		viewHolder.icon.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				try{
					index = (Integer) v.getTag();
					vidName = dHolder.get(index).vName;
					vidPath = dHolder.get(index).vPath;
					Intent intent = new Intent(Intent.ACTION_VIEW);
					Uri data = Uri.fromFile(new File(vidPath));
					intent.setDataAndType(data, "video/*");
					getOwnContext().startActivity(intent);
				}catch(Exception e){
					
				}
			}
		});
		viewHolder.dynamicSpinner.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!isPopupShowing){
					isPopupShowing = true;
					final ImageView temp = (ImageView) v;
					index = (Integer) v.getTag();
					vidName = dHolder.get(index).vName;
					vidPath = dHolder.get(index).vPath;
					LayoutInflater layoutInflater 
					= (LayoutInflater)getOwnContext()
					.getSystemService(getOwnContext().LAYOUT_INFLATER_SERVICE);  
					final View popupView = layoutInflater.inflate(R.layout.popup_window, null);  
					final PopupWindow popupWindow =new PopupWindow(
							popupView, 
							LayoutParams.WRAP_CONTENT,  
							LayoutParams.WRAP_CONTENT);  

					Button btnDelete = (Button) popupView.findViewById(R.id.delete);
					Button btnCut = (Button) popupView.findViewById(R.id.trim);
					Button btnShare = (Button) popupView.findViewById(R.id.share);

					btnDelete.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							popupWindow.dismiss();
							isPopupShowing = false;
							AlertDialog dialog = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).create();
							dialog.setTitle("Confirm Action");
							dialog.setMessage("Do you want to delete this video?");
							dialog.setButton(Dialog.BUTTON_POSITIVE,
									"OK", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											File file = new File(vidPath);
											if(file.exists()){
												try {
													// Removes the row at index, the position stored by
													// the last click, and only if the file was deleted.
													if (file.delete()) {
														dHolder.remove(index);
														notifyDataSetChanged();
													}
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										}
									});
							dialog.setButton(Dialog.BUTTON_NEGATIVE,
									"Cancel", (DialogInterface.OnClickListener) null);
							dialog.show();
						}
					});
					
					btnCut.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							popupWindow.dismiss();
							isPopupShowing = false;
							trimVideo(vidPath);
						}
					});
					
					btnShare.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							popupWindow.dismiss();
							isPopupShowing = false;
							onShareClick(vidPath);
						}
					});
					
					// A background must be set before the popup can be dismissed by a touch
					// outside it; a transparent one keeps the layout's own look.
					popupWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
					popupWindow.setOutsideTouchable(true); 
					
					popupWindow.setOnDismissListener(new OnDismissListener() {
						@Override
						public void onDismiss() {
							isPopupShowing = false;
						}
					});
					
					// Re-shows the popup next to the button once its size has been measured
					popupView.postDelayed(new Runnable() {
						@Override
						public void run() {
							// This dismiss fires the dismiss listener, so isPopupShowing is false
							// while the re-shown popup is open.
							popupWindow.dismiss();
							int[] postin = new int[2];
							popupView.getMeasuredWidth();
							popupView.getMeasuredHeight();
							temp.getLocationOnScreen(postin);
							int wid= popupView.getMeasuredWidth();
							int htd = popupView.getMeasuredHeight();
							// The popup is centred horizontally on the button. If it would run
							// past the screen bottom, it is placed above with its bottom at the
							// button's bottom; otherwise its top is at the button's middle. For
							// example, a button at x 600 and 80 wide with a 200-wide popup gives
							// left 540.
							if((postin[1]+htd) > (screenHeight)){
								popupWindow.showAtLocation(temp,Gravity.NO_GRAVITY,
										postin[0]+(-wid/2)+(temp.getMeasuredWidth()/2), postin[1]-htd+temp.getMeasuredHeight());
							}else{
								popupWindow.showAtLocation(temp,Gravity.NO_GRAVITY,
										postin[0]+(-wid/2)+(temp.getMeasuredWidth()/2), postin[1]+(temp.getMeasuredHeight()/2));
							}
						}
					}, 20);
					// The first show uses a throwaway offset so the popup view gets measured; the
					// runnable 20 ms later uses that size to place it.
					popupWindow.showAtLocation(temp, Gravity.NO_GRAVITY, -100, -200);
				}
			}
		});
		
		viewHolder.name.setText(dH.vName);
		viewHolder.size.setText(dH.vSize);
		viewHolder.length.setText(dH.vLength);
		viewHolder.icon.setImageBitmap(dH.vIcon);
		
		viewHolder.dynamicSpinner.setTag(position);
		viewHolder.icon.setTag(position);
		return storedView;
	}

	/**
	 * Opens VideoEditActivity with the path under the Old_Video_Path key.
	 */
	public void trimVideo(String vidPath) {
		Intent intent = new Intent(getOwnContext(), VideoEditActivity.class);
		Bundle b = new Bundle();
		b.putString(GetFrameVideoFragment.Old_Video_Path, vidPath);
		intent.putExtras(b);
		getOwnContext().startActivity(intent);
	}
	// Method To Get the Activity Context
	public Activity getOwnContext() {
		return context;
	}
	// Method To Set the Activity Context
	public void setOwnContext(Activity context) {
		this.context = context;
	}
	public void onShareClick(String videoPath){
		try{
			Intent shareIntent = new Intent(Intent.ACTION_SEND); 
			shareIntent.setType("video/*"); 
			Uri uri = Uri.fromFile(new File(videoPath)); 
			shareIntent.putExtra(Intent.EXTRA_STREAM, uri); 
			// Any failure starting the chooser is only printed.
			getOwnContext().startActivity(Intent.createChooser(shareIntent, "Share video via")); 
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
