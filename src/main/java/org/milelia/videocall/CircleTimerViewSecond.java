package org.milelia.videocall;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The countdown dial: a full turn reads 60 seconds, each second being 60 units of the time, and
 * the time shows as the seconds Settings.formatString makes of it.
 */
public class CircleTimerViewSecond extends CircleTimerView {

	public CircleTimerViewSecond(Context context) {
		super(context);
	}

	public CircleTimerViewSecond(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public String formatTime(int time) {
		int seconds = time == FULL_TURN ? 60 : (time % FULL_TURN) / 60;
		return seconds + " sec";
	}

	/** Snaps to whole seconds. */
	@Override
	protected int timeAt(float x, float y) {
		return Math.round(super.timeAt(x, y) / 60f) * 60;
	}
}
