package org.milelia.videocall;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A dial for picking a time. Dragging round it sets the time from the angle, measured clockwise
 * from the top, one full turn being 3600. It shows the time as hh:mm:ss, with a hint text below.
 */
public class CircleTimerView extends View {

	public interface CircleTimerListener {
		void onTimerStop();

		void onTimerStart(int time);

		void onTimerPause(int time);

		void onTimerTimingValueChanged(int time);

		/** Reported while the finger moves round the dial. */
		void onTimerSetValueChange(int time);

		/** Reported when the finger lifts. */
		void onTimerSetValueChanged(int time);
	}

	protected static final int FULL_TURN = 3600;
	private int currentTime = 0;
	private String hintText = "";
	private CircleTimerListener listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF ring = new RectF();

	public CircleTimerView(Context context) {
		super(context);
	}

	public CircleTimerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCircleTimerListener(CircleTimerListener listener) {
		this.listener = listener;
	}

	public void setCurrentTime(int time) {
		currentTime = time;
		invalidate();
	}

	public int getCurrentTime() {
		return currentTime;
	}

	public void setHintText(String hintText) {
		this.hintText = hintText;
		invalidate();
	}

	/** The time as the dial shows it. */
	public String formatTime(int time) {
		return String.format("%02d:%02d:%02d", time / 3600, (time % 3600) / 60, time % 60);
	}

	/** The time for a point of the dial, from its angle clockwise from the top. */
	protected int timeAt(float x, float y) {
		double angle = Math.toDegrees(Math.atan2(x - getWidth() / 2f, getHeight() / 2f - y));
		if (angle < 0) {
			angle += 360;
		}
		return (int) Math.round(angle / 360 * FULL_TURN);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				currentTime = timeAt(event.getX(), event.getY());
				if (listener != null) {
					listener.onTimerSetValueChange(currentTime);
				}
				invalidate();
				return true;
			case MotionEvent.ACTION_UP:
				if (listener != null) {
					listener.onTimerSetValueChanged(currentTime);
				}
				return true;
			default:
				return false;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		float radius = Math.min(cx, cy) * 0.8f;
		ring.set(cx - radius, cy - radius, cx + radius, cy + radius);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(radius / 8);
		paint.setColor(Color.LTGRAY);
		canvas.drawCircle(cx, cy, radius, paint);
		float sweep = currentTime >= FULL_TURN ? 360 : currentTime * 360f / FULL_TURN;
		paint.setColor(Color.parseColor("#2c96a9"));
		canvas.drawArc(ring, -90, sweep, false, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(Color.BLACK);
		paint.setTextSize(radius / 3);
		canvas.drawText(formatTime(currentTime), cx, cy, paint);
		paint.setTextSize(radius / 7);
		paint.setColor(Color.DKGRAY);
		canvas.drawText(hintText, cx, cy + radius / 3, paint);
	}
}
