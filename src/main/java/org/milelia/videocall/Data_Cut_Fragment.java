package org.milelia.videocall;

/**
 * Cut screen state; seekBarMin and seekBarMax stay 0 until the screen sets them.
 */
public class Data_Cut_Fragment {
	public boolean isPlayerPlaying = false;				// Whether the video is playing
	public int playerCurrentPosition = 0;					// Video Player Play Position
	public int seekBarMin = 0;								// First Sprite Position
	public int seekBarMax = 0;								// Second sprite Position
	public boolean isProgressDialogueShowing = false;		// Whether the progress dialogue is showing
	public boolean isProgressShowing = false;
}
