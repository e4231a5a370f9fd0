/*
 * Checks the floating chat head under Robolectric. Device stands in for the system, so starting
 * the service adds the head's window to the window manager's list. startHead starts the service
 * and returns that single window, and touch sends synthetic events to the head, so each test is a
 * sequence of taps, drags and menu clicks. startHead asserts exactly one window, so it must be
 * called only when no head is showing, or on purpose to check that a repeat start adds none.
 */
package org.milelia.videocall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatHeadServiceTest {
	/**
	 * JUnit makes a new test instance per test method, so each test gets its own Device and its
	 * own record of running services.
	 */
	final Device device = new Device();

	/**
	 * Starts the head through Device, since Robolectric alone would only record the start and
	 * never create the service.
	 */
	View startHead() {
		device.app.startService(new Intent(device.app, ChatHeadService.class));
		device.runServices();
		assertEquals(1, device.windows().size());
		return device.windows().get(0);
	}

	static void touch(View view, int action, float x, float y) {
		// Down time and event time are both now, coordinates are in the head view's own space, and
		// meta state is 0.
		MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
		// Events go to the chatHead child, not the window root, because that child is the view the
		// test expects to react to touches.
		view.findViewById(R.id.chatHead).dispatchTouchEvent(event);
	}

	/** Each menu choice opens its screen and removes the head; Close only removes it. */
	@Test
	public void menuChoicesOpenTheirScreensAndRemoveTheHead() {
		int[] choices = { R.id.menuRecord, R.id.menuGallery, R.id.menuSettings, R.id.menuClose };
		Class<?>[] screens = { InitializeRecordingActivity.class, GalleryViewActivity.class, Settings.class, null };
		// Each pass starts a fresh head, because the previous choice removed it and the window
		// count is checked as zero at the end of every pass.
		for (int i = 0; i < choices.length; i++) {
			View head = startHead();
			View menu = head.findViewById(R.id.chatHeadMenu);
			assertEquals(View.GONE, menu.getVisibility());
			// A down and an up at the same point, with no move between them, count as a tap, which
			// opens the menu.
			touch(head, MotionEvent.ACTION_DOWN, 10, 10);
			touch(head, MotionEvent.ACTION_UP, 10, 10);
			assertEquals(View.VISIBLE, menu.getVisibility());
			head.findViewById(choices[i]).performClick();
			// This is null when the choice started no activity, which is what Close expects.
			Intent started = shadowOf(device.app).getNextStartedActivity();
			if (screens[i] == null) {
				assertNull(started);
			} else {
				assertEquals(screens[i].getName(), started.getComponent().getClassName());
				// The head lives in a service rather than an activity, so any screen it opens must
				// ask for a new task.
				assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
				// Only the record choice should pass StartRecording as true; the other screens get
				// false or no extra.
				assertEquals(screens[i] == InitializeRecordingActivity.class,
						started.getBooleanExtra("StartRecording", false));
			}
			// Runs services again so the stop that the choice requested is carried out and the
			// head's window goes away.
			device.runServices();
			assertEquals(0, device.windows().size());
		}
	}

	/** A drag moves the head without opening the menu; a second start adds no second head. */
	@Test
	public void dragMovesHeadAndSecondStartAddsNoHead() {
		View head = startHead();
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) head.getLayoutParams();
		int x = params.x, y = params.y;
		touch(head, MotionEvent.ACTION_DOWN, 10, 10);
		// The move is 100 right and 50 down from the down point, and the window is expected to
		// shift by that same delta.
		touch(head, MotionEvent.ACTION_MOVE, 110, 60);
		touch(head, MotionEvent.ACTION_UP, 110, 60);
		assertEquals(x + 100, params.x);
		assertEquals(y + 50, params.y);
		assertEquals(View.GONE, head.findViewById(R.id.chatHeadMenu).getVisibility());
		// A second start while the head is still shown must leave one window, which startHead's
		// count check verifies.
		startHead();
	}
}
