/*
 * Hosts one of four video-editing fragments (trim, cut middle, crop, frame) in R.id.mainFragment,
 * beneath a row of tab layouts whose highlight marks the active one. The video path comes from the
 * launching intent and is kept in the static VideoPath field. currentTag names the active
 * fragment: it is saved in onSaveInstanceState, and onCreate uses it either to reuse a fragment
 * the FragmentManager already restored or to add a new one, then moves the highlight. Each tab
 * handler replaces the fragment only when a different tab is chosen. createName derives a free
 * output file name for an edited video.
 */
package org.milelia.videocall;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class VideoEditActivity extends Activity {

	/**
	 * Tags under which the fragments are added, so findFragmentByTag can find them again after
	 * recreation.
	 */
	static String trimFragmentTag = "TRIM";
	static String cutFragmentTag = "CUT";
	static String cropFragmentTag = "CROP";
	static String frameFragmentTag = "FRAME";
	FragmentManager fm;
	public static String VideoPath = "";
	String currentTag = "TRIM";
	LinearLayout trimLayout, cutMiddleLayout, cropLayout, frameLayout;
	LinearLayout currentSelectedLyout;
	Fragment currentFragment;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Must come before setContentView; Android rejects window features requested after content
		// is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// Get videoPath from the launching intent
		try {
			// With no extras the call throws and is ignored, leaving the earlier value ("" at
			// first, since the field is static); extras without the key set it to null.
			VideoPath = getIntent().getExtras().getString("VideoPath");
		} catch (Exception e) {
		}

		// After recreation, the saved tag picks the fragment to show, replacing the default
		// "TRIM".
		if (savedInstanceState != null) {
			currentTag = savedInstanceState.getString("FRAGMENT");
		}

		setContentView(R.layout.activity_video_edit);
		trimLayout = (LinearLayout) findViewById(R.id.trimLayout);
		cutMiddleLayout = (LinearLayout) findViewById(R.id.cutMiddleLayout);
		cropLayout = (LinearLayout) findViewById(R.id.cropLayout);
		frameLayout = (LinearLayout) findViewById(R.id.frameLayout);
		// Starts on trimLayout so the first highlight reset has a layout to clear.
		currentSelectedLyout=trimLayout;
		currentSelectedLyout.setBackgroundColor(Color.parseColor("#802C89FC"));
		
		fm = getFragmentManager();

		// A restored activity may already hold the fragment under this tag; adding another would
		// put a second one in the container.
		currentFragment = fm.findFragmentByTag(currentTag);
		if (currentFragment == null) {
			// These literals must equal trimFragmentTag to frameFragmentTag, the tags used by the
			// tab handlers.
			if (currentTag.equals("TRIM")) {
				currentFragment = new TrimVideoFragment();
				currentSelectedLyout.setBackgroundColor(Color.parseColor("#00000000"));
				trimLayout.setBackgroundColor(Color.parseColor("#802C89FC"));
				currentSelectedLyout = trimLayout;
			} else if (currentTag.equals("CUT")) {
				currentFragment = new CutMiddleVideoFragment();
				currentSelectedLyout.setBackgroundColor(Color.parseColor("#00000000"));
				cutMiddleLayout.setBackgroundColor(Color.parseColor("#802C89FC"));
				currentSelectedLyout = cutMiddleLayout;
			} else if (currentTag.equals("CROP")) {
				currentFragment = new CropVideoFragment();
				currentSelectedLyout.setBackgroundColor(Color.parseColor("#00000000"));
				cropLayout.setBackgroundColor(Color.parseColor("#802C89FC"));
				currentSelectedLyout = cropLayout;
			} else if (currentTag.equals("FRAME")) {
				currentFragment = new GetFrameVideoFragment();
				currentSelectedLyout.setBackgroundColor(Color.parseColor("#00000000"));
				frameLayout.setBackgroundColor(Color.parseColor("#802C89FC"));
				currentSelectedLyout = frameLayout;
			}
			// Added rather than replaced, because the container is empty on a fresh start.
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(R.id.mainFragment, currentFragment, currentTag);
			ft.commit();
		}
		else
		{
			
			// The fragment exists already, so only the tab highlight is restored.
			if (currentTag.equals("TRIM")) {
				currentSelectedLyout.setBackgroundColor(Color.parseColor("#00000000"));
				trimLayout.setBackgroundColor(Color.parseColor("#802C89FC"));
				currentSelectedLyout = trimLayout;
			} else if (currentTag.equals("CUT")) {
				currentSelectedLyout.setBackgroundColor(Color.parseColor("#00000000"));
				cutMiddleLayout.setBackgroundColor(Color.parseColor("#802C89FC"));
				currentSelectedLyout = cutMiddleLayout;
			} else if (currentTag.equals("CROP")) {
				currentSelectedLyout.setBackgroundColor(Color.parseColor("#00000000"));
				cropLayout.setBackgroundColor(Color.parseColor("#802C89FC"));
				currentSelectedLyout = cropLayout;
			} else if (currentTag.equals("FRAME")) {
				currentSelectedLyout.setBackgroundColor(Color.parseColor("#00000000"));
				frameLayout.setBackgroundColor(Color.parseColor("#802C89FC"));
				currentSelectedLyout = frameLayout;
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saved so onCreate can pick the same tab and fragment after recreation.
		outState.putString("FRAGMENT", currentTag);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Comparing view ids makes a tap on the active tab a no-op. Otherwise the handler shows the
	 * progress dialog, moves the highlight and swaps in a fresh TrimVideoFragment under its tag;
	 * the other tab handlers follow the same steps.
	 */
	public void onTrimClick(View v) {
		if (currentSelectedLyout.getId()!= trimLayout.getId()) {
			ManageProgressBar.showDialog(VideoEditActivity.this);
			currentSelectedLyout.setBackgroundColor(Color.parseColor("#00000000"));
			trimLayout.setBackgroundColor(Color.parseColor("#802C89FC"));
			
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.mainFragment, new TrimVideoFragment(), trimFragmentTag);
			currentTag = trimFragmentTag;
			ft.commit();
			currentSelectedLyout=trimLayout;
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Checks the orientation of the screen
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Toast.makeText(this, "landscape", Toast.LENGTH_SHORT).show();
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			Toast.makeText(this, "portrait", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Intent i = new Intent(this, GalleryViewActivity.class);
		startActivity(i);
		finish();
	}

	public void onCutMiddleClick(View v) {
		if (currentSelectedLyout.getId()!= cutMiddleLayout.getId()) {
			ManageProgressBar.showDialog(VideoEditActivity.this);
			currentSelectedLyout.setBackgroundColor(Color.parseColor("#00000000"));
			cutMiddleLayout.setBackgroundColor(Color.parseColor("#802C89FC"));
			
			try {
				FragmentTransaction ft = fm.beginTransaction();
				ft.replace(R.id.mainFragment, new CutMiddleVideoFragment(),
						cutFragmentTag);
				currentTag = cutFragmentTag;
				ft.commit();

			} catch (Exception e) {
				e.printStackTrace();
			}

			currentSelectedLyout=cutMiddleLayout;
		}

	}

	public void onCropClick(View v) {
		if (currentSelectedLyout.getId()!= cropLayout.getId()) {
			ManageProgressBar.showDialog(VideoEditActivity.this);
			currentSelectedLyout.setBackgroundColor(Color.parseColor("#00000000"));
			cropLayout.setBackgroundColor(Color.parseColor("#802C89FC"));
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.mainFragment, new CropVideoFragment(), cropFragmentTag);
			currentTag = cropFragmentTag;
			ft.commit();
			currentSelectedLyout=cropLayout;
		}

	}

	public void onExtractFrameClick(View v) {
		if (currentSelectedLyout.getId()!= frameLayout.getId()) {
			ManageProgressBar.showDialog(VideoEditActivity.this);
			currentSelectedLyout.setBackgroundColor(Color.parseColor("#00000000"));
			frameLayout.setBackgroundColor(Color.parseColor("#802C89FC"));
			
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.mainFragment, new GetFrameVideoFragment(),
					frameFragmentTag);
			currentTag = frameFragmentTag;
			ft.commit();
			currentSelectedLyout=frameLayout;
		}

	}

	/**
	 * Builds an unused output name in the same directory as path. "clip.mp4" gives
	 * "clip_edited(0).mp4", "clip.MP4" gives "clip.MP4_edited(0).mp4", and "clip_edited(0).mp4"
	 * gives "clip_edited(1).mp4".
	 */
	public static String createName(String path) {
		String newName = "";

		boolean isExceptionOccur = false;
		File file = null;

		try {
			file = new File(path);
			String fileName = file.getName();
			// Directory part with its trailing separator: "/sdcard/Movies/clip.mp4" gives
			// "/sdcard/Movies/".
			String filePath = file.toString().replace(file.getName(), "");

			String[] arr = fileName.split("\\(");

			// A "(" marks an earlier counter: "clip_edited(0).mp4" splits into "clip_edited" and
			// "0).mp4", then into "0" and ".mp4", and the counter becomes 1.
			if (arr.length > 1) {
				String[] arr1 = arr[1].split("\\)");

				// Text after ")" is required: for "clip(2)" the split yields only "2", so this
				// index throws and the timestamp name below is used. A non-number such as
				// "clip(a).mp4" fails the same way in parseInt.
				String extra = arr1[1];
				int trimCounter = Integer.parseInt(arr1[0]) + 1;
				arr[1] = trimCounter + ")" + extra;
				newName = arr[0] + "(" + arr[1];
			} else {
				// The regex matches an optional lowercase ".mp4" at the end, so "clip" and
				// "clip.mp4" both give "clip_edited(0).mp4".
				arr[0] = arr[0].replaceFirst("(\\.mp4)?$", "_edited" + "(0).mp4");
				newName = arr[0];
			}
			newName = filePath + newName;
			File ff = new File(newName);

			// A taken name recurses, with each call raising the counter by one until a missing
			// file is found.
			if (ff.exists()) {

				newName = createName(ff.getAbsolutePath());
				return newName;
			}
		} catch (Exception e) {
			e.printStackTrace();
			isExceptionOccur = true;
		}

		// Fallback name in the same directory: "/VID ", then the current time as
		// yyyy_MM_dd_HH_mm_ss, then "_edited.mp4".
		if (isExceptionOccur) {
			SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
			Calendar c = Calendar.getInstance();
			String formatted = df.format(c.getTime());
			newName = file.toString().replace(file.getName(), "")
					+ "/VID "
					+ formatted + "_edited.mp4";

			return newName;
		} else {
			return newName;
		}
	}
}
