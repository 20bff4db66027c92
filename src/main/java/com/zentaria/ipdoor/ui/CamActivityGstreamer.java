/*
 * Shows the camera stream named by the "cam" extra through an MjpegGStreamerView placed in a frame
 * layout, in place of a MediaPlayer and SurfaceView. The screen keeps the same gesture overlay,
 * orientation rule, 4:3 sizing, theme and exit button as CamActivity. All setup happens in
 * onCreate: the stream view is built from the path and added to the frame, and then fitSize
 * resizes that frame. Any gesture or the exit button finishes the activity.
 */
package com.zentaria.ipdoor.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.GestureOverlayView.OnGesturePerformedListener;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zentaria.ipdoor.R;
import com.obnenix.mjpegview.MjpegGStreamerView;

public class CamActivityGstreamer extends Activity implements OnGesturePerformedListener {

    private static final String TAG = "CamActivityGstreamer";
    public static final String USE_GSTREAMER_4_IPCAM = "use_gstreamer_4_ipcam";

    int camId;

    private String path;
    private Bundle extras;

    /**
     * The dialog field is declared, but no dialog is created on this screen's path.
     */
    ProgressDialog progressDialog;

    GestureHandler gestureHandler;
    private GestureLibrary gestureLib; // Gestures finger-detection
    boolean fired = false;

    /**
     * Container for the stream view; fitSize casts its params to LinearLayout.LayoutParams, so its
     * parent in cam_layout_gstreamer must be a LinearLayout.
     */
    private FrameLayout mPreview;

    @Override
    public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
        if (gestureHandler.runnable != null) {
            // Any completed gesture finishes the activity, regardless of its shape.
            gestureHandler.runnable.run();
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        Log.i(TAG, "Using Gstreamer for the cam view.");

        // Needs extras with a "cam" string; an intent without extras makes getExtras return null
        // and the next line throw.
        extras = getIntent().getExtras();
        path = extras.getString("cam");

        if (Static.isIpdoorMobileMonitor()) {
            int uiRot = IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR,
                    IpdoorSystemConfigListActivity.CONFIG_UI_ORIENTATION);
            // Any stored value other than the portrait or landscape constant selects full-sensor
            // rotation.
            if (uiRot == IpdoorSystemConfigListActivity.CONFIG_UI_ORIENTATION_PORTRAIT)
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // set
                                                                                        // portrait
                                                                                        // orientation
            else if (uiRot == IpdoorSystemConfigListActivity.CONFIG_UI_ORIENTATION_LANDSCAPE)
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); // set
                                                                                         // ladscape
                                                                                         // orientation
            else
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR); // set
                                                                                           // sensor
                                                                                           // orientation
        }

        gestureHandler = new GestureHandler(); // Gestures finger-detection
        GestureOverlayView gestureOverlayView = new GestureOverlayView(this);
        gestureOverlayView.setGestureColor(Color.TRANSPARENT);
        gestureOverlayView.setUncertainGestureColor(Color.TRANSPARENT);
        LayoutInflater inflater = getLayoutInflater();
        View child = inflater.inflate(R.layout.cam_layout_gstreamer, null);
        gestureOverlayView.addView(child);
        gestureOverlayView.addOnGesturePerformedListener(this);
        gestureLib = GestureLibraries.fromRawResource(this, R.raw.gestures);
        // finish only schedules closing, so the views below are still built.
        if (!gestureLib.load()) {
            finish();
        }
        setContentView(gestureOverlayView);
        mPreview = (FrameLayout) findViewById(R.id.frame_layout_cam);
        // Drops any children declared in the layout so that the stream view is the frame's only
        // child.
        mPreview.removeAllViews();
        // A new view is built on every onCreate, so a configuration change that recreates the
        // activity starts a new one.
        MjpegGStreamerView view = new MjpegGStreamerView(path, this);
        mPreview.addView(view);
        fitSize(); // NB Must be called AFTER CONTENTVIEW ( it modifies
                   // mPreview size)

        setTheme();

        Button exitBtn = (Button) findViewById(R.id.cam_exit_button);
        exitBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    class GestureHandler {
        Runnable runnable = new Runnable() {
            public void run() {
                finish();
            }
        };
    }

    /**
     * Same 4:3 sizing as CamActivity, applied to the frame. Portrait at 720 wide gives 720*3/4 =
     * 540 high. Landscape at 800 high with a 50-pixel status bar gives 750 high and 750*4/3 = 1000
     * wide.
     */
    void fitSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int wH = metrics.heightPixels, sH;
        int wW = metrics.widthPixels, sW;
        if (android.os.Build.VERSION.SDK_INT >= 16) { // Rimuove lo status bar
                                                      // dall'altezza
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                wH -= getResources().getDimensionPixelSize(resourceId);
            }
        }
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            sW = wW;
            sH = (sW * 3) / 4;
        } else {
            sH = wH;
            sW = (sH * 4) / 3;
        }
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mPreview.getLayoutParams();
        params.height = sH;
        params.width = sW;
        mPreview.setLayoutParams(params);
    }

    /**
     * The mobile monitor build always uses the mobile background; otherwise themes 1 to 5 choose
     * one, and other values keep the layout's background.
     */
    void setTheme() {
        LinearLayout btnLayout = (LinearLayout) findViewById(R.id.cam_buttons_layout);
        if (Static.isIpdoorMobileMonitor()) {
            btnLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.ipdoor_background_mobile));
            return;
        }
        int theme = IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, IpdoorPreferences.PREFERENCE_THEME);
        switch (theme) {
        case 1:
            btnLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.ipdoor_background_blue));
            break;
        case 2:
            btnLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.ipdoor_background_red));
            break;
        case 3:
            btnLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.ipdoor_background_green));
            break;
        case 4:
            btnLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.ipdoor_background_yellow));
            break;
        case 5:
            btnLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.ipdoor_background_mobile));
            break;
        }
    }
}
