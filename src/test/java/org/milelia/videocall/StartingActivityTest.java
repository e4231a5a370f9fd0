/*
 * Tests the launch screen's first run and later launches. On first run the overlay permission is
 * asked first, then the runtime permissions. Only once storage is granted are the defaults
 * written, the output folder made and ChatHeadService started. Results are fed back by hand,
 * through the activity's shadow and through onRequestPermissionsResult with request code 100.
 * Later launches are checked for what they do with a running recording and with a saved
 * external-storage choice.
 */
package org.milelia.videocall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Environment;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartingActivityTest {
	final Device device = new Device();

	SharedPreferences prefs() {
		return device.app.getSharedPreferences(StartingActivity.MY_PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Registers one back-facing camera at index 0. With it, the default resolution is "480x640";
	 * without it, the launch saves "320x470".
	 */
	static void giveBackCamera() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, info);
	}

	/** The overlay grant, then the runtime permissions, then defaults and the chat head. */
	@Test
	public void firstLaunchAsksPermissionsWritesDefaultsAndStartsChatHead() {
		giveBackCamera();
		// No overlay grant yet, so the launch must ask for it before anything else.
		ShadowSettings.setCanDrawOverlays(false);
		Activity activity = Robolectric.buildActivity(StartingActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(activity);
		ShadowActivity.IntentForResult overlayRequest = shadow.getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlayRequest.intent.getAction());

		// The grant is in place before the result is delivered.
		ShadowSettings.setCanDrawOverlays(true);
		shadow.receiveResult(overlayRequest.intent, Activity.RESULT_OK, null);
		String[] asked = shadow.getLastRequestedPermission().requestedPermissions;
		assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked[0]);
		// Three permissions are requested, READ_EXTERNAL_STORAGE first.
		assertEquals(3, asked.length);

		shadowOf(device.app).grantPermissions(asked);
		// Grants all three through the shadow and reports them with the same request code.
		activity.onRequestPermissionsResult(100, asked, new int[] { PackageManager.PERMISSION_GRANTED,
				PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });

		SharedPreferences prefs = prefs();
		assertEquals("480x640", prefs.getString("resolution", null));
		assertEquals("5 sec", prefs.getString("countdownLimit", null));
		assertEquals("Android Nation", prefs.getString("textFont", null));
		// The default output folder is named Video_Call_Recorder and must exist once the defaults
		// are written.
		File folder = new File(prefs.getString("outputPath", ""));
		assertEquals("Video_Call_Recorder", folder.getName());
		assertTrue(folder.isDirectory());
		assertEquals(ChatHeadService.class.getName(),
				shadowOf(device.app).getNextStartedService().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	/** Storage granted before, and no camera: still asked, and the screen's size is saved. */
	@Test
	public void storageGrantedBeforeAndNoCamera() {
		ShadowSettings.setCanDrawOverlays(false);
		// Storage is granted in advance, yet the request still comes, and a denied second
		// permission does not stop the defaults.
		shadowOf(device.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		Activity activity = Robolectric.buildActivity(StartingActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(activity);
		ShadowSettings.setCanDrawOverlays(true);
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		String[] asked = shadow.getLastRequestedPermission().requestedPermissions;
		activity.onRequestPermissionsResult(100, asked, new int[] { PackageManager.PERMISSION_GRANTED,
				PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED });
		// No camera is registered, so "320x470" is saved instead of "480x640".
		assertEquals("320x470", prefs().getString("resolution", null));
		assertTrue(activity.isFinishing());
	}

	/** A refused storage grant tells the user and starts nothing. */
	@Test
	public void refusedPermissionsStartNothing() {
		ShadowSettings.setCanDrawOverlays(true);
		// Only built, not set up, so the permission result is the only thing the activity handles.
		Activity activity = Robolectric.buildActivity(StartingActivity.class).get();
		activity.onRequestPermissionsResult(100, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_DENIED });
		// A denied storage grant leaves no service started and no defaults written.
		assertEquals(null, shadowOf(device.app).getNextStartedService());
		assertEquals(null, prefs().getString("resolution", null));
	}

	/** Launching while recording stops the recording and brings the head back. */
	@Test
	public void launchWhileRecordingStopsIt() {
		ShadowSettings.setCanDrawOverlays(true);
		// ScreenRecordService is put in device.running and published before launch, so the launch
		// sees it as running.
		device.running.put(ScreenRecordService.class, Robolectric.buildService(ScreenRecordService.class));
		device.publish();
		Robolectric.buildActivity(StartingActivity.class).setup();
		// The launch must stop ScreenRecordService and then start ChatHeadService.
		assertEquals(ScreenRecordService.class.getName(),
				shadowOf(device.app).getNextStoppedService().getComponent().getClassName());
		assertEquals(ChatHeadService.class.getName(),
				shadowOf(device.app).getNextStartedService().getComponent().getClassName());
	}

	/** A later launch with "External Storage" saved, on a device whose storage is mounted. */
	void launchWithExternalStorage(boolean removable) {
		ShadowSettings.setCanDrawOverlays(true);
		prefs().edit().putString("resolution", "480x640").putString("selectedStorage", "External Storage")
				.putString("outputPath", "/mnt/sdcard2/Videos").putString("textOverlay", "On")
				.putString("logoOverlay", "Off").commit();
		// External storage is reported as mounted; removable decides whether it counts as a card.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStorageRemovable(Environment.getExternalStorageDirectory(), removable);
		Robolectric.buildActivity(StartingActivity.class).setup();
	}

	/** "External Storage" without a removable volume falls back to internal storage. */
	@Test
	public void externalStorageWithoutCardFallsBackToInternal() {
		launchWithExternalStorage(false);
		// Without a removable volume the choice falls back to internal storage and the default
		// folder. The first service started is OverlayTextService, as textOverlay is On.
		assertEquals("Internal Storage", prefs().getString("selectedStorage", ""));
		assertEquals("Video_Call_Recorder", new File(prefs().getString("outputPath", "")).getName());
		assertEquals(OverlayTextService.class.getName(),
				shadowOf(device.app).getNextStartedService().getComponent().getClassName());
	}

	/** With a removable card mounted the external choice stays. */
	@Test
	public void externalStorageWithCardStays() {
		launchWithExternalStorage(true);
		assertEquals("External Storage", prefs().getString("selectedStorage", ""));
		// With a card, both the external choice and its path are kept.
		assertEquals("/mnt/sdcard2/Videos", prefs().getString("outputPath", ""));
	}
}
