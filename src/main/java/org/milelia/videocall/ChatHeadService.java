package org.milelia.videocall;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.LinearLayout;

/**
 * Shows the app's floating head over other apps. A drag moves it; a tap opens its menu, whose
 * choices open recording, the gallery or the settings. Each choice removes the head: those
 * screens start this service again when they are left.
 */
public class ChatHeadService extends Service {
    private WindowManager windowManager;
    private LinearLayout layout;
    private View menu;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        layout = (LinearLayout) inflater.inflate(R.layout.chat_head, null);
        menu = layout.findViewById(R.id.chatHeadMenu);
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.y = 100;
        // onCreate runs once per service instance, so a second start adds no second head.
        windowManager.addView(layout, params);

        final int touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
        layout.findViewById(R.id.chatHead).setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;
            private boolean dragged;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        dragged = false;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        float dx = event.getRawX() - initialTouchX;
                        float dy = event.getRawY() - initialTouchY;
                        // Movement within the touch slop still counts as a tap.
                        if (dragged || Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
                            dragged = true;
                            params.x = initialX + (int) dx;
                            params.y = initialY + (int) dy;
                            windowManager.updateViewLayout(layout, params);
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (!dragged) {
                            menu.setVisibility(menu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                        }
                        return true;
                    default:
                        return false;
                }
            }
        });

        setMenuChoice(R.id.menuRecord, InitializeRecordingActivity.class);
        setMenuChoice(R.id.menuGallery, GalleryViewActivity.class);
        setMenuChoice(R.id.menuSettings, Settings.class);
        setMenuChoice(R.id.menuClose, null);
    }

    /**
     * The choice opens the given screen (none for Close), then removes the head by stopping this
     * service. Recording is asked for with the StartRecording extra.
     */
    private void setMenuChoice(int id, final Class<?> screen) {
        layout.findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (screen != null) {
                    Intent intent = new Intent(ChatHeadService.this, screen);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (screen == InitializeRecordingActivity.class) {
                        intent.putExtra("StartRecording", true);
                    }
                    startActivity(intent);
                }
                stopSelf();
            }
        });
    }

    @Override
    public void onDestroy() {
        if (layout != null)
            windowManager.removeView(layout);
        super.onDestroy();
    }
}
