/*
 * Lets the user configure a text overlay and a logo overlay, saving every choice to shared
 * preferences and starting OverlayTextService or OverlayLogoService again after each change.
 * onCreate binds the views and calls getSettingDefaults, which restores saved values and then
 * applies the switch states. The text, font, size and logo-name TextViews double as the stored
 * values, while the colour strings, logo path and logo percentage live in fields. Each dialog's OK
 * handler writes its result into a view or field, calls updateSharedPreferences and then
 * startService, in that order. The two switches decide whether their rows are clickable and
 * whether their service is started or stopped, and leaving the screen saves everything and opens
 * Settings.
 */
package org.milelia.videocall;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import colorpicker.ColorPickerView;

import java.io.File;

/*
 * <p> This class handles text and logo overlay to the screen.</p>
 */

public class RecordingOverlayActivity extends Activity  {
    /**
     * Their checked states are persisted by updateSharedPreferences as the strings "On" and "Off"
     * and restored by getSettingDefaults.
     */
    Switch textSwitch, logoSwitch;
    RelativeLayout textLayout, fontLayout, textColorLayout, backgroundColorLayout, textSizeLayout, logoLayout, sizeLayout;
    ImageView backgroundColor, textColor;
    TextView t1, displayText, t2, textFont, t3, t4, t5, textSize, t6, displayLogo, t7, logoSize;
    /**
     * Request code passed to startActivityForResult for the gallery pick; onActivityResult accepts
     * a result only when the code matches.
     */
    private static int RESULT_LOAD_IMG = 1;
    /**
     * Logo size in percent. The seek bar shows this value minus 25, so the default 40 appears as
     * progress 15, and with the default maximum of 100 the reachable range is 25 to 125.
     */
    private int progressBar = 40;
    /**
     * Colours are kept as "#" plus hex digits so Color.parseColor can read them. The background
     * string has eight digits and its first two after "#" are the alpha, which the code tests for
     * "00" to show a checker pattern.
     */
    private String txtColor = "#0004ff", backColor = "#000004ff", logoPath = " ";
    SharedPreferences sharedpreferences;
    /**
     * Last colour returned by either picker; both colour dialogs overwrite it before formatting it
     * into a string.
     */
    int color = Color.YELLOW;
    String displyText = "";
    Intent textIntent, logoIntent;
    /**
     * Index of the radio button that matches the current font. It is a field so the Runnable
     * posted in displayFontDialog can read it, and it keeps its old value when no button matches.
     */
    int checked_index = 0;
    /**
     * Name of the preferences file that both getSettingDefaults and updateSharedPreferences open.
     */
    public static final String MY_PREFS_NAME = "com.funrary.screenrecorder";

    /**
     * <p>Component creation.<p/>
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_logo_activity);

        //defining components
        textSwitch = (Switch) findViewById(R.id.text_switch);
        logoSwitch = (Switch) findViewById(R.id.logo_switch);
        textLayout = (RelativeLayout) findViewById(R.id.displaytext_layout);
        fontLayout = (RelativeLayout) findViewById(R.id.font_layout);
        textColorLayout = (RelativeLayout) findViewById(R.id.textcolor_layout);
        backgroundColorLayout = (RelativeLayout) findViewById(R.id.backgroundcolor_layout);
        textSizeLayout = (RelativeLayout) findViewById(R.id.textsize_layout);
        logoLayout = (RelativeLayout) findViewById(R.id.displaylogo_layout);
        sizeLayout = (RelativeLayout) findViewById(R.id.logosize_layout);
        t1 = (TextView) findViewById(R.id.text1);
        displayText = (TextView) findViewById(R.id.display_text);
        t2 = (TextView) findViewById(R.id.text2);
        textFont = (TextView) findViewById(R.id.text_font);
        t3 = (TextView) findViewById(R.id.text3);
        t4 = (TextView) findViewById(R.id.text4);
        t5 = (TextView) findViewById(R.id.text5);
        textSize = (TextView) findViewById(R.id.text_size);
        t6 = (TextView) findViewById(R.id.text6);
        displayLogo = (TextView) findViewById(R.id.display_logo);
        t7 = (TextView) findViewById(R.id.text7);
        logoSize = (TextView) findViewById(R.id.logo_size);
        textColor = (ImageView) findViewById(R.id.text_color);
        backgroundColor = (ImageView) findViewById(R.id.background_color);
        // Both intents are built once and reused for every start and stop, so a start and a later
        // stop target the same service class.
        textIntent = new Intent(this, OverlayTextService.class);
        logoIntent = new Intent(this, OverlayLogoService.class);
        // Must run after every findViewById above, because restoring writes into these views and
        // can start or stop the services.
        getSettingDefaults();   //fetching previous values
    }

    /**
     * <p>Click event over text switch</p>
     *
     * @param view
     */

    public void onTextSwitchClick(View view) {
        // Inverts the checked state by hand before anything else, so switchTheme and
        // switchTextLayout both see the new state.
        if (textSwitch.isChecked()) {
            textSwitch.setChecked(false);
        } else {
            textSwitch.setChecked(true);
        }
        switchTheme(textSwitch);        //calling method for changing layout of switch button
        switchTextLayout(textSwitch.isChecked());   //calling method for changing layout of text overlay
    }

    /**
     * <p>Click event over logo switch</p>
     *
     * @param view
     */

    public void onLogoSwitchClick(View view) {
        if (logoSwitch.isChecked()) {
            logoSwitch.setChecked(false);
        } else {
            logoSwitch.setChecked(true);
        }
        switchTheme(logoSwitch);        //calling method for changing layout of switch button
        switchLogoLayout(logoSwitch.isChecked());   //calling method for changing layout of logo overlay
    }

    /**
     * <p>For changing theme of text overlay Layout</p>
     *
     * @param status of text Switch
     */

    public void switchTextLayout(boolean status) {
        // Enabled rows get black labels and disabled rows grey ones, giving the user a visual cue
        // that matches the clickable flags set below.
        setTextViewColor(t1, status);
        setTextViewColor(displayText, status);
        setTextViewColor(t2, status);
        setTextViewColor(textFont, status);
        setTextViewColor(t3, status);
        setTextViewColor(t4, status);
        setTextViewColor(t5, status);
        setTextViewColor(textSize, status);

        // Making the rows unclickable keeps their dialogs from opening while the text overlay is
        // off.
        textLayout.setClickable(status);
        fontLayout.setClickable(status);
        textColorLayout.setClickable(status);
        backgroundColorLayout.setClickable(status);
        textSizeLayout.setClickable(status);

        // Each call first checks whether the service is running, so it starts the service only
        // when it is absent and stops it only when it is present.
        if (status) {
            if (!isMyServiceRunning(OverlayTextService.class))
                startService(textIntent);       //starting overlay service
        } else {
            if (isMyServiceRunning(OverlayTextService.class))
                stopService(textIntent);        //stopping overlay service
        }
    }

    /**
     * <p>For changing theme of logo overlay Layout</p>
     *
     * @param status of logo Switch
     */
    public void switchLogoLayout(boolean status) {
        // Same pattern as switchTextLayout, applied to the two logo rows and the logo service.
        setTextViewColor(t6, status);
        setTextViewColor(displayLogo, status);
        setTextViewColor(t7, status);
        setTextViewColor(logoSize, status);

        logoLayout.setClickable(status);
        sizeLayout.setClickable(status);

        if (status) {
            if (!isMyServiceRunning(OverlayLogoService.class))
                startService(logoIntent);       //starting overlay service
        } else {
            if (isMyServiceRunning(OverlayLogoService.class))
                stopService(logoIntent);        //stopping overlay service
        }
    }

    /**
     * <p>For changing color of a textview</p>
     *
     * @param textView whose color is to be changed
     * @param status   of text or logo switch
     */
    public void setTextViewColor(TextView textView, boolean status) {
        // True paints the label black and false paints it grey.
        if (status) {
            textView.setTextColor(Color.parseColor("#000000"));
        } else {
            textView.setTextColor(Color.GRAY);
        }
    }

    /**
     * <p>For changing thumb and track color of Switch Button </p>
     *
     * @param button switch button
     */

    public void switchTheme(Switch button) {
        // MULTIPLY tints the existing thumb and track drawables instead of replacing them. The
        // method reads isChecked, so it must be called after the state has changed.
        if (button.isChecked()) {
            button.getThumbDrawable().setColorFilter(Color.parseColor("#61e0f7"), PorterDuff.Mode.MULTIPLY);
            button.getTrackDrawable().setColorFilter(Color.parseColor("#2c96a9"), PorterDuff.Mode.MULTIPLY);
        } else {
            button.getThumbDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
            button.getTrackDrawable().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
        }
    }

    /*
      Method for showing dialog box for display text
      */

    public void onDisplayTextClick(View view) {
        overlayTextDialog();
    }

    //dialog box for text overlay
    public void overlayTextDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle("Overlay Text");
        builder.setMessage("Enter overlay text:");

        // Set an EditText view to get user input
        final EditText input = new EditText(this);
        // Pre-fills the input with the current overlay text and puts the cursor at the end, so the
        // user edits rather than retypes.
        input.setText(displayText.getText().toString());
        input.setSelection(input.getText().length());
        builder.setView(input);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Empty input becomes "Text", so the stored display text is never empty after OK.
                if (input.getText().toString().length() < 1) {
                    input.setText("Text");
                }
                displayText.setText(input.getText().toString());
                // Preferences are written before the service is started, so the start happens
                // after the new text is already saved.
                updateSharedPreferences();      //updating shared preferences
                startService(textIntent);       //for overlaying text
            }
        });

        // A null listener means Cancel simply closes the dialog and changes nothing.
        builder.setNegativeButton("CANCEL", null);

        builder.show();
    }

    /*
     Method for showing dialog box with text font options
     */
    public void onTextFontClick(View view) {
        displayFontDialog();
    }

    /*
     Method for showing dialog box with text font options
     */
    public void displayFontDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle("Text Font");
        // A new font list is inflated for every dialog, so the radio buttons and their checked
        // state always start fresh.
        View dialogView = getLayoutInflater().inflate(R.layout.font_list, null);
        loadFonts(dialogView);

        builder.setView(dialogView);
        final RadioGroup group = (RadioGroup) dialogView.findViewById(R.id.radioGroup);
        final ScrollView scroll = (ScrollView) dialogView.findViewById(R.id.scroll);
        String temp = textFont.getText().toString();
        // Finds the first button whose label equals the current font name and checks it. The cast
        // requires every child of the radio group to be a RadioButton.
        for (int i = 0; i < group.getChildCount(); i++) {
            RadioButton temp_button = (RadioButton) group.getChildAt(i);
            if (temp_button.getText().equals(temp)) {
                ((RadioButton) group.getChildAt(i)).setChecked(true);
                checked_index = i;
                break;
            }
        }
        // Posted on the scroll view, so it runs once the dialog's first layout has given the
        // child its top. Before layout, getTop() of the child is 0.
        scroll.post(new Runnable() {
            @Override
            public void run() {
                // Scrolls so the pre-checked font sits at the top of the visible list; it uses the
                // checked_index left by the loop above.
                scroll.scrollTo(0, group.getChildAt(checked_index).getTop());
            }
        });
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Goes from the checked radio id to its child index and then to the button, and
                // copies that button's label into textFont, which is the value that gets saved.
                int radioButtonID = group.getCheckedRadioButtonId();
                View radButton = group.findViewById(radioButtonID);
                int idx = group.indexOfChild(radButton);
                RadioButton r = (RadioButton) group.getChildAt(idx);
                textFont.setText(r.getText());
                updateSharedPreferences();
                startService(textIntent);
            }
        });

        builder.setNegativeButton("CANCEL", null);
        builder.show();
    }

    //method for loading fonts in the list
    public void loadFonts(View view) {
        // Looks the buttons up inside the inflated dialog view rather than the activity, because
        // they exist only in that view.
        RadioButton tv_roboto_black = (RadioButton) view.findViewById(R.id.tv_roboto_black);
        RadioButton tv_roboto_black_italic = (RadioButton) view.findViewById(R.id.tv_roboto_black_italic);
        RadioButton tv_roboto_bold = (RadioButton) view.findViewById(R.id.tv_roboto_bold);
        RadioButton tv_roboto_bold_italic = (RadioButton) view.findViewById(R.id.tv_roboto_bold_italic);
        RadioButton tv_roboto_italic = (RadioButton) view.findViewById(R.id.tv_roboto_italic);
        RadioButton tv_roboto_light = (RadioButton) view.findViewById(R.id.tv_roboto_light);
        RadioButton tv_roboto_light_italic = (RadioButton) view.findViewById(R.id.tv_roboto_light_italic);
        RadioButton tv_roboto_medium = (RadioButton) view.findViewById(R.id.tv_roboto_medium);
        RadioButton tv_roboto_medium_italic = (RadioButton) view.findViewById(R.id.tv_roboto_medium_italic);
        RadioButton tv_roboto_regular = (RadioButton) view.findViewById(R.id.tv_roboto_regular);
        RadioButton tv_roboto_thin = (RadioButton) view.findViewById(R.id.tv_roboto_thin);
        RadioButton tv_roboto_thin_italic = (RadioButton) view.findViewById(R.id.tv_roboto_thin_italic);
        RadioButton tv_android_nation = (RadioButton) view.findViewById(R.id.tv_android_nation);
        RadioButton tv_android_nation_bold = (RadioButton) view.findViewById(R.id.tv_android_nation_bold);
        RadioButton tv_android_nation_italic = (RadioButton) view.findViewById(R.id.tv_android_nation_italic);
        RadioButton tv_droid_robot = (RadioButton) view.findViewById(R.id.tv_droid_robot);
        RadioButton tv_droid_serif_bold = (RadioButton) view.findViewById(R.id.tv_droid_serif_bold);
        RadioButton tv_droid_serif_bold_italic = (RadioButton) view.findViewById(R.id.tv_droid_serif_bold_italic);
        RadioButton tv_droid_serif_italic = (RadioButton) view.findViewById(R.id.tv_droid_serif_italic);
        RadioButton tv_droid_serif_regular = (RadioButton) view.findViewById(R.id.tv_droid_serif_regular);
        RadioButton tv_freedom = (RadioButton) view.findViewById(R.id.tv_freedom);
        RadioButton tv_fun_raiser = (RadioButton) view.findViewById(R.id.tv_fun_raiser);
        RadioButton tv_green_avocado = (RadioButton) view.findViewById(R.id.tv_green_avocado);
        RadioButton tv_recognition = (RadioButton) view.findViewById(R.id.tv_recognition);
        RadioButton tv_walkway_black = (RadioButton) view.findViewById(R.id.tv_walkway_black);
        RadioButton champagne = (RadioButton) view.findViewById(R.id.tv_cac_champagne);
        RadioButton capture_it = (RadioButton) view.findViewById(R.id.tv_capture_it);
        RadioButton caviar_dreams_bold = (RadioButton) view.findViewById(R.id.tv_caviar_dreams_bold);
        RadioButton caviardreams = (RadioButton) view.findViewById(R.id.tv_caviardreams);
        RadioButton caviardreams_bolditalic = (RadioButton) view.findViewById(R.id.tv_caviardreams_bolditalic);
        RadioButton caviardreams_italic = (RadioButton) view.findViewById(R.id.tv_caviardreams_italic);
        RadioButton ostrich_black = (RadioButton) view.findViewById(R.id.tv_ostrich_black);
        RadioButton tv_ostrich_bold = (RadioButton) view.findViewById(R.id.tv_ostrich_bold);
        RadioButton tv_ostrich_dashed = (RadioButton) view.findViewById(R.id.tv_ostrich_dashed);
        RadioButton tv_ostrich_light = (RadioButton) view.findViewById(R.id.tv_ostrich_light);
        RadioButton tv_ostrich_regular = (RadioButton) view.findViewById(R.id.tv_ostrich_regular);
        RadioButton tv_ostrich_rounded = (RadioButton) view.findViewById(R.id.tv_ostrich_rounded);
        RadioButton tv_tangerine_bold = (RadioButton) view.findViewById(R.id.tv_tangerine_bold);
        RadioButton tv_tangerine_regular = (RadioButton) view.findViewById(R.id.tv_tangerine_regular);

        // Draws each label in the face it names, so the list works as a preview. Buttons not given
        // a face here keep the one from the layout.
        tv_roboto_black.setTypeface(EasyFonts.robotoBlack(this));
        tv_android_nation.setTypeface(EasyFonts.androidNation(this));
        tv_android_nation_bold.setTypeface(EasyFonts.androidNationBold(this));
        tv_android_nation_italic.setTypeface(EasyFonts.androidNationItalic(this));
        tv_droid_robot.setTypeface(EasyFonts.droidRobot(this));
        tv_freedom.setTypeface(EasyFonts.freedom(this));
        tv_fun_raiser.setTypeface(EasyFonts.funRaiser(this));
        tv_green_avocado.setTypeface(EasyFonts.greenAvocado(this));
        tv_recognition.setTypeface(EasyFonts.recognition(this));
        champagne.setTypeface(EasyFonts.cac_champagne(this));
        capture_it.setTypeface(EasyFonts.captureIt(this));
        caviar_dreams_bold.setTypeface(EasyFonts.caviarDreamsBold(this));
        caviardreams.setTypeface(EasyFonts.caviarDreams(this));
        caviardreams_bolditalic.setTypeface(EasyFonts.caviarDreamsBoldItalic(this));
        caviardreams_italic.setTypeface(EasyFonts.caviarDreamsItalic(this));
        ostrich_black.setTypeface(EasyFonts.ostrichBlack(this));

    }

    /*
         Method for showing dialog box with text color picker
    */

    public void onTextColorClick(View view) {
        setTextColorDialog();
    }

    /*
         Method for showing dialog box with text color picker
    */
    void setTextColorDialog() {
        final ColorPickerView picker = new ColorPickerView(this);
        // Seeds the picker with the saved text colour, and the alpha slider and hex field are
        // shown so translucent values can be picked.
        picker.setColor(Color.parseColor(txtColor));
        picker.showAlpha(true);
        picker.showHex(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle(null);
        builder.setView(picker);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                color = picker.getColor();
                // Java formats a negative int as unsigned hex, so %08x always yields eight
                // AARRGGBB digits. For example, opaque red 0xFFFF0000 becomes "ffff0000" and then
                // "#ffff0000".
                txtColor = String.format("%08x", color);
                txtColor = "#" + txtColor;
                // Updates the small swatch beside the row so it shows the chosen colour.
                textColor.setBackgroundColor(Color.parseColor(txtColor));
                updateSharedPreferences();
                startService(textIntent);
            }
        });
        builder.setNegativeButton("CANCEL", null);
        builder.show();
    }

    /*
   Method for showing dialog box with background color picker
   */
    public void onBackgroundColorClick(View view) {
        setBackgroundColorDialog();
    }

    /*
    Method for showing dialog box with background color picker
    */
    void setBackgroundColorDialog() {
        final ColorPickerView picker = new ColorPickerView(this);
        // Same flow as setTextColorDialog, except that a fully transparent choice is shown with a
        // checker image.
        picker.setColor(Color.parseColor(backColor));
        picker.showAlpha(true);
        picker.showHex(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle(null);
        builder.setView(picker);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                color = picker.getColor();
                backColor = String.format("%08x", color);
                // The alpha digits are taken before the "#" is prepended, so the slice starts at 0
                // here, while getSettingDefaults slices from 1 on the stored "#"-prefixed string.
                // For example, 0x00ff0000 gives "00ff0000", the alpha is "00", and the swatch
                // shows the checker image.
                String temp = backColor.substring(0, 2);
                backColor = "#" + backColor;
                if (temp.equals("00")) {
                    backgroundColor.setBackgroundResource(R.mipmap.checker_background);
                } else
                    backgroundColor.setBackgroundColor(Color.parseColor(backColor));
                updateSharedPreferences();  //updating value of background color
                startService(textIntent);   //overlaying text with new background color
            }
        });
        builder.setNegativeButton("CANCEL", null);
        builder.show();
    }

    //dialog box for text size
    public void onTextSizeClick(View view) {
        overlayTextSizeDialog();
    }

    //dialog box for text size
    public void overlayTextSizeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle("Text Size");

        // Set an EditText view to get user input
        final EditText txtSize = new EditText(this);
        // Starts from the current size, and TYPE_CLASS_NUMBER gives a digits-only keyboard.
        txtSize.setText(textSize.getText().toString());
        txtSize.setSelection(txtSize.getText().length());
        txtSize.setInputType(InputType.TYPE_CLASS_NUMBER);
        builder.setView(txtSize);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                int enteredSize;
                try {
                    // Anything that does not parse, such as an empty field, becomes -1 so that the
                    // range check below rejects it.
                    enteredSize = Integer.parseInt(txtSize.getText().toString());
                } catch (NumberFormatException e) {
                    enteredSize = -1;   //empty or invalid input falls back to the previous size
                }
                // Accepts only 8 to 110 inclusive. For example, "5" or "200" is replaced by the
                // previous size, so textSize keeps its old value, while "40" is kept.
                if (enteredSize < 8 || enteredSize > 110) {
                    txtSize.setText(textSize.getText().toString());
                }
                // textSize is written even when the old value was restored, and the value is saved
                // and the service started either way.
                textSize.setText(txtSize.getText().toString());
                updateSharedPreferences();  //updating values of text size
                startService(textIntent);   //overlaying text with new text size value
            }
        });
        builder.setNegativeButton("CANCEL", null);

        builder.show();
    }

    /*
   Auxilary Method for loading device's gallery
   */

    public void onDisplayLogoClick(View view) {
        // Asks a gallery app for one image from external storage, and the answer arrives in
        // onActivityResult under RESULT_LOAD_IMG.
        Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        startActivityForResult(galleryIntent, RESULT_LOAD_IMG);
    }

    /*
    Auxilary Method for selected image from device's gallery
    */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // A cancelled pick, a missing intent or any other request code ends in the "haven't
            // picked" toast.
            if (requestCode == RESULT_LOAD_IMG && resultCode == RESULT_OK && null != data) {
                Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                // Resolves the content Uri to a file path through the DATA column. Any failure
                // here, such as a null cursor, is caught by the outer catch and shown as a generic
                // toast.
                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String temp_path = cursor.getString(columnIndex);

                cursor.close();

                File filenew = new File(temp_path);
                String fileName = filenew.getName();

                //removing extension from filename
                fileName = (fileName.substring(0, fileName.lastIndexOf(".")));

                // Integer division gives whole kibibytes. For example, 1,048,575 bytes gives 1023
                // and is accepted, while 1,048,576 bytes gives 1024 and is rejected.
                long file = filenew.length() / 1024;       //calculating size of file

                //checking whether file is greater than 1mb or not
                if (file < 1024) {
                    // The path is stored before saving so updateSharedPreferences persists it
                    // together with the new logo name.
                    logoPath = temp_path;
                    updateSharedPreferences();
                    displayLogo.setText(fileName);
                    startService(logoIntent);
                } else
                    Toast.makeText(this, "Selected Image size should not be greater than 1 MB. Try Again!", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "You haven't picked Image", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            // Catches every exception from the lookup above so a bad pick shows a toast instead of
            // crashing the activity.
            Toast.makeText(this, "Something went wrong. Try Again!", Toast.LENGTH_LONG).show();
        }
    }

    //Method for onclick event for logo size
    public void onLogoSizetClick(View view) {
        logoSizeDialog();
    }

    public void logoSizeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle("Logo Size");
        // Captures the size the dialog opened with so Cancel can restore it.
        final int temp_status = progressBar;
        final SeekBar size = new SeekBar(this);
        // Maps the percentage to progress by subtracting 25, the inverse of the addition made in
        // onStopTrackingTouch.
        size.setProgress(progressBar - 25);
        size.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar arg0, int progress, boolean arg2) {
            }

            public void onStartTrackingTouch(SeekBar arg0) {
            }

            public void onStopTrackingTouch(SeekBar arg0) {
                // Applies the size live each time the user lifts a finger. For example, progress
                // 15 becomes 40%, which is saved and sent to the logo service at once.
                progressBar = arg0.getProgress() + 25;
                logoSize.setText(progressBar + "%");
                updateSharedPreferences();
                startService(logoIntent);
            }
        });
        builder.setView(size);
        // The OK button has nothing to do because each release of the seek bar has already saved
        // the size.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });
        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // Reverts to the opening size and saves and restarts the service again, undoing
                // any live changes. Closing the dialog without pressing Cancel keeps the last live
                // value.
                progressBar = temp_status;
                logoSize.setText(progressBar + "%");
                updateSharedPreferences();
                startService(logoIntent);
            }
        });
        builder.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves to preferences whenever the system saves instance state, so the values can be
        // restored through getSettingDefaults even though the Bundle itself is not used.
        updateSharedPreferences();
    }

    /*
    Method for fetching previous values from shared preferences
     */

    public void getSettingDefaults() {
        sharedpreferences = getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        // Restoring happens only when a "resolution" entry exists, and this class never writes
        // that entry. Without it, the layout defaults and field initialisers stay in effect.
        String restoredText = sharedpreferences.getString("resolution", null);
        if (restoredText != null) {
            String text_overlay = sharedpreferences.getString("textOverlay", "");
            displayText.setText(sharedpreferences.getString("displayText", ""));
            textFont.setText(sharedpreferences.getString("textFont", ""));
            String tempTextSize = sharedpreferences.getString("textSize", "");
            // A stored size of "Default" leaves the size text as the layout sets it.
            if (!tempTextSize.equals("Default"))
                textSize.setText(tempTextSize);
            txtColor = sharedpreferences.getString("textColor", "#0004ff");
            textColor.setBackgroundColor(Color.parseColor(txtColor));
            backColor = sharedpreferences.getString("backgroundColor", "#000004ff");
            // Characters 1 to 2 are the alpha digits, because the stored string begins with "#".
            if (backColor.substring(1, 3).equals("00"))
                backgroundColor.setBackgroundResource(R.mipmap.checker_background);
            else
                backgroundColor.setBackgroundColor(Color.parseColor(backColor));
            String logo_overlay = sharedpreferences.getString("logoOverlay", "");
            displayLogo.setText(sharedpreferences.getString("logoName", ""));
            // The size is stored as a bare number, so "%" is added for display and the same string
            // is parsed back into progressBar.
            logoSize.setText(sharedpreferences.getString("logoSize", "") + "%");
            progressBar = Integer.parseInt((sharedpreferences.getString("logoSize", "")));
            logoPath = sharedpreferences.getString("logoPath", "");
            // A stored value other than "On" or "Off" leaves each switch as the layout set it.
            if (text_overlay.equals("Off"))
                textSwitch.setChecked(false);
            else if (text_overlay.equals("On"))
                textSwitch.setChecked(true);

            if (logo_overlay.equals("Off"))
                logoSwitch.setChecked(false);
            else if (logo_overlay.equals("On"))
                logoSwitch.setChecked(true);

            // Applying the themes and layouts also starts or stops each service to match the
            // restored switch states.
            switchTheme(textSwitch);
            switchTextLayout(textSwitch.isChecked());
            switchTheme(logoSwitch);
            switchLogoLayout(logoSwitch.isChecked());
        }
    }


    /**
     * Writes every overlay setting in one commit, reading text, font, size and logo name straight
     * from the views. commit() writes synchronously, so the values are on disk when this returns.
     */
    public void updateSharedPreferences() {
        String text_overlay = "Off";
        String logo_overlay = "Off";
        if (textSwitch.isChecked())
            text_overlay = "On";
        if (logoSwitch.isChecked())
            logo_overlay = "On";

        SharedPreferences pref = getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("textOverlay", text_overlay);
        editor.putString("displayText", displayText.getText().toString());
        editor.putString("textFont", textFont.getText().toString());
        editor.putString("textSize", textSize.getText().toString());
        editor.putString("textColor", txtColor);
        editor.putString("backgroundColor", backColor);
        editor.putString("logoOverlay", logo_overlay);
        editor.putString("logoName", displayLogo.getText().toString());
        // The size is stored without "%", which getSettingDefaults appends again when it displays
        // the value.
        editor.putString("logoSize", Integer.toString(progressBar));
        editor.putString("logoPath", logoPath);
        editor.commit();

    }

    /*
    Method for finishing the recording overlay activity through back button
     */

    public void onBackClick(View view) {
        // onExit saves the settings and opens Settings before this activity finishes.
        onExit();
        finish();
    }

    /*
    Method for finishing the recording overlay activity through physical back button
     */
    @Override
    public void onBackPressed() {
        // The superclass handles the back press first, and then the settings are saved and
        // Settings is opened.
        super.onBackPressed();
        onExit();
        finish();
    }

    /**
     * <p>Saves the current values and opens the settings screen.</p>
     */
    public void onExit() {
        // Saving comes before Settings is opened, so everything is written before the next screen
        // starts.
        updateSharedPreferences();
        Intent intent = new Intent(this, Settings.class);
        startActivity(intent);
    }

    /**
     * <p>Checking whether service is currently active or not.</p>
     *
     * @param serviceClass
     * @return true if a given service is being executed otherwise false.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        // Matches fully qualified class names against the system's running-service list, and
        // Integer.MAX_VALUE asks for that list without a size limit.
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

}
