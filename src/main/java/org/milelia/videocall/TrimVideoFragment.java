package org.milelia.videocall;

import android.app.Activity;
import android.app.Fragment;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays VideoEditActivity.VideoPath. Two seek bars choose a start and an end, and the action
 * writes only the part between them to a new file named by VideoEditActivity.createName.
 */
public class TrimVideoFragment extends Fragment {

	VideoView videoView;
	SeekBar seekBarStart, seekBarEnd;
	TextView startText, endText;
	String path;
	long duration;
	Data_Trim_Fragment saveLocalData = new Data_Trim_Fragment();

	public void onCreate(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			saveState(savedInstanceState.getBoolean("PLAYING"), savedInstanceState.getInt("CURRENT_POS"),
					savedInstanceState.getInt("SEEKBAR_MIN"), savedInstanceState.getInt("SEEKBAR_MAX"));
		}
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	/** Keeps the playing state, the position and both bars. */
	void saveState(boolean playing, int position, int min, int max) {
		saveLocalData.isPlayerPlaying = playing;
		saveLocalData.playerCurrentPosition = position;
		saveLocalData.seekBarMin = min;
		saveLocalData.seekBarMax = max;
	}

	/** The kept state: playing (1 or 0), position, start bar, end bar. */
	int[] savedState() {
		return new int[] { saveLocalData.isPlayerPlaying ? 1 : 0, saveLocalData.playerCurrentPosition,
				saveLocalData.seekBarMin, saveLocalData.seekBarMax };
	}

	int layoutId() {
		return R.layout.trim_video_fragment;
	}

	int actionId() {
		return R.id.trimButton;
	}

	/** The parts of the video, in ms, that the new file keeps. */
	long[][] keptParts(long start, long end) {
		return new long[][] { { start, end } };
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(layoutId(), container, false);
		videoView = (VideoView) view.findViewById(R.id.videoView);
		seekBarStart = (SeekBar) view.findViewById(R.id.seekBarStart);
		seekBarEnd = (SeekBar) view.findViewById(R.id.seekBarEnd);
		startText = (TextView) view.findViewById(R.id.startText);
		endText = (TextView) view.findViewById(R.id.endText);
		path = VideoEditActivity.VideoPath;
		duration = readDuration(path);
		int[] state = savedState();
		seekBarStart.setMax((int) duration);
		seekBarEnd.setMax((int) duration);
		seekBarStart.setProgress(state[2]);
		// A bar that was never set ends at the end of the video.
		seekBarEnd.setProgress(state[3] > 0 ? state[3] : (int) duration);
		showTimes();
		SeekBar.OnSeekBarChangeListener barListener = new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				showTimes();
				if (fromUser) {
					videoView.seekTo(progress);
				}
			}

			public void onStartTrackingTouch(SeekBar bar) {
			}

			public void onStopTrackingTouch(SeekBar bar) {
			}
		};
		seekBarStart.setOnSeekBarChangeListener(barListener);
		seekBarEnd.setOnSeekBarChangeListener(barListener);
		showVideo(getActivity(), videoView, path, state[1]);
		if (state[0] == 1) {
			videoView.start();
		}
		view.findViewById(actionId()).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final long start = seekBarStart.getProgress();
				final long end = seekBarEnd.getProgress();
				if (end <= start) {
					Toast.makeText(getActivity(), "The end must come after the start", Toast.LENGTH_SHORT).show();
					return;
				}
				new EditTask(getActivity(), path) {
					@Override
					void write(String target) throws IOException {
						writeParts(path, target, keptParts(start, end));
					}
				}.execute();
			}
		});
		return view;
	}

	/** Plays path in the view, with the media controls, from the position in ms. */
	static void showVideo(Activity activity, VideoView videoView, String path, int position) {
		MediaController mediaController = new MediaController(activity);
		mediaController.setAnchorView(videoView);
		videoView.setMediaController(mediaController);
		videoView.setVideoURI(Uri.parse(path));
		videoView.seekTo(position);
	}

	void showTimes() {
		startText.setText("Start " + formatTime(seekBarStart.getProgress()));
		endText.setText("End " + formatTime(seekBarEnd.getProgress()));
	}

	static String formatTime(long millis) {
		return String.format("%02d:%02d.%d", millis / 60000, (millis / 1000) % 60, (millis / 100) % 10);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ManageProgressBar.hideDialog();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		saveState(videoView.isPlaying(), videoView.getCurrentPosition(), seekBarStart.getProgress(),
				seekBarEnd.getProgress());
		int[] state = savedState();
		savedInstanceState.putBoolean("PLAYING", state[0] == 1);
		savedInstanceState.putInt("CURRENT_POS", state[1]);
		savedInstanceState.putInt("SEEKBAR_MIN", state[2]);
		savedInstanceState.putInt("SEEKBAR_MAX", state[3]);
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Writes a new file off the UI thread with the shared progress dialog shown, then tells the
	 * user where it went.
	 */
	abstract static class EditTask extends AsyncTask<Void, Void, String> {
		private final Activity activity;
		private final String source;

		EditTask(Activity activity, String source) {
			this.activity = activity;
			this.source = source;
		}

		abstract void write(String target) throws IOException;

		@Override
		protected void onPreExecute() {
			ManageProgressBar.showDialog(activity);
		}

		@Override
		protected String doInBackground(Void... params) {
			String target = VideoEditActivity.createName(source);
			try {
				write(target);
				return target;
			} catch (IOException | RuntimeException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(String target) {
			ManageProgressBar.hideDialog();
			Toast.makeText(activity, target != null ? "Video saved to " + target : "The video could not be written",
					Toast.LENGTH_LONG).show();
		}
	}

	/** The video's length in ms, 0 when the file cannot be read. */
	static long readDuration(String path) {
		try {
			IsoFile isoFile = new IsoFile(new FileDataSourceImpl(path));
			MovieHeaderBox header = isoFile.getMovieBox().getMovieHeaderBox();
			long millis = header.getDuration() * 1000 / header.getTimescale();
			isoFile.close();
			return millis;
		} catch (IOException | RuntimeException e) {
			return 0;
		}
	}

	/**
	 * Joins the given parts (start and end in ms) of source into target. A part has to begin on a
	 * sync sample of the video to decode, so its start moves back to the one at or before it; the
	 * audio is cut at the same times, so it stays in step.
	 */
	static void writeParts(String source, String target, long[][] parts) throws IOException {
		Movie movie = MovieCreator.build(new FileDataSourceImpl(source));
		long[][] times = new long[parts.length][];
		for (int i = 0; i < parts.length; i++) {
			times[i] = parts[i].clone();
			for (Track track : movie.getTracks()) {
				if (track.getSyncSamples() != null && track.getSyncSamples().length > 0) {
					times[i][0] = syncTimeBefore(track, times[i][0]);
				}
			}
		}
		Movie result = new Movie();
		for (Track track : movie.getTracks()) {
			List<Track> pieces = new ArrayList<Track>();
			for (long[] time : times) {
				long from = sampleAt(track, time[0]);
				long to = sampleAt(track, time[1]);
				if (to > from) {
					pieces.add(new CroppedTrack(track, from, to));
				}
			}
			if (pieces.size() == 1) {
				result.addTrack(pieces.get(0));
			} else if (pieces.size() > 1) {
				result.addTrack(new AppendTrack(pieces.toArray(new Track[pieces.size()])));
			}
		}
		writeMovie(result, target);
	}

	static void writeMovie(Movie movie, String target) throws IOException {
		Container out = new DefaultMp4Builder().build(movie);
		FileOutputStream stream = new FileOutputStream(target);
		try {
			out.writeContainer(stream.getChannel());
		} finally {
			stream.close();
		}
	}

	/** Index of the first sample starting at or after the time in ms; the sample count if none. */
	static long sampleAt(Track track, long millis) {
		long[] durations = track.getSampleDurations();
		long ticks = millis * track.getTrackMetaData().getTimescale() / 1000;
		long elapsed = 0;
		for (int i = 0; i < durations.length; i++) {
			if (elapsed >= ticks) {
				return i;
			}
			elapsed += durations[i];
		}
		return durations.length;
	}

	/** Start in ms of the last sync sample starting at or before the time in ms. */
	static long syncTimeBefore(Track track, long millis) {
		long[] durations = track.getSampleDurations();
		long[] syncSamples = track.getSyncSamples();
		long timescale = track.getTrackMetaData().getTimescale();
		long ticks = millis * timescale / 1000;
		long result = 0;
		long elapsed = 0;
		int next = 0;
		for (int i = 0; i < durations.length && elapsed <= ticks; i++) {
			// Sync sample numbers count from 1.
			if (next < syncSamples.length && syncSamples[next] == i + 1) {
				result = elapsed * 1000 / timescale;
				next++;
			}
			elapsed += durations[i];
		}
		return result;
	}
}
