/*
 * Plays the video whose path is held in VideoEditActivity.VideoPath and lets the user capture
 * frames at the current playback position into five thumbnail slots. Each capture reads a bitmap
 * with MediaMetadataRetriever, stores it in list and redraws the Frames views. Tapping a filled
 * thumbnail opens a full-screen popup whose save button runs SaveImagesTask, which writes the
 * bitmap as a PNG under the Pictures directory through onSave and createName. The playback
 * position goes into the saved-state bundle and is read back in onCreate. The retained instance
 * keeps list across recreation, so onActivityCreated can draw it into the new views.
 */
package org.milelia.videocall;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.PopupWindow;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class GetFrameVideoFragment extends Fragment {

	VideoView videoView;
	MediaController mediaController;
	ImageView captureImage;
	private String path;
	/**
	 * Captured frames in slot order; it never holds more than five entries because each capture
	 * after the fifth removes a slot before adding one.
	 */
	ArrayList<Bitmap>list = new ArrayList<Bitmap>();
	/**
	 * Thumbnail views; view i shows list.get(i), so the array and the list share the indices 0 to
	 * 4.
	 */
	ImageView[] Frames = new ImageView[5];
	/**
	 * Next slot to fill; it keeps counting past 5 and is reduced modulo 5 only once the list is
	 * full.
	 */
	int frameCounter = 0;
	/**
	 * Carries the playback position from onCreate or onSaveInstanceState to the seek in
	 * onCreateView.
	 */
	Data_Frame_Fragment saveLocalData = new Data_Frame_Fragment();
	/**
	 * Bundle key that NotificationBC uses when it passes a video path to VideoEditActivity.
	 */
	public static String Old_Video_Path = "VideoPath";
	boolean isRecreated = false;

	public void onCreate(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			try {
				// The position is read before super.onCreate runs; a bundle without the key gives
				// 0 from getInt, so playback then starts from the beginning.
				saveLocalData.playerCurrentPosition = savedInstanceState
						.getInt("CURRENT_POS");
				isRecreated = true;
			} catch (Exception e) {
			}

		}
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps list, frameCounter and saveLocalData across configuration
		// changes, while the views themselves are rebuilt in onCreateView.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.getframe_video_fragment,
				container, false);
		videoView = (VideoView) view.findViewById(R.id.videoView1);
		captureImage = (ImageView) view.findViewById(R.id.captureImage);
		Frames[0] = (ImageView) view.findViewById(R.id.frameOne);
		Frames[1] = (ImageView) view.findViewById(R.id.frameTwo);
		Frames[2] = (ImageView) view.findViewById(R.id.frameThree);
		Frames[3] = (ImageView) view.findViewById(R.id.frameFour);
		Frames[4] = (ImageView) view.findViewById(R.id.frameFive);

		Frames[0].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each slot's listener checks the list size first, so tapping a slot that has no
				// frame yet does nothing.
				if (list != null && list.size() > 0)
					showPopup(list.get(0));
			}
		});
		Frames[1].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (list != null && list.size() > 1)
					showPopup(list.get(1));
			}
		});
		Frames[2].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (list != null && list.size() > 2)
					showPopup(list.get(2));
			}
		});
		Frames[3].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (list != null && list.size() > 3)
					showPopup(list.get(3));
			}
		});
		Frames[4].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (list != null && list.size() > 4)
					showPopup(list.get(4));
			}
		});
		mediaController = new MediaController(getActivity());
		mediaController.setAnchorView(videoView);
		// The path comes from a static field on VideoEditActivity, so that field must be set
		// before this view is built.
		path = VideoEditActivity.VideoPath;
		Uri uri = Uri.parse(path);
		videoView.setMediaController(mediaController);
		videoView.setVideoURI(uri);
		videoView.requestFocus();
		videoView.start();
		// The seek follows start; on a first launch the position is 0.
		videoView.seekTo(saveLocalData.playerCurrentPosition);
		captureImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Get the current frame
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				retriever.setDataSource(getActivity(), Uri.parse(path));
				// getCurrentPosition is in milliseconds and getFrameAtTime takes microseconds, so
				// a position of 2500 ms becomes 2,500,000.
				Bitmap bm      = retriever.getFrameAtTime(videoView.getCurrentPosition() * 1000L); //unit in microsecond
				try {
					retriever.release();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
				// From the sixth capture on the list is full: the counter wraps (5 becomes 0), and
				// that slot is removed and then refilled at the same index. The list stays at five
				// entries and the counter moves on.
				if(list.size()>4){
					frameCounter = frameCounter%5;
					list.remove(frameCounter);
				}
				// Until the list is full, frameCounter equals list.size(), so this add appends.
				// After that it refills the index just removed: for example, a counter of 7
				// becomes 2 and slot 2 is replaced.
				list.add(frameCounter, bm);
				frameCounter++;
				// Only slots that hold a frame are redrawn; empty slots keep whatever image they
				// had.
				for (int i = 0; i < list.size()&&i<5; i++) {
					Frames[i].setImageBitmap(list.get(i));
				}
			}
		});
		return view;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Dismisses the shared progress dialog if one is showing.
		ManageProgressBar.hideDialog();
		// The thumbnails are redrawn 500 ms after the activity is created, which puts a retained
		// list back into the new views after recreation.
		captureImage.postDelayed(new Runnable() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				if (list != null) {
					for (int i = 0; i < list.size()&&i<5; i++) {
						Frames[i].setImageBitmap(list.get(i));
					}
				}
			}
		}, 500);
	}
	/**
	 * Builds a full-screen popup with a transparent background that shows bmp. Save starts a
	 * background PNG write and closes the popup; Skip only closes it.
	 */
	public void showPopup(final Bitmap bmp) {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final PopupWindow pw = new PopupWindow(getActivity());
		View view = inflater.inflate(R.layout.save_image_popup, null);
		pw.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		View saveButton = view.findViewById(R.id.saveImg);
		View skipButton = view.findViewById(R.id.Skip_Button);
		ImageView img = (ImageView) view.findViewById(R.id.imgView);
		img.setImageBitmap(bmp);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(@SuppressWarnings("unused") View v) {
				try{
				new SaveImagesTask(bmp).execute();
				}catch(Exception ee){}
				pw.dismiss();
			}
		});
		skipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(@SuppressWarnings("unused") View v) {
				pw.dismiss();
			}
		});
		pw.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
		pw.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
		pw.setContentView(view);
		// Displaying the popup at the specified location, + offsets.
		pw.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
		skipButton.postDelayed(new Runnable() {
			@Override
			public void run() {
				pw.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
			}
		}, 500);

	}
	/**
	 * Runs onSave off the UI thread and shows the shared progress dialog while it works. The
	 * returned path, or null on failure, picks the toast text.
	 */
	public class SaveImagesTask extends AsyncTask<String, Void, String> {
		Bitmap bitmp;
		Intent intnt;

		SaveImagesTask(Bitmap bitmp) {
			this.bitmp = bitmp;

		}

		protected String doInBackground(String... files) {
			return onSave(this.bitmp);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ManageProgressBar.showDialog(getActivity());
		}

		protected void onPostExecute(String path) {
			ManageProgressBar.hideDialog();
			Toast.makeText(getActivity(), path != null ? "Image Saved! in Pictures" : "Image not saved",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Names files like "Photo" + yyyy_MM_dd_HH_mm_ss_SSS + ".png", which resolves to one
	 * millisecond, so two saves in the same second get different names.
	 */
	public String createName() {
		SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS");
		Calendar c = Calendar.getInstance();
		String formatted = df.format(c.getTime());
		return "Photo" + formatted + ".png";
	}

	/**
	 * An existing file with the same name is deleted first, so the later save wins. Write errors
	 * are printed and give null instead of the path.
	 */
	public String onSave(Bitmap finalBitmap) {
		// Files go to the Pictures folder under the external storage root. If that folder does not
		// exist, the FileOutputStream constructor throws and onSave returns null.
		String root = Environment.getExternalStorageDirectory().toString() + "/" + Environment.DIRECTORY_PICTURES;
		String fname = createName();
		File file = new File(root, fname);
		if (file.exists())
			file.delete();
		try {
			FileOutputStream out = new FileOutputStream(file);
			// PNG is lossless, so the quality argument of 100 does not change the output.
			finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			out.close();

		} catch (Exception ee) {
			ee.printStackTrace();
			return null;
		}
		return file.getAbsolutePath();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The position is stored both in the retained field and in the bundle, so it survives a
		// retained recreation as well as a full one.
		saveLocalData.playerCurrentPosition = videoView.getCurrentPosition();
		savedInstanceState.putInt("CURRENT_POS",
				saveLocalData.playerCurrentPosition);
		super.onSaveInstanceState(savedInstanceState);
	}
}
