/*
 * Shows a draggable logo image floating above other apps, with its source and size taken from the
 * shared preference file. onCreate inflates the overlay layout and applies the saved logo through
 * getSettingDefaults. It then adds the layout as a centred window and attaches a drag listener
 * that moves that window. Each later start re-runs getSettingDefaults so that changed settings
 * reach the visible logo, and onDestroy removes the window. Nothing is applied until the
 * "resolution" key exists, which StartingActivity writes with its first-run defaults.
 */
package org.milelia.videocall;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;

public class OverlayLogoService extends Service {
    public static final String MY_PREFS_NAME = "com.funrary.screenrecorder";
    private WindowManager windowManager;
    private ImageView overlayLogo;
    SharedPreferences sharedpreferences;
    private LinearLayout layout,logoLayout;
    private boolean firstTime = true;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        layout = (LinearLayout) inflater.inflate(R.layout.overlay_logo, null);
        logoLayout = (LinearLayout)layout.findViewById(R.id.logoLayout);
        overlayLogo = (ImageView) layout.findViewById(R.id.displayLogo);

        getSettingDefaults();
        // TYPE_PHONE draws above other apps and needs the draw-over-apps permission that
        // StartingActivity asks for. FLAG_NOT_FOCUSABLE leaves key input with the app underneath,
        // and TRANSLUCENT keeps transparent logo pixels see-through.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // With centred gravity, params.x and params.y are offsets from the screen centre, so 0,0
        // keeps the logo in the middle.
        params.gravity = Gravity.CENTER;
        windowManager.addView(layout, params);

        overlayLogo.setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN://when user start touching on screen
                        // Records the window offset and the finger's raw screen position at press
                        // time; each move is measured against these.
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        // Consuming the down event is what lets this view receive the move events
                        // of the same gesture.
                        return true;

                    case MotionEvent.ACTION_MOVE://when user touching to move layout
                        // The window moves by the finger's travel: pressed at rawX 300 with x 0,
                        // then moved to rawX 340, gives x 40.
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

            String logoPath = sharedpreferences.getString("logoPath", "");
            String logoSize = sharedpreferences.getString("logoSize", "");

            File file = new File(logoPath);
            Bitmap image;
            // "Default" selects the bundled icon instead of a file.
            if(logoPath.equals("Default")){
                image = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_android);
            }
            else {
                if(file.exists() || logoPath.equals("Default")) {
                    image = BitmapFactory.decodeFile(logoPath);
                }
                else{
                    // A saved path whose file no longer exists falls back to the bundled icon and
                    // tells the user.
                    image = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_android);
                    Toast.makeText(this,"Logo image not found!",Toast.LENGTH_SHORT).show();
                }
            }


            try {

                // logoSize is a percentage. An empty or non-numeric value throws here, and the
                // catch leaves the view's current image and size unchanged. A file that decodes to
                // a null bitmap also ends in the catch, through the getWidth call.
                int logoSizeInt = Integer.parseInt(logoSize);
                resizeImage(image.getWidth(), image.getHeight(),logoSizeInt);

                overlayLogo.setImageBitmap(image);

            }
            catch (Exception e){
                e.printStackTrace();
            }


        }
    }

    public void resizeImage(int width,int height,int size){
        // Scales the bitmap's pixel size by a percentage with integer division: 200x100 at 50
        // gives 100x50, and a width of 75 at 33 gives 24 after truncation.
        int newWidth = (Math.round((width*size))/100);
        int newHeight= (Math.round((height*size))/100);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(newWidth,newHeight);
        overlayLogo.setLayoutParams(params);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Re-applies settings on every start; because onCreate calls it as well, the first start
        // reads them twice.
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
