/*
 * Builds the launch screen under Robolectric with a back camera and overlay drawing denied,
 * answers the activity it starts for a result with RESULT_OK once the overlay is granted, then
 * grants every requested permission and idles the main looper before printing. Each answer is
 * given only after the state it reflects is set, and every read comes after the looper has run
 * what was posted.
 */
package org.milelia.videocall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSettings;

import java.util.Map;
import java.util.TreeMap;

/**
 * Starts the app as its launcher does, under Robolectric, its host. This example plays only the
 * user's and the device's part: a back camera, the overlay grant and the runtime permissions.
 * Then it prints what the app did.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void launch() {
		Camera.CameraInfo camera = new Camera.CameraInfo();
		camera.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// Registers camera id 0 as a back camera, so Camera lookups under Robolectric find one.
		ShadowCamera.addCameraInfo(0, camera);
		ShadowSettings.setCanDrawOverlays(false);

		// setup() runs create, start, post-create, resume and visible in turn.
		Activity app = Robolectric.buildActivity(StartingActivity.class).setup().get();
		ShadowActivity screen = shadowOf(app);
		// Returns null, failing the next line, if the launch started no activity for a result.
		Intent asked = screen.getNextStartedActivityForResult().intent;
		System.out.println("The app asks for: " + asked.getAction());

		ShadowSettings.setCanDrawOverlays(true);
		screen.receiveResult(asked, Activity.RESULT_OK, null);
		String[] permissions = screen.getLastRequestedPermission().requestedPermissions;
		System.out.println("The app asks for: " + String.join(", ", permissions));
		// The result callback alone changes no grant; granting here makes later permission checks
		// pass.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
		int[] granted = new int[permissions.length];
		java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
		app.onRequestPermissionsResult(100, permissions, granted);
		shadowOf(Looper.getMainLooper()).idle();

		// TreeMap orders the keys, so the printout is the same on every run.
		Map<String, ?> settings = new TreeMap<>(RuntimeEnvironment.getApplication()
				.getSharedPreferences(StartingActivity.MY_PREFS_NAME, Context.MODE_PRIVATE).getAll());
		System.out.println("Settings written:");
		for (Map.Entry<String, ?> setting : settings.entrySet()) {
			System.out.println("  " + setting.getKey() + " = " + setting.getValue());
		}
		Intent service = screen.getNextStartedService();
		System.out.println("Service started: " + service.getComponent().getClassName());
		System.out.println("Launcher screen finished: " + app.isFinishing());
	}
}
