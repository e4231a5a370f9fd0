package org.milelia.videocall;

/**
 * Plays VideoEditActivity.VideoPath. Two seek bars choose a start and an end, and the action
 * writes the video without the part between them to a new file named by
 * VideoEditActivity.createName.
 */
public class CutMiddleVideoFragment extends TrimVideoFragment {

	Data_Cut_Fragment saveCutData = new Data_Cut_Fragment();

	@Override
	void saveState(boolean playing, int position, int min, int max) {
		saveCutData.isPlayerPlaying = playing;
		saveCutData.playerCurrentPosition = position;
		saveCutData.seekBarMin = min;
		saveCutData.seekBarMax = max;
	}

	@Override
	int[] savedState() {
		return new int[] { saveCutData.isPlayerPlaying ? 1 : 0, saveCutData.playerCurrentPosition,
				saveCutData.seekBarMin, saveCutData.seekBarMax };
	}

	@Override
	int layoutId() {
		return R.layout.cut_middle_video_fragment;
	}

	@Override
	int actionId() {
		return R.id.cutButton;
	}

	@Override
	long[][] keptParts(long start, long end) {
		return new long[][] { { 0, start }, { end, duration } };
	}
}
