/*
 * Shows a draggable line of styled text floating above other apps, taken from the shared
 * preference file. onCreate inflates the text overlay and applies the saved text, colours, font
 * and size through getSettingDefaults. It then adds the overlay as a centred window with a drag
 * listener that moves it. Each later start re-applies the settings to the visible text, and
 * onDestroy removes the window. Settings are applied only once the "resolution" key exists, which
 * StartingActivity writes with its first-run defaults.
 */
package org.milelia.videocall;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

public class OverlayTextService extends Service {
    public static final String MY_PREFS_NAME = "com.funrary.screenrecorder";
    private WindowManager windowManager;
    private TextView overlayText;
    SharedPreferences sharedpreferences;
    private LinearLayout layout;
    String textColor = "#00ff0b";
    String displayTxt = " ";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();


        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; the window's own layout parameters are supplied at addView
        // below.
        layout = (LinearLayout) inflater.inflate(R.layout.overlay_text, null);

        overlayText = (TextView) layout.findViewById(R.id.displayText);

        // Called before the window is added, so the first drawn frame already shows the saved
        // style.
        getSettingDefaults();
        // An overlay window above other apps that never takes focus, so typing still goes to the
        // app underneath. This window type needs the draw-over-apps permission.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // With centred gravity, x and y are offsets from the screen centre.
        params.gravity = Gravity.CENTER;
        windowManager.addView(layout, params);

        overlayText.setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN://when user start touching on screen
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        // Returning true on press is required to keep receiving the move events of
                        // the same gesture.
                        return true;

                    case MotionEvent.ACTION_MOVE://when user touching to move layout
                        // The window follows the finger: pressed at rawY 500 with y 0, then
                        // dragged to rawY 460, gives y -40, which is 40 pixels above centre.
                        params.x = initialX + (int) (event.getRawX() - initialTouchX);
                        params.y = initialY + (int) (event.getRawY() - initialTouchY);
                        windowManager.updateViewLayout(layout, params);
                        return false;

                    default:
                        break;

                }
                return false;
            }

        });

    }



    public void getSettingDefaults() {
        sharedpreferences = getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        String restoredText = sharedpreferences.getString("resolution", null);
        if (restoredText != null) {
            String displayText = sharedpreferences.getString("displayText", "");
            String textFont = sharedpreferences.getString("textFont", "");
            String textSize = sharedpreferences.getString("textSize", "");
            String text_Color = sharedpreferences.getString("textColor", "");
            String backgroundColor = sharedpreferences.getString("backgroundColor","");
            // Color.parseColor takes #RRGGBB or #AARRGGBB. The default background #00ffffff has
            // alpha 00, so the text sits on a fully transparent box. An empty or malformed colour
            // throws IllegalArgumentException, which is not caught here.
            overlayText.setTextColor(Color.parseColor(text_Color));
            overlayText.setBackgroundColor(Color.parseColor(backgroundColor));
            overlayText.setText(displayText);
            applyTextFont(overlayText, textFont);
            // "Default" keeps the size from the layout. Any other value must be an integer taken
            // in scaled pixels, so "18" gives 18sp; a non-number throws NumberFormatException.
            if(!(textSize.equals("Default"))) {
                overlayText.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(textSize));
            }
        }
    }
    /**
     * Maps a font's display name to the matching EasyFonts typeface. A name that matches no
     * branch, including an empty string, leaves the current typeface untouched.
     */
    public void applyTextFont(TextView textView, String font){
        if(font.equals("Android Nation"))
            textView.setTypeface(EasyFonts.androidNation(this));
        else if (font.equals("Android Nation-Bold"))
            textView.setTypeface(EasyFonts.androidNationBold(this));
        else if (font.equals("Android Nation-Italic"))
            textView.setTypeface(EasyFonts.androidNationItalic(this));
        else if (font.equals("Cac Champagne"))
            textView.setTypeface(EasyFonts.cac_champagne(this));
        else if (font.equals("Capture It"))
            textView.setTypeface(EasyFonts.captureIt(this));
        else if (font.equals("Caviar Dreams Bold"))
            textView.setTypeface(EasyFonts.caviarDreamsBold(this));
        else if (font.equals("Caviardream"))
            textView.setTypeface(EasyFonts.caviarDreams(this));
        else if (font.equals("Caviardreams Bolditalic"))
            textView.setTypeface(EasyFonts.caviarDreamsBoldItalic(this));
        else if (font.equals("Caviardreams Italic"))
            textView.setTypeface(EasyFonts.caviarDreamsItalic(this));
        else if (font.equals("Droid Robot"))
            textView.setTypeface(EasyFonts.droidRobot(this));
        else if (font.equals("Freedom"))
            textView.setTypeface(EasyFonts.freedom(this));
        else if (font.equals("Fun Raiser"))
            textView.setTypeface(EasyFonts.funRaiser(this));
        else if (font.equals("Green Avocado"))
            textView.setTypeface(EasyFonts.greenAvocado(this));
        else if (font.equals("Ostrich Black"))
            textView.setTypeface(EasyFonts.ostrichBlack(this));
        else if (font.equals("Recognition"))
            textView.setTypeface(EasyFonts.recognition(this));
        else if (font.equals("Roboto Black"))
            textView.setTypeface(EasyFonts.robotoBlack(this));
        else if (font.equals("Roboto Light-Italic"))
            textView.setTypeface(EasyFonts.robotoLightItalic(this));
        else if (font.equals("Roboto Medium"))
            textView.setTypeface(EasyFonts.robotoMedium(this));

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Re-reads settings on every start so that edits reach the running overlay. START_STICKY
        // asks the system to recreate the service if it is killed.
        getSettingDefaults();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (layout != null)
            windowManager.removeView(layout);
        super.onDestroy();
    }

}
