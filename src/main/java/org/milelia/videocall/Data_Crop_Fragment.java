package org.milelia.videocall;

/**
 * Crop screen state; starts at position 0 with no progress shown.
 */
public class Data_Crop_Fragment {
	public int playerCurrentPosition = 0;					// Video Player Play Position
	public boolean isProgressShowing = false;				// Whether the progress dialogue is showing
}
