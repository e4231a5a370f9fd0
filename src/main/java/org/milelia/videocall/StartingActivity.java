/*
 * Transparent entry activity that either stops a running ScreenRecordService or prepares a
 * session, then starts ChatHeadService and closes. On first run, recognised by a missing
 * "resolution" key, it stores default settings, including a camera video size near the screen
 * size. Later runs start the overlay services switched "On" and fall back to internal storage when
 * the chosen external storage is absent. Below API 23 this happens in onCreate. From API 23 a
 * missing draw-over-apps permission opens system settings; on return, storage, camera and audio
 * are requested, and onRequestPermissionsResult runs the same branch once storage is granted.
 */
package org.milelia.videocall;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.view.Window;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class StartingActivity extends Activity {
    /**
     * Request code for the overlay settings screen, matched in onActivityResult.
     */
    public static  int OVERLAY_PERMISSION_REQ_CODE = 1234;
    private Camera.Size camSize;
    public static final String MY_PREFS_NAME = "com.funrary.screenrecorder";
    SharedPreferences sharedpreferences;
    boolean isOrientationChanged= false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.initialize_recording);
        Window window = getWindow();
        // A transparent window background, so launching this activity shows no visible screen
        // before it finishes.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        // Before API 23 the overlay permission comes with installation, so no check is needed.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            checkOverlayPermission();
        }
        else{
            // Launching while recording acts as a stop switch: the recording service is stopped
            // and no settings are read or written.
            if (isMyServiceRunning(ScreenRecordService.class)) {
                stopService(new Intent(this, ScreenRecordService.class));
            }
            else{
                sharedpreferences = getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
                String restoredText = sharedpreferences.getString("resolution", null);
                // No saved "resolution" means no settings exist yet. The first run writes the
                // defaults and starts no overlay, and those defaults also switch both overlays
                // off.
                if (restoredText == null) {
                    setSharedPreferances();
                }
                else{
                    if (restoredText != null) {
                        String selectedMemory = sharedpreferences.getString("selectedStorage","");
                        String textOverlay = sharedpreferences.getString("textOverlay", "");
                        String logoOverlay = sharedpreferences.getString("logoOverlay","");
                        if(textOverlay.equals("On"))
                            startService(new Intent (this,OverlayTextService.class));
                        if(logoOverlay.equals("On"))
                            startService(new Intent (this,OverlayLogoService.class));
                        // Runs after the overlays start. It rewrites storage settings only if
                        // external storage was chosen and none is present.
                        externalMemoryExists(selectedMemory);

                    }
                }
            }
            // Started in every branch, including right after a recording was stopped.
            startService(new Intent(this, ChatHeadService.class));
            // Closes the invisible activity; the started services keep running on their own.
            finish();

        }

    }


    @TargetApi(Build.VERSION_CODES.M)
    public void checkOverlayPermission(){
        // When the permission is already held, this branch runs the session setup directly,
        // without requesting the runtime permissions.
        if (!Settings.canDrawOverlays(this)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            // The user's choice returns to onActivityResult under OVERLAY_PERMISSION_REQ_CODE.
            startActivityForResult(intent, OVERLAY_PERMISSION_REQ_CODE);

        }
        else{
            if (isMyServiceRunning(ScreenRecordService.class)) {
                stopService(new Intent(this, ScreenRecordService.class));
            }
            else{
                sharedpreferences = getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
                String restoredText = sharedpreferences.getString("resolution", null);
                if (restoredText == null) {
                    setSharedPreferances();
                }
                else{
                    if (restoredText != null) {
                        String selectedMemory = sharedpreferences.getString("selectedStorage","");
                        String textOverlay = sharedpreferences.getString("textOverlay", "");
                        String logoOverlay = sharedpreferences.getString("logoOverlay","");
                        if(textOverlay.equals("On"))
                            startService(new Intent (this,OverlayTextService.class));
                        if(logoOverlay.equals("On"))
                            startService(new Intent (this,OverlayLogoService.class));
                        externalMemoryExists(selectedMemory);

                    }
                }
            }
            startService(new Intent(this, ChatHeadService.class));
            finish();

        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == OVERLAY_PERMISSION_REQ_CODE) {
            // The settings screen's result code is ignored; the permission itself is checked again
            // after the user returns.
            if (!Settings.canDrawOverlays(this)) {
                Toast.makeText(this,"Permission not Granted",Toast.LENGTH_SHORT).show();
            }
            else{
                // Storage, camera and audio are requested only once the overlay permission is
                // held; the flow continues in onRequestPermissionsResult.
                checkPermissionReadStorage(StartingActivity.this, StartingActivity.this);
            }
        }
    }

    /**
     * Creates the default output folder under the external storage root and writes a full set of
     * default settings in one commit. The services here read these keys and treat "resolution" as
     * the marker that settings exist.
     */
    private void setSharedPreferances(){

        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "Video_Call_Recorder");
        if (!file.exists()) {
            // mkdir creates only the last folder and its result is not checked; the path is saved
            // either way.
            file.mkdir();
        }
        String filePath = file.toString();
        DisplayMetrics displaymetrics = new DisplayMetrics();


        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Pixel size in the current orientation, so a phone held upright reports the larger value
        // as height.
        int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;
        camSize = getBestVideoSize(width, height);

        // getting reference to Shared Preferences
        SharedPreferences.Editor editor = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE).edit();
        // A camera size is stored as height x width, so a chosen 1920x1080 size becomes
        // "1080x1920". Without a camera size, the screen's width x height is stored instead.
        editor.putString("resolution", camSize == null ? width + "x" + height : camSize.height + "x" + camSize.width);
        editor.putString("frameRate", "30 FPS");
        editor.putString("bitRate", "4 Mbps");
        editor.putString("orientation", "Portrait");
        editor.putString("audioRecord","On");
        editor.putString("visualFeedback","Off");
        editor.putString("countdown","On");
        editor.putString("countdownLimit","5 sec");
        editor.putString("outputPath", filePath);
        editor.putString("selectedStorage", "Internal Storage");
        editor.putString("notificationStop","On");
        editor.putString("screenLockStop","Off");
        editor.putString("enableTimeLimit","Off");
        editor.putString("timeLimit","00:00:50");
        editor.putString("lastRecordedFilePath","path");
        editor.putString("textOverlay","Off");
        editor.putString("displayText","TEXT");
        editor.putString("textFont","Android Nation");
        editor.putString("textColor","#0004ff");
        editor.putString("backgroundColor","#00ffffff");
        editor.putString("textSize","Default");
        editor.putString("locationTX","10");
        editor.putString("locationTY","10");
        editor.putString("logoOverlay","Off");
        editor.putString("logoName","Default");
        editor.putString("logoPath","Default");
        editor.putString("logoSize","50");
        editor.putString("locationLX","20");
        editor.putString("locationLY","20");


        // applying the changes
        editor.commit();


    }

    /**
     * Only the "External Storage" choice is checked. If no listed storage is non-internal,
     * including when the list is empty, the choice is reset to internal storage and the output
     * path to the default folder. Otherwise nothing changes.
     */
    public void externalMemoryExists(String selectedStorage) {
        String selectedMemory = selectedStorage;
        if (selectedMemory.equals("External Storage")) {
            List<StorageUtils.StorageInfo> list = new ArrayList<>();
            list = StorageUtils.getStorageList();
            boolean isExternalExists = false;
            for (int i = 0; i < list.size(); i++) {
                StorageUtils.StorageInfo obj = list.get(i);
                // A single non-internal entry is enough to keep the external choice.
                if (obj.internal) {
                } else {
                    isExternalExists = true;
                }
            }
            if (isExternalExists == false) {
                File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "Video_Call_Recorder");
                if (!file.exists()) {
                    file.mkdir();
                }
                String filePath = file.toString();
                SharedPreferences.Editor editor = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE).edit();
                editor.putString("selectedStorage", "Internal Storage");
                editor.putString("outputPath", filePath);
                editor.commit();

            }

        }
    }

    /**
     * return true if service is already running
     *
     * @param serviceClass
     * @return
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        // Compares each running service's fully qualified class name with the given class; any
        // failure while asking the system counts as not running.
        try {
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager
                    .getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(
                        service.service.getClassName())) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }


    /**
     * Opens the default camera only to read its video sizes, then picks the smallest one whose
     * area covers the screen. The list's sort order is inferred from its first two entries, and
     * the screen dimensions are swapped to match the first entry's orientation. For example, a
     * 1080x2340 upright screen against a first size of 1920x1080 becomes 2340x1080, needing at
     * least 2,527,200 pixels. If no size is large enough, the first listed size is returned; with
     * no camera, the result is null.
     */
    private Camera.Size getBestVideoSize(int width, int height)
    {
        Camera.Size result = null;
        List<Camera.Size> ss = null;
        try {
            Camera c = Camera.open();
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info);
            ss = getSupportedVideoSizes(c);
            c.release();
            Camera.Size first_Size = ss.get(0);
            boolean isAscendingOrder = false;
            // A one-entry list is treated as descending; the scan then checks that single entry
            // either way.
            if (ss.size() >= 2)
            {
                Camera.Size temp_size = ss.get(1);
                if ((temp_size.height*temp_size.width) > (first_Size.height*first_Size.width))
                {
                    isAscendingOrder = true;
                }
                else
                {
                    isAscendingOrder = false;
                }
            }


            // Puts the screen dimensions in the same orientation as the first camera size. These
            // oriented values are what the catch block copies into a size.
            if (first_Size.height > first_Size.width)
            {
                if (height < width)
                {
                    int temp = height;
                    height = width;
                    width = temp;
                }
            }
            else
            {
                if (width < height)
                {
                    int temp = height;
                    height = width;
                    width = temp;
                }
            }

            // Ascending lists are scanned from the front and descending ones from the back. In
            // both cases the first match is the smallest size whose area is at least the screen's.
            if (isAscendingOrder)
            {
                for (int i = 0; i < ss.size(); i++) {
                    int size = ss.get(i).width * ss.get(i).height;
                    if ((size) >= (width * height))
                    {
                        result = ss.get(i);
                        break;
                    }
                }
            }
            else
            {
                for (int i = ss.size() - 1; i >= 0; i--) {
                    int size = ss.get(i).width * ss.get(i).height;
                    if ((size) >= (width * height))
                    {
                        result = ss.get(i);
                        break;
                    }
                }
            }
        }
        catch (Exception e)
        {
            // On failure the first listed size is reused, with its fields overwritten by the
            // possibly swapped screen dimensions. Without a camera there is no size.
            result = ss == null ? null : ss.get(0);
            if (result != null)
            {
                result.height = height;
                result.width = width;
            }
        }
        // When no size is large enough, the first entry is used, which is the largest only for a
        // descending list.
        if (result == null && ss != null)
        {
            result = ss.get(0);
        }

        return result;
    }

    /**
     * Returns the largest supported size that fits inside width by height on both sides, compared
     * by area, or null when none fits. Camera.open failures are not caught here.
     */
    private Camera.Size getBestPreviewSize(int width, int height) {
        Camera.Size result = null;
        Camera c = Camera.open();
        List<Camera.Size> ss = getSupportedVideoSizes(c);
        c.release();
        for (Camera.Size size : ss) {
            if (size.width <= width && size.height <= height) {
                if (result == null) {
                    result = size;
                } else {
                    int resultArea = result.width * result.height;
                    int newArea = size.width * size.height;
                    if (newArea > resultArea)
                        result = size;
                }
            }
        }
        return result;
    }

    /**
     * Reads the camera's parameters on each call, so the camera must still be open; callers read
     * the sizes before release.
     */
    public List<Camera.Size> getSupportedVideoSizes(Camera camera) {
        if (camera.getParameters().getSupportedVideoSizes() != null) {

            return camera.getParameters().getSupportedVideoSizes();
        } else {
            // Video sizes may be null, which indicates that all the supported
            // preview sizes are supported for video recording.
            return camera.getParameters().getSupportedPreviewSizes();
        }
    }

    /**
     * Storage, camera and audio are requested together, also when storage is already granted or
     * was refused once before, so that the answer always comes back. Code 100 is matched below.
     */
    public void checkPermissionReadStorage(Context context, Activity activity) {

        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA,Manifest.permission.RECORD_AUDIO},
                100);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Only the first result, storage, decides the outcome; a refused camera or audio
            // permission does not stop the flow.
            case 100: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // The same stop-or-prepare branch as in onCreate, except that storage is
                    // checked before the overlays are started.
                    if (isMyServiceRunning(ScreenRecordService.class)) {
                        stopService(new Intent(this, ScreenRecordService.class));
                    }
                    else{
                        sharedpreferences = getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
                        String restoredText = sharedpreferences.getString("resolution", null);
                        if (restoredText == null) {
                            setSharedPreferances();
                        }
                        else{
                            if (restoredText != null) {
                                externalMemoryExists(sharedpreferences.getString("selectedStorage",""));
                                String textOverlay = sharedpreferences.getString("textOverlay", "");
                                String logoOverlay = sharedpreferences.getString("logoOverlay","");
                                if(textOverlay.equals("On"))
                                    startService(new Intent (this,OverlayTextService.class));
                                if(logoOverlay.equals("On"))
                                    startService(new Intent (this,OverlayLogoService.class));

                            }
                        }
                    }
                    startService(new Intent(this, ChatHeadService.class));
                    finish();

                } else {
                    // When storage is refused, the activity is left open and nothing is started.
                    Toast.makeText(this, "We Need permission Storage", Toast.LENGTH_SHORT).show();
                }

            }
        }
    }



}
