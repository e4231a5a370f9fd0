/*
 * Checks the gallery screen against a temporary folder holding two copies of the test clip and one
 * text file, with that folder saved as outputPath. describe gives each copy fake media metadata,
 * so its MIME type and length come from that metadata. openGallery builds the activity and makes
 * the ListView create its rows. row finds a row by the name it shows, and more works a row's popup
 * menu. Started activities and services are read from Robolectric's records and are never run.
 */
package org.milelia.videocall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
	/**
	 * These three fields are set up again before each test by openGallery.
	 */
	File folder;
	GalleryViewActivity activity;
	ListView list;

	/** The device's media metadata for a recording. */
	static void describe(File file, String mime, String durationMs) {
		// Only a retriever given this same context and file Uri sees the values added below.
		DataSource source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(file));
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, mime);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs);
	}

	@Before
	public void openGallery() throws Exception {
		// The flag is static, so it outlives the previous test's adapter; resetting it stops state
		// from an earlier test carrying over.
		GalleryViewAdapter.isPopupShowing = false;
		folder = Files.createTempDirectory("gallery").toFile();
		// 3725000 ms is 1 h 2 min 5 s, which the row should show as 01:02:05; b.mp4 gets 4000 ms.
		describe(Clips.copyClip(folder + "/a.mp4"), "video/mp4", "3725000");
		describe(Clips.copyClip(folder + "/b.mp4"), "video/mp4", "4000");
		// This file is not an mp4, so it must not appear in the list.
		Files.writeString(new File(folder, "notes.txt").toPath(), "not a video");
		// outputPath points the gallery at the temporary folder, and commit writes the values
		// before the activity reads them.
		RuntimeEnvironment.getApplication().getSharedPreferences(StartingActivity.MY_PREFS_NAME, Context.MODE_PRIVATE)
				.edit().putString("resolution", "480x640").putString("outputPath", folder.getPath()).commit();
		activity = Robolectric.buildActivity(GalleryViewActivity.class).setup().get();
		list = activity.findViewById(R.id.gallerylist);
		// Robolectric does not lay out the ListView by itself, so its rows are created here for
		// row() to find.
		shadowOf(list).populateItems();
	}

	View row(String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (((TextView) row.findViewById(R.id.videoName)).getText().toString().equals(name)) {
				return row;
			}
		}
		throw new AssertionError("no row " + name);
	}

	/** Opens the row's "more" popup and clicks one of its buttons. */
	void more(String name, int button) {
		row(name).findViewById(R.id.more).performClick();
		// Runs the click's posted work, so the popup is showing before it is fetched.
		shadowOf(Looper.getMainLooper()).idle();
		PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(button).performClick();
	}

	/** Each mp4 is listed with its name, length and size; a tap plays it. */
	@Test
	public void listsTheRecordingsAndPlaysOne() {
		// Only the two mp4 files are counted; notes.txt is left out.
		assertEquals(2, list.getAdapter().getCount());
		View row = row("a.mp4");
		assertEquals("01:02:05", ((TextView) row.findViewById(R.id.videoLength)).getText().toString());
		// The size is read from the file on disk, not from the fake metadata.
		assertEquals("30kB", ((TextView) row.findViewById(R.id.videoSize)).getText().toString());
		row.findViewById(R.id.screenshot).performClick();
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(Uri.fromFile(new File(folder, "a.mp4")), play.getData());
	}

	/** Before any setting is saved the gallery lists the default folder, where recordings then go. */
	@Test
	public void opensBeforeAnySettingIsSaved() throws Exception {
		// Clearing the prefs removes outputPath, so the new gallery has to fall back to its
		// default folder.
		activity.getSharedPreferences(StartingActivity.MY_PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit();
		// c.mp4 is put in that default folder, where the gallery should then look.
		describe(Clips.copyClip(Environment.getExternalStorageDirectory() + "/Video_Call_Recorder/c.mp4"), "video/mp4", "4000");
		GalleryViewActivity fresh = Robolectric.buildActivity(GalleryViewActivity.class).setup().get();
		// Only c.mp4 should be listed, because the temporary folder is no longer saved in the
		// prefs.
		assertEquals(1, ((ListView) fresh.findViewById(R.id.gallerylist)).getAdapter().getCount());
	}

	/** Delete asks first, then removes the file and its row. */
	@Test
	public void deleteAfterConfirmRemovesFileAndRow() {
		more("b.mp4", R.id.delete);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The file stays on disk until the dialog's positive button is clicked.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs posted work so the list updates before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new File(folder, "b.mp4").exists());
		assertEquals(1, list.getAdapter().getCount());
		// The remaining item is the adapter's DataHolder, whose vName holds the file name.
		assertEquals("a.mp4", ((DataHolder) list.getAdapter().getItem(0)).vName);
	}

	/** Trim opens the editor on the file; share opens the chooser. */
	@Test
	public void trimOpensEditorAndShareOpensChooser() {
		more("a.mp4", R.id.trim);
		Intent edit = shadowOf(activity).getNextStartedActivity();
		assertEquals(VideoEditActivity.class.getName(), edit.getComponent().getClassName());
		// The editor receives the file's full path in the VideoPath extra.
		assertEquals(new File(folder, "a.mp4").getPath(), edit.getStringExtra("VideoPath"));
		more("a.mp4", R.id.share);
		// Share wraps its send intent in a chooser, so only the outer chooser action is checked.
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
	}

	/** Leaving the gallery brings the chat head back. */
	@Test
	public void backBringsTheHeadBack() {
		// The started service is only recorded here, not run, so the head's window itself is not
		// checked.
		activity.onBackPressed();
		assertEquals(ChatHeadService.class.getName(),
				shadowOf(activity).getNextStartedService().getComponent().getClassName());
	}
}
