package org.milelia.videocall;

/**
 * Frame screen state; holds only the player position, starting at 0.
 */
public class Data_Frame_Fragment {
	public int playerCurrentPosition = 0;					// Video Player Play Position
}
