/*
 * Drives the recording flow under Robolectric. It covers consent through
 * InitializeRecordingActivity, settings read from shared preferences, and pause, resume and stop
 * through the notification handler activity or the broadcast receiver. It then checks that the
 * recorded segments are joined into one file. The ScreenCapture shadows supply the projection, and
 * each segment is a real clip copied to the path the shadowed MediaRecorder was given, so the
 * joined file's duration can be measured. Each test consents first and calls device.runServices()
 * before it asserts on ScreenRecordService or its recorder.
 */
package org.milelia.videocall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ScreenCapture.ShadowManager.class, ScreenCapture.ShadowProjection.class })
public class RecordingTest {
	final Device device = new Device();
	// A fresh temporary directory per test, saved as outputPath, so joinedRecording can demand
	// that exactly one file is left in it.
	File folder;

	@Before
	public void defaults() throws Exception {
		// Static fields outlive a single test in the same Robolectric run, so the service's
		// projection and the handler's paused flag are cleared here; otherwise one test's state
		// would carry into the next.
		ReflectionHelpers.setStaticField(ScreenRecordService.class, "mMediaProjection", null);
		NotificationHandlerActivity.isRecordingPaused = false;
		folder = Files.createTempDirectory("recordings").toFile();
		// Seeds every setting the recording reads, and commit() writes them before the activity
		// starts. "480x640", "30 FPS" and "4 Mbps" come back in consentRecordsWithSavedSettings as
		// 480, 640, 30 and 4000000. With countdown Off, consent records at once; tests change the
		// other values only where they need to.
		prefs().edit().putString("resolution", "480x640").putString("frameRate", "30 FPS")
				.putString("bitRate", "4 Mbps").putString("audioRecord", "On").putString("countdown", "Off")
				.putString("countdownLimit", "2 sec").putString("outputPath", folder.getPath())
				.putString("notificationStop", "On").putString("screenLockStop", "Off")
				.putString("enableTimeLimit", "Off").putString("timeLimit", "00:00:50").commit();
	}

	SharedPreferences prefs() {
		return device.app.getSharedPreferences(StartingActivity.MY_PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** The user picks Record and gives the screen-capture consent. */
	void consent() {
		Intent record = new Intent(device.app, InitializeRecordingActivity.class).putExtra("StartRecording", true);
		// setup() brings the activity up to resumed, by which point it has issued the consent
		// request that is answered below.
		Activity activity = Robolectric.buildActivity(InitializeRecordingActivity.class, record).setup().get();
		ShadowActivity shadow = shadowOf(activity);
		// Answers that request with RESULT_OK; ScreenCapture.ShadowManager turns the answer into a
		// projection, and the activity must then be finishing.
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
		assertTrue(activity.isFinishing());
	}

	ShadowMediaRecorder recorder() {
		// The recorder is read by reflection from a static field of ScreenRecordService, so call
		// this only after consent() and device.runServices() have started a recording.
		return shadowOf((MediaRecorder) ReflectionHelpers.getStaticField(ScreenRecordService.class, "mMediaRecorder"));
	}

	/** The recorder writes the segment it was told to write, as the device's would. */
	void recordSegment() throws Exception {
		// The shadowed recorder writes nothing, so a real clip is copied to its output path; the
		// joined recording is later measured as a multiple of Clips.CLIP_MS.
		Clips.copyClip(recorder().getOutputPath());
	}

	/** The label of the control notification's pause button. */
	String controlLabel() {
		// The control notification carries RemoteViews; apply() inflates them into a real view so
		// the pause button's text can be read.
		Notification control = shadowOf((NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(MyNotification.NOTIFICATION_ID);
		View view = control.contentView.apply(device.app, null);
		return ((TextView) view.findViewById(R.id.notificationPauseText)).getText().toString();
	}

	void handlerDoes(String action) {
		// In these tests "volume" toggles pause and "radio" stops. The activity is built only for
		// its effect, and runServices then lets the service act on it.
		Robolectric.buildActivity(NotificationHandlerActivity.class,
				new Intent(device.app, NotificationHandlerActivity.class).putExtra("DO", action)).setup();
		device.runServices();
	}

	void broadcast(String action, boolean paused) {
		// Calls onReceive directly instead of sending a broadcast; the callers pass PAUSED true
		// with the pause action and false with the stop action.
		new StopPauseBCR().onReceive(device.app, new Intent(device.app, StopPauseBCR.class).setAction(action)
				.putExtra("PAUSED", paused));
		device.runServices();
	}

	/** Segment names are unique to the second, as a user's taps are seconds apart. */
	static void aSecondLater() throws InterruptedException {
		// 1100 ms rather than 1000 so the clock has surely reached the next second and the next
		// segment or joined file gets a different name.
		Thread.sleep(1100);
	}

	/** The joined recording, once the segments are gone and the control notification with them. */
	File joinedRecording() {
		File[] files = folder.listFiles();
		// Exactly one file must remain: the segments were joined and removed, and the survivor is
		// the path saved as lastRecordedFilePath.
		assertEquals(1, files.length);
		assertEquals(files[0].getPath(), prefs().getString("lastRecordedFilePath", ""));
		NotificationManager notifications = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A notification under id 124563 must be posted, and the control notification must be
		// gone.
		assertNotNull(shadowOf(notifications).getNotification(124563));
		assertNull(shadowOf(notifications).getNotification(MyNotification.NOTIFICATION_ID));
		return files[0];
	}

	/** Consent with countdown Off records at once with the saved settings. */
	@Test
	public void consentRecordsWithSavedSettings() {
		consent();
		device.runServices();
		ScreenRecordService service = device.service(ScreenRecordService.class);
		assertNotNull(service);
		// The setting "480x640" becomes width 480 and height 640, "4 Mbps" becomes 4000000 and
		// audioRecord On selects the microphone.
		assertEquals(480, recorder().getVideoWidth());
		assertEquals(640, recorder().getVideoHeight());
		assertEquals(30, recorder().getVideoFrameRate());
		assertEquals(4000000, recorder().getVideoEncodingBitRate());
		assertEquals(MediaRecorder.AudioSource.MIC, recorder().getAudioSource());
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder().getState());
		// ShadowProjection stores the virtual display's width, so 480 here shows the display was
		// sized from the same setting as the recorder.
		assertEquals(480, ScreenCapture.displayWidth);
		// The service runs in the foreground under notification id 786.
		assertEquals(786, shadowOf(service).getLastForegroundNotificationId());
		assertEquals("Pause", controlLabel());
	}

	/** A recording started before any setting is saved goes into the default folder. */
	@Test
	public void recordsBeforeAnySettingIsSaved() {
		// With every setting cleared, the segment must still go into a directory named
		// Video_Call_Recorder, which must exist.
		prefs().edit().clear().commit();
		consent();
		device.runServices();
		File segment = new File(recorder().getOutputPath());
		assertEquals("Video_Call_Recorder", segment.getParentFile().getName());
		assertTrue(segment.getParentFile().isDirectory());
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder().getState());
	}

	/** The saved strings become the recorder's numbers; a time limit string becomes ms. */
	@Test
	public void settingsParsing() {
		prefs().edit().putString("resolution", "1280x720").putString("frameRate", "60 FPS")
				.putString("bitRate", "1.5 Mbps").putString("audioRecord", "Off").commit();
		consent();
		device.runServices();
		// "1280x720" gives width 720 and height 1280, while "480x640" gave 480 and 640, so in both
		// cases the smaller number is the width. "1.5 Mbps" becomes 1500000, and audio Off leaves
		// the audio source at 0.
		assertEquals(720, recorder().getVideoWidth());
		assertEquals(1280, recorder().getVideoHeight());
		assertEquals(60, recorder().getVideoFrameRate());
		assertEquals(1500000, recorder().getVideoEncodingBitRate());
		assertEquals(0, recorder().getAudioSource());
		// The expected values are one second above the plain sum: 1 min 30 s is 90000 ms, yet
		// 91000 is expected, and 1 h gives 3601000.
		assertEquals(91000, device.service(ScreenRecordService.class).String2Miliseconds("00:01:30"));
		assertEquals(3601000, device.service(ScreenRecordService.class).String2Miliseconds("1:00:00"));
	}

	/** With countdown On the overlay counts 2, 1, then the recording starts. */
	@Test
	public void countdownShowsEachSecondThenRecords() throws Exception {
		assertEquals(List.of("2", "1"), countdown("2 sec"));
	}

	/** A countdown of "0 sec" shows no number and records at once. */
	@Test
	public void countdownOfZeroRecordsAtOnce() throws Exception {
		assertEquals(List.of(), countdown("0 sec"));
	}

	/** Consents with the countdown On and returns the numbers shown before the recording. */
	List<String> countdown(String limit) throws Exception {
		prefs().edit().putString("countdown", "On").putString("countdownLimit", limit).commit();
		consent();
		device.runServices();
		TextView count = countdownWindow();
		List<String> shown = new ArrayList<>();
		// The loop polls every 20 ms on wall time, re-running the services, until
		// ScreenRecordService appears or 6 s pass.
		long deadline = System.currentTimeMillis() + 6000;
		while (device.service(ScreenRecordService.class) == null && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
			device.runServices();
			String text = count.getText().toString();
			// Keeps each new non-empty text once, so a number read on several polls counts once:
			// reads "2", "2", "1", "1" give [2, 1].
			if (!text.isEmpty() && (shown.isEmpty() || !shown.get(shown.size() - 1).equals(text))) {
				shown.add(text);
			}
		}
		// Once recording starts, the countdown service and its overlay window must both be gone.
		assertNotNull(device.service(ScreenRecordService.class));
		assertEquals(null, device.service(CountDownService.class));
		assertEquals(null, countdownWindow());
		return shown;
	}

	TextView countdownWindow() {
		// Takes the first TextView among the device's windows as the countdown overlay; returns
		// null when there is none.
		for (View window : device.windows()) {
			if (window instanceof TextView) {
				return (TextView) window;
			}
		}
		return null;
	}

	/** Pause and resume from the control notification, then stop from it. */
	@Test
	public void pauseResumeThenStopJoinsTheSegments() throws Exception {
		consent();
		device.runServices();
		recordSegment();
		handlerDoes("volume");
		// Pausing leaves the recorder in its initial state, and the button then reads Resume.
		assertEquals(ShadowMediaRecorder.STATE_INITIAL, recorder().getState());
		assertEquals("Resume", controlLabel());
		// A second passes so that the segment recorded after resume gets its own name.
		aSecondLater();
		handlerDoes("volume");
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder().getState());
		assertEquals("Pause", controlLabel());
		recordSegment();
		// Two segments now sit in the folder, one for each stretch of recording.
		assertEquals(2, folder.listFiles().length);
		aSecondLater();
		handlerDoes("radio");
		assertEquals(null, device.service(ScreenRecordService.class));
		// The joined file must last two clips, within 100 ms.
		assertEquals(2 * Clips.CLIP_MS, Clips.durationMs(joinedRecording().getPath()), 100);
	}

	/** Pause by broadcast, then stop by broadcast. */
	@Test
	public void broadcastPauseThenStopJoinsTheRecording() throws Exception {
		consent();
		device.runServices();
		recordSegment();
		// Pause with PAUSED true flips the button to Resume; no second segment is recorded, so the
		// joined file lasts one clip.
		broadcast("com.funrary.screenrecorder.ACTION_PAUSE_REC", true);
		assertEquals("Resume", controlLabel());
		aSecondLater();
		broadcast("com.funrary.screenrecorder.ACTION_STOP_REC", false);
		assertEquals(null, device.service(ScreenRecordService.class));
		assertEquals(Clips.CLIP_MS, Clips.durationMs(joinedRecording().getPath()), 100);
	}

	/** The time limit stops the recording. */
	@Test
	public void timeLimitStopsTheRecording() throws Exception {
		prefs().edit().putString("enableTimeLimit", "On").putString("timeLimit", "00:00:05").commit();
		consent();
		device.runServices();
		recordSegment();
		aSecondLater();
		// After 5 s of main-looper time the service is still running, and after 6 s it is gone.
		// This matches "00:00:05" turning into 6000 ms under the extra second asserted in
		// settingsParsing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		device.runServices();
		assertNotNull(device.service(ScreenRecordService.class));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		device.runServices();
		assertEquals(null, device.service(ScreenRecordService.class));
		assertTrue(joinedRecording().exists());
	}

	/** After the system ends the screen capture, stop still joins what was recorded. */
	@Test
	public void stopAfterTheCaptureEndedJoins() throws Exception {
		consent();
		device.runServices();
		recordSegment();
		aSecondLater();
		ScreenRecordService service = device.service(ScreenRecordService.class);
		((MediaProjection.Callback) ReflectionHelpers.getField(service, "mMediaProjectionCallback")).onStop();
		handlerDoes("radio");
		assertEquals(Clips.CLIP_MS, Clips.durationMs(joinedRecording().getPath()), 100);
	}

	/** A segment that cannot be joined, as an empty one from a failed prepare, is kept; the recording still finishes. */
	@Test
	public void unjoinableSegmentIsKept() throws Exception {
		consent();
		device.runServices();
		File segment = new File(recorder().getOutputPath());
		// Overwrites the segment with zero bytes so that it cannot be joined. The segment must
		// stay on disk, and the notification under id 124563 must still be posted.
		Files.write(segment.toPath(), new byte[0]);
		aSecondLater();
		handlerDoes("radio");
		assertTrue(segment.exists());
		NotificationManager notifications = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(notifications).getNotification(124563));
	}

	/** A countdown restarted by the system, with no intent, still starts the recording. */
	@Test
	public void restartedCountdownRecords() throws Exception {
		prefs().edit().putString("countdownLimit", "0 sec").commit();
		// Calls onStartCommand with a null intent, as the system does on a restart; countdownLimit
		// "0 sec" removes any wait.
		Robolectric.buildService(CountDownService.class).create().get().onStartCommand(null, 0, 1);
		Intent started = null;
		// The start of ScreenRecordService may come after onStartCommand returns, so this polls
		// for up to 200 × 10 ms, about 2 s.
		for (int i = 0; i < 200 && (started = shadowOf(device.app).getNextStartedService()) == null; i++) {
			Thread.sleep(10);
		}
		assertEquals(ScreenRecordService.class.getName(), started.getComponent().getClassName());
	}

	/** The screen going off stops the recording when screenLockStop is On. */
	@Test
	public void screenOffStopsTheRecording() throws Exception {
		prefs().edit().putString("screenLockStop", "On").commit();
		consent();
		device.runServices();
		recordSegment();
		aSecondLater();
		// Sent through the application, so only a receiver registered for ACTION_SCREEN_OFF hears
		// it; with screenLockStop On, the recording must stop and be joined.
		device.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		device.runServices();
		assertEquals(null, device.service(ScreenRecordService.class));
		assertTrue(joinedRecording().exists());
	}

	/** The finished notification's play, share, trim and delete, also with no resolution saved. */
	@Test
	public void finishedNotificationActions() throws Exception {
		// A clip under a fixed name in the test folder, saved as the last recording; resolution is
		// removed to cover the actions with no resolution saved.
		String path = Clips.copyClip(folder.getPath() + "/VID2026_01_01_00_00_00.mp4").getPath();
		prefs().edit().remove("resolution").putString("lastRecordedFilePath", path).commit();
		NotificationBC receiver = new NotificationBC();

		receiver.onReceive(device.app, new Intent("com.funrary.screenrecorder.ACTION_PLAY"));
		Intent play = shadowOf(device.app).getNextStartedActivity();
		// Play opens ACTION_VIEW on the file's Uri.
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(Uri.fromFile(new File(path)), play.getData());

		receiver.onReceive(device.app, new Intent("com.funrary.screenrecorder.ACTION_SHARE"));
		Intent share = shadowOf(device.app).getNextStartedActivity();
		assertEquals(AfterRecordingActivity.class.getName(), share.getComponent().getClassName());
		// Share goes through AfterRecordingActivity, which opens a chooser around a send intent
		// whose stream is the file, and then finishes.
		Activity after = Robolectric.buildActivity(AfterRecordingActivity.class, share).setup().get();
		Intent chooser = shadowOf(after).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(path, send.getParcelableExtra(Intent.EXTRA_STREAM).toString().replace("file://", ""));
		assertTrue(after.isFinishing());

		receiver.onReceive(device.app, new Intent("com.funrary.screenrecorder.ACTION_TRIM"));
		Intent edit = shadowOf(device.app).getNextStartedActivity();
		assertEquals(VideoEditActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(path, edit.getStringExtra("VideoPath"));
		// Trim opens VideoEditActivity with the path, and a file with "_edited(0)" added to the
		// name must now exist beside the original.
		assertTrue(new File(folder, "VID2026_01_01_00_00_00_edited(0).mp4").exists());

		receiver.onReceive(device.app, new Intent("com.funrary.screenrecorder.ACTION_DELETE"));
		// Delete removes the file and confirms it with a toast.
		assertFalse(new File(path).exists());
		assertEquals("Video file deleted!", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}
}
