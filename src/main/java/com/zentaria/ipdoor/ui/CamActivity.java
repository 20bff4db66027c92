/*
 * Plays the camera stream named by the "cam" intent extra in a SurfaceView through a MediaPlayer,
 * inside a gesture overlay that closes the screen on any completed gesture. onCreate sets the
 * orientation, builds the view tree, sizes the preview to 4:3 and registers the activity as the
 * surface callback. Playback starts only when surfaceCreated fires: playVideo builds a new player,
 * shows a buffering dialog and prepares asynchronously. The dialog closes either in onPrepared on
 * older platforms or on the first rendering-start info event. onPause and onDestroy release the
 * player and cancel the dialog, so each new surface gets a fresh player.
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
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zentaria.ipdoor.R;

/**
 * The activity itself is the listener for player, surface and gesture events, so every callback
 * below runs on this instance.
 */
public class CamActivity extends Activity implements OnBufferingUpdateListener, OnCompletionListener,
        OnPreparedListener, OnVideoSizeChangedListener, MediaPlayer.OnInfoListener, SurfaceHolder.Callback,
        OnGesturePerformedListener {

    private static final String TAG = "IpdoorCam";

    int camId;

    /**
     * Null before the first surface exists and after releaseMediaPlayer; onPrepared starts
     * playback only if the prepared player is still this one.
     */
    private MediaPlayer mMediaPlayer;
    private SurfaceView mPreview;
    /**
     * Holder of mPreview's surface; playVideo hands it to the player as its display, which is why
     * the player is built only after surfaceCreated.
     */
    private SurfaceHolder holder;
    /**
     * Stream location taken from the "cam" extra and passed unchanged to setDataSource.
     */
    private String path;
    private Bundle extras;

    /**
     * Buffering dialog made by playVideo; onInfo and onPrepared null it after cancelling, while
     * doCleanUp cancels it but leaves the reference set.
     */
    ProgressDialog progressDialog;

    /**
     * Holds the action run for every completed gesture; here that action finishes the activity.
     */
    GestureHandler gestureHandler;
    /**
     * A failed load of R.raw.gestures finishes the activity in onCreate.
     */
    private GestureLibrary gestureLib; // Gestures finger-detection
    boolean fired = false;

    @Override
    public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
        // Every completed gesture on the overlay, whatever its shape, runs the handler's runnable
        // and so closes this screen.
        if (gestureHandler.runnable != null) {
            gestureHandler.runnable.run();
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // The launching intent must carry extras with a "cam" string; without extras getExtras
        // returns null and the next line throws.
        extras = getIntent().getExtras();
        path = extras.getString("cam");

        // Orientation is forced only on the mobile monitor build; other builds leave the requested
        // orientation untouched.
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
        // The overlay wraps the whole inflated layout so strokes anywhere on screen reach gesture
        // detection; the transparent colours keep the drawn stroke invisible.
        GestureOverlayView gestureOverlayView = new GestureOverlayView(this);
        gestureOverlayView.setGestureColor(Color.TRANSPARENT);
        gestureOverlayView.setUncertainGestureColor(Color.TRANSPARENT);
        LayoutInflater inflater = getLayoutInflater();
        View child = inflater.inflate(R.layout.cam_layout, null);
        gestureOverlayView.addView(child);
        gestureOverlayView.addOnGesturePerformedListener(this);
        gestureLib = GestureLibraries.fromRawResource(this, R.raw.gestures);
        // finish only schedules closing, so the rest of onCreate still runs and the views are
        // built before the activity goes away.
        if (!gestureLib.load()) {
            finish();
        }
        setContentView(gestureOverlayView);
        // The surface lives inside the overlay, so it can only be found after setContentView.
        mPreview = (SurfaceView) findViewById(R.id.surface);

        // fitSize casts the surface's layout params to LinearLayout.LayoutParams, so in cam_layout
        // the surface's parent must be a LinearLayout.
        fitSize(); // NB Must be called AFTER CONTENTVIEW ( it modifies
                   // mPreview size)

        setTheme();
        holder = mPreview.getHolder();
        // Registering the callback is what starts playback later, through surfaceCreated.
        holder.addCallback(this);
        // Old platforms need this surface type for a MediaPlayer to draw into it; newer ones set
        // it on their own.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        Button exitBtn = (Button) findViewById(R.id.cam_exit_button);
        exitBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Builds a new player for path each time a surface appears. prepareAsync returns at once and
     * onPrepared later starts playback. If setDataSource, setDisplay or prepareAsync throws, the
     * error is logged and the player released, which leaves no player running.
     */
    private void playVideo() {
        // Cancels a dialog left from a previous round before a new one replaces the field.
        doCleanUp();
        try {
            // Create a new media player and set the listeners
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnBufferingUpdateListener(this);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setDataSource(path);
            // setDisplay needs the holder's surface to exist, which holds because playVideo runs
            // from surfaceCreated.
            mMediaPlayer.setDisplay(holder);
            // START BUFFERING STUFF
            this.progressDialog = new ProgressDialog(this);
            this.progressDialog.setTitle("");
            // A window feature has to be requested before the dialog builds its content, which
            // happens at show.
            this.progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.progressDialog.setMessage("buffering");
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setInverseBackgroundForced(true);
            // Back dismisses the dialog, but the player keeps preparing.
            this.progressDialog.setCancelable(true);

            // Without dimming, the video surface behind the dialog stays at full brightness.
            this.progressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            this.progressDialog.show();
            // Called after show so the dialog is on screen for the whole wait; the data source and
            // display must already be set.
            mMediaPlayer.prepareAsync();
            // END BUFFERING STUFF
            mMediaPlayer.setOnBufferingUpdateListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnVideoSizeChangedListener(this);
            mMediaPlayer.setOnInfoListener(this);

        } catch (Exception e) {
            // Frees a partly built player; doCleanUp then cancels the dialog if the failure came
            // after show.
            Log.e(TAG, "error: " + e.getMessage(), e);
            releaseMediaPlayer();
            doCleanUp();
        }
    }

    public void onBufferingUpdate(MediaPlayer arg0, int percent) {
        // percent runs from 0 to 100 and is only logged.
        Log.d(TAG, "onBufferingUpdate percent:" + percent);

    }

    public void onCompletion(MediaPlayer arg0) {
        // Only logged; nothing restarts the stream or closes the screen when playback ends.
        Log.d(TAG, "onCompletion called");

    }

    /**
     * Ignored; the preview size comes from fitSize, not from the video's dimensions.
     */
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
    }

    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Closes the buffering dialog when the first frame is drawn, so it covers the wait for
        // data and not only preparation.
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            if (progressDialog != null) {
                progressDialog.cancel();
                progressDialog = null;
            }
        }
        // false reports the event as not handled.
        return false;
    }

    public void onPrepared(MediaPlayer mediaplayer) {
        Log.d(TAG, "onPrepared called");
        // On platforms before Jelly Bean the dialog closes as soon as preparation ends.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            progressDialog.cancel();
            progressDialog = null;
        }
        // A callback from a player that is no longer current does not start playback.
        if (mediaplayer == mMediaPlayer) {
            startVideoPlayback();
        }
    }

    public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {
        Log.d(TAG, "surfaceChanged called");

    }

    /**
     * No player teardown here; onPause and onDestroy handle it.
     */
    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
        Log.d(TAG, "surfaceDestroyed called");
    }

    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated called");
        // A new surface, such as after the activity returns to the foreground, starts the stream
        // again with a new player.
        playVideo();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback stops whenever the activity leaves the foreground.
        releaseMediaPlayer();
        doCleanUp();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Because releaseMediaPlayer checks for null, a second call after onPause does nothing.
        releaseMediaPlayer();
        doCleanUp();
    }

    private void releaseMediaPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            // Clearing the field makes later release calls do nothing and makes onPrepared ignore
            // callbacks from the released player.
            mMediaPlayer = null;
        }
    }

    private void doCleanUp() {
        // Cancels the dialog if one is still referenced.
        if (progressDialog != null)
            progressDialog.cancel();
    }

    private void startVideoPlayback() {
        Log.v(TAG, "startVideoPlayback");

        // Only reached from onPrepared once the current player is prepared.
        mMediaPlayer.start();

    }

    class GestureHandler {
        /**
         * Always set when the handler is built, so the null check in onGesturePerformed passes
         * unless this field is replaced.
         */
        Runnable runnable = new Runnable() {
            public void run() {
                finish();
            }
        };
    }

    /**
     * Sizes the preview to 4:3 from the display size. Portrait keeps the full width: 1080 wide
     * gives 1080*3/4 = 810 high. Landscape keeps the height less the status bar: 1080 high with a
     * 63-pixel bar gives 1017, and 1017*4/3 = 1356 wide after integer division.
     */
    void fitSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int wH = metrics.heightPixels, sH;
        int wW = metrics.widthPixels, sW;
        if (android.os.Build.VERSION.SDK_INT >= 16) { // Rimuove lo status bar
                                                      // dall'altezza
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            // A resource id of 0 means the platform has no such dimension, and the height is left
            // as measured.
            if (resourceId > 0) {
                wH -= getResources().getDimensionPixelSize(resourceId);
            }
        }
        // The status bar correction only matters in the landscape branch, since portrait derives
        // height from width.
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
     * Picks the button bar background. The mobile monitor build always uses the mobile background
     * and ignores the theme preference; theme values 1 to 5 pick a colour, and any other value
     * keeps the background set in the layout.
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
