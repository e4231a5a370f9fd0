/*
 * Tests the Settings screen, the stop-options screen, the dial views and the credits screen. Each
 * test clicks rows, picks dialog items or drags dials, then reads back the saved preferences,
 * toasts and started intents. Every test starts from the same saved preferences. Most saved values
 * are checked only after the screen is left, since that is when the tests expect them saved. The
 * helpers click and choose drain the main looper after acting, so any dialog they cause is open
 * before the next step.
 */
package org.milelia.videocall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	SharedPreferences prefs;

	@Before
	public void defaults() {
		// Reuses StartingActivityTest's helper to register one back-facing camera.
		StartingActivityTest.giveBackCamera();
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences(StartingActivity.MY_PREFS_NAME, Context.MODE_PRIVATE);
		// outputPath "/old" is what the storage row shows until a new folder is saved; countdown
		// On with "5 sec" is the state the timer steps start from.
		prefs.edit().putString("resolution", "480x640").putString("frameRate", "30 FPS").putString("bitRate", "4 Mbps")
				.putString("orientation", "Portrait").putString("audioRecord", "On").putString("visualFeedback", "Off")
				.putString("countdown", "On").putString("countdownLimit", "5 sec").putString("outputPath", "/old")
				.putString("selectedStorage", "Internal Storage").putString("notificationStop", "On")
				.putString("screenLockStop", "Off").putString("enableTimeLimit", "Off").putString("timeLimit", "00:00:50")
				.putString("textOverlay", "Off").putString("logoOverlay", "Off").commit();
	}

	static void idle() {
		// Runs every task queued on the main looper, such as posted clicks and dialog shows.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void click(Activity activity, int id) {
		((View) activity.findViewById(id).getParent()).performClick();
		idle();
	}

	static void choose(int item) {
		// Clicks an item of the newest AlertDialog by its position in the list.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
	}

	/** A finger put on the dial at the angle (clockwise from the top), then lifted. */
	static void drag(CircleTimerView dial, double degrees) {
		// Angle 0 is the top and angles grow clockwise: on a 200-wide dial r is 100, so 90° gives
		// (200, 100) and 270° gives (0, 100). The finger goes down at the top, (r, 0).
		float r = dial.getWidth() / 2f;
		float x = r + (float) (r * Math.sin(Math.toRadians(degrees)));
		float y = r - (float) (r * Math.cos(Math.toRadians(degrees)));
		long now = SystemClock.uptimeMillis();
		dial.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, r, 0, 0));
		dial.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0));
		dial.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Drags the dial of the open dialog, then presses its OK. */
	static void dialOk(double degrees) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dial is found under R.id.ctv in the latest dialog; the OK button applies its value.
		CircleTimerView dial = dialog.findViewById(R.id.ctv);
		drag(dial, degrees);
		dialog.findViewById(R.id.ok).performClick();
	}

	/** Every dialog and switch is saved once the screen is left. */
	@Test
	public void choicesAreSavedWhenLeaving() {
		ActivityController<Settings> screen = Robolectric.buildActivity(Settings.class).setup();
		Activity settings = screen.get();
		// The row shows "640x480" for the saved "480x640", the two numbers in the other order.
		assertEquals("640x480", ((TextView) settings.findViewById(R.id.resolution)).getText().toString());
		click(settings, R.id.resolution);
		// Resolution item 0 is saved as "320x240", frame item 4 as "60 FPS", bit rate item 1 as
		// "1.5 Mbps" and orientation item 1 as "Landscape".
		choose(0);
		click(settings, R.id.frame);
		choose(4);
		click(settings, R.id.bit_rate);
		choose(1);
		click(settings, R.id.videoOrientation);
		choose(1);
		// The mic and visual-feedback switches toggle, On to Off and Off to On.
		click(settings, R.id.mic);
		click(settings, R.id.visualfeedback);
		// The first click turns the countdown Off and hides its row; the second turns it back On
		// so the dial can be set.
		click(settings, R.id.timer_option);
		assertEquals(View.GONE, settings.findViewById(R.id.settimer_layout).getVisibility());
		click(settings, R.id.timer_option);
		click(settings, R.id.set_timer);
		// 90° on this dial saves "15 sec", which is already in the preferences before the screen
		// is left.
		dialOk(90);
		assertEquals("15 sec", prefs.getString("countdownLimit", ""));
		// The preferences below are read only after back and a full teardown of the screen.
		settings.onBackPressed();
		screen.pause().stop().destroy();
		assertEquals("320x240", prefs.getString("resolution", ""));
		assertEquals("60 FPS", prefs.getString("frameRate", ""));
		assertEquals("1.5 Mbps", prefs.getString("bitRate", ""));
		assertEquals("Landscape", prefs.getString("orientation", ""));
		assertEquals("Off", prefs.getString("audioRecord", ""));
		assertEquals("On", prefs.getString("visualFeedback", ""));
		assertEquals("On", prefs.getString("countdown", ""));
		assertEquals("15 sec", prefs.getString("countdownLimit", ""));
		// Leaving also starts ChatHeadService.
		assertEquals(ChatHeadService.class.getName(),
				shadowOf(settings).getNextStartedService().getComponent().getClassName());
	}

	/** Settings' rows open the stop options and the overlay screens. */
	@Test
	public void rowsOpenStopOptionsAndOverlays() {
		int[] rows = { R.id.stop_option_text, R.id.overlay_text };
		Class<?>[] screens = { StopOptionsActivity.class, RecordingOverlayActivity.class };
		for (int i = 0; i < rows.length; i++) {
			// A fresh Settings for each row, so getNextStartedActivity sees only that row's start.
			Activity settings = Robolectric.buildActivity(Settings.class).setup().get();
			click(settings, rows[i]);
			assertEquals(screens[i].getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		}
	}

	/** The folder picker goes into a folder and its OK saves it; no card keeps the old folder. */
	@Test
	public void storagePickerSavesTheChosenFolder() {
		File movies = new File(Environment.getExternalStorageDirectory(), "Movies");
		// Creates Movies/Calls under external storage so the picker has folders to enter.
		new File(movies, "Calls").mkdirs();
		ActivityController<Settings> screen = Robolectric.buildActivity(Settings.class).setup();
		Activity settings = screen.get();
		click(settings, R.id.storage);
		// Item 1 is the external choice. With no removable card, the warning's OK with its box
		// ticked only shows a toast, and the row keeps "/old".
		choose(1);
		Dialog warning = ShadowDialog.getLatestDialog();
		((CheckBox) warning.findViewById(R.id.checkBox)).setChecked(true);
		warning.findViewById(R.id.ok).performClick();
		assertEquals("Insert Removable SD Card!", ShadowToast.getTextOfLatestToast());
		assertEquals("/old", ((TextView) settings.findViewById(R.id.storage)).getText().toString());

		click(settings, R.id.storage);
		// Item 0 is internal storage and opens the folder picker.
		choose(0);
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		ListView folders = findList(picker.getWindow().getDecorView());
		// Into Movies, into Calls, then ".." back up, so OK must save Movies and not Calls.
		open(folders, "Movies");
		open(folders, "Calls");
		open(folders, "..");
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		screen.pause().stop().destroy();
		assertEquals(movies.getPath(), prefs.getString("outputPath", ""));
		assertEquals("Internal Storage", prefs.getString("selectedStorage", ""));
	}

	/**
	 * Depth-first search of the dialog's views for the first ListView; returns null if there is
	 * none.
	 */
	static ListView findList(View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static void open(ListView folders, String name) {
		// Clicks the entry whose adapter item equals the name, as the list would; a name that is
		// not listed fails the test.
		for (int i = 0; i < folders.getAdapter().getCount(); i++) {
			if (folders.getAdapter().getItem(i).equals(name)) {
				folders.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no folder " + name);
	}

	/** At least one stop switch stays on; the time-limit dial saves hh:mm:ss. */
	@Test
	public void stopOptionsKeepOneOnAndSaveTheLimit() {
		Activity stop = Robolectric.buildActivity(StopOptionsActivity.class).setup().get();
		// Turning off the only stop option is refused with a toast, and the switch stays on.
		click(stop, R.id.notification);
		assertEquals("Atleast one option should be On", ShadowToast.getTextOfLatestToast());
		assertTrue(((Switch) stop.findViewById(R.id.notification)).isChecked());
		// Enabling the time limit shows its row and makes a second option On, so the notification
		// switch may then go off.
		click(stop, R.id.enable);
		assertEquals(View.VISIBLE, stop.findViewById(R.id.settimelimit_layout).getVisibility());
		click(stop, R.id.notification);
		// Clears the earlier toast so the next check can pass only on a new one.
		ShadowToast.reset();
		click(stop, R.id.enable);
		assertEquals("Atleast one option should be On", ShadowToast.getTextOfLatestToast());
		click(stop, R.id.set_time);
		// 90° on the time dial is shown as "00:15:00".
		dialOk(90);
		assertEquals("00:15:00", ((TextView) stop.findViewById(R.id.set_time)).getText().toString());
		// Back saves the three stop settings and starts Settings.
		stop.onBackPressed();
		assertEquals("Off", prefs.getString("notificationStop", ""));
		assertEquals("On", prefs.getString("enableTimeLimit", ""));
		assertEquals("00:15:00", prefs.getString("timeLimit", ""));
		assertEquals(Settings.class.getName(), shadowOf(stop).getNextStartedActivity().getComponent().getClassName());
	}

	/** With no limit saved the dial opens at the screen's 00:00:50; leaving ends no screen early. */
	@Test
	public void stopOptionsWithNoSavedLimit() {
		prefs.edit().remove("timeLimit").commit();
		// After back, this list must hold no onActivityDestroyed entry.
		List<String> lifecycle = new Device().lifecycle();
		Activity stop = Robolectric.buildActivity(StopOptionsActivity.class).setup().get();
		click(stop, R.id.set_time);
		// 50 matches the screen's "00:00:50" default.
		assertEquals(50, ((CircleTimerView) ShadowDialog.getLatestDialog().findViewById(R.id.ctv)).getCurrentTime());
		stop.onBackPressed();
		// Back saves that default although it was never changed.
		assertEquals("00:00:50", prefs.getString("timeLimit", ""));
		assertFalse(lifecycle.contains("onActivityDestroyed"));
	}

	/** The dials: the angle sets the value, the listener hears it, each view shows it its way. */
	@Test
	public void dialsSetTheirValueFromTheAngle() {
		CircleTimerView dial = new CircleTimerView(RuntimeEnvironment.getApplication());
		CircleTimerViewSecond seconds = new CircleTimerViewSecond(RuntimeEnvironment.getApplication());
		final List<String> heard = new ArrayList<>();
		dial.setCircleTimerListener(new CircleTimerView.CircleTimerListener() {
			public void onTimerStop() {}
			public void onTimerStart(int time) {}
			public void onTimerPause(int time) {}
			public void onTimerTimingValueChanged(int time) {}
			public void onTimerSetValueChange(int time) { heard.add("change " + time); }
			public void onTimerSetValueChanged(int time) { heard.add("changed " + time); }
		});
		// Layout at 200×200 gives drag() a width to work from, r = 100; an unlaid view has width
		// 0.
		dial.layout(0, 0, 200, 200);
		seconds.layout(0, 0, 200, 200);
		// 270° gives 2700 on this dial, formatted as 45 minutes. The listener hears 0 on the touch
		// at the top, 2700 while moving, and the final 2700 on release.
		drag(dial, 270);
		assertEquals(2700, dial.getCurrentTime());
		assertEquals(List.of("change 0", "change 2700", "changed 2700"), heard);
		assertEquals("00:45:00", dial.formatTime(dial.getCurrentTime()));
		// On the seconds dial 31° gives 300, shown as "5 sec"; 3600 is shown as "60 sec". In both
		// cases the shown number is the value divided by 60.
		drag(seconds, 31);
		assertEquals(300, seconds.getCurrentTime());
		assertEquals("5 sec", seconds.formatTime(seconds.getCurrentTime()));
		assertEquals("60 sec", seconds.formatTime(3600));
	}

	/** A tap on "More" opens the credits, whose text has two links; back returns to Settings. */
	@Test
	public void creditsShowTwoLinks() {
		Activity settings = Robolectric.buildActivity(Settings.class).setup().get();
		ArrayList<View> more = new ArrayList<>();
		View window = settings.getWindow().getDecorView();
		// Finds the "More" view by its text and taps one pixel inside its top-left corner through
		// the window, as a finger would.
		window.findViewsWithText(more, "More", View.FIND_VIEWS_WITH_TEXT);
		int[] at = new int[2];
		more.get(0).getLocationInWindow(at);
		long now = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 1, at[1] + 1, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, at[0] + 1, at[1] + 1, 0));
		idle();
		// The tap opens a popup window; its credit button must start Icon_Credits and finish
		// Settings.
		shadowOf(settings.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.creditBtn)
				.performClick();
		Intent credits = shadowOf(settings).getNextStartedActivity();
		assertEquals(Icon_Credits.class.getName(), credits.getComponent().getClassName());
		assertTrue(settings.isFinishing());
		Activity creditsScreen = Robolectric.buildActivity(Icon_Credits.class, credits).setup().get();
		TextView text = creditsScreen.findViewById(R.id.credits_info);
		// The credits text must hold exactly two ClickableSpans, and clicking each one starts a
		// view of its link.
		ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
		assertEquals(2, links.length);
		links[0].onClick(text);
		assertEquals("http://www.flaticon.com", shadowOf(creditsScreen).getNextStartedActivity().getDataString());
		links[1].onClick(text);
		assertEquals("https://creativecommons.org/licenses/by-nc/3.0/us/",
				shadowOf(creditsScreen).getNextStartedActivity().getDataString());
		// OK returns to Settings.
		creditsScreen.findViewById(R.id.ok).performClick();
		assertEquals(Settings.class.getName(), shadowOf(creditsScreen).getNextStartedActivity().getComponent().getClassName());
	}
}
