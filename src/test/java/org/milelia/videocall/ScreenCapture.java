/*
 * Robolectric shadows that let the recording service get and use a screen-capture projection in
 * tests. The manager shadow returns a real MediaProjection, and the projection shadow turns its
 * calls into no-ops, apart from storing the requested display size.
 */
package org.milelia.videocall;

import android.content.Context;
import android.content.Intent;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;

/**
 * The device's screen capture, which Robolectric does not shadow: the consent result gives a
 * projection, and the projection records the size of the virtual display asked of it.
 */
public class ScreenCapture {
	/**
	 * Written by createVirtualDisplay and read by RecordingTest; being static, a value stays until
	 * the next display is created.
	 */
	static int displayWidth, displayHeight;

	@Implements(MediaProjectionManager.class)
	public static class ShadowManager {
		@Implementation
		protected MediaProjection getMediaProjection(int resultCode, Intent data) {
			// The dynamic proxy answers every IMediaProjection call with true for boolean, 0 for
			// int and null otherwise, so a MediaProjection can be built on it without a system
			// service.
			IMediaProjection system = (IMediaProjection) Proxy.newProxyInstance(
					IMediaProjection.class.getClassLoader(), new Class<?>[] { IMediaProjection.class },
					(proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.TRUE
							: method.getReturnType() == int.class ? 0 : null);
			return new MediaProjection(RuntimeEnvironment.getApplication(), system);
		}
	}

	@Implements(MediaProjection.class)
	public static class ShadowProjection {
		@Implementation
		protected void registerCallback(MediaProjection.Callback callback, Handler handler) {
		}

		@Implementation
		protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
				Surface surface, VirtualDisplay.Callback callback, Handler handler) {
			displayWidth = width;
			displayHeight = height;
			return null;
		}

		@Implementation
		protected void stop() {
		}
	}
}
