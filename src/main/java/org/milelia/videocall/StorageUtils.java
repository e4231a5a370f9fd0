package org.milelia.videocall;

import android.os.Environment;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the device's mounted storage volumes and tells built-in storage from removable cards.
 */
public class StorageUtils {

	public static class StorageInfo {
		public final String path;
		/** True for built-in storage, false for a removable volume such as an SD card. */
		public final boolean internal;

		StorageInfo(String path, boolean internal) {
			this.path = path;
			this.internal = internal;
		}
	}

	/**
	 * The device's external storage when it is mounted, marked internal unless Android reports it
	 * removable.
	 */
	public static List<StorageInfo> getStorageList() {
		List<StorageInfo> list = new ArrayList<>();
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			list.add(new StorageInfo(Environment.getExternalStorageDirectory().getPath(),
					!Environment.isExternalStorageRemovable()));
		}
		return list;
	}
}
