/*
 * Records the screen to MP4 segment files from a started service and joins the segments into one
 * file when the service is destroyed. onCreate reads the saved settings (video size, frame rate,
 * bit rate, microphone, output folder and stop conditions) before the first start command arrives.
 * onStartCommand then acts on the RECORDING_STATUS extra: 0 starts, 1 pauses and 2 resumes. Each
 * start or resume builds a new MediaRecorder with a new time-stamped file, and a virtual display
 * mirrors the screen onto that recorder's surface through a MediaProjection; pausing stops the
 * recorder and releases the display. onDestroy, reached through stopSelf from the time limit, the
 * screen-off receiver or a failed start, stops everything, concatenates the files listed in paths
 * with mp4parser and deletes them if the join succeeded. The projection manager, projection and
 * recorder are static fields, so all instances of the class share them.
 */
package org.milelia.videocall;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

public class ScreenRecordService extends Service {

    /**
     * SharedPreferences file read by onCreate and the screen-off receiver; prepareRecorder and
     * onDestroy write lastRecordedFilePath into it.
     */
    public static final String MY_PREFS_NAME = "com.funrary.screenrecorder";
    private static final String TAG = "TimeLimitPicker";
    /**
     * Static, so a projection left from an earlier start is still seen by onStartCommand, which
     * then ignores a second start request.
     */
    private static MediaProjectionManager mProjectionManager;
    private static MediaProjection mMediaProjection;
    private static MediaRecorder mMediaRecorder;
    /**
     * The P_ pair sizes the virtual display and the plain pair sizes the encoded video; onCreate
     * sets both pairs to the same oriented values, and without saved settings both stay 540 wide
     * by 960 high.
     */
    private static int P_DISPLAY_WIDTH = 540 ;
    private static int DISPLAY_WIDTH = 540;
    private static int DISPLAY_HEIGHT = 960;
    private static int P_DISPLAY_HEIGHT = 960;
    private static final int PERMISSION_CODE = 1;
    /**
     * Parameter type lists for the reflective lookups in onCreate: setForeground(boolean),
     * startForeground(int, Notification) and stopForeground(boolean).
     */
    private static final Class<?>[] mSetForegroundSignature = new Class[]{
            boolean.class};
    private static final Class<?>[] mStartForegroundSignature = new Class[]{
            int.class, Notification.class};
    private static final Class<?>[] mStopForegroundSignature = new Class[]{
            boolean.class};
    private NotificationManager mNM;
    private int mScreenDensity;
    /**
     * Defaults used when no settings are saved; onCreate replaces both from the "frameRate" and
     * "bitRate" preferences.
     */
    private int FRAME_RATE = 25,BIT_RATE = 6000000;
    private VirtualDisplay mVirtualDisplay;
    SharedPreferences sharedpreferences;
    String outputPath = null;
    /**
     * Each flag is compared with "On" only; any other stored text, including "", turns the feature
     * off. timeLimit holds "H:M:S" text and is read only when the time limit is enabled.
     */
    String notificationStop ="Off",screenOffStop="Off",timeOutStop = "Off",timeLimit=null;

    String resolution = "";
    String fram_rate = "";
    String bit_rate = "";
    String orientation = "";
    /**
     * With micOn at its default "On", audio is recorded when no settings are saved. newPath holds
     * the file of the segment most recently prepared.
     */
    String micOn = "On",currentPath ="",oldPath1 ="",oldPath2 ="",newPath = "";
    Merge_Files _Merge_Files = new Merge_Files();

    private MediaProjectionCallback mMediaProjectionCallback;
    private CountDownTimer cTimer;
    private Method mSetForeground;
    private Method mStartForeground;
    private Method mStopForeground;
    /**
     * Reused argument array for the reflective setForeground call; index 0 holds the boolean.
     */
    private Object[] mSetForegroundArgs = new Object[1];

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    /**
     * Path of the joined recording, chosen in onDestroy.
     */
    private String filePath;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A START_STICKY restart delivers a null intent, so a recreated service does nothing here
        // and only waits for a new command.
        if (intent != null) {
            try {
                // A start passes this intent itself as the result data to getMediaProjection, so
                // it has to carry the screen-capture consent result.
                if (intent.getIntExtra("RECORDING_STATUS", 0) == 0) {
                        try {
                            mProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                            // While a projection exists, a repeated start does nothing, so two
                            // recorders never share one projection.
                            if( mMediaProjection == null) {
                                mMediaProjection = mProjectionManager.getMediaProjection(Activity.RESULT_OK, intent);
                                startRecording();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }


                } else if (intent.getIntExtra("RECORDING_STATUS", 0) == 1) {
                    pauseRecording();
                } else if (intent.getIntExtra("RECORDING_STATUS", 0) == 2) {
                    resumeRecording();
                }
            } catch (Exception ex) {
                // Failures from pause or resume end here and the service keeps running.
                ex.toString();
            }
        }
        // Asks the system to recreate the service if it is killed; see the null-intent check
        // above.
        return START_STICKY;
    }

    /**
     * Releases the virtual display so the projection stops drawing into the recorder surface;
     * before the first start the field is null and nothing happens.
     */
    private void stopScreenSharing() {
        if (mVirtualDisplay == null) {
            return;
        }
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
        }
    }

    /**
     * Stopping the recorder closes the current segment file, and reset lets resumeRecording reuse
     * nothing but the projection, which stays alive, so resuming needs no new screen-capture
     * consent. The segment's path is already in paths from prepareRecorder.
     */
    public void pauseRecording() {
        if (mMediaRecorder != null) {
            mMediaRecorder.stop();
            mMediaRecorder.reset();
        }
        stopScreenSharing();
        if( notificationStop.equals("On")) {
            new MyNotification(this, R.drawable.n_play, "Resume");
        }

    }

    /**
     * Begins a new segment after a pause: it releases the paused recorder, prepares a new one with
     * a new file and mirrors the screen onto it through a new virtual display. Unlike
     * startRecording, prepare and notification failures only show toasts here and the method goes
     * on. If the projection was stopped meanwhile, mMediaProjection is null, and the resulting
     * exception reaches the catch below, which stops the service.
     */
    public void resumeRecording() {
        boolean isExceptionOcccurr = false;
        try {
            try {
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                mScreenDensity = metrics.densityDpi;
                if (mMediaRecorder != null) {
                    // The recorder left stopped and reset by pauseRecording is released before it
                    // is replaced.
                    mMediaRecorder.release();
                }
                mMediaRecorder = new MediaRecorder();
                try {
                    prepareRecorder();
                }catch (Exception ex){
                    Toast.makeText(this, "PrepareRecorder Issue", Toast.LENGTH_SHORT).show();
                    Toast.makeText(this, "PrepareRecorder Issue", Toast.LENGTH_SHORT).show();
                    Toast.makeText(this, "PrepareRecorder Issue", Toast.LENGTH_SHORT).show();
                }

                // A new callback is registered with the projection on each resume; null as handler
                // means callbacks come on the calling thread's looper.
                mMediaProjectionCallback = new MediaProjectionCallback();
                mMediaProjection.registerCallback(mMediaProjectionCallback, null);
                // The display mirrors the screen into the recorder's input surface, so
                // prepareRecorder must run before getSurface or the surface is not ready.
                mVirtualDisplay = mMediaProjection.createVirtualDisplay(
                        "Screen Record Service!",
                        P_DISPLAY_WIDTH,
                        P_DISPLAY_HEIGHT,
                        mScreenDensity,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        mMediaRecorder.getSurface(), null, null);
                // Started only once the display feeds its surface, so the segment begins with live
                // frames.
                mMediaRecorder.start();
                try {
                    defaultNotification();
                }catch (Exception ex){
                    Toast.makeText(this, "Notification Issue", Toast.LENGTH_SHORT).show();
                    Toast.makeText(this, "Notification Issue", Toast.LENGTH_SHORT).show();
                    Toast.makeText(this, "Notification Issue", Toast.LENGTH_SHORT).show();
                }
                if( notificationStop.equals("On")) {
                    new MyNotification(this, R.drawable.n_pause, "Pause");
                }
                // Each start or resume replaces the countdown with a fresh one of the full limit. When
                // it finishes, stopSelf leads to onDestroy, which stops and merges the recording.
                if( timeOutStop.equals("On")) {
                    // Despite its name the variable holds milliseconds, as String2Miliseconds
                    // returns them.
                    int seconds = String2Miliseconds(timeLimit);
                    if (cTimer != null) {
                        cTimer.cancel();
                    }
                    // Ticks once a second with no action; only onFinish matters.
                    cTimer = new CountDownTimer(seconds, 1000) {
                        public void onTick(long millisUntilFinished) {
                        }
                        public void onFinish() {
                            stopSelf();
                        }
                    };
                    cTimer.start();
                }//timeOutStop
            }catch (Exception ex){
                // Any failure in setup, such as a video size the encoder or display rejects, shows
                // this message and sets the flag that makes the finally block stop the service.
                Toast.makeText(this, "Resolution not supported! Select other resolution from settings.", Toast.LENGTH_LONG).show();
                isExceptionOcccurr = true;
            }
        }finally {
            if(isExceptionOcccurr) {
                stopSelf();
            }
        }
    }

    /**
     * Records the first segment once a projection exists; the steps match resumeRecording, but a
     * failure in prepareRecorder or defaultNotification goes to the catch here and stops the
     * service, which then runs onDestroy.
     */
    public void startRecording() {
        boolean isExceptionOcccurr = false;
        try {
            try {
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                mScreenDensity = metrics.densityDpi;
                mMediaRecorder = new MediaRecorder();
                prepareRecorder();

                mMediaProjectionCallback = new MediaProjectionCallback();
                mMediaProjection.registerCallback(mMediaProjectionCallback, null);
                mVirtualDisplay = mMediaProjection.createVirtualDisplay(
                        "Screen Record Service!",
                        P_DISPLAY_WIDTH,
                        P_DISPLAY_HEIGHT,
                        mScreenDensity,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        mMediaRecorder.getSurface(), null, null);
                mMediaRecorder.start();
                // Makes the service a foreground service under notification ID 786.
                defaultNotification();
                if( notificationStop.equals("On")) {
                    new MyNotification(this, R.drawable.n_pause, "Pause");
                }
                if( timeOutStop.equals("On")) {
                    int seconds = String2Miliseconds(timeLimit);
                    if (cTimer != null) {
                        cTimer.cancel();
                    }
                    cTimer = new CountDownTimer(seconds, 1000) {
                        public void onTick(long millisUntilFinished) {
                        }
                        public void onFinish() {
                            stopSelf();
                        }
                    };
                    cTimer.start();
                }//timeOutStop
            }catch (Exception ex){
                Toast.makeText(this, "Resolution not supported! Select other resolution from settings.", Toast.LENGTH_LONG).show();
                isExceptionOcccurr = true;
            }
        }finally {
            if(isExceptionOcccurr) {
                stopSelf();
            }
        }
    }
    /**
     * 786 is the foreground notification ID and 548853 is the control notification ID (MyNotification).
     * The control notification is posted only when notificationStop is "On".
     */
    public void removeDefaultNotification(){
        // Cancels notifications 786 and, if it was posted, the control notification.
        NotificationManager myNotificationManager=(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        myNotificationManager.cancel(786);
        if(notificationStop.equals("On")) {
            myNotificationManager.cancel(MyNotification.NOTIFICATION_ID);
        }
        // The receiver is unregistered on the same condition under which onCreate registers it.
        if(screenOffStop.equals("On")) {
            unregisterReceiver(mybroadcast);
        }
    }
    /**
     * Turns "H:M:S" text into milliseconds plus one extra second; "00:01:30" gives (0 + 60 + 30) ×
     * 1000 + 1000 = 91,000. Fewer than three parts throws ArrayIndexOutOfBoundsException,
     * non-numeric parts throw NumberFormatException, and null throws NullPointerException; the
     * callers catch these and stop the service. Limits past about 596 hours overflow int.
     */
    public int String2Miliseconds(String str){
        String[] units = str.split(":"); //will break the string up into an array
        int hours = Integer.parseInt(units[0]) * 3600; //first element
        int minutes = Integer.parseInt(units[1]) * 60; //second element
        int seconds = Integer.parseInt(units[2]); //third element
        int duration = ((hours + minutes + seconds)*1000) + 1000; //add up our values
        return duration;
    }
    /**
     * Builds an ongoing notification and passes it, with ID 786, to startForegroundCompat.
     */
    public void defaultNotification(){
        Notification noti = new Notification.Builder(this)
                .setStyle(new Notification.BigTextStyle())
                .setOngoing(true)
                .setContentTitle("\nVideo Call Recorder")
                .setContentText("Video Call Recorder is running")
                .setSmallIcon(R.mipmap.screen_recorder)
                .build();
        startForegroundCompat(786, noti);
    }
    /**
     * Posts a control notification with Pause and Stop actions under ID 78608. All three
     * PendingIntents target StopPauseBCR with request code 0; the tap intent and the Stop intent
     * are equal, so they resolve to the same PendingIntent.
     */
    public void getNotification(){
        Intent intent = new Intent(this, StopPauseBCR.class);
        intent.setAction("com.funrary.screenrecorder.ACTION_STOP_REC");
        PendingIntent pIntent = PendingIntent.getBroadcast(this, 0, intent, 0);

        Intent intentAction_Pause = new Intent(this, StopPauseBCR.class);
        intentAction_Pause.putExtra("PAUSED", true);
        intentAction_Pause.setAction("com.funrary.screenrecorder.ACTION_PAUSE_REC");

        Intent intent_Stop = new Intent(this, StopPauseBCR.class);
        intent_Stop.setAction("com.funrary.screenrecorder.ACTION_STOP_REC");
        // The pause intent carries PAUSED true; the Resume variant below sends false with the same
        // action.
        PendingIntent pIntent_Paused = PendingIntent.getBroadcast(this, 0, intentAction_Pause, 0);
        PendingIntent pIntent_Stoped = PendingIntent.getBroadcast(this, 0, intent_Stop, 0);

        Notification noti = new Notification.Builder(this)
                .setStyle(new Notification.BigTextStyle())
                .setOngoing(true)
                .setContentIntent(pIntent)
                .setContentTitle("Screen Recorder Control")
                .setSmallIcon(R.mipmap.camera_white)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .addAction(R.mipmap.pause,"Pause",pIntent_Paused)
                .addAction(R.mipmap.stop_control," Stop ",pIntent_Stoped)
                .build();
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // mId allows you to update the notification later on.
        mNotificationManager.notify(78608, noti);
    }
    /**
     * Same control notification from a given Context, offering Resume instead of Pause, posted
     * under ID 78609 so it does not replace the one posted under 78608.
     */
    public void getNotification(Context context){
        Intent intent = new Intent(context, StopPauseBCR.class);
        intent.setAction("com.funrary.screenrecorder.ACTION_STOP_REC");
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        Intent intentAction_Pause = new Intent(context, StopPauseBCR.class);
        intentAction_Pause.putExtra("PAUSED", false);
        intentAction_Pause.setAction("com.funrary.screenrecorder.ACTION_PAUSE_REC");

        Intent intent_Stop = new Intent(context, StopPauseBCR.class);
        intent_Stop.setAction("com.funrary.screenrecorder.ACTION_STOP_REC");
        PendingIntent pIntent_Paused = PendingIntent.getBroadcast(context, 0, intentAction_Pause, 0);
        PendingIntent pIntent_Stoped = PendingIntent.getBroadcast(context, 0, intent_Stop, 0);

        Notification noti = new Notification.Builder(context)
                .setStyle(new Notification.BigTextStyle())
                .setOngoing(true)
                .setContentIntent(pIntent)
                .setContentTitle("Screen Recorder Control")
                .setSmallIcon(R.mipmap.camera_white)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .addAction(R.mipmap.play,"Resume",pIntent_Paused)
                .addAction(R.mipmap.stop_control," Stop ",pIntent_Stoped)
                .build();
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // mId allows you to update the notification later on.
        mNotificationManager.notify(78609, noti);
    }
    /**
     * Configures the recorder in the order MediaRecorder requires: sources first, then output
     * format, then encoders, sizes and rates, then output file, then prepare. Calling these out of
     * order throws IllegalStateException. Each call also creates a new segment path, appends it to
     * paths and saves it as lastRecordedFilePath. Failures in prepare are only logged, so the
     * caller continues with a recorder that then fails at getSurface or start.
     */
    private void prepareRecorder() {
        try {
            // Audio is set up only when the setting is "On"; otherwise, including a missing
            // preference read as "", the segment has only video.
            if( micOn.equals("On")) {
                mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            }
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            if( micOn.equals("On")) {
                mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                mMediaRecorder.setAudioChannels(2);
                mMediaRecorder.setAudioSamplingRate(44100);
            }
            mMediaRecorder.setVideoEncodingBitRate(BIT_RATE);
            // No rotation metadata is written; the width and height chosen in onCreate already
            // follow the device orientation at service creation.
            mMediaRecorder.setOrientationHint(0);
            mMediaRecorder.setVideoFrameRate(FRAME_RATE);
            mMediaRecorder.setVideoSize(DISPLAY_WIDTH, DISPLAY_HEIGHT);
            // With outputPath "" (preferences saved without a folder) the path becomes "/VID…mp4"
            // at the filesystem root.
            newPath = createName(outputPath);
            try{
                paths.add(newPath);
            }catch (Exception ex){
                ex.printStackTrace();
            }
            // commit writes synchronously, so the path is stored before recording starts.
            SharedPreferences.Editor editor = getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE).edit();
            editor.putString("lastRecordedFilePath", newPath);
            editor.commit();
            try {
                mMediaRecorder.setOutputFile(newPath);
            }catch(Exception ex){
                Toast.makeText(this, "Memory Issue", Toast.LENGTH_SHORT).show();
                Toast.makeText(this, "Memory Issue", Toast.LENGTH_SHORT).show();
                Toast.makeText(this, "Memory Issue", Toast.LENGTH_SHORT).show();
            }
            mMediaRecorder.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Builds "<path>/VID" plus the current time as yyyy_MM_dd_HH_mm_ss plus ".mp4"; two calls
     * within the same second return the same name.
     */
    public String createName(String path) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        Calendar c = Calendar.getInstance();
        String formatted = df.format(c.getTime());
        return path+"/VID"+ formatted+".mp4";
    }
    /**
     * Segment files in recording order; mergeMovies appends them in this order, and onDestroy
     * deletes them all after a successful merge.
     */
    ArrayList<String> paths = new ArrayList<String>();
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // A paused recorder was already stopped and reset, and calling stop again on it throws
            // IllegalStateException. A recorder that never started throws on stop too; the cleanup
            // below still runs then.
            if (mMediaRecorder != null && !NotificationHandlerActivity.isRecordingPaused) {
                try {
                    mMediaRecorder.stop();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                // Reset runs even when stop threw, so release below acts on a reset recorder.
                mMediaRecorder.reset();
            }
            if (mMediaRecorder != null) {
                mMediaRecorder.release();
                // Nulling the static field makes any later MediaProjectionCallback.onStop find no
                // recorder.
                mMediaRecorder = null;
            }
            if (cTimer != null) {
                cTimer.cancel();
            }
            // The shared pause flag is cleared so the next recording is not treated as paused.
            NotificationHandlerActivity.isRecordingPaused = false;
            stopScreenSharing();
            if (mMediaProjection != null) {
                // Stopping the projection triggers the registered callback; the recorder is
                // already null, so the callback only clears the projection field.
                mMediaProjection.stop();
                mMediaProjection = null;
            }
            // The joined file is named after the stop time and goes in the same folder as the
            // segments.
            filePath = createName(outputPath);
            // A stop in the same second as the last segment's start would give that segment's name.
            if (paths.contains(filePath)) {
                filePath = filePath.replace(".mp4", "_1.mp4");
            }
            // The segments are deleted only when mergeMovies wrote the joined file.
            if( mergeMovies(filePath)){
                for ( int i =0;i<paths.size();i++){
                    File tempFile = new File(paths.get(i));
                    tempFile.delete();
                }
                SharedPreferences.Editor editor = getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE).edit();
                // lastRecordedFilePath now names the joined file; after a failed merge it keeps
                // the last segment's path saved by prepareRecorder.
                editor.putString("lastRecordedFilePath", filePath);
                editor.commit();
            }

            try {
                removeDefaultNotification();
                // The finished notification is posted whether or not the merge succeeded.
                RecordingFinishedNotification();
                // The overlay services are stopped only if running; each check scans the
                // running-service list.
                if(isMyServiceRunning(OverlayTextService.class)) {
                    stopService(new Intent(this, OverlayTextService.class));
                }
                if(isMyServiceRunning(OverlayLogoService.class)) {
                    stopService(new Intent(this, OverlayLogoService.class));
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }
    /**
     * Compares the class name with each entry of getRunningServices; true on the first match.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    /**
     * Calls a reflected Service method on this instance; invocation and access failures are only
     * logged, so a failed foreground call leaves the service in its previous state with no
     * exception.
     */
    void invokeMethod(Method method, Object[] args) {
        try {
            method.invoke(this, args);
        } catch (InvocationTargetException e) {
            // Should not happen.
            Log.w("ApiDemos", "Unable to invoke method", e);
        } catch (IllegalAccessException e) {
            // Should not happen.
            Log.w("ApiDemos", "Unable to invoke method", e);
        }
    }
    private Object[] mStartForegroundArgs = new Object[2];
    /**
     * Uses startForeground when onCreate found it; otherwise it calls setForeground(true) and
     * posts the notification itself, which mNM from onCreate makes possible.
     */
    void startForegroundCompat(int id, Notification notification) {
        // If we have the new startForeground API, then use it.
        if (mStartForeground != null) {
            mStartForegroundArgs[0] = Integer.valueOf(id);
            mStartForegroundArgs[1] = notification;
            invokeMethod(mStartForeground, mStartForegroundArgs);
            return;
        }

        // Fall back on the old API.
        mSetForegroundArgs[0] = Boolean.TRUE;
        invokeMethod(mSetForeground, mSetForegroundArgs);
        mNM.notify(id, notification);
    }
    /**
     * This is a wrapper around the new stopForeground method, using the older
     * APIs if it is not available.
     */
    private Object[] mStopForegroundArgs = new Object[1];
    /**
     * stopForeground(true) also removes the foreground notification; the older path cancels it by
     * ID first, as the comment below explains.
     */
    void stopForegroundCompat(int id) {
        // If we have the new stopForeground API, then use it.
        if (mStopForeground != null) {
            mStopForegroundArgs[0] = Boolean.TRUE;
            invokeMethod(mStopForeground, mStopForegroundArgs);
            return;
        }

        // Fall back on the old API.  Note to cancel BEFORE changing the
        // foreground state, since we could be killed at that point.
        mNM.cancel(id);
        mSetForegroundArgs[0] = Boolean.FALSE;
        invokeMethod(mSetForeground, mSetForegroundArgs);
    }
    /**
     * Registered in onCreate for shutdown, screen-off and reboot broadcasts only when
     * screenLockStop was "On". Each broadcast rereads screenLockStop when settings exist, so a
     * setting turned off after start keeps the receiver registered but no longer stops recording.
     */
    BroadcastReceiver mybroadcast = new BroadcastReceiver() {
        //When Event is published, onReceive method is called
        @Override
        public void onReceive(Context context, Intent intent) {
            sharedpreferences = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
            String restoredText = sharedpreferences.getString("resolution", null);
            if( restoredText != null) {
                screenOffStop = sharedpreferences.getString("screenLockStop", "");
            }
            // The same handling applies to all three actions; other actions cannot arrive through
            // the filters registered in onCreate.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF) || intent.getAction().equals(Intent.ACTION_REBOOT)
                    ||intent.getAction().equals(Intent.ACTION_SHUTDOWN)) {
                if(screenOffStop.equals("On")){
                    // onDestroy removes the notifications and unregisters this receiver.
                    stopSelf();
                }
            }
        }
    };
    /**
     * Posts the "Recording finished" notification under ID 124563 with Play as the tap action and
     * Share, Trim and Delete buttons. Each action broadcasts to NotificationBC with request code
     * 0; their different actions make them four separate PendingIntents. None of the intents
     * carries a file path. DEFAULT_ALL and high priority give sound, vibration and lights.
     */
    public void RecordingFinishedNotification() {
        // Build intent for notification content
        Intent playIntent = new Intent(this, NotificationBC.class);
        playIntent.setAction("com.funrary.screenrecorder.ACTION_PLAY");

        PendingIntent piPlay = PendingIntent.getBroadcast(this,0, playIntent, 0);

        Intent trimIntent = new Intent(this, NotificationBC.class);
        trimIntent.setAction("com.funrary.screenrecorder.ACTION_TRIM");

        PendingIntent piTrim = PendingIntent.getBroadcast(this,0, trimIntent, 0);

        Intent shareIntent = new Intent(this, NotificationBC.class);
        shareIntent.setAction("com.funrary.screenrecorder.ACTION_SHARE");

        PendingIntent piShare = PendingIntent.getBroadcast(this,0, shareIntent, 0);

        Intent deleteIntent = new Intent(this, NotificationBC.class);
        deleteIntent.setAction("com.funrary.screenrecorder.ACTION_DELETE");

        PendingIntent piDelete = PendingIntent.getBroadcast(this,0, deleteIntent, 0);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.screen_recorder)
                        .setContentTitle("Recording finished")
                        .setContentText("Touch to play")
                        .setContentIntent(piPlay)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .addAction(R.mipmap.share, "Share", piShare)
                        .addAction(R.mipmap.trim, "Trim", piTrim)
                        .addAction(R.mipmap.delete, "Delete", piDelete);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Builds the notification and issues it.
        notificationManager.notify(124563, builder.build());
    }

    @Override
    public void onCreate() {
        // Runs before the first onStartCommand, so the settings below are in place when
        // startRecording prepares the recorder.
        super.onCreate();
        sharedpreferences = getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        String restoredText = sharedpreferences.getString("resolution", null);
        // Settings are read only once "resolution" has been saved. Otherwise the field defaults
        // stay: 540x960, 25 fps, 6,000,000 bit rate, mic "On", no time limit and no screen-off
        // stop, and segments go to the default folder that StartingActivity saves.
        if (restoredText != null) {
            resolution = sharedpreferences.getString("resolution", "");
            // The saved text is split on "x", part 1 taken as width and part 0 as height, then
            // swapped to fit the current orientation. "1280x720" gives 720 wide and 1280 high; in
            // portrait that is kept, in landscape it is swapped to 1280 by 720. So the order
            // inside the text does not decide the result; the orientation at service creation
            // does.
            String[] splitResolution = resolution.split("x");
            int orentation = this.getResources().getConfiguration().orientation;

            DISPLAY_WIDTH = Integer.parseInt(splitResolution[1]);
            DISPLAY_HEIGHT = Integer.parseInt(splitResolution[0]);

            if( orentation ==Configuration.ORIENTATION_PORTRAIT) {
                if (DISPLAY_WIDTH > DISPLAY_HEIGHT) {
                    int temp = DISPLAY_HEIGHT;
                    DISPLAY_HEIGHT = DISPLAY_WIDTH;
                    DISPLAY_WIDTH = temp;
                }
            }else{
                if (DISPLAY_WIDTH < DISPLAY_HEIGHT) {
                    int temp = DISPLAY_HEIGHT;
                    DISPLAY_HEIGHT = DISPLAY_WIDTH;
                    DISPLAY_WIDTH = temp;
                }
            }
            // Display and video sizes are kept equal, so the mirrored screen fills the encoded
            // frame without scaling between the two sizes.
            P_DISPLAY_WIDTH = DISPLAY_WIDTH;
            P_DISPLAY_HEIGHT = DISPLAY_HEIGHT;

            fram_rate = sharedpreferences.getString("frameRate", "");
            // Only the number before the first space is parsed; a stored "30 fps" gives 30.
            String[] splitFrameRate = fram_rate.split(" ");
            FRAME_RATE = Integer.parseInt(splitFrameRate[0]);

            bit_rate = sharedpreferences.getString("bitRate", "");
            String[] splitBitRate = bit_rate.split(" ");
            // The leading number is read as millions of bits per second: "4.5 Mbps" gives 4.5 ×
            // 1,000,000 = 4,500,000.
            float b_rate = Float.parseFloat(splitBitRate[0]) * 1000000;
            BIT_RATE = (int) b_rate;

            orientation = sharedpreferences.getString("orientation", "");
            // A missing preference reads as "", which prepareRecorder treats as microphone off;
            // outputPath likewise becomes "".
            micOn = sharedpreferences.getString("audioRecord", "");
            outputPath = sharedpreferences.getString("outputPath", "");

            notificationStop = sharedpreferences.getString("notificationStop", "");

            screenOffStop = sharedpreferences.getString("screenLockStop", "");

            timeOutStop = sharedpreferences.getString("enableTimeLimit", "");
            // timeLimit stays null when the limit is off, and it is parsed only when timeOutStop
            // is "On".
            if( timeOutStop.equals("On")){
                timeLimit = sharedpreferences.getString("timeLimit", "");
            }

        } else {
            // mkdir returns false when the folder already exists; the result is not checked, and
            // outputPath is set either way.
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "Video_Call_Recorder");
            file.mkdir();
            outputPath = file.toString();
        }
        // Registration depends on the value read above; removeDefaultNotification unregisters on
        // the same flag.
        if(screenOffStop.equals("On")){
            registerReceiver(mybroadcast, new IntentFilter(Intent.ACTION_SHUTDOWN ));
            registerReceiver(mybroadcast, new IntentFilter(Intent.ACTION_SCREEN_OFF ));
            registerReceiver(mybroadcast, new IntentFilter(Intent.ACTION_REBOOT ));
        }
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // getMethod finds only public methods. When startForeground exists both new methods are
        // set and setForeground is never looked up; if neither API exists, service creation fails
        // with IllegalStateException.
        try {
            mStartForeground = getClass().getMethod("startForeground",mStartForegroundSignature);
            mStopForeground = getClass().getMethod("stopForeground",mStopForegroundSignature);
        } catch (NoSuchMethodException e) {
            // Running on an older platform.
            mStartForeground = mStopForeground = null;
            try {
                mSetForeground = getClass().getMethod("setForeground",mSetForegroundSignature);
            } catch (NoSuchMethodException nee) {
                throw new IllegalStateException("OS doesn't have Service.startForeground OR Service.setForeground!");
            }
        }
    }

    /**
     * Runs when the projection stops. The recorder is stopped and reset; the segments recorded so
     * far are joined when the service stops, and a later start prepares a new one.
     */
    private class MediaProjectionCallback extends MediaProjection.Callback {
        /**
         * Stopping an already paused recorder throws IllegalStateException here; the catch absorbs
         * it.
         */
        @Override
        public void onStop() {
            try {
                if (mMediaRecorder != null) {
                    mMediaRecorder.stop();
                    mMediaRecorder.reset();
                }
                // Clearing the static projection lets the next start command create a new one; a
                // resume after this finds no projection and stops the service through its catch.
                if (mMediaProjection != null) {
                    mMediaProjection = null;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Joins two MP4 files into name: each file's tracks are sorted by handler ("soun" for audio,
     * "vide" for video), each group is appended in input order into one track, and the result is
     * written with DefaultMp4Builder. Tracks with any other handler are dropped. Returns false,
     * after a toast, when a file cannot be parsed or the output cannot be built or written.
     */
    public boolean mergeLast( String path1,String path2,String name) {

        Movie[] inMovies = null;
        try {
            inMovies = new Movie[]{
                    MovieCreator.build(new FileDataSourceImpl(path1)),
                    MovieCreator.build(new FileDataSourceImpl(path2)),

            };
        }catch (Exception ex){
            ex.printStackTrace();
            Toast.makeText(this, "Error"+ex.getMessage(), Toast.LENGTH_SHORT).show();
            return false;
        }
        List<Track> videoTracks = new LinkedList<Track>();
        List<Track> audioTracks = new LinkedList<Track>();

        for (Movie m : inMovies) {
            for (Track t : m.getTracks()) {
                if (t.getHandler().equals("soun")) {
                    audioTracks.add(t);
                }
                if (t.getHandler().equals("vide")) {
                    videoTracks.add(t);
                }
            }
        }
        Movie result = null;
        try {
            result = new Movie();

            // A kind of track is added only when at least one input has it, so mic-less inputs
            // give a file with video only.
            if (audioTracks.size() > 0) {
                result.addTrack(new AppendTrack(audioTracks
                        .toArray(new Track[audioTracks.size()])));
            }
            if (videoTracks.size() > 0) {
                result.addTrack(new AppendTrack(videoTracks
                        .toArray(new Track[videoTracks.size()])));
            }

            Container out = new DefaultMp4Builder().build(result);

            // try-with-resources closes the channel and the file even when writing fails.
            try (RandomAccessFile ram = new RandomAccessFile(name, "rw"); FileChannel fc = ram.getChannel()) {
                out.writeContainer(fc);
            }
        } catch (Exception er) {
            Toast.makeText(this, "Error One", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Joins every file in paths, in order, into name using the same track grouping as mergeLast.
     * If any one segment cannot be parsed the whole merge returns false, so onDestroy keeps every
     * segment.
     */
    public boolean mergeMovies( String name) {

        Movie[] inMovies = null;
        try {
            // With no segments the array is empty and no tracks are collected.
            inMovies = new Movie[paths.size()];
            for ( int i = 0 ; i < paths.size();i++){
                inMovies[i] = MovieCreator.build(new FileDataSourceImpl(paths.get(i)));
            }
        }catch (Exception ex){
            ex.printStackTrace();
            Toast.makeText(this, "Error"+ex.getMessage(), Toast.LENGTH_SHORT).show();
            return false;
        }
        List<Track> videoTracks = new LinkedList<Track>();
        List<Track> audioTracks = new LinkedList<Track>();

        for (Movie m : inMovies) {
            for (Track t : m.getTracks()) {
                if (t.getHandler().equals("soun")) {
                    audioTracks.add(t);
                }
                if (t.getHandler().equals("vide")) {
                    // Each segment adds its video track here, so the joined video runs through the
                    // segments back to back.
                    videoTracks.add(t);
                }
            }
        }
        Movie result = null;
        try {
            result = new Movie();

            if (audioTracks.size() > 0) {
                result.addTrack(new AppendTrack(audioTracks
                        .toArray(new Track[audioTracks.size()])));
            }
            if (videoTracks.size() > 0) {
                result.addTrack(new AppendTrack(videoTracks
                        .toArray(new Track[videoTracks.size()])));
            }

            // Builds the output container in memory from the appended tracks; the write below puts
            // it into name.
            Container out = new DefaultMp4Builder().build(result);

            try (RandomAccessFile ram = new RandomAccessFile(name, "rw"); FileChannel fc = ram.getChannel()) {
                out.writeContainer(fc);
            }
        } catch (Exception er) {
            // A failed build or write returns false, which makes onDestroy leave the segment files
            // on disk.
            Toast.makeText(this, "Error One", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

}
