package org.milelia.videocall;

/**
 * Trim screen state; both seek bar positions start at 0 until set.
 */
public class Data_Trim_Fragment {
	public boolean isPlayerPlaying = false;				// Whether the video is playing
	public int playerCurrentPosition = 0;					// Video Player Play Position
	public int seekBarMin = 0;								// First Seekbar Position
	public int seekBarMax = 0;								// Second Seekbar Position
	public boolean isProgressDialogueShowing = false;		// Whether the progress dialogue is showing
}
