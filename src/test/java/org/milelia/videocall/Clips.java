package org.milelia.videocall;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieHeaderBox;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** The test video (4 s of 160x120 H.264 at 10 fps, a sync sample each second, and AAC audio). */
final class Clips {
	static final long CLIP_MS = 4000;

	/** Puts a copy of the clip at path, as the recorder or a user's earlier work would. */
	static File copyClip(String path) throws IOException {
		File file = new File(path);
		file.getParentFile().mkdirs();
		try (InputStream in = Clips.class.getResourceAsStream("/video/clip.mp4")) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return file;
	}

	static long durationMs(String path) throws IOException {
		try (IsoFile iso = new IsoFile(path)) {
			MovieHeaderBox header = iso.getMovieBox().getMovieHeaderBox();
			return header.getDuration() * 1000 / header.getTimescale();
		}
	}
}
