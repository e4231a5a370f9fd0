/*
 * Checks the overlay settings screen and the text and logo overlay services it drives. defaults
 * saves a full set of overlay prefs before each test. dialog, pick and find operate the screen's
 * dialogs and the image picker, and Device runs the services so their windows can be inspected.
 * Most setting changes are checked both in SharedPreferences and in the running overlay window.
 */
package org.milelia.videocall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import colorpicker.ColorPickerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLegacyTypeface;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
	/**
	 * A new Device for each test, so services and windows do not carry over between tests.
	 */
	final Device device = new Device();
	SharedPreferences prefs;

	@Before
	public void defaults() {
		// The same prefs file the app reads through MY_PREFS_NAME; each test may override these
		// values before it starts a screen or a service.
		prefs = device.app.getSharedPreferences(StartingActivity.MY_PREFS_NAME, Context.MODE_PRIVATE);
		prefs.edit().putString("resolution", "480x640").putString("textOverlay", "Off").putString("displayText", "TEXT")
				.putString("textFont", "Android Nation").putString("textColor", "#0004ff")
				.putString("backgroundColor", "#00ffffff").putString("textSize", "Default").putString("logoOverlay", "Off")
				.putString("logoName", "Default").putString("logoPath", "Default").putString("logoSize", "50").commit();
	}

	<T extends View> T find(ViewGroup group, Class<T> type) {
		// Searches depth first and returns the first view of the type; a child group's whole
		// subtree is searched before that group's later siblings.
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (type.isInstance(child)) {
				return type.cast(child);
			}
			if (child instanceof ViewGroup && find((ViewGroup) child, type) != null) {
				return find((ViewGroup) child, type);
			}
		}
		return null;
	}

	/** Opens a row's dialog, lets the test act in it, then presses OK and runs the services. */
	<T extends View> void dialog(Activity screen, int row, Class<T> type, java.util.function.Consumer<T> act) {
		// Clicking a settings row should open its AlertDialog, and the latest dialog is taken as
		// that one.
		screen.findViewById(row).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The search starts at the decor view so the dialog's custom content is included; act
		// receives null if no view of that type exists.
		act.accept(find((ViewGroup) dialog.getWindow().getDecorView(), type));
		// OK applies the change, then runServices lets any service start it requested take effect
		// before the caller checks anything.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		device.runServices();
	}

	TextView overlayText() {
		// A logo overlay window may also be present, so the text window is the one that holds
		// displayText.
		for (View window : device.windows()) {
			if (window.findViewById(R.id.displayText) != null) {
				return window.findViewById(R.id.displayText);
			}
		}
		return null;
	}

	/** The device's image picker: the picked image's path, as MediaStore gives it. */
	void pick(Activity screen, String path) {
		// The fake provider answers any query under the media authority with one row holding path
		// in its first column, so the app resolves the picked image to that file.
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
				MatrixCursor cursor = new MatrixCursor(columns);
				cursor.addRow(new Object[] { path });
				return cursor;
			}
			public String getType(Uri uri) { return null; }
			public Uri insert(Uri uri, ContentValues values) { return null; }
			public int delete(Uri uri, String selection, String[] args) { return 0; }
			public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
		});
		// Clicking the logo row should start an ACTION_PICK request for a result.
		screen.findViewById(R.id.displaylogo_layout).performClick();
		Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, request.getAction());
		// The returned Uri only has to reach the fake provider, which ignores the Uri, so any
		// image id works.
		shadowOf(screen).receiveResult(request, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
		// The picked image may start or update the logo service, so services are run before the
		// caller checks anything.
		device.runServices();
	}

	/** Before any setting is saved both colour pickers open, and saving ends no screen. */
	@Test
	public void freshScreenOpensPickersAndSaves() {
		// With prefs cleared there is no saved textColor or backgroundColor, which is the case
		// where both pickers must still open.
		prefs.edit().clear().commit();
		// Records lifecycle calls from here on, so a screen ended by saving would show up as
		// onActivityDestroyed.
		List<String> lifecycle = device.lifecycle();
		Activity screen = Robolectric.buildActivity(RecordingOverlayActivity.class).setup().get();
		// 0xff123456 is expected to be saved as "#ff123456": eight hex digits, alpha first.
		dialog(screen, R.id.textcolor_layout, ColorPickerView.class, picker -> picker.setColor(0xff123456));
		// The background picker is opened and confirmed without any change.
		dialog(screen, R.id.backgroundcolor_layout, ColorPickerView.class, picker -> {});
		assertEquals("#ff123456", prefs.getString("textColor", ""));
		assertFalse(lifecycle.contains("onActivityDestroyed"));
	}

	/** Each overlay setting is saved and pushed to the running overlays. */
	@Test
	public void overlaySettingsAreSavedAndPushed() throws Exception {
		Activity screen = Robolectric.buildActivity(RecordingOverlayActivity.class).setup().get();
		((View) screen.findViewById(R.id.text_switch).getParent()).performClick();
		// The click above goes to the switch's parent row; it should turn the text overlay on and
		// start OverlayTextService.
		device.runServices();
		assertTrue(device.running.containsKey(OverlayTextService.class));
		// An empty entry is expected to save "Text" instead of an empty string.
		dialog(screen, R.id.displaytext_layout, EditText.class, input -> input.setText(""));
		assertEquals("Text", prefs.getString("displayText", ""));
		assertEquals("On", prefs.getString("textOverlay", ""));
		assertEquals("Text", overlayText().getText().toString());
		// The first RadioButton in the font dialog is found, and its parent holds the other font
		// buttons, including Cac Champagne.
		dialog(screen, R.id.font_layout, RadioButton.class, first -> {
			RadioButton champagne = ((View) first.getParent()).findViewById(R.id.tv_cac_champagne);
			assertEquals("Cac Champagne", champagne.getText().toString());
			champagne.setChecked(true);
		});
		assertEquals("Cac Champagne", prefs.getString("textFont", ""));
		// Reopens the font dialog to check that it scrolls to the saved font.
		screen.findViewById(R.id.font_layout).performClick();
		// The scroll is posted, so the looper must run before scrollY is read.
		shadowOf(Looper.getMainLooper()).idle();
		ScrollView fonts = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.scroll);
		assertTrue(fonts.getScrollY() > 0);
		// Scrolled exactly to the top of the saved font's button.
		assertEquals(fonts.findViewById(R.id.tv_cac_champagne).getTop(), fonts.getScrollY());
		// Dismissed without OK, so the saved font is unchanged.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		dialog(screen, R.id.textcolor_layout, ColorPickerView.class, picker -> picker.setColor(0xff123456));
		assertEquals("#ff123456", prefs.getString("textColor", ""));
		assertEquals(0xff123456, overlayText().getCurrentTextColor());
		// The colour has an alpha of 0x00, so the swatch is expected to show the checker
		// background instead of a plain colour.
		dialog(screen, R.id.backgroundcolor_layout, ColorPickerView.class, picker -> picker.setColor(0x00112233));
		assertEquals("#00112233", prefs.getString("backgroundColor", ""));
		assertEquals(R.mipmap.checker_background,
				shadowOf(((ImageView) screen.findViewById(R.id.background_color)).getBackground()).getCreatedFromResId());
		// An entry of 200 is not saved, and textSize stays Default; the entry of 42 below is
		// saved.
		dialog(screen, R.id.textsize_layout, EditText.class, input -> input.setText("200"));
		assertEquals("Default", prefs.getString("textSize", ""));
		dialog(screen, R.id.textsize_layout, EditText.class, input -> input.setText("42"));
		assertEquals("42", prefs.getString("textSize", ""));
		// The running overlay picks up the new size without a restart.
		assertEquals(42f, overlayText().getTextSize(), 0.1f);

		((View) screen.findViewById(R.id.logo_switch).getParent()).performClick();
		// The logo switch's row was clicked above to turn the logo overlay on before any image is
		// picked.
		File big = new File(Files.createTempDirectory("logos").toFile(), "big.png");
		try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
			// A file of exactly 1024 * 1024 bytes is expected to be refused with the size toast.
			file.setLength(1024 * 1024);
		}
		pick(screen, big.getPath());
		assertEquals("Selected Image size should not be greater than 1 MB. Try Again!", ShadowToast.getTextOfLatestToast());
		File logo = new File(big.getParent(), "logo.png");
		// Copies a real PNG from the app's resources; the path is relative to the module directory
		// used as the working directory.
		Files.copy(Paths.get("src/main/res/mipmap/ic_android.png"), logo.toPath());
		pick(screen, logo.getPath());
		assertEquals(logo.getPath(), prefs.getString("logoPath", ""));
		// The logo row shows the file name without its extension.
		assertEquals("logo", ((TextView) screen.findViewById(R.id.display_logo)).getText().toString());
		dialog(screen, R.id.logosize_layout, SeekBar.class, bar -> {
			bar.setProgress(75);
			// setProgress alone does not call onStopTrackingTouch, so it is called here; progress
			// 75 is expected to be saved as logoSize 100.
			shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		});
		assertEquals("100", prefs.getString("logoSize", ""));
		// Going back saves logoOverlay as On and opens Settings.
		screen.onBackPressed();
		assertEquals("On", prefs.getString("logoOverlay", ""));
		assertEquals(Settings.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	/** The text overlay shows the saved text, colours, size and font, and can be dragged. */
	@Test
	public void textOverlayShowsTheSavedText() {
		// These values override the defaults, and the service reads them when it starts.
		prefs.edit().putString("displayText", "Hello").putString("textColor", "#ff00ff00")
				.putString("backgroundColor", "#ff000000").putString("textSize", "30")
				.putString("textFont", "Roboto Black").commit();
		device.app.startService(new Intent(device.app, OverlayTextService.class));
		device.runServices();
		TextView text = overlayText();
		assertEquals("Hello", text.getText().toString());
		assertEquals(0xff00ff00, text.getCurrentTextColor());
		assertEquals(0xff000000, ((ColorDrawable) text.getBackground()).getColor());
		assertEquals(30f, text.getTextSize(), 0.1f);
		// The font name Roboto Black is expected to load the asset fonts/Roboto-Black.ttf.
		assertEquals("fonts/Roboto-Black.ttf",
				((ShadowLegacyTypeface) Shadow.extract(text.getTypeface())).getFontDescription().familyName);
		View window = text.getRootView();
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
		long now = SystemClock.uptimeMillis();
		// Down at 5,5 and a move to 45,25 is a drag of 40 by 20, and the checks expect the window
		// to end at exactly 40,20.
		text.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		text.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 45, 25, 0));
		assertEquals(40, params.x);
		assertEquals(20, params.y);
		// The stop is only recorded until runServices destroys the service, which should remove
		// the text window.
		device.app.stopService(new Intent(device.app, OverlayTextService.class));
		device.runServices();
		assertEquals(null, overlayText());
	}

	/** The logo overlay shows the saved image at logoSize percent, or the default logo. */
	@Test
	public void logoOverlayShowsTheScaledImage() throws Exception {
		File logo = new File(Files.createTempDirectory("logos").toFile(), "logo.png");
		Files.copy(Paths.get("src/main/res/mipmap/ic_android.png"), logo.toPath());
		// logoSize 50 is expected to give a 24 by 24 image in the overlay.
		prefs.edit().putString("logoPath", logo.getPath()).putString("logoSize", "50").commit();
		device.app.startService(new Intent(device.app, OverlayLogoService.class));
		device.runServices();
		// The logo window is the one added last.
		ImageView image = device.windows().get(device.windows().size() - 1).findViewById(R.id.displayLogo);
		assertEquals(24, image.getLayoutParams().width);
		assertEquals(24, image.getLayoutParams().height);
		assertTrue(logo.delete());
		// The service is still running, so this second start only delivers onStartCommand, which
		// now finds no file and shows the toast.
		device.app.startService(new Intent(device.app, OverlayLogoService.class));
		device.runServices();
		assertEquals("Logo image not found!", ShadowToast.getTextOfLatestToast());
		// Destroys the service directly without a stop request; its window must be removed by its
		// own teardown.
		device.destroy(OverlayLogoService.class);
		assertTrue(device.windows().isEmpty());
	}
}
