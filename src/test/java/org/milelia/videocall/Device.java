/*
 * Services are driven by runServices, which turns the start and stop intents Robolectric recorded
 * into real create, start-command and destroy calls. The running map holds one controller per
 * service class in creation order. publish copies that map into ActivityManager's running-services
 * list after each create or destroy, so app code that checks whether a service runs sees the same
 * state. Tests call runServices after any action that may start or stop a service, and read
 * windows and lifecycle to see what the app did.
 */
package org.milelia.videocall;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the system's part for the app's services under Robolectric, which only records
 * startService and stopService: it creates, starts and destroys them as Android would and keeps
 * ActivityManager's list of running services.
 */
final class Device {
	/**
	 * This is the Robolectric application for the current test, and every shadow read below is
	 * tied to it.
	 */
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * LinkedHashMap keeps creation order, so publish lists services in the order they were first
	 * created.
	 */
	final Map<Class<?>, ServiceController<? extends Service>> running = new LinkedHashMap<>();

	/**
	 * Loops until a whole pass changes nothing, because create, start and destroy calls can start
	 * or stop more services or post work. Each pass runs the main looper, then stop requests, then
	 * start requests, then services that called stopSelf. For example, if A's onStartCommand
	 * starts B, B's intent is already recorded, so pass 1 creates A and then B, and pass 2 finds
	 * nothing and ends.
	 */
	@SuppressWarnings("unchecked")
	void runServices() {
		ShadowApplication shadow = shadowOf(app);
		boolean changed = true;
		while (changed) {
			changed = false;
			// Runs posted main-thread work first, so any starts or stops it makes are handled in
			// this same pass.
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent;
			// Stops are handled before starts, so a stop and a start of the same service seen in
			// one pass leave a newly created instance.
			while ((intent = shadow.getNextStoppedService()) != null) {
				changed |= destroy(type(intent));
			}
			while ((intent = shadow.getNextStartedService()) != null) {
				Class<? extends Service> type = (Class<? extends Service>) type(intent);
				ServiceController<? extends Service> controller = running.get(type);
				// Only the first start of a class creates it, as on a device; later starts reuse
				// the instance and only deliver onStartCommand again.
				if (controller == null) {
					controller = Robolectric.buildService(type, intent).create();
					running.put(type, controller);
					publish();
				}
				// Every start is delivered with flags 0 and start id 1; the id does not count up
				// across starts.
				controller.withIntent(intent).startCommand(0, 1);
				changed = true;
			}
			// Copies the keys because destroy removes entries from running during the walk.
			for (Class<?> type : new ArrayList<>(running.keySet())) {
				if (shadowOf(running.get(type).get()).isStoppedBySelf()) {
					changed |= destroy(type);
				}
			}
		}
	}

	/**
	 * Returns the live instance of a running service, or null when that class is not running.
	 */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> controller = running.get(type);
		return controller == null ? null : (T) controller.get();
	}

	/**
	 * Returns false for a class that is not running, so runServices counts no change. Tests also
	 * call it directly to destroy a service without any stop request.
	 */
	boolean destroy(Class<?> type) {
		ServiceController<? extends Service> controller = running.remove(type);
		if (controller == null) {
			return false;
		}
		controller.destroy();
		publish();
		return true;
	}

	/** The names of the activity lifecycle calls that the app hears from now on. */
	List<String> lifecycle() {
		List<String> calls = new ArrayList<>();
		// The proxy answers every callback by adding its method name, so only calls made after
		// registration are recorded in the returned list.
		app.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { Application.ActivityLifecycleCallbacks.class },
				(proxy, method, args) -> calls.add(method.getName())));
		return calls;
	}

	/** Windows the app has added over other apps. */
	List<View> windows() {
		// The shadow's list holds the views the app added through the window manager and has not
		// removed.
		return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	/**
	 * Rebuilds the whole list from running on every call, so it always matches the map.
	 */
	void publish() {
		List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
		for (Class<?> type : running.keySet()) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(app, type);
			list.add(info);
		}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(list);
	}

	/**
	 * The class comes from the intent's explicit component, and a name that cannot be loaded fails
	 * the test.
	 */
	private Class<?> type(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
