/*
 * Lists the MP4 recordings in the recorder's output folder as rows showing name, length, size and
 * thumbnail, and shows an interstitial ad once it loads. Each resume clears the row list and
 * rebuilds it through displayVideoList, which takes the folder from the same preferences file
 * CountDownService reads. Both back paths start ChatHeadService and close the activity.
 */
package org.milelia.videocall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class GalleryViewActivity extends Activity{

	private InterstitialAd interstitial;
	String ad_ID = "ca-app-pub-0000000000000000/0000000000";

	GalleryViewAdapter adapter;
	ListView list;

	/**
	 * The same list object is handed to each new GalleryViewAdapter and reused across resumes.
	 */
	ArrayList<DataHolder> dHolder = new ArrayList<DataHolder>();	
	String time;
	public static final String MY_PREFS_NAME = "com.funrary.screenrecorder";
	SharedPreferences sharedpreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.galleryview_activity);
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId(ad_ID);
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitial.loadAd(adRequest);
		// Shows the ad as soon as it has loaded.
		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				displayInterstitial();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clearing first keeps each resume from adding the same files again.
		if(!dHolder.isEmpty()){
			dHolder.clear();
		}
		displayVideoList();
	}
	public void displayInterstitial() {
		if (interstitial.isLoaded()) {
			interstitial.show();
		}
	}
	public void displayVideoList(){
		sharedpreferences = getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
		// The "resolution" key marks that settings were saved; only then is "outputPath" used as
		// the folder.
		String restoredText = sharedpreferences.getString("resolution", null);
		if(restoredText != null){
			String path = sharedpreferences.getString("outputPath", "");
			restoredText = path;
		} else {
			// Before any setting is saved, ScreenRecordService records into this default folder.
			restoredText = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "Video_Call_Recorder").toString();
		}
		// One retriever serves every file and is released at the end, even when the folder is
		// missing.
		MediaMetadataRetriever m = new MediaMetadataRetriever();
		
		File volume = new File(restoredText);
		File[] fileList = null;
		// When the folder does not exist, the list view gets no adapter.
		if(volume.exists()){
			try{
				fileList = volume.listFiles();
			}catch (Exception e) {
				e.printStackTrace();
			}
			// listFiles() returns null when the path is not a readable directory
			for (int i = 0; fileList != null && i < fileList.length; i++) {
				try {
					// A RuntimeException from this call or from parsing below is caught at the
					// loop's end, so a bad file only drops its own row.
					m.setDataSource(this,Uri.fromFile(fileList[i]));
					

					if (!fileList[i].isDirectory()) {
						String vidType = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
						if(vidType!=null){
							if (vidType.equals("video/mp4")) {
								time = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
								// Duration metadata is in milliseconds, e.g. "83000" becomes
								// 00:01:23; a null duration makes parseLong throw and the file is
								// skipped.
								dHolder.add(new DataHolder(fileList[i].getName(), formatTime(Long.parseLong(time)),
										formatFileSize(fileList[i].length()), fileList[i].toString(),createThumbnail(m, fileList[i].toString())));
									
							}
						}
					}
				} catch (RuntimeException ex) {
					ex.printStackTrace();
				}
			}
			adapter = new GalleryViewAdapter(GalleryViewActivity.this, dHolder);
			list = (ListView) findViewById(R.id.gallerylist);
			list.setAdapter(adapter);
		}
		try {
			m.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Picks the unit from powers of 1024 and rounds half up by adding 0.5 before truncating: 1536
	 * gives (int)(0.5+1.5) = "2kB", 500 gives "500Bytes" with no space.
	 */
	public static String formatFileSize(long pBytes) {

		String MEGABYTES = "MB";
		String BYTES = "Bytes";
		String KILOBYTES = "kB";
		String GIGABYTES = "GB";
		String humanReadableSize = null;
		long K = 1024;
		long M = K * K;
		long G = M * K;

		if (pBytes < K) {
			humanReadableSize = pBytes + BYTES;
		} else if (pBytes < K * K) {
			humanReadableSize = (int) (0.5 + (double) pBytes / K) + KILOBYTES;
		} else if (pBytes < M * K) {
			humanReadableSize = (int) (0.5 + (double) pBytes / M) + MEGABYTES;
		} else {
			humanReadableSize = (int) (0.5 + (double) pBytes / G) + GIGABYTES;
		}
		return humanReadableSize;
	}
	/**
	 * Removes whole larger units before each field: 3723000 ms gives 1 hour, 62-60 = 2 minutes,
	 * 3723-3720 = 3 seconds, "01:02:03"; hours are not capped at two digits.
	 */
	public String formatTime(long millis) {
		String hms = String.format("%02d:%02d:%02d", 
				TimeUnit.MILLISECONDS.toHours(millis),
				TimeUnit.MILLISECONDS.toMinutes(millis) - 
				TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
				TimeUnit.MILLISECONDS.toSeconds(millis) - 
				TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
		return hms;
	}
	/**
	 * The thumbnail is built from the file path at micro size and can be null for an unreadable
	 * video.
	 */
	public Bitmap createThumbnail(MediaMetadataRetriever m, String filename){
		Bitmap bm = ThumbnailUtils.createVideoThumbnail(filename,  MediaStore.Video.Thumbnails.MICRO_KIND);
		return bm;
	}
	public void onBackClick(View view){
		// Restarts the floating ChatHeadService before closing, as the back press below does.
		Intent chatHead = new Intent(this,ChatHeadService.class); 
		startService(chatHead);
		finish();
	}
	@Override
	public void onBackPressed() {
		// The service is still started after super has begun finishing the activity.
		super.onBackPressed();
		Intent chatHead = new Intent(this,ChatHeadService.class); 
		startService(chatHead);
		finish();
	}
}
