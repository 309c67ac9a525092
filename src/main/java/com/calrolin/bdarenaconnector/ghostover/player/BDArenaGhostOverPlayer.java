/*
 * Plays an overlay clip stored as numbered PNG frames, with optional MP3 audio, in a transparent
 * full-screen window placed over the host activity. It keeps a portrait and a landscape version of
 * the clip and picks one by the surface's shape. setupPlayer stores the options and starts a
 * worker thread that parses the clips, creates the audio players and builds the call-to-action
 * buttons, then posts initializeSurface to the main thread. initializeSurface adds the view to the
 * window manager, and surfaceCreated reports readiness, after which play starts a RenderThread at
 * the clip's frame rate. Each unpaused onDraw advances one frame, fires progress events and draws
 * the frame. Activity lifecycle callbacks pause playback and detach the window, and a timer ends
 * playback if no activity resumes in time.
 */
package com.calrolin.bdarenaconnector.ghostover.player;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.calrolin.bdarenaconnector.ghostover.BDArenaGhostOver;
import com.calrolin.bdarenaconnector.ghostover.data.BDArenaGhostOverCallToAction;
import com.calrolin.bdarenaconnector.ghostover.data.BDArenaGhostOverClipData;
import com.calrolin.bdarenaconnector.ghostover.manager.BDArenaGhostOverParser;
import com.calrolin.bdarenaconnector.utils.BDUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view is not placed in a layout; it adds itself to the window manager as its own application
 * window on top of the activity.
 */
@SuppressLint("NewApi")
public class BDArenaGhostOverPlayer extends SurfaceView {

    private static final String TAG = "ArenaGOPlayer";

    /**
     * Parsed by SetupWorker; either may be null when the setup data has no entry for that
     * orientation.
     */
    private BDArenaGhostOverClipData portraitClipData;
    private BDArenaGhostOverClipData landscapeClipData;
    /**
     * Points at one of the two clips, chosen in surfaceChanged by surface shape; null when the
     * current shape has no clip.
     */
    private BDArenaGhostOverClipData currentClipData;

    /**
     * Non-null only between play and stop; pause, resume and stop return early while it is null,
     * and BreakTimeoutTask reads it to tell whether playback is running.
     */
    private RenderThread renderThread;

    /**
     * One player per clip that has audio; both run together and only their volumes decide which
     * one is heard.
     */
    private MediaPlayer portraitAudioPlayer;
    private MediaPlayer landscapeAudioPlayer;

    private Activity activity;
    private BDArenaGhostOverPlayerListener listener;

    /**
     * Set in surfaceChanged; onDraw draws nothing until it exists.
     */
    private Rect surfaceRect;
    /**
     * Frame destination scaled to the surface width and centred vertically, so it may extend above
     * and below the surface.
     */
    private Rect bitmapDrawRect;
    private Rect muteButtonRect;

    private int totalFrameCount = 0;
    /**
     * Starts at -1 so the first advancing onDraw shows frame 0.
     */
    private int currentFrameIndex = -1;

    /**
     * At most one pending timer of each kind; each start cancels the previous one.
     */
    private Timer orientationTimeoutPauseTimer;
    private Timer breakTimeoutPauseTimer;

    private boolean playerParsed;
    private boolean playerIsReady;
    /**
     * Volatile so writes from one thread are seen by others without locking.
     */
    private volatile boolean isPaused;
    private boolean isMuted;
    private boolean allowShowMuteButton;
    private boolean pauseOnUnsupportedRotation;
    /**
     * Guards addView and removeView so the view is attached at most once; cleared on stop and when
     * the activity pauses.
     */
    private boolean alreadyAddedOnWindow;
    /**
     * When true, touches the overlay does not consume are passed on to the activity.
     */
    private boolean appInteractionEnabled;

    /**
     * Each progress event fires at most once per setup; setupPlayer resets them all.
     */
    private boolean startReached;
    private boolean firstQuartileReached;
    private boolean midPointReached;
    private boolean thirdQuartileReached;
    private boolean completionReached;

    /**
     * In seconds; setupPlayer defaults it to 0, which makes the timeout task run at once.
     */
    private int pauseOnUnsupportedRotationSecTimeout;

    private Bitmap muteBitmap;
    private Bitmap unmuteBitmap;

    private ArrayList<CallToActionButton> portraitButtons;
    private ArrayList<CallToActionButton> landscapeButtons;
    /**
     * Alias of portraitButtons or landscapeButtons, switched together with currentClipData.
     */
    private ArrayList<CallToActionButton> currentButtons;

    /**
     * Created and registered once; later re-attachments reuse the same holder callback.
     */
    private SurfaceCallback surfaceCallback = null;

    /**
     * Window manager calls and several listener calls made from worker or timer threads are posted
     * here so they run on the main thread.
     */
    private Handler mainHandler;

    /**
     * Set to null in stop so it is unregistered only once.
     */
    private ActivityLifecycleListener activityListener;


    // Services ---------------------------------------------------------------

    public BDArenaGhostOverPlayer(Activity activity, BDArenaGhostOverPlayerListener listener) {
        super(activity);

        this.activity = activity;
        this.listener = listener;

        // Starts paused; only play or resume clear isPaused.
        playerParsed = false;
        playerIsReady = false;
        isPaused = true;
        alreadyAddedOnWindow = false;

        portraitButtons = new ArrayList<CallToActionButton>();
        landscapeButtons = new ArrayList<CallToActionButton>();

        // Icons are looked up by name in the host app's package, so the app must ship these
        // drawables.
        int muteButtonID = getResources().getIdentifier("ghostover_mute_button", "drawable", activity.getPackageName());
        muteBitmap = BitmapFactory.decodeResource(getResources(), muteButtonID);

        int unmuteButtonID = getResources().getIdentifier("ghostover_unmute_button", "drawable", activity.getPackageName());
        unmuteBitmap = BitmapFactory.decodeResource(getResources(), unmuteButtonID);

        mainHandler = new Handler(Looper.getMainLooper());

        activityListener = new ActivityLifecycleListener();
        // Registered on the Application rather than the activity, so callbacks arrive for every
        // activity and onActivityResumed can move the player to a newly resumed one.
        this.activity.getApplication().registerActivityLifecycleCallbacks(activityListener);
    }

    private void pause() {

        // Before play there is nothing to pause, and isPaused is already true.
        if (renderThread == null)
            return;

        if (portraitAudioPlayer != null) {
            if (portraitAudioPlayer.isPlaying()) {
                portraitAudioPlayer.pause();
            }
        }

        if (landscapeAudioPlayer != null) {
            if (landscapeAudioPlayer.isPlaying()) {
                landscapeAudioPlayer.pause();
            }
        }

        // Setting this makes onDraw stop advancing frames, so the video freezes in step with the
        // paused audio.
        isPaused = true;
    }

    /**
     * Restarts both audio players; which one is heard is already set by volume in surfaceChanged
     * or the mute toggle.
     */
    private void resume() {

        if (renderThread == null)
            return;

        if (portraitAudioPlayer != null) {
            if (!portraitAudioPlayer.isPlaying()) {
                portraitAudioPlayer.start();
            }
        }

        if (landscapeAudioPlayer != null) {
            if (!landscapeAudioPlayer.isPlaying()) {
                landscapeAudioPlayer.start();
            }
        }

        // Rewrites the window flags without FLAG_NOT_TOUCHABLE so the overlay starts receiving
        // taps; any failure here is ignored.
        mainHandler.post(new Runnable() {
            public void run() {
                if (activity != null) {
                    try {
                        WindowManager.LayoutParams params = (WindowManager.LayoutParams)getLayoutParams();
                        params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR |
                                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

                        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                        wm.updateViewLayout(BDArenaGhostOverPlayer.this, params);
                    } catch (Exception exc) {

                    }
                }
            }
        });

        // Cleared after audio restarts so the next onDraw picks up frames from where they stopped.
        isPaused = false;
    }

    private void startBreakTimerOnActivityPause() {

        // Fixed five seconds: if no activity resumes in that time, BreakTimeoutTask reports a
        // break and stops playback.
        int timeout = 5;

        BDArenaGhostOver.log(TAG, "Pause on activity pause, timeout: " + timeout);

        // Cancels any earlier timer so only one break task is pending.
        stopBreakTimerOnActivityPause();

        breakTimeoutPauseTimer = new Timer();
        breakTimeoutPauseTimer.schedule(new BreakTimeoutTask(), timeout * 1000);
    }

    private void startPauseTimerOnUnsupportedOrientation() {

        BDArenaGhostOver.log(TAG, "Pause on unsupported orientation, timeout: " + pauseOnUnsupportedRotationSecTimeout);

        stopPauseTimerOnUnsopportedOrientation();

        orientationTimeoutPauseTimer = new Timer();
        // Seconds converted to milliseconds; a negative configured value would make Timer.schedule
        // throw IllegalArgumentException.
        orientationTimeoutPauseTimer.schedule(new PauseTimeoutTask(), pauseOnUnsupportedRotationSecTimeout * 1000);
    }

    /**
     * Safe to call when no timer is pending.
     */
    private void stopBreakTimerOnActivityPause() {

        if (breakTimeoutPauseTimer == null)
            return;

        breakTimeoutPauseTimer.cancel();
        breakTimeoutPauseTimer = null;
    }

    private void stopPauseTimerOnUnsopportedOrientation() {

        if (orientationTimeoutPauseTimer == null)
            return;

        orientationTimeoutPauseTimer.cancel();
        orientationTimeoutPauseTimer = null;
    }


    // Helpers ----------------------------------------------------------------

    private long convertFrameIndexToTime(BDArenaGhostOverClipData clipData, int frameIndex) {
        // Scales the frame index by duration over frame count, giving a time in the unit of
        // getDuration, which the callers treat as milliseconds. For example, frame 150 of a
        // 300-frame clip with duration 10000 gives 5000.
        return (long)(frameIndex * clipData.getDuration() / clipData.getNumberOfFrames());
    }

    private int convertTimeToFrameIndex(BDArenaGhostOverClipData clipData, double timeInSecs) {

        // Inverse of convertFrameIndexToTime, truncated toward zero. For example, with 300 frames
        // over a duration of 10, time 2.5 gives frame 75. The time must use the same unit as
        // getDuration for the ratio to hold.
        return (int)((clipData.getNumberOfFrames() * timeInSecs) / clipData.getDuration());
    }

    /**
     * Runs on the main thread, once after parsing and again on each activity resume, to attach the
     * overlay window to the current activity.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initializeSurface() {

        BDArenaGhostOver.log(TAG, "Initializing surface");

        // A finishing activity's window cannot host the overlay, so playback is reported as broken
        // at the current frame's time and stopped.
        if (activity.isFinishing()) {

            long breakTimeMs = 0;

            if (currentClipData != null) {
                breakTimeMs = convertFrameIndexToTime(currentClipData, currentFrameIndex);
            }

            if (listener != null) {
                listener.playerDidBreak(breakTimeMs);
            }

            BDArenaGhostOver.log(TAG, "Stopping because activity finishing");

            stop();
            return;
        }

        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        // Full-screen, transparent application window; FLAG_NOT_TOUCHABLE lets touches reach the
        // app until play or resume clear it.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.format = PixelFormat.TRANSPARENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION;

        // Copies the activity's system UI visibility so adding the overlay does not change how the
        // system bars are shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            params.systemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
        }

        // A failed addView is only logged; the holder setup below still runs.
        try {
            if (!alreadyAddedOnWindow) {
                BDArenaGhostOver.log(TAG, "Surface added to window");

                wm.addView(this, params);
                alreadyAddedOnWindow = true;
            }
        } catch (Exception exc) {

            BDArenaGhostOver.log(TAG, "Surface not added to window because: " + exc.getLocalizedMessage());
        }

        // Keeps the surface above its window; with the transparent format, cleared pixels show the
        // app underneath.
        setZOrderOnTop(true);

        SurfaceHolder holder = getHolder();
        holder.setFormat(PixelFormat.TRANSPARENT);

        if (surfaceCallback == null) {
            surfaceCallback = new SurfaceCallback();
            holder.addCallback(surfaceCallback);
        }
    }


    // Overrides --------------------------------------------------------------

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // Only ACTION_UP is hit-tested, so a tap counts on release; other actions go straight to
        // the forwarding step below.
        if (event.getAction() == MotionEvent.ACTION_UP) {

            // muteButtonRect is null until the first surfaceChanged, so taps before that never
            // toggle mute.
            if (allowShowMuteButton && muteButtonRect != null
                    && muteButtonRect.contains((int) event.getX(), (int) event.getY())) {

                BDArenaGhostOver.log(TAG, "Mute pressed");

                isMuted = !isMuted;

                try {
                    // Muting silences both players, while unmuting restores only the clip matching
                    // the current orientation so the other stays silent.
                    if (isMuted) {
                        if (portraitAudioPlayer != null) portraitAudioPlayer.setVolume(0.0f, 0.0f);
                        if (landscapeAudioPlayer != null) landscapeAudioPlayer.setVolume(0.0f, 0.0f);
                    } else {
                        // Only the audio of the clip currently shown is made audible
                        if (currentClipData == portraitClipData) {
                            if (portraitAudioPlayer != null) portraitAudioPlayer.setVolume(1.0f, 1.0f);
                        } else if (landscapeAudioPlayer != null) {
                            landscapeAudioPlayer.setVolume(1.0f, 1.0f);
                        }
                    }
                } catch (IllegalStateException exc) {

                }

                // The listener is told only on a mute toggle, and the tap is consumed.
                if (listener != null) {
                    listener.playerDidChangeMuteState(isMuted);
                }

                return true;
            }

            // A button is active only while the current frame lies in its inclusive start to end
            // range; the first matching button in list order wins.
            if (currentButtons != null) {
                for (CallToActionButton button : currentButtons) {
                    if (currentFrameIndex >= button.getStartFrame() && currentFrameIndex <= button.getEndFrame()
                            && button.getDrawRect().contains((int) event.getX(), (int) event.getY())) {

                        BDArenaGhostOver.log(TAG, "Action pressed: " + button.getActionID());

                        if (listener != null) {
                            listener.playerDidTapCallToAction(button.getActionID());
                        }

                        return true;
                    }
                }
            }
        }

        // Unconsumed events, including ACTION_DOWN and moves over buttons, are passed to the
        // activity and false is returned; with interaction disabled all touches are swallowed.
        if (appInteractionEnabled) {
            BDArenaGhostOver.log(TAG, "Touch event to Activity");
            activity.dispatchTouchEvent(event);
            return false;
        }

        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (canvas == null)
            return;

        BDArenaGhostOver.log(TAG, "Surface cleared");

        // Clears the whole surface each call so the previous frame does not remain behind a
        // transparent or missing frame.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        if (surfaceRect == null)
            return;

        if (portraitClipData == null && landscapeClipData == null)
            return;

        // While paused the surface stays cleared and the frame index does not move.
        if (isPaused)
            return;

        // Advanced before the clip check, so playback time keeps running even while the current
        // shape has no clip and playback was not paused.
        currentFrameIndex++;

        if (currentClipData == null)
            return;

        long currentTimeMs = convertFrameIndexToTime(currentClipData, currentFrameIndex);

        // Playback start is reported on the first advancing frame, with the clip duration.
        if (!startReached) {
            startReached = true;

            if (listener != null) {
                listener.playerDidStartPlaybackAd((long)currentClipData.getDuration());
            }
        }

        // With duration 10000 over 300 frames, frame 75 maps to 2500 and fires the first quartile;
        // each later threshold fires once in the same way.
        if (!firstQuartileReached && currentTimeMs >= (currentClipData.getDuration() * 0.25f)) {
            firstQuartileReached = true;

            if (listener != null) {
                listener.playerDidReachFirstQuartile(currentTimeMs);
            }
        }

        if (!midPointReached && currentTimeMs >= (currentClipData.getDuration() * 0.50f)) {
            midPointReached = true;

            if (listener != null) {
                listener.playerDidReachMidPoint(currentTimeMs);
            }
        }

        if (!thirdQuartileReached && currentTimeMs >= (currentClipData.getDuration() * 3.0f / 4.0f)) {
            thirdQuartileReached = true;

            if (listener != null) {
                listener.playerDidReachThirdQuartile(currentTimeMs);
            }
        }

        // At completion the player stops and returns, so that frame is not drawn and no time
        // update is sent for it.
        if (!completionReached && currentTimeMs >= currentClipData.getDuration()) {
            completionReached = true;

            if (listener != null) {
                listener.playerDidReachCompletion(currentTimeMs);
            }

            stop();
            return;
        }

        if (listener != null) {
            listener.playerDidUpdateAdPlaybackTime(currentTimeMs, (long)currentClipData.getDuration());
        }

        if (currentClipData == null)
            return;

        // Each frame is decoded from its own file in the media directory, named from the clip's
        // media file name and frame index; a missing or unreadable file yields null.
        Bitmap frame = BitmapFactory.decodeFile(BDArenaGhostOver.getMediaDirectoryPath(getContext()) + "/" + currentClipData.getMediaFileName() + "_frame_" + currentFrameIndex + ".png");

        // The frame still counts as played even when its image could not be loaded.
        if (frame == null)
            return;

        // A null source rectangle draws the whole bitmap scaled into bitmapDrawRect.
        canvas.drawBitmap(frame, null, bitmapDrawRect, null);

        if (allowShowMuteButton) {
            // The icon shows the action the tap will perform: the unmute image while muted.
            Bitmap buttonImage = isMuted? unmuteBitmap : muteBitmap;
            canvas.drawBitmap(buttonImage, null, muteButtonRect, null);
        }
    }

    public boolean play() {
        // playerIsReady is set by the first surfaceCreated, so play returns false until the
        // surface exists.
        if (!playerIsReady)
            return false;

        isPaused = false;

        // Frame rate comes from the portrait clip when present, otherwise the landscape clip; one
        // render thread serves both.
        BDArenaGhostOverClipData nonNullCD = portraitClipData != null? portraitClipData : landscapeClipData;
        int clipFPS = nonNullCD.getFps();

        renderThread = new RenderThread(this, clipFPS);

        renderThread.setRunning(true);
        renderThread.start();

        // Both audio tracks start together so they stay aligned with the shared frame index;
        // volumes decide which is heard.
        if (portraitAudioPlayer != null) portraitAudioPlayer.start();
        if (landscapeAudioPlayer != null) landscapeAudioPlayer.start();

        // Same flag update as in resume: the overlay becomes touchable once playback starts.
        mainHandler.post(new Runnable() {
            public void run() {
                if (activity != null) {
                    try {
                        WindowManager.LayoutParams params = (WindowManager.LayoutParams)getLayoutParams();
                        params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR |
                                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

                        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                        wm.updateViewLayout(BDArenaGhostOverPlayer.this, params);
                    } catch (Exception exc) {

                    }
                }
            }
        });

        return true;
    }


    // Public interface -------------------------------------------------------

    public void setupPlayer(JSONObject data) {

        // Options are read with defaults, so missing keys do not fail setup.
        isMuted = data.optBoolean("is_initially_muted", false);
        allowShowMuteButton = data.optBoolean("show_mute_button", true);
        pauseOnUnsupportedRotation = data.optBoolean("pause_on_unsupported_rotation", false);
        pauseOnUnsupportedRotationSecTimeout = data.optInt("pause_on_unsupported_rotation_timeout_in_secs", 0);
        appInteractionEnabled = data.optBoolean("app_interaction_enabled", true);

        // Progress flags are reset so each setup reports its events afresh.
        startReached = false;
        firstQuartileReached = false;
        midPointReached = false;
        thirdQuartileReached = false;
        completionReached = false;

        // Parsing runs off the main thread; the result arrives later as playerSetupDidSucceed from
        // surfaceCreated or playerSetupDidFail from the worker.
        Thread worker = new Thread(new SetupWorker(data));
        worker.start();
    }

    public void stop() {

        // Unregistering first keeps later activity pauses or resumes from re-attaching the view
        // after stop.
        if (activityListener != null) {
            if (activity != null) {
                activity.getApplication().unregisterActivityLifecycleCallbacks(activityListener);
                activityListener = null;
            }
        }

        // Everything below runs only after play has created a render thread.
        if (renderThread == null)
            return;

        // Signals the render thread to end and drops the reference, which also makes pause, resume
        // and BreakTimeoutTask treat the player as stopped.
        renderThread.setRunning(false);
        renderThread = null;

        // Released players cannot be restarted; a new setup is needed to play again.
        try {
            if (portraitAudioPlayer != null) portraitAudioPlayer.release();
            if (landscapeAudioPlayer != null) landscapeAudioPlayer.release();
        } catch (IllegalStateException exc) {

        }

        if (alreadyAddedOnWindow) {
            alreadyAddedOnWindow = false;

            // Removal is posted so it happens on the main thread whichever thread calls stop,
            // including completion inside onDraw.
            mainHandler.post(new Runnable() {
                public void run() {
                    if (activity != null) {
                        try {
                            WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                            wm.removeView(BDArenaGhostOverPlayer.this);
                        } catch (Exception exc) {
                        }
                    }
                }
            });
        }
    }


    // Internal class: Activity lifecycle listener ----------------------------

    private class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }

        /**
         * Pauses on any activity pause, starts the five-second break timer and detaches the
         * window, which belongs to the paused activity.
         */
        @Override
        public void onActivityPaused(Activity pausedActivity) {

            BDArenaGhostOver.log(TAG, "Activity paused: " + pausedActivity.getLocalClassName());

            pause();
            startBreakTimerOnActivityPause();

            if (alreadyAddedOnWindow) {

                try {
                    WindowManager wm = (WindowManager) pausedActivity.getSystemService(Context.WINDOW_SERVICE);
                    wm.removeView(BDArenaGhostOverPlayer.this);
                } catch (Exception exc) {

                }

                // Cleared even when removeView fails, so the next resume tries to add the view
                // again.
                alreadyAddedOnWindow = false;
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {

            BDArenaGhostOver.log(TAG, "Activity resumed: " + activity.getLocalClassName());

            // Adopts whichever activity resumed as the new host, so playback can follow the user
            // to another activity within the break timeout.
            BDArenaGhostOverPlayer.this.activity = activity;

            stopBreakTimerOnActivityPause();

            if (playerParsed) {
                // Re-attaches the view; the resulting surfaceCreated calls resume because
                // playerIsReady is already true.
                initializeSurface();
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }
    }


    // Internal class: Surface callback ---------------------------------------

    private class SurfaceCallback implements SurfaceHolder.Callback {

        /**
         * Chooses the clip by surface shape: taller than wide is portrait, and square or wider is
         * landscape.
         */
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            surfaceRect = new Rect(0, 0, width, height);

            BDArenaGhostOver.log(TAG, "Surface created");

            if (height > width) {
                currentClipData = portraitClipData;
                currentButtons = portraitButtons;

                try {
                    // When muted, volumes are left alone so both players stay silent.
                    if (!isMuted) {
                        if (portraitAudioPlayer != null) portraitAudioPlayer.setVolume(1.0f, 1.0f);
                        if (landscapeAudioPlayer != null) landscapeAudioPlayer.setVolume(0.0f, 0.0f);
                    }
                }
                catch (IllegalStateException exc) {

                }

                // With a clip for this shape, playback resumes and any orientation timeout is
                // cancelled; without one it pauses only if configured, otherwise it keeps running
                // with nothing drawn.
                if (portraitClipData != null) {

                    resume();
                    stopPauseTimerOnUnsopportedOrientation();

                } else if (pauseOnUnsupportedRotation) {

                    pause();
                    startPauseTimerOnUnsupportedOrientation();
                }

            } else {

                currentClipData = landscapeClipData;
                currentButtons = landscapeButtons;

                try {
                    if (!isMuted) {
                        if (portraitAudioPlayer != null) portraitAudioPlayer.setVolume(0.0f, 0.0f);
                        if (landscapeAudioPlayer != null) landscapeAudioPlayer.setVolume(1.0f, 1.0f);
                    }
                }
                catch (IllegalStateException exc) {

                }

                if (landscapeClipData != null) {

                    resume();
                    stopPauseTimerOnUnsopportedOrientation();

                } else if (pauseOnUnsupportedRotation) {

                    pause();
                    startPauseTimerOnUnsupportedOrientation();
                }
            }

            int rectWidth = surfaceRect.width();
            int rectHeight = surfaceRect.height();

            if (currentClipData != null) {
                int clipWidth = currentClipData.getFrameWidth();
                int clipHeight = currentClipData.getFrameHeight();

                // Scales the clip to the surface width with the height following the aspect ratio;
                // the division is integer, so the result is truncated. For example, a 720x1440
                // clip on a 1080x1920 surface gives height 2160 and offset -120, cropping 120
                // pixels at the top and bottom.
                int bitmapHeight = (int) Math.ceil((clipHeight * rectWidth) / clipWidth);
                int leftmostY = -((bitmapHeight - rectHeight) / 2);

                bitmapDrawRect = new Rect(0, leftmostY, rectWidth, leftmostY + bitmapHeight);

                for (CallToActionButton button : currentButtons) {
                    // Button rects are in clip pixel coordinates and are mapped with the same
                    // scale and vertical offset as the frame. For example, left 100 on a 720-wide
                    // clip shown 1080 wide becomes 150.
                    int x0 = (int) Math.ceil((button.getButtonRect().left * rectWidth) / clipWidth);
                    int y0 = leftmostY + (int) Math.ceil((button.getButtonRect().top * bitmapHeight) / clipHeight);
                    int x1 = (int) Math.ceil((button.getButtonRect().right * rectWidth) / clipWidth);
                    int y1 = leftmostY + (int) Math.ceil((button.getButtonRect().bottom * bitmapHeight) / clipHeight);

                    button.setDrawRect(new Rect(x0, y0, x1, y1));
                }
            }

            // A 30 dp square mute button placed 10 dp from the left and bottom edges.
            if (allowShowMuteButton) {
                int buttonSize = (int) BDUtils.convertDpToPixel(30, getContext());
                int margin = (int) BDUtils.convertDpToPixel(10, getContext());
                muteButtonRect = new Rect(margin, rectHeight - buttonSize - margin, buttonSize + margin, rectHeight - margin);
            }
        }

        @SuppressLint("WrongCall")
        @Override
        public void surfaceCreated(SurfaceHolder holder) {

            BDArenaGhostOver.log(TAG, "Player surface created");

            // The first creation marks the player ready, clears the surface once and reports
            // success; later creations, after re-attachment, resume playback.
            if (!playerIsReady) {

                playerIsReady = true;
                Canvas c = null;

                // lockCanvas may fail or return null; onDraw returns at once on a null canvas.
                try { c = getHolder().lockCanvas(); }
                catch (Exception exc) { }

                try {
                    synchronized (getHolder()) {

                        // Called directly to clear the surface; with isPaused still true, onDraw
                        // only clears and returns.
                        onDraw(c);
                    }
                } catch (Exception ex) { }

                try {
                    if (c != null) {
                        getHolder().unlockCanvasAndPost(c);
                        c = null;
                    }
                } catch(Exception exc) { }

                if (listener != null)
                    listener.playerSetupDidSucceed();

            } else {

                resume();
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {

            BDArenaGhostOver.log(TAG, "surface destroyed");
        }
    }


    // Internal class: Setup worker -------------------------------------------

    private class SetupWorker implements Runnable {

        private JSONObject gomapData;

        public SetupWorker(JSONObject gomapData) {

            this.gomapData = gomapData;
        }

        /**
         * Posted because the window manager must be used from the main thread, while this worker
         * runs on its own thread.
         */
        private void invokeInitSurface() {

            mainHandler.post(new Runnable() {
                public void run() {
                    initializeSurface();
                }
            });
        }

        /**
         * Posted so the listener receives the failure on the main thread.
         */
        private void invokeSetupFailure() {

            mainHandler.post(new Runnable() {
                public void run() {
                    listener.playerSetupDidFail();
                }
            });
        }

        @Override
        public void run() {

            try {

                // A missing media_files object throws JSONException and ends in the setup failure
                // path.
                JSONObject mediaFiles = gomapData.getJSONObject("media_files");
                BDArenaGhostOverParser clipParser;
                String mediaFileName, uniqueFileName, gomapPath;

                portraitClipData = null;
                landscapeClipData = null;

                if (mediaFiles.has("portrait")) {

                    mediaFileName = mediaFiles.getJSONObject("portrait").getString("unique_media_file_name");
                    // The name without its extension is the clip's unique name handed to the
                    // parser.
                    uniqueFileName = mediaFileName.replace(".ghostover", "");
                    gomapPath = BDArenaGhostOver.getMediaDirectoryPath(getContext()) + "/" + mediaFileName;
                    clipParser = new BDArenaGhostOverParser(getContext(), gomapPath, uniqueFileName);
                    portraitClipData = clipParser.parse();

                    // A portrait parse failure ends setup before the landscape clip is looked at.
                    if (portraitClipData == null) {
                        BDArenaGhostOver.log(TAG, "Parse error");
                        invokeSetupFailure();
                        return;
                    }

                    totalFrameCount = portraitClipData.getNumberOfFrames();
                }

                if (mediaFiles.has("landscape")) {

                    mediaFileName = mediaFiles.getJSONObject("landscape").getString("unique_media_file_name");
                    uniqueFileName = mediaFileName.replace(".ghostover", "");
                    gomapPath = BDArenaGhostOver.getMediaDirectoryPath(getContext()) + "/" + mediaFileName;
                    clipParser = new BDArenaGhostOverParser(getContext(), gomapPath, uniqueFileName);
                    landscapeClipData = clipParser.parse();

                    if (landscapeClipData == null) {
                        BDArenaGhostOver.log(TAG, "Parse error");
                        invokeSetupFailure();
                        return;
                    }

                    // totalFrameCount ends as the larger frame count of the two clips.
                    if (landscapeClipData.getNumberOfFrames() > totalFrameCount) {
                        totalFrameCount = landscapeClipData.getNumberOfFrames();
                    }
                }

                if (portraitClipData != null) {
                    if (portraitClipData.hasAudio()) {

                        Uri portraitAudioURI = Uri.parse(BDArenaGhostOver.getMediaDirectoryPath(getContext()) + "/" + portraitClipData.getMediaFileName() + "_audio.mp3");
                        // MediaPlayer.create returns null when the file cannot be opened, so the
                        // clip then plays silently.
                        portraitAudioPlayer = MediaPlayer.create(getContext(), portraitAudioURI);

                        if (portraitAudioPlayer != null) {
                            // Starts silent; surfaceChanged raises the volume of the clip matching
                            // the orientation unless muted.
                            portraitAudioPlayer.setVolume(0.0f, 0.0f);
                        }
                    }
                }

                if (landscapeClipData != null) {
                    if (landscapeClipData.hasAudio()) {

                        Uri landscapeAudioURI = Uri.parse(BDArenaGhostOver.getMediaDirectoryPath(getContext()) + "/" + landscapeClipData.getMediaFileName() + "_audio.mp3");
                        landscapeAudioPlayer = MediaPlayer.create(getContext(), landscapeAudioURI);

                        if (landscapeAudioPlayer != null) {
                            landscapeAudioPlayer.setVolume(0.0f, 0.0f);
                        }
                    }
                }

                if (portraitClipData != null) {
                    if (portraitClipData.getCallToActions().size() > 0) {

                        CallToActionButton currentBtn;

                        for (BDArenaGhostOverCallToAction cta : portraitClipData.getCallToActions()) {

                            currentBtn = new CallToActionButton();
                            currentBtn.setActionID(cta.getActionId());
                            currentBtn.setButtonRect(cta.getPosition());
                            // Call-to-action start and end times are converted to frame indices so
                            // dispatchTouchEvent can compare them with currentFrameIndex.
                            currentBtn.setStartFrame(convertTimeToFrameIndex(portraitClipData, cta.getStartTime()));
                            currentBtn.setEndFrame(convertTimeToFrameIndex(portraitClipData, cta.getEndTime()));
                            currentBtn.setButtonRect(cta.getPosition());

                            portraitButtons.add(currentBtn);
                        }
                    }
                }

                if (landscapeClipData != null) {
                    if (landscapeClipData.getCallToActions().size() > 0) {

                        CallToActionButton currentBtn;

                        for (BDArenaGhostOverCallToAction cta : landscapeClipData.getCallToActions()) {

                            currentBtn = new CallToActionButton();
                            currentBtn.setActionID(cta.getActionId());
                            currentBtn.setButtonRect(cta.getPosition());
                            currentBtn.setStartFrame(convertTimeToFrameIndex(landscapeClipData, cta.getStartTime()));
                            currentBtn.setEndFrame(convertTimeToFrameIndex(landscapeClipData, cta.getEndTime()));
                            currentBtn.setButtonRect(cta.getPosition());

                            landscapeButtons.add(currentBtn);
                        }
                    }
                }

                // Set before posting initializeSurface, so an activity resume after this point
                // also attaches the surface; the window and callback guards keep a second call
                // harmless.
                playerParsed = true;
                invokeInitSurface();

            } catch (JSONException e) {

                BDArenaGhostOver.log(TAG, "Player setup fail");
                invokeSetupFailure();
            }
        }
    }


    // Internal class: Call To Action button ----------------------------------

    private class CallToActionButton {

        /**
         * Identifier passed to playerDidTapCallToAction when the button is tapped.
         */
        private String actionID;
        /**
         * Position in clip pixel coordinates, as parsed.
         */
        private Rect buttonRect;
        /**
         * Position in surface coordinates, recomputed on each surfaceChanged for the current clip.
         */
        private Rect drawRect;
        /**
         * Inclusive frame range during which the button responds to taps.
         */
        private int startFrame;
        private int endFrame;

        public CallToActionButton() {

        }

        public String getActionID() {
            return actionID;
        }

        public Rect getButtonRect() {
            return buttonRect;
        }

        public Rect getDrawRect() {
            return drawRect;
        }

        public int getEndFrame() {
            return endFrame;
        }

        public int getStartFrame() {
            return startFrame;
        }

        public void setActionID(String actionID) {
            this.actionID = actionID;
        }

        public void setButtonRect(Rect buttonRect) {
            this.buttonRect = buttonRect;
        }

        public void setDrawRect(Rect drawRect) {
            this.drawRect = drawRect;
        }

        public void setEndFrame(int endFrame) {
            this.endFrame = endFrame;
        }

        public void setStartFrame(int startFrame) {
            this.startFrame = startFrame;
        }
    }


    // Internal class: Break timeout task -------------------------------------

    private class BreakTimeoutTask extends TimerTask {

        /**
         * Runs on the Timer thread and posts its work to the main thread.
         */
        @Override
        public void run() {

            mainHandler.post(new Runnable() {
                public void run() {

                    breakTimeoutPauseTimer = null;

                    // A null renderThread means playback already stopped or never started, so no
                    // break is reported.
                    if (renderThread != null) {

                        // The break time is the current frame's time, or 0 when the current shape
                        // has no clip.
                        long breakTimeMs = currentClipData != null ? convertFrameIndexToTime(currentClipData, currentFrameIndex) : 0;

                        if (listener != null) {
                            listener.playerDidBreak(breakTimeMs);
                        }

                        stop();
                    }
                }
            });
        }
    }


    // Internal class: Pause timeout task -------------------------------------

    private class PauseTimeoutTask extends TimerTask {

        /**
         * Only notifies the listener with the configured timeout; the player itself stays paused.
         */
        @Override
        public void run() {

            mainHandler.post(new Runnable() {
                public void run() {

                    // Cleared so a later unsupported orientation starts a fresh timer.
                    orientationTimeoutPauseTimer = null;

                    if (listener != null) {
                        listener.playerPauseOnUnsupportedOrientationTimedOut(pauseOnUnsupportedRotationSecTimeout);
                    }
                }
            });
        }
    }
}
