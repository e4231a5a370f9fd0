package org.milelia.videocall;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CleanInputStream;
import com.googlecode.mp4parser.h264.model.SeqParameterSet;
import com.mp4parser.iso14496.part15.AvcConfigurationBox;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays VideoEditActivity.VideoPath. Four bars choose the left and top edges, the width and the
 * height of the picture to keep, and the action writes a new file, named by
 * VideoEditActivity.createName, whose picture is only that rectangle. The H.264 is not encoded
 * again: the frame-cropping fields of its sequence parameter sets are set instead.
 */
public class CropVideoFragment extends Fragment {

	VideoView videoView;
	SeekBar cropLeft, cropTop, cropWidth, cropHeight;
	TextView cropText;
	private String path;
	Data_Crop_Fragment saveLocalData = new Data_Crop_Fragment();

	public void onCreate(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			saveLocalData.playerCurrentPosition = savedInstanceState.getInt("CURRENT_POS");
		}
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.crop_video_fragment, container, false);
		videoView = (VideoView) view.findViewById(R.id.videoView);
		cropText = (TextView) view.findViewById(R.id.cropText);
		cropLeft = (SeekBar) view.findViewById(R.id.cropLeft);
		cropTop = (SeekBar) view.findViewById(R.id.cropTop);
		cropWidth = (SeekBar) view.findViewById(R.id.cropWidth);
		cropHeight = (SeekBar) view.findViewById(R.id.cropHeight);
		path = VideoEditActivity.VideoPath;
		int[] size = readSize(path);
		cropLeft.setMax(size[0]);
		cropWidth.setMax(size[0]);
		cropTop.setMax(size[1]);
		cropHeight.setMax(size[1]);
		cropWidth.setProgress(size[0]);
		cropHeight.setProgress(size[1]);
		showRect();
		SeekBar.OnSeekBarChangeListener barListener = new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				showRect();
			}

			public void onStartTrackingTouch(SeekBar bar) {
			}

			public void onStopTrackingTouch(SeekBar bar) {
			}
		};
		cropLeft.setOnSeekBarChangeListener(barListener);
		cropTop.setOnSeekBarChangeListener(barListener);
		cropWidth.setOnSeekBarChangeListener(barListener);
		cropHeight.setOnSeekBarChangeListener(barListener);
		TrimVideoFragment.showVideo(getActivity(), videoView, path, saveLocalData.playerCurrentPosition);
		view.findViewById(R.id.cropButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final int[] rect = chosenRect();
				new TrimVideoFragment.EditTask(getActivity(), path) {
					@Override
					void write(String target) throws IOException {
						writeCropped(path, target, rect[0], rect[1], rect[2], rect[3]);
					}
				}.execute();
			}
		});
		return view;
	}

	/** Left, top, width and height, the width and height kept inside the picture. */
	int[] chosenRect() {
		int left = cropLeft.getProgress(), top = cropTop.getProgress();
		return new int[] { left, top, Math.min(cropWidth.getProgress(), cropWidth.getMax() - left),
				Math.min(cropHeight.getProgress(), cropHeight.getMax() - top) };
	}

	void showRect() {
		int[] rect = chosenRect();
		cropText.setText("Left " + rect[0] + ", top " + rect[1] + ", " + rect[2] + " x " + rect[3]);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ManageProgressBar.hideDialog();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		saveLocalData.playerCurrentPosition = videoView.getCurrentPosition();
		savedInstanceState.putInt("CURRENT_POS", saveLocalData.playerCurrentPosition);
		super.onSaveInstanceState(savedInstanceState);
	}

	/** Width and height of the video's picture, 0 and 0 when it cannot be read. */
	static int[] readSize(String path) {
		try {
			Movie movie = MovieCreator.build(new FileDataSourceImpl(path));
			for (Track track : movie.getTracks()) {
				if (track.getHandler().equals("vide")) {
					return new int[] { (int) track.getTrackMetaData().getWidth(), (int) track.getTrackMetaData().getHeight() };
				}
			}
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		return new int[] { 0, 0 };
	}

	/**
	 * Writes source to target with the video's picture cropped to the rectangle, whose edges are
	 * rounded down to the crop units of the stream (2 pixels for 4:2:0).
	 */
	static void writeCropped(String source, String target, int x, int y, int width, int height) throws IOException {
		Movie movie = MovieCreator.build(new FileDataSourceImpl(source));
		for (Track track : movie.getTracks()) {
			// mp4parser writes the source's edit lists back wrongly, so they are left out, as the
			// cropped tracks of a trim have none.
			track.getEdits().clear();
			if (!track.getHandler().equals("vide")) {
				continue;
			}
			VisualSampleEntry entry = (VisualSampleEntry) track.getSampleDescriptionBox().getSampleEntry();
			AvcConfigurationBox avcC = entry.getBoxes(AvcConfigurationBox.class).get(0);
			List<byte[]> spsList = new ArrayList<byte[]>();
			int[] shown = null;
			for (byte[] nal : avcC.getSequenceParameterSets()) {
				SeqParameterSet sps = SeqParameterSet.read(
						new CleanInputStream(new ByteArrayInputStream(nal, 1, nal.length - 1)));
				shown = crop(sps, x, y, width, height);
				ByteArrayOutputStream rbsp = new ByteArrayOutputStream();
				sps.write(rbsp);
				spsList.add(toNal(nal[0], rbsp.toByteArray()));
			}
			avcC.setSequenceParameterSets(spsList);
			if (shown != null) {
				entry.setWidth(shown[0]);
				entry.setHeight(shown[1]);
				track.getTrackMetaData().setWidth(shown[0]);
				track.getTrackMetaData().setHeight(shown[1]);
			}
		}
		TrimVideoFragment.writeMovie(movie, target);
	}

	/**
	 * Sets the crop offsets of the parameter set so that only the rectangle of the picture it shows
	 * now stays, and returns the new picture's width and height.
	 */
	static int[] crop(SeqParameterSet sps, int x, int y, int width, int height) {
		int unitX = sps.chroma_format_idc.getSubWidth();
		int unitY = sps.chroma_format_idc.getSubHeight() * (sps.frame_mbs_only_flag ? 1 : 2);
		if (!sps.frame_cropping_flag) {
			sps.frame_crop_left_offset = sps.frame_crop_right_offset = 0;
			sps.frame_crop_top_offset = sps.frame_crop_bottom_offset = 0;
		}
		int codedWidth = (sps.pic_width_in_mbs_minus1 + 1) * 16;
		int codedHeight = (sps.pic_height_in_map_units_minus1 + 1) * 16 * (sps.frame_mbs_only_flag ? 1 : 2);
		// The picture shown now, in crop units.
		int shownWidth = codedWidth / unitX - sps.frame_crop_left_offset - sps.frame_crop_right_offset;
		int shownHeight = codedHeight / unitY - sps.frame_crop_top_offset - sps.frame_crop_bottom_offset;
		int left = Math.min(x / unitX, shownWidth - 1);
		int top = Math.min(y / unitY, shownHeight - 1);
		int keptWidth = Math.max(1, Math.min(width / unitX, shownWidth - left));
		int keptHeight = Math.max(1, Math.min(height / unitY, shownHeight - top));
		sps.frame_cropping_flag = true;
		sps.frame_crop_right_offset += shownWidth - left - keptWidth;
		sps.frame_crop_left_offset += left;
		sps.frame_crop_bottom_offset += shownHeight - top - keptHeight;
		sps.frame_crop_top_offset += top;
		return new int[] { keptWidth * unitX, keptHeight * unitY };
	}

	/** The NAL unit for a header byte and its payload, with emulation prevention bytes put in. */
	static byte[] toNal(byte header, byte[] rbsp) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(header);
		int zeros = 0;
		for (byte b : rbsp) {
			if (zeros >= 2 && (b & 0xff) <= 3) {
				out.write(3);
				zeros = 0;
			}
			out.write(b);
			zeros = b == 0 ? zeros + 1 : 0;
		}
		return out.toByteArray();
	}
}
