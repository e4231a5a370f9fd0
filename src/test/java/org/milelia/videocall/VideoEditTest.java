/*
 * Robolectric tests that drive VideoEditActivity through its trim, cut-middle, crop and frame tabs
 * on a temporary copy of a clip. openEditor runs before each test and launches the activity on
 * that copy, and every edit is expected beside it as clip_edited(0).mp4. Helpers click views and
 * then idle the main looper so posted work runs; runAction also polls toasts, because the file is
 * written off the UI thread. Crop output is read back with mp4parser to check the H.264 picture
 * size and the track durations.
 */
package org.milelia.videocall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CleanInputStream;
import com.googlecode.mp4parser.h264.model.SeqParameterSet;
import com.mp4parser.iso14496.part15.AvcConfigurationBox;
import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.EditListBox;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.googlecode.mp4parser.util.Path;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class VideoEditTest {
	File source;
	File edited;
	VideoEditActivity activity;

	@Before
	public void openEditor() throws Exception {
		// The progress holder is static, so a spinner left by an earlier test would otherwise
		// carry into this one.
		ManageProgressBar.progress = null;
		// A fresh temporary directory per test means no edited file exists yet, so createName
		// starts at (0).
		source = Clips.copyClip(Files.createTempDirectory("edit").toString() + "/clip.mp4");
		edited = new File(source.getParent(), "clip_edited(0).mp4");
		Intent intent = new Intent().putExtra(GetFrameVideoFragment.Old_Video_Path, source.getPath());
		// setup() takes the activity through create, start and resume, so its views and default
		// fragment exist.
		activity = Robolectric.buildActivity(VideoEditActivity.class, intent).setup().get();
	}

	/**
	 * Idling lets the fragment transaction posted by the click commit before the caller looks the
	 * fragment up.
	 */
	View tab(int layoutId) {
		activity.findViewById(layoutId).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return activity.findViewById(layoutId);
	}

	/**
	 * Returns null when no fragment with that tag is attached.
	 */
	Fragment shown(String tag) {
		return activity.getFragmentManager().findFragmentByTag(tag);
	}

	/**
	 * setProgress fires the fragment's bar listener just as a user drag would.
	 */
	void setBar(Fragment fragment, int id, int value) {
		((SeekBar) fragment.getView().findViewById(id)).setProgress(value);
	}

	/** Clicks the action and waits for the file written off the UI thread. */
	void runAction(Fragment fragment, int id) throws Exception {
		fragment.getView().findViewById(id).performClick();
		// Polls at most 500 times at 10 ms, about five seconds; String.valueOf turns a missing
		// toast into "null" so startsWith cannot throw.
		for (int i = 0; i < 500 && !String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Video saved"); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("Video saved to " + edited.getPath(), ShadowToast.getTextOfLatestToast());
		// The source keeping its full length shows the edit went to a new file rather than over
		// the original.
		assertEquals(Clips.CLIP_MS, Clips.durationMs(source.getPath()));
	}

	/** Each tab shows its fragment and alone is highlighted; tapping it again leaves no spinner. */
	@Test
	public void tabsShowTheirFragments() {
		// The three arrays are parallel: index i pairs a tab id with its fragment tag and class.
		int[] tabs = { R.id.cutMiddleLayout, R.id.cropLayout, R.id.frameLayout, R.id.trimLayout };
		String[] tags = { "CUT", "CROP", "FRAME", "TRIM" };
		Class<?>[] types = { CutMiddleVideoFragment.class, CropVideoFragment.class, GetFrameVideoFragment.class,
				TrimVideoFragment.class };
		for (int i = 0; i < tabs.length; i++) {
			tab(tabs[i]);
			assertSame(types[i], shown(tags[i]).getClass());
			for (int other : tabs) {
				ColorDrawable background = (ColorDrawable) activity.findViewById(other).getBackground();
				// Only the chosen tab has the translucent highlight colour; the others have no
				// background or colour 0.
				assertEquals(other == tabs[i] ? 0x802C89FC : 0, background == null ? 0 : background.getColor());
			}
			tab(tabs[i]);
			// Tapping the current tab again must not leave the progress dialog up.
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
	}

	/** Trim keeps only the chosen part; an end before the start is refused. */
	@Test
	public void trimKeepsTheChosenPart() throws Exception {
		// No tab click is needed, since TRIM is the fragment shown when the editor opens.
		Fragment trim = shown("TRIM");
		setBar(trim, R.id.seekBarStart, 3000);
		// End 1000 before start 3000 must be refused without writing a file.
		setBar(trim, R.id.seekBarEnd, 1000);
		trim.getView().findViewById(R.id.trimButton).performClick();
		assertEquals("The end must come after the start", ShadowToast.getTextOfLatestToast());
		assertFalse(edited.exists());
		setBar(trim, R.id.seekBarStart, 1000);
		setBar(trim, R.id.seekBarEnd, 3000);
		runAction(trim, R.id.trimButton);
		// Start 1000 and end 3000 should give 2000 ms, within 100 ms.
		assertEquals(2000, Clips.durationMs(edited.getPath()), 100);
	}

	/** Cut middle keeps what is before the start and after the end. */
	@Test
	public void cutMiddleDropsTheChosenPart() throws Exception {
		tab(R.id.cutMiddleLayout);
		Fragment cut = shown("CUT");
		setBar(cut, R.id.seekBarStart, 1000);
		setBar(cut, R.id.seekBarEnd, 2000);
		runAction(cut, R.id.cutButton);
		// Dropping 1000 to 2000 ms should leave 3000 ms, within 100 ms.
		assertEquals(3000, Clips.durationMs(edited.getPath()), 100);
	}

	/** Crop writes a picture of only the chosen rectangle, rounded to even sizes. */
	@Test
	public void cropKeepsTheChosenRectangle() throws Exception {
		tab(R.id.cropLayout);
		Fragment crop = shown("CROP");
		setBar(crop, R.id.cropLeft, 20);
		setBar(crop, R.id.cropTop, 10);
		// An odd width of 101 is expected to come out as 100.
		setBar(crop, R.id.cropWidth, 101);
		setBar(crop, R.id.cropHeight, 80);
		runAction(crop, R.id.cropButton);
		try (IsoFile iso = new IsoFile(edited.getPath())) {
			long scale = iso.getMovieBox().getMovieHeaderBox().getTimescale();
			// Edit-list durations are in movie timescale units, so multiplying by 1000 and
			// dividing by the scale gives milliseconds; cropping must not shorten the clip.
			for (EditListBox edits : Path.<EditListBox>getPaths(iso, "moov/trak/edts/elst")) {
				for (EditListBox.Entry edit : edits.getEntries()) {
					assertEquals(Clips.CLIP_MS, edit.getSegmentDuration() * 1000 / scale, 100);
				}
			}
		}
		Movie movie = MovieCreator.build(new FileDataSourceImpl(edited.getPath()));
		for (Track track : movie.getTracks()) {
			if (track.getHandler().equals("vide")) {
				VisualSampleEntry entry = (VisualSampleEntry) track.getSampleDescriptionBox().getSampleEntry();
				// The first byte of the stored SPS is the NAL header, so reading starts at offset
				// 1; CleanInputStream strips emulation-prevention bytes.
				byte[] nal = entry.getBoxes(AvcConfigurationBox.class).get(0).getSequenceParameterSets().get(0);
				SeqParameterSet sps = SeqParameterSet.read(
						new CleanInputStream(new ByteArrayInputStream(nal, 1, nal.length - 1)));
				// Visible width is 16 pixels per macroblock minus the crop offsets, each of which
				// counts two pixels for 4:2:0 video.
				assertEquals(100, (sps.pic_width_in_mbs_minus1 + 1) * 16
						- 2 * (sps.frame_crop_left_offset + sps.frame_crop_right_offset));
				assertEquals(80, (sps.pic_height_in_map_units_minus1 + 1) * 16
						- 2 * (sps.frame_crop_top_offset + sps.frame_crop_bottom_offset));
				// A left crop of 20 pixels is stored as an offset of 10 in those two-pixel units.
				assertEquals(10, sps.frame_crop_left_offset);
				assertEquals(100, entry.getWidth());
			} else {
				// Tracks other than video, such as audio, must keep the clip's full length.
				assertEquals(Clips.CLIP_MS, track.getDuration() * 1000 / track.getTrackMetaData().getTimescale(), 100);
			}
		}
	}

	/**
	 * Five captures fill the thumbnails, the sixth and seventh (36 minutes in) replace the
	 * oldest; save writes a PNG, and says so only when it did.
	 */
	@Test
	public void framesAreCapturedAndSaved() throws Exception {
		tab(R.id.frameLayout);
		Fragment frames = shown("FRAME");
		VideoView video = frames.getView().findViewById(R.id.videoView1);
		for (int i = 0; i < 7; i++) {
			// 36 minutes is 2,160,000 ms; times 1000 that is 2,160,000,000 microseconds, past the
			// int maximum, hence the 1000L.
			video.seekTo(i < 6 ? 0 : 36 * 60 * 1000);
			// Registering a bitmap of width 10 + i at the current position lets the retriever
			// return a distinct frame for each capture.
			ShadowMediaMetadataRetriever.addFrame(activity, Uri.parse(source.getPath()), video.getCurrentPosition() * 1000L,
					Bitmap.createBitmap(10 + i, 10, Bitmap.Config.ARGB_8888));
			frames.getView().findViewById(R.id.captureImage).performClick();
		}
		int[] slots = { R.id.frameOne, R.id.frameTwo, R.id.frameThree, R.id.frameFour, R.id.frameFive };
		for (int i = 0; i < 5; i++) {
			Bitmap shownBitmap = ((BitmapDrawable) ((ImageView) frames.getView().findViewById(slots[i])).getDrawable()).getBitmap();
			// Captures five and six, widths 15 and 16, overwrite the two oldest slots, so the
			// slots read 15, 16, 12, 13, 14.
			assertEquals(i < 2 ? 15 + i : 10 + i, shownBitmap.getWidth());
		}
		File pictures = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
		// Pictures does not exist yet, so the first save must report failure.
		assertEquals("Image not saved", saveSecondFrame(frames));
		pictures.mkdirs();
		assertEquals("Image Saved! in Pictures", saveSecondFrame(frames));
		File[] saved = pictures.listFiles();
		// Only the successful save may leave a file, a non-empty PNG named Photo….
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().matches("Photo.*\\.png"));
		assertNotEquals(0, saved[0].length());
	}

	/** Saves the second thumbnail from its preview and returns the toast that follows. */
	String saveSecondFrame(Fragment frames) throws Exception {
		// Clearing first makes the loop wait for this save's toast rather than an earlier one.
		ShadowToast.reset();
		frames.getView().findViewById(R.id.frameTwo).performClick();
		// Tapping a thumbnail opens a preview popup whose save button is then clicked.
		shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.saveImg)
				.performClick();
		for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	/** A hidden spinner leaves its editor's window; a second editor gets a spinner of its own. */
	@Test
	public void spinnerBelongsToTheOpenEditor() {
		tab(R.id.cropLayout);
		Dialog first = ShadowDialog.getLatestDialog();
		// Once hidden, the first spinner's decor view must be detached from the window.
		assertFalse(first.getWindow().getDecorView().isAttachedToWindow());
		VideoEditActivity second = Robolectric.buildActivity(VideoEditActivity.class, activity.getIntent()).setup().get();
		second.findViewById(R.id.cropLayout).performClick();
		// The second editor, opened with the same intent, must create its own dialog rather than
		// reuse the first.
		assertNotSame(first, ShadowDialog.getLatestDialog());
	}

	/** createName counts up from (0) past every name already taken, whatever the file's ending. */
	@Test
	public void createNameCountsUp() throws Exception {
		assertEquals(edited.getPath(), VideoEditActivity.createName(source.getPath()));
		// With clip_edited(0).mp4 now taken, the next free number is (1).
		Files.copy(source.toPath(), edited.toPath());
		assertEquals(new File(source.getParent(), "clip_edited(1).mp4").getPath(),
				VideoEditActivity.createName(source.getPath()));
		// Passing an already-edited name yields clip_edited(1), so the existing suffix is
		// recognised rather than appended again.
		assertEquals(new File(source.getParent(), "clip_edited(1).mp4").getPath(),
				VideoEditActivity.createName(edited.getPath()));
		File upper = Files.copy(source.toPath(), new File(source.getParent(), "CLIP.MP4").toPath()).toFile();
		// An upper-case .MP4 is not treated as the ending: the whole path is kept and
		// _edited(0).mp4 is appended.
		assertEquals(upper.getPath() + "_edited(0).mp4", VideoEditActivity.createName(upper.getPath()));
	}
}
