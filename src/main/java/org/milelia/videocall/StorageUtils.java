package org.milelia.videocall;

import android.os.Environment;

import java.io.File;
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
	 * The primary external storage, when mounted, and every secondary volume the system names in
	 * SECONDARY_STORAGE that exists. Secondary volumes are removable.
	 */
	public static List<StorageInfo> getStorageList() {
		List<StorageInfo> list = new ArrayList<>();
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			list.add(new StorageInfo(Environment.getExternalStorageDirectory().getPath(),
					!Environment.isExternalStorageRemovable()));
		}
		String secondary = System.getenv("SECONDARY_STORAGE");
		if (secondary != null) {
			for (String path : secondary.split(File.pathSeparator)) {
				if (!path.isEmpty() && new File(path).exists()) {
					list.add(new StorageInfo(path, false));
				}
			}
		}
		return list;
	}
}
