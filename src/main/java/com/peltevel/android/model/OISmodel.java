/*
 * Coordinates in-stream video advertising on top of a host player: it builds the ad overlay views
 * inside a supplied layout, loads ad responses slot by slot, and plays linear video, image,
 * VPAID/MRAID, display and overlay creatives. A slot is chosen with setCurrentAdSlot (or
 * setCurrentMidrollAt), which fills the queue `current`. setCurrentAd then parses the next queued
 * URI, and the parser callbacks move `state` through setState to start playback, show an overlay,
 * or go idle and hand control back. During playback a 250 ms loop and the image timer report
 * progress, fire quartile, mute and pause trackers, and forward the same events to the OMID or
 * Moat viewability session. Visibility of every sub-view is left to the registered listener
 * interfaces, while this class owns sizing, click-through handling, pause/resume bookkeeping and
 * per-slot play counts.
 */
package com.peltevel.android.model;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.iab.omid.library.arenadaemon.adsession.video.VastProperties;
import com.iab.omid.library.arenadaemon.adsession.video.VideoEvents;
import com.iab.omid.library.arenadaemon.adsession.AdEvents;
import com.iab.omid.library.arenadaemon.adsession.AdSession;
import com.iab.omid.library.arenadaemon.adsession.Owner;
import com.iab.omid.library.arenadaemon.adsession.Partner;
import com.iab.omid.library.arenadaemon.adsession.VerificationScriptResource;
import com.moat.analytics.mobile.mpub.MoatAdEvent;
import com.moat.analytics.mobile.mpub.MoatAdEventType;
import com.moat.analytics.mobile.mpub.MoatFactory;
import com.moat.analytics.mobile.mpub.ReactiveVideoTracker;
import com.moat.analytics.mobile.mpub.ReactiveVideoTrackerPlugin;
import com.moat.analytics.mobile.mpub.MoatPlugin;
import com.peltevel.android.OIS;
import com.peltevel.android.controller.OISdisplayAdController;
import com.peltevel.android.controller.OISinstreamController;
import com.peltevel.android.utils.OISlog;
import com.peltevel.android.utils.OIStimer;
import com.peltevel.android.view.OIScloseButtonView;
import com.peltevel.android.view.OIScountdownView;
import com.peltevel.android.view.OISdialogView;
import com.peltevel.android.view.OISdisplayAdView;
import com.peltevel.android.view.OISdisplayWebViewClient;
import com.peltevel.android.view.OISlinearAdView;
import com.peltevel.android.view.OISlinearButtonMenuPlusView;
import com.peltevel.android.view.OISlinearButtonMenuView;
import com.peltevel.android.view.OISlinearIconMenuView;
import com.peltevel.android.view.OISlinearImageView;
import com.peltevel.android.view.OISoverlayAdView;
import com.peltevel.android.view.OISsponsorView;
import com.peltevel.android.view.OISvpaidAdView;
import com.peltevel.android.view.OISwebView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds all mutable ad state for one player layout; most members are meant to run on the UI
 * thread, since they create and resize views and post callbacks to the video view.
 */
public class OISmodel {

    /**
     * Values of `state`: idle means no ad is active, linear_play means a linear creative is shown,
     * and overlay_min means a non-linear overlay is shown.
     */
    private final static String STATE_IDLE = "idle";
    private final static String STATE_LINEAR_PLAY = "linear_play";
    private final static String STATE_OVERLAY_MIN = "overlay_min";

    /**
     * Stored by setVpaidInterfaceListener and returned by getVpaidInterfaceListener; no method
     * here calls any of these callbacks itself.
     */
    public interface VpaidInterfaceListener {
        void setContentVidPause();

        void setContentVidPlay();

        void onAdImpression();

        void onAdVideoStart();

        void onAdVideoFirstQuartile();

        void onAdVideoMidpoint();

        void onAdVideoThirdQuartile();

        void onAdVideoComplete();

        void onAdLoaded();

        void onStartAd();

        void onStopAd();

        void onSkipAd();

        void onAdLinearChange();

        void onAdExpandedChange();

        void onAdRemainingTimeChange();

        void onAdVolumeChange();

        void onAdUserAcceptInvitation();

        void onAdUserMinimize();

        void onAdUserClose();

        void onAdPaused();

        void onAdPlaying();

        void onAdClickThru(String url, String id, boolean playerHandles);

        void onAdInteraction(String id);

        void onAdError(String message);

        void onAdLog(String message);

        void onAdSkippableStateChange();

        void onAdDurationChange();

        void onAdSizeChange();

        void updateAdSkippableState(boolean skippable);

        void updateAdExpanded(boolean expanded);

        void updateAdRemainingTime(int remainingTime);

        void updateAdDuration(int duration);

        void updateAdWidth(int width);

        void updateAdHeight(int height);

        void updateAdLinear(boolean linear);
    }

    /**
     * Notified when the linear video should start, stop, pause or resume; pause carries a flag
     * that pauseLinear passes through, and false is used for click-through pauses.
     */
    public interface LinearListener {
        void onStartLinear();

        void onStopLinear();

        void onPauseLinear(boolean pause);

        void onResumeLinear();
    }

    /**
     * Show, fade or hide requests for the icon and button menus of the linear ad; the fade calls
     * come from clicks on the ad while icons are present.
     */
    public interface LinearMenuListener {
        void onShowLinearIconMenu();

        void onFadeLinearIconMenu();

        void onHideLinearIconMenu();

        void onShowLinearButtonMenu();

        void onFadeLinearButtonMenu();

        void onHideLinearButtonMenu();
    }

    /**
     * Show and hide requests for the extended button menu, driven by whether the current ad has a
     * menu-plus extension.
     */
    public interface LinearMenuPlusListener {
        void onShowLinearButtonMenuPlus();

        void onHideLinearButtonMenuPlus();
    }

    /**
     * Receives duration and position in milliseconds plus a whole-number percentage, both from the
     * video loop and from the image timer.
     */
    public interface CountdownListener {
        void onShowCountdown(int duration, int position, int progress);

        void onHideCountdown();
    }

    /**
     * Asked on every progress tick to show or hide the sponsor bar, depending on whether the
     * sponsor bar is enabled in the config.
     */
    public interface SponsorListener {
        void onShowSponsor();

        void onHideSponsor();
    }

    /**
     * Controls the visibility of the two close buttons; setState shows the non-linear one for
     * overlays, prepareLinear shows the linear one, and idle hides both.
     */
    public interface CloseButtonListener {
        void onShowLinearCloseButton();

        void onHideLinearCloseButton();

        void onShowNonLinearCloseButton();

        void onHideNonLinearCloseButton();
    }

    /**
     * onStartOverlay is called when a preroll or midroll slot is exhausted, onSkipOverlay when a
     * linear video starts or the postroll ends, and onCloseOverlay when the close button or a
     * confirmed click-through removes the overlay.
     */
    public interface NonLinearListener {
        void onStartOverlay();

        void onSkipOverlay();

        void onCloseOverlay();
    }

    /**
     * Receives each newly created VPAID/MRAID view before it is added to the ad holder.
     */
    public interface VpaidListener {
        void onInitVpaid(OISvpaidAdView adView);

        void onStopVpaid();

        void onSkipVpaid();
    }

    /**
     * Receives each newly created display ad view before it is added to the ad holder.
     */
    public interface DisplayAdListener {
        void onInitDisplayAd(OISdisplayAdView adView);

        void onHideDisplayAd();
    }

    // ad slot const
    private final static String SLOT_PREROLL = "preroll";
    /**
     * Slot names double as keys of playedAds and as arguments to config.getMaxAdSlotsFor; overlay
     * is not counted in playedAds.
     */
    private final static String SLOT_MIDROLL = "midroll";
    private final static String SLOT_POSTROLL = "postroll";
    private final static String SLOT_OVERLAY = "overlay";

    /**
     * True until the first playing tick of an ad with a known duration; that tick sends willShowAd
     * once, and every path that finishes an ad sets it back to true.
     */
    private boolean firstProgressUpdate;

    /**
     * Parent of all ad views; z-order follows the order views are added, so later views sit on
     * top.
     */
    private RelativeLayout adHolder;

    // android system
    private AudioManager audio;

    // linear prepared flag
    private boolean linearIsPrepaired;

    // timer
    private OIStimer linearImageTimer;

    // listeners
    private LinearListener linearListener;
    /**
     * Every listener field may stay null; each call site checks for null before calling it.
     */
    private LinearMenuListener linearMenuListener;
    private LinearMenuPlusListener linearMenuPlusListener;
    private CountdownListener countdownListener;
    private SponsorListener sponsorListener;
    private CloseButtonListener closeButtonListener;
    private NonLinearListener nonLinearListener;
    private VpaidListener vpaidListener;
    private DisplayAdListener displayAdListener;

    // iab viewability tracking
    private boolean omidActivated;

    /**
     * Recreated on each VPAID/MRAID ad in setState; setDimensions only resizes it while it is
     * visible.
     */
    private OISvpaidAdView vpaidView;
    // vpaid interface bridge
    private VpaidInterfaceListener vpaidInterfaceListener;

    /**
     * Host-player callbacks; when both rListener and darListener are set, click-throughs are
     * offered to rListener first and dimensions from darListener are applied last.
     */
    public OISinstreamController.ResponseListener rListener;
    public OISdisplayAdController.ResponseListener darListener;

    /**
     * Click-through browser view; non-null only while it is open, and each close callback removes
     * it and sets it back to null.
     */
    private OISwebView webView;
    private OISdisplayAdView displayAdView;

    /**
     * Passed to every new OISad so its tracking calls can be observed.
     */
    public OIS.TrackingListener tListener;

    // volume
    private boolean muted;

    // main views
    private OISlinearAdView adView;
    /**
     * Sub-views are created once in the constructor and reused for every ad; only the overlay,
     * VPAID and display views are created per ad.
     */
    private OISlinearImageView imageView;
    private OIScountdownView countdownView;
    private OISsponsorView sponsorView;
    private OISlinearIconMenuView linearIconMenuView;
    private OISlinearButtonMenuView linearButtonMenuView;
    private OISlinearButtonMenuPlusView linearButtonMenuPlusView;
    private OIScloseButtonView linearCloseButton;
    private OISoverlayAdView overlayView;
    private OIScloseButtonView nonLinearCloseButton;
    private View backgroundView;
    private ProgressBar progressView;
    /**
     * Non-null only while a Moat session is active; setupMoat returns early if one exists, and
     * moatStopTracking clears it.
     */
    private ReactiveVideoTracker moatVideoTacker;

    // offsets, used for linear ad set dimensions
    private int offsetTop;
    /**
     * Sum of the heights of enabled sponsor and countdown bars placed at the bottom, recomputed by
     * updateOffsets.
     */
    private int offsetBottom;

    // context
    private static Context context;
    // advertising id info
    private static OISenv.AdInfo adInfo;

    /**
     * The whole Moat verification parameter map, passed as ad identifiers to trackVideoAd.
     */
    private Map<String, String> moatAdIds;

    /**
     * OMID session plus its event factories; a non-null session is what callViewabilityTracker
     * checks before sending OMID events.
     */
    private AdSession omidAdSession;
    private AdEvents omidAdEvents;
    private VideoEvents omidVideoEvents;

    private OISenv env;
    private OISad currentAd;
    private OISconfig config;

    // ad slot vars
    private String state;
    /**
     * Active slot name; set by setCurrentAdSlot, and used to pick the next ad after each finish,
     * error or close.
     */
    private String adSlot;
    /**
     * Queue of ad URIs still to load for the slot; setCurrentAd consumes the head, so an empty
     * array means the slot is exhausted.
     */
    private String[] current;

    // reminder ad
    private String reminder = "";

    // ad counter
    private HashMap<String,Integer> playedAds;

    // dimensions
    private int adViewWidth;
    /**
     * Last size passed to setDimensions, in pixels; every ad view is placed from these values.
     */
    private int adViewHeight;
    /**
     * True when the ad size equals the display size in either orientation; computed only when the
     * linear view is resizeable.
     */
    private boolean adFullscreen;

    // pause/resume
    private boolean resumeAdOnFocus = false;
    /**
     * When set, resumeLinear seeks back to resumeAdOnPosition without calling onResumeLinear.
     */
    private boolean pauseAdOnFocus = false;
    /**
     * Playback position captured whenever either focus flag is set, so a resume can seek back to
     * it.
     */
    private int resumeAdOnPosition;

    // playhead
    private int contentDuration;
    /**
     * Content playhead and length, stored in whole seconds after rounding from milliseconds.
     */
    private int contentPosition;

    /**
     * Flag the host player sets and reads back; this class only stores it.
     */
    private boolean contentPaused;

    /**
     * The layout must be non-null in practice, because the touch and media listeners are attached
     * to adView after the null check on it.
     */
    public OISmodel(Context ctx, RelativeLayout layoutView) {
        config = new OISconfig();
        env = new OISenv(ctx);

        // Starts idle with an empty ad so getters and click handlers have a non-null currentAd
        // before any slot is loaded.
        state = STATE_IDLE;
        currentAd = new OISad(config);
        adSlot = "";
        // Seeds the played counters with zero for preroll, midroll and postroll.
        resetAdCounter();
        // Reset here so the first playing tick of the first ad sends willShowAd.
        firstProgressUpdate = true;

        context = ctx;
        adHolder = layoutView;
        offsetTop = 0;
        offsetBottom = 0;

        // Fetches the advertising id off the UI thread into the static adInfo; getAdInfo returns
        // null until this finishes, and any failure leaves it null after logging.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    adInfo = OISenv.getAdvertisingIdInfo(context);
                    Log.i("", "adInfo " + adInfo.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

        // check omid
        try {
            // Activates OMID with its own reported version; an IllegalArgumentException leaves
            // viewability on OMID disabled, so setupViewabilityTracker falls back to Moat.
            omidActivated = com.iab.omid.library.arenadaemon.Omid.activateWithOmidApiVersion(com.iab.omid.library.arenadaemon.Omid.getVersion(), ctx);
        } catch (IllegalArgumentException e) {
            omidActivated = false;
        }

        // get audio
        audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Starts muted when the music stream is at zero, so the loop only reports a mute or unmute
        // after the volume actually changes.
        if (audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
            muted = true;
        } else {
            muted = false;
        }

        // init main views
        if (adHolder != null) {
            // background view
            backgroundView = new View(context);
            // Opaque, clickable backdrop behind the ad; it stays hidden until setState or
            // prepareLinear shows it and catches taps that miss the video.
            backgroundView.setVisibility(View.GONE);
            backgroundView.setClickable(true);
            backgroundView.setFocusable(false);
            // Added first so that every later ad view is drawn above it.
            adHolder.addView(backgroundView);

            // loading view
            progressView = new ProgressBar(context, null, android.R.attr.progressBarStyleLargeInverse);
            // Spinner centred in the holder; setState shows it only when the loading view is
            // enabled and hides it again in prepareLinear.
            RelativeLayout.LayoutParams progressViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            progressViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            progressView.setLayoutParams(progressViewParams);
            progressView.setVisibility(View.GONE);
            // Taps on the backdrop are treated as clicks on the linear ad.
            backgroundView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleLinearClick();
                }
            });

            // linear view
            adView = new OISlinearAdView(context);
            // Asks the video surface to sit above the window surface, so the ad can be drawn over
            // the host player.
            adView.setZOrderMediaOverlay(true);
            adHolder.addView(adView);

            // linear image view
            imageView = new OISlinearImageView(context);
            // The spinner is added after the image view, so it appears above both the video and
            // the image creative.
            adHolder.addView(imageView);

            // loading view
            adHolder.addView(progressView);

            // countdown view
            countdownView = new OIScountdownView(context);
            adHolder.addView(countdownView);

            // sponsor view
            sponsorView = new OISsponsorView(context);
            adHolder.addView(sponsorView);

            // icon menu
            linearIconMenuView = new OISlinearIconMenuView(context);
            // Icon taps open the icon's click-through in an in-app web view instead of going
            // through the dialog flow in handleLinearClick.
            linearIconMenuView.setClickListener(new OISlinearIconMenuView.ClickListener() {
                @Override
                public void onClick(String clickThrough) {
                    // The web view goes into the configured click-through container if one is set,
                    // otherwise into the ad holder, sized 5000 by 5000 pixels so the parent clips
                    // it to its full area.
                    webView = new OISwebView(context);
                    ViewGroup view = config.getClickThruView() != null ? config.getClickThruView() : adHolder;
                    view.addView(webView,5000,5000);
                    if (linearListener != null) {
                        // Pauses with false, the same flag click-throughs use, before the page
                        // loads.
                        linearListener.onPauseLinear(false);
                    }
                    // Closing removes and hides the web view, clears the field and resumes the ad;
                    // resumeLinear also seeks back when a focus flag is set.
                    webView.setCloseListener(new OISwebView.CloseListener() {
                        @Override
                        public void onClose() {
                            if (webView != null) {
                                ViewGroup view = config.getClickThruView() != null ? config.getClickThruView() : adHolder;
                                view.removeView(webView);
                                webView.removeAllViews();
                                webView.hide();
                                webView = null;
                            }
                            // Runs even when webView was already null, so the ad always resumes on
                            // close.
                            resumeLinear();
                        }
                    });
                    webView.touch(clickThrough);
                }
            });
            adHolder.addView(linearIconMenuView);

            // button menu
            linearButtonMenuView = new OISlinearButtonMenuView(context);
            adHolder.addView(linearButtonMenuView);

            // button menu plus
            linearButtonMenuPlusView = new OISlinearButtonMenuPlusView(context);
            adHolder.addView(linearButtonMenuPlusView);

            // close button non linear
            nonLinearCloseButton = new OIScloseButtonView(context);
            // Closing the overlay is left entirely to the non-linear listener.
            nonLinearCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (nonLinearListener != null) {
                        nonLinearListener.onCloseOverlay();
                    }
                }
            });
            adHolder.addView(nonLinearCloseButton);

            // close button linear
            linearCloseButton = new OIScloseButtonView(context);
            // Closing a linear ad tears down the same views as a finished video but sends no
            // complete tracker.
            linearCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (linearListener != null) {
                        linearListener.onStopLinear();
                    }
                    if (countdownListener != null) {
                        countdownListener.onHideCountdown();
                    }
                    if (sponsorListener != null) {
                        sponsorListener.onHideSponsor();
                    }
                    if (linearMenuListener != null) {
                        linearMenuListener.onHideLinearIconMenu();
                        linearMenuListener.onHideLinearButtonMenu();
                    }
                    if (linearMenuPlusListener != null) {
                        linearMenuPlusListener.onHideLinearButtonMenuPlus();
                    }
                    // Loads the next ad of the same slot, or ends the slot when the queue is empty
                    // or the play limit is reached.
                    setCurrentAd(adSlot);
                    firstProgressUpdate = true;
                }
            });
            adHolder.addView(linearCloseButton);
        }

        // Video taps only count as clicks when the ad has a click-through URL; image taps always
        // go to handleLinearClick.
        adView.setTouchListener(new OISlinearAdView.TouchListener() {
            @Override
            public void onTouch() {
                if (currentAd.getClickThrough().length() > 0) {
                    handleLinearClick();
                }
            }
        });

        imageView.setTouchListener(new OISlinearImageView.TouchListener() {
            @Override
            public void onTouch() {
                handleLinearClick();
            }
        });

        // Preparation starts the ad and begins the 250 ms polling loop; since the loop reposts
        // itself, each prepare starts one more chain while the view is shown.
        adView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            // Polls playback every 250 ms to show menus, report progress, fire quartile trackers
            // and detect volume changes.
            private Runnable onEvery250ms = new Runnable() {
                public void run() {

                    if (adView != null && linearButtonMenuView != null) {
                        // Button menus appear only once playback has moved past position 0, so
                        // they do not show during buffering.
                        if (adView.getCurrentPosition() > 0) {
                            linearButtonMenuView.setVisibility(View.VISIBLE);
                        }
                    }

                    if (adView != null && linearButtonMenuPlusView != null) {
                        if (adView.getCurrentPosition() > 0) {
                            linearButtonMenuPlusView.setVisibility(View.VISIBLE);
                        }
                    }

                    // progress update
                    if (adView.isPlaying() && adView.getDuration() > 0) {

                        // Sends willShowAd to both response listeners once per ad, on the first
                        // tick where the video plays with a known duration.
                        if (firstProgressUpdate) {
                            firstProgressUpdate = false;
                            if (rListener != null) {
                                rListener.willShowAd();
                            }
                            if (darListener != null) {
                                darListener.willShowAd();
                            }
                        }

                        // Buffer percentage comes from the video view; the image timer reports 100
                        // instead.
                        if (rListener != null) {
                            rListener.updateProgress(adView.getDuration(), adView.getCurrentPosition(), adView.getBufferPercentage());
                        }
                        // The cast applies only to the position, so this is integer division: 7500
                        // ms of 30000 ms gives 7500 * 100 / 30000 = 25.
                        int progress = (int) (double) adView.getCurrentPosition() * 100 / adView.getDuration();
                        // countdown update
                        if (config.isCountdownEnabled()) {
                            // Countdown and sponsor visibility are re-applied on every tick, so a
                            // config change takes effect within 250 ms.
                            if (countdownListener != null) {
                                countdownListener.onShowCountdown(adView.getDuration(), adView.getCurrentPosition(), progress);
                            }
                        } else {
                            if (countdownListener != null) {
                                countdownListener.onHideCountdown();
                            }
                        }

                        // sponsor update
                        if (config.isSponsorEnabled()) {
                            // The sponsor bar is shown or hidden on each tick according to
                            // config.isSponsorEnabled.
                            if (sponsorListener != null) {
                                sponsorListener.onShowSponsor();
                            }
                        } else {
                            if (sponsorListener != null) {
                                sponsorListener.onHideSponsor();
                            }
                        }

                        // callback offsets
                        if (progress >= 75) {
                            // Only the highest band reached is checked on a tick, and the
                            // viewability event is sent only when callTrackerAndDelete returns
                            // true, so each quartile is reported once per ad.
                            if (currentAd.callTrackerAndDelete("thirdQuartile")) {
                                callViewabilityTracker("thirdQuartile", adView.getCurrentPosition());
                            }
                        } else if (progress >= 50) {
                            if (currentAd.callTrackerAndDelete("midpoint")) {
                                callViewabilityTracker("midpoint", adView.getCurrentPosition());
                            }
                        } else if (progress >= 25) {
                            if (currentAd.callTrackerAndDelete("firstQuartile")) {
                                callViewabilityTracker("firstQuartile", adView.getCurrentPosition());
                            }
                        }
                    }
                    // The loop stops rescheduling once the video view is no longer shown; the
                    // volume check below still runs on that last tick.
                    if (adView.isShown())
                        adView.postDelayed(this, 250);

                    // user volume change callback
                    int streamVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
                    // Mute and unmute are edge-triggered against `muted`: a drop to 0 sends one
                    // mute, and any volume above 0 afterwards sends one unmute.
                    if (streamVolume == 0 && !muted) {
                        muted = true;
                        currentAd.callTracker("mute");
                        callViewabilityTracker("mute",adView.getCurrentPosition());
                    } else if (streamVolume > 0 && muted) {
                        muted = false;
                        currentAd.callTracker("unmute");
                        callViewabilityTracker("unmute",adView.getCurrentPosition());
                    }
                }
            };

            @Override
            public void onPrepared(MediaPlayer mp) {
                // prepareLinear guards itself with linearIsPrepaired, so impressions and the play
                // count are recorded once per ad even if the player prepares again.
                prepareLinear();
                adView.postDelayed(onEvery250ms, 250);
            }
        });

        // Maps player state changes to VAST and viewability trackers and chains to the next ad on
        // finish.
        adView.setStateListener(new OISlinearAdView.StateListener() {

            @Override
            public void onPlay() {
                // A play at position 0 is the initial start, already tracked in prepareLinear, so
                // only later plays count as a resume.
                if (adView.getCurrentPosition() > 0) {
                    currentAd.callTracker("resume");
                    callViewabilityTracker("resume", adView.getCurrentPosition());
                }
            }

            @Override
            public void onPause() {
                // Every pause is tracked, including the ones this class triggers for
                // click-throughs.
                currentAd.callTracker("pause");
                callViewabilityTracker("pause",adView.getCurrentPosition());
            }

            @Override
            public void onFinish() {
                // Completion is reported before the views are hidden and the next ad is loaded.
                currentAd.callTracker("complete");
                callViewabilityTracker("complete",adView.getCurrentPosition());

                if (linearListener != null) {
                    linearListener.onStopLinear();
                }
                if (countdownListener != null) {
                    countdownListener.onHideCountdown();
                }
                if (sponsorListener != null) {
                    sponsorListener.onHideSponsor();
                }
                if (linearMenuListener != null) {
                    linearMenuListener.onHideLinearIconMenu();
                    linearMenuListener.onHideLinearButtonMenu();
                }
                if (linearMenuPlusListener != null) {
                    linearMenuPlusListener.onHideLinearButtonMenuPlus();
                }
                // Moves on within the slot; when the queue is empty this ends the slot and hands
                // control back to the host.
                setCurrentAd(adSlot);
                firstProgressUpdate = true;
            }

            @Override
            public void onFocus() {
                if (resumeAdOnFocus) {
                    // Resumes when the click-through alert is off or opens externally, when there
                    // is no ad, or when the icon list or the button list is null or non-empty;
                    // only an ad whose icon and button lists are both present and empty, with the
                    // in-app alert on, keeps waiting.
                    if (!config.isClickThruAlertEnabled() || config.isOpenClickThruExternal()
                            || currentAd == null
                            || currentAd.getLinearMenuIcons() == null || !currentAd.getLinearMenuIcons().isEmpty()
                            || currentAd.getLinearMenuButtons() == null || !currentAd.getLinearMenuButtons().isEmpty()) {
                        resumeLinear();
                    }
                }
            }
        });

        adView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // A player error is tracked as the VAST error event and then skipped like a
                // finished ad.
                currentAd.callTracker("error");
                callViewabilityTracker("error",adView.getCurrentPosition());
                // The failed ad is replaced by the next one in the slot queue.
                setCurrentAd(adSlot);
                // Returning true reports the error as handled to the media player.
                return true;
            }
        });

        // init image timer
        initLinearImageTimer(config.getMaxLinearImageDuration());
    }

    /**
     * Creates and starts one native OMID session for the current video; a session that already
     * exists is kept, so verification for later ads is only used after omidStopTracking clears it.
     */
    private void setupOmid(OISLinearOmidVerification omidVerification) {

        // The session persists across ads until the preroll slot ends, so a second call is a
        // no-op.
        if (omidAdSession != null) {
            return;
        }

        // get javascript
        String omidJs = omidSdkJS();
        // partner
        Partner omidPartner = Partner.createPartner("Arenadaemon", "2.2.0");
        // Any IllegalArgumentException from the OMID factories discards the session, which
        // disables OMID event sending.
        try {
            // verification script resource
            List<VerificationScriptResource> adVerificationScriptResources = new ArrayList<VerificationScriptResource>();
            // Builds a single verification resource from the ad's vendor, script URL and
            // parameters.
            VerificationScriptResource verificationScriptResource = VerificationScriptResource.createVerificationScriptResourceWithParameters(
                    omidVerification.getVendor(),
                    omidVerification.getJavascriptResourceUrl(),
                    omidVerification.getVerificationParameters()
            );
            adVerificationScriptResources.add(verificationScriptResource);

            // context
            com.iab.omid.library.arenadaemon.adsession.AdSessionContext context = com.iab.omid.library.arenadaemon.adsession.AdSessionContext.createNativeAdSessionContext(omidPartner, omidJs, adVerificationScriptResources, null);

            // config
            Owner creativeType = Owner.NATIVE;
            // Both impression and video events are owned natively; the last argument disables the
            // library's own JavaScript-side event recording.
            com.iab.omid.library.arenadaemon.adsession.AdSessionConfiguration adSessionConfiguration = com.iab.omid.library.arenadaemon.adsession.AdSessionConfiguration.createAdSessionConfiguration(creativeType, creativeType, false);

            // omid video session
            omidAdSession = AdSession.createAdSession(adSessionConfiguration, context);

            // video view
            omidAdSession.registerAdView(adView);

            // countdown view
            omidAdSession.addFriendlyObstruction(countdownView);

            // close button
            omidAdSession.addFriendlyObstruction(linearCloseButton);

            // button menu 1
            omidAdSession.addFriendlyObstruction(linearButtonMenuView);

            // button menu 2
            omidAdSession.addFriendlyObstruction(linearButtonMenuPlusView);

            // start omid session
            omidAdEvents = AdEvents.createAdEvents(omidAdSession);
            // The event factories must be created before start, and callViewabilityTracker relies
            // on them being non-null whenever the session is.
            omidVideoEvents = VideoEvents.createVideoEvents(omidAdSession);
            omidAdSession.start();
        } catch (IllegalArgumentException e) {
            // A failed setup leaves no session, so callViewabilityTracker skips OMID entirely.
            omidAdSession = null;
        }
    }

    /**
     * Creates a Moat video tracker only when the verification parameters carry a PartnerCode;
     * without it Moat stays off for this ad.
     */
    private void setupMoat(OISLinearMoatVerification moatVerification) {
        if (moatVideoTacker != null) {
            return;
        }
        // The parameter map must be non-null, and the cast expects the PartnerCode value to be a
        // String.
        String partnerCode = (String) moatVerification.getVerificationParameters().get("PartnerCode");
        if (partnerCode == null) {
            return;
        }
        // Kept so moatVideoLoaded can pass the same parameters as the ad identifiers.
        moatAdIds = moatVerification.getVerificationParameters();
        ReactiveVideoTrackerPlugin plugin = new ReactiveVideoTrackerPlugin(partnerCode);
        // The double cast goes through Object so the plugin can be passed as the generic plugin
        // type the factory accepts.
        moatVideoTacker = (ReactiveVideoTracker) MoatFactory.create().createCustomTracker((MoatPlugin) (Object) plugin);
    }

    /**
     * Loads the OMID service script bundled as a resource next to the verification class and
     * returns it as one string.
     */
    private String omidSdkJS() {
        try {
            StringBuffer js = new StringBuffer();
            // The path is relative to the package of OISLinearOmidVerification; a missing resource
            // makes the reader fail, which the catch below turns into an empty script.
            InputStream is = OISLinearOmidVerification.class.getResourceAsStream("omsdk-v1.js");
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line = null;
            while ((line = br.readLine()) != null) {
                // Line breaks are restored because readLine strips them.
                js.append(line + "\n");
            }
            return js.toString();
        } catch (Exception e) {
            e.printStackTrace();
            // Any read failure yields an empty script instead of an exception, so session setup
            // still goes ahead.
            return "";
        }
    }

    /**
     * Translates a VAST event name, matched without regard to case, into OMID and Moat events;
     * names neither library knows, such as creativeView, mute or error, are ignored.
     */
    private void callViewabilityTracker(String event, int position) {
        // omid
        if (omidAdSession != null) {
            // Impression and click go only to OMID; the Moat branch below has no mapping for them.
            if (event.equalsIgnoreCase("impression")) {
                omidAdEvents.impressionOccurred();
            } else if (event.equalsIgnoreCase("start")) {
                // vast doesnt provide duration here
                // we have to use the media duration
                int duration = adView.getDuration();
                // Clamps the stream index to 0 or 1 for OMID: a stream volume of 7 becomes 1, and
                // 0 stays 0.
                int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
                if (volume > 1) {
                    volume = 1; // normalize volume
                }
                omidVideoEvents.start(duration, volume);
            } else if (event.equalsIgnoreCase("firstQuartile")) {
                omidVideoEvents.firstQuartile();
            } else if (event.equalsIgnoreCase("midpoint")) {
                omidVideoEvents.midpoint();
            } else if (event.equalsIgnoreCase("thirdQuartile")) {
                omidVideoEvents.thirdQuartile();
            } else if (event.equalsIgnoreCase("complete")) {
                omidVideoEvents.complete();
            } else if (event.equalsIgnoreCase("pause")) {
                omidVideoEvents.pause();
            } else if (event.equalsIgnoreCase("resume")) {
                omidVideoEvents.resume();
            } else if (event.equalsIgnoreCase("click")) {
                omidVideoEvents.adUserInteraction(com.iab.omid.library.arenadaemon.adsession.video.InteractionType.CLICK);
            }
        }

        // moat
        if (moatVideoTacker != null) {
            // Moat events carry the playback position passed by the caller, which prepareLinear
            // sets to 0 for start.
            MoatAdEvent moatVideoEvent = null;
            if (event.equalsIgnoreCase("start")) {
                moatVideoEvent = new MoatAdEvent(MoatAdEventType.AD_EVT_START, position);
            } else if (event.equalsIgnoreCase("firstQuartile")) {
                moatVideoEvent = new MoatAdEvent(MoatAdEventType.AD_EVT_FIRST_QUARTILE, position);
            } else if (event.equalsIgnoreCase("midpoint")) {
                moatVideoEvent = new MoatAdEvent(MoatAdEventType.AD_EVT_MID_POINT, position);
            } else if (event.equalsIgnoreCase("thirdQuartile")) {
                moatVideoEvent = new MoatAdEvent(MoatAdEventType.AD_EVT_THIRD_QUARTILE, position);
            } else if (event.equalsIgnoreCase("complete")) {
                moatVideoEvent = new MoatAdEvent(MoatAdEventType.AD_EVT_COMPLETE, position);
            } else if (event.equalsIgnoreCase("pause")) {
                moatVideoEvent = new MoatAdEvent(MoatAdEventType.AD_EVT_PAUSED, position);
            } else if (event.equalsIgnoreCase("resume")) {
                moatVideoEvent = new MoatAdEvent(MoatAdEventType.AD_EVT_PLAYING, position);
            }

            // Unmapped event names leave this null, so nothing is dispatched.
            if (moatVideoEvent != null) {
                moatVideoTacker.dispatchEvent(moatVideoEvent);
            }
        }
    }

    /**
     * Called after each successful parse; OMID is preferred when the ad has OMID verification and
     * activation succeeded, otherwise Moat is used if the ad has Moat verification.
     */
    private void setupViewabilityTracker() {
        OISLinearOmidVerification omidVerification = currentAd.getOmidVerification();
        // Without OMID activation an ad with OMID verification falls through to its Moat
        // verification, if any.
        if (omidVerification != null && omidActivated) {
            setupOmid(omidVerification);
            omidVideoLoaded();
        } else {
            OISLinearMoatVerification moatVerification = currentAd.getMoatVerification();
            if (moatVerification != null) {
                setupMoat(moatVerification);
                moatVideoLoaded();
            }
        }
    }

    /**
     * Sends the OMID loaded event, with the linear close-button delay given as the skip offset.
     */
    private void omidVideoLoaded() {
        if (omidAdSession == null) {
            return;
        }

        // the close button delay is passed as skip offset
        boolean isAutoPlay = config.isLinearAutostart();
        // Position is always reported as preroll, whatever the current slot.
        com.iab.omid.library.arenadaemon.adsession.video.Position position = com.iab.omid.library.arenadaemon.adsession.video.Position.PREROLL;
        // A non-skippable ad is never described here; every ad is declared skippable after the
        // close-button delay.
        VastProperties omidConfig = VastProperties.createVastPropertiesForSkippableVideo(config.getLinearCloseButtonDelay(), isAutoPlay, position);
        omidVideoEvents.loaded(omidConfig);
    }

    /**
     * Starts Moat tracking on the video view with the duration known at this point.
     */
    private void moatVideoLoaded() {
        if (moatVideoTacker == null) {
            return;
        }
        // Read straight after parsing, so this is whatever duration the video view reports before
        // preparation completes.
        int duration = adView.getDuration();
        moatVideoTacker.trackVideoAd(moatAdIds, duration, adView);
    }

    /**
     * Ends the OMID session; called only when the preroll slot runs out.
     */
    private void omidStopTracking() {
        if (omidAdSession == null) {
            return;
        }
        omidAdSession.finish();
        // Clearing the field lets the next setupOmid create a fresh session.
        omidAdSession = null;
    }

    /**
     * Stops Moat tracking and clears the tracker so the next ad can create a new one.
     */
    private void moatStopTracking() {
        if (moatVideoTacker == null) {
            return;
        }
        moatVideoTacker.stopTracking();
        // Cleared so setupMoat no longer returns early for the next ad.
        moatVideoTacker = null;
    }

    /*
     *
     * Getter Section
     *
     */

    public static Context getContext() {
        // Static and overwritten by each constructor call, so with several models the most
        // recently created context is returned.
        return context;
    }

    /**
     * Null until the background lookup started in the constructor has finished.
     */
    public static OISenv.AdInfo getAdInfo() {
        return adInfo;
    }

    public OISconfig getConfig() {
        return config;
    }

    public OISlinearAdView getAdView() {
        return adView;
    }

    /**
     * Valid only after setDimensions has run with a resizeable linear view.
     */
    public boolean getAdFullscreen() { return adFullscreen; }

    public OIScountdownView getCountdownView() {
        return countdownView;
    }

    public OIScloseButtonView getLinearCloseButton() {
        return linearCloseButton;
    }

    public OIScloseButtonView getNonLinearCloseButton() {
        return nonLinearCloseButton;
    }

    public OISlinearIconMenuView getLinearIconMenuView() {
        return linearIconMenuView;
    }

    public OISlinearButtonMenuView getLinearButtonMenuView() {
        return linearButtonMenuView;
    }

    public OISlinearButtonMenuPlusView getLinearButtonMenuPlusView() {
        return linearButtonMenuPlusView;
    }

    public View getBackgroundView() { return backgroundView; }

    public OIStimer getLinearImageTimer() {
        return linearImageTimer;
    }

    public OISlinearImageView getImageView() {
        return imageView;
    }

    public LinearListener getLinearListener() {
        return linearListener;
    }

    public CloseButtonListener getCloseButtonListener() {
        return closeButtonListener;
    }

    public OISoverlayAdView getOverlayView() {
        return overlayView;
    }

    public RelativeLayout getAdHolder() {
        return adHolder;
    }

    public String getState() {
        return state;
    }

    public OISad getCurrentAd() {
        return currentAd;
    }

    public String getCurrentAdSlot() {
        return adSlot;
    }

    public int getAdViewWidth() {
        return adViewWidth;
    }

    public int getAdViewHeight() {
        return adViewHeight;
    }

    /**
     * Recomputes the offsets from the current bar heights before returning, so the value reflects
     * the latest layout.
     */
    public int getOffsetBottom() {
        updateOffsets();
        return offsetBottom;
    }

    public int getOffsetTop() {
        updateOffsets();
        return offsetTop;
    }

    /**
     * Returns the listener stored by setVpaidInterfaceListener, or null if none was set.
     */
    public VpaidInterfaceListener getVpaidInterfaceListener() {
        return vpaidInterfaceListener;
    }

    public OISinstreamController.ResponseListener getResponseListener() {
        return rListener;
    }

    public OISvpaidAdView getVpaidView() {
        return vpaidView;
    }

    public OISdisplayAdView getDisplayAdView() {
        return displayAdView;
    }

    public OISsponsorView getSponsorView() { return sponsorView; }

    public OISwebView getWebView() {
        return webView;
    }

    /**
     * Reports 0 until both the position and the duration are positive, for example before
     * setContentDuration has been called.
     */
    public int getContentPosition() {
        if (contentPosition > 0 && contentDuration > 0) {
            return contentPosition;
        }
        return 0;
    }

    public boolean isContentPaused() {
        return contentPaused;
    }

    /**
     * True after a click-through or a pauseLinear(false) until resumeLinear clears it.
     */
    public boolean isResumeAdOnFocus() {
        return resumeAdOnFocus;
    }

    public boolean isPauseAdOnFocus() { return pauseAdOnFocus; }

    /*
     *
     * Setter Section
     *
     */

    public void setDimensions(int width, int height) {
        // Resizes every ad view to the player size, places the close buttons and flags fullscreen;
        // updateDimensions calls this with sizes returned by the host.
        OISlog.d("setDimensions (" + String.valueOf(width) + ", " + String.valueOf(height) + ")");

        adViewWidth = width;
        adViewHeight = height;
        // Reset on every call, so fullscreen holds only while the size still matches the display.
        adFullscreen = false;

        // set vpaid height offset before setting the size
        int paddingTop = 0;

        // linear stuff
        if (adView.isResizeable()) {

            // set linear ad offset
            if (currentAd.getLinearMenuPosition() != null && !currentAd.getLinearMenuPosition().equals("overlay")) {
                // A menu at the top pushes the video down by the menu height, while a bottom menu
                // only shortens it; an overlay menu leaves the full area.
                if (currentAd.getLinearMenuPosition().equals("top")) {
                    paddingTop = currentAd.getLinearMenuHeight();
                }
                // Example: 1280 by 720 with a top menu 80 pixels high places the video at 1280 by
                // 640 with 80 pixels of top padding.
                adView.setDimensions(adViewWidth, adViewHeight - currentAd.getLinearMenuHeight(), 0, paddingTop);
                imageView.setDimensions(adViewWidth, adViewHeight - currentAd.getLinearMenuHeight(), 0, paddingTop);
            } else {
                adView.setDimensions(adViewWidth, adViewHeight, 0, paddingTop);
                imageView.setDimensions(adViewWidth, adViewHeight, 0, paddingTop);
            }

            // set fullscreen
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            // The display size is compared in both orientations, so a 1080 by 1920 ad on a 1920 by
            // 1080 display counts as fullscreen.
            Display display = wm.getDefaultDisplay();
            if ((adViewWidth == display.getWidth() && adViewHeight == display.getHeight())
             || (adViewWidth == display.getHeight() && adViewHeight == display.getWidth())) {
                adFullscreen = true;
                // The fullscreen tracker fires on every call that finds a fullscreen size, not
                // only on a change.
                currentAd.callTracker("fullscreen");
            }

            // Places the button 5 pixels from the right and top edges using the drawable height as
            // its size: a width of 1280 and a 40 pixel drawable gives x = 1235.
            int x = adViewWidth - linearCloseButton.getDrawable().getIntrinsicHeight() - 5;
            int y = 5;

            linearCloseButton.placeTo(x, y);
        }

        // non-linear stuff
        if (adSlot.equals(SLOT_OVERLAY) && overlayView != null) {
            // Only a visible overlay is repositioned; a hidden one keeps its old placement.
            if (overlayView.getVisibility() == View.VISIBLE) {
                overlayView.placeTo(adViewWidth, adViewHeight, currentAd.getResourceWidth(), currentAd.getResourceHeight(), config.getOverlayPosition());
                // Centres the overlay horizontally and puts the button on its top-right corner:
                // width 1280, overlay 480 and button 40 give 640 + 240 - 20 = 860.
                int cx = (int) Math.round(((double) adViewWidth / 2) + ((double) overlayView.getLayoutParams().width / 2) - ((double) nonLinearCloseButton.getDrawable().getIntrinsicHeight() / 2));
                // Puts the button centre on the overlay's top edge: height 720, overlay 70 and
                // button 40 give 720 - 70 - 20 = 630.
                int cy = adViewHeight - overlayView.getLayoutParams().height - (int) Math.round((double) nonLinearCloseButton.getDrawable().getIntrinsicHeight() / 2);
                // For a top overlay only the vertical position changes, to half the button height,
                // here 20.
                if (config.getOverlayPosition().equals("top")) {
                    cy = (int) Math.round((double) nonLinearCloseButton.getDrawable().getIntrinsicHeight() / 2);
                }
                nonLinearCloseButton.placeTo(cx, cy);
            }
        }

        // display stuff
        if (currentAd.getLinearMenuPosition() != null && !currentAd.getLinearMenuPosition().equals("overlay")) {
            // VPAID and display views get the same shrinking for a non-overlay menu as the video,
            // and are only resized while visible.
            if (vpaidView != null && vpaidView.getVisibility() == View.VISIBLE) {
                vpaidView.placeTo(adViewWidth, adViewHeight - currentAd.getLinearMenuHeight(), 0, paddingTop, adFullscreen);
            }
            if (displayAdView != null && displayAdView.getVisibility() == View.VISIBLE) {
                displayAdView.placeTo(adViewWidth, adViewHeight - currentAd.getLinearMenuHeight(), 0, paddingTop, adFullscreen);
            }
        } else {
            if (vpaidView != null && vpaidView.getVisibility() == View.VISIBLE) {
                vpaidView.placeTo(adViewWidth, adViewHeight, 0, paddingTop, adFullscreen);
            }
            if (displayAdView != null && displayAdView.getVisibility() == View.VISIBLE) {
                displayAdView.placeTo(adViewWidth, adViewHeight, 0, paddingTop, adFullscreen);
            }
        }

        // apply settings for countdown
        if (countdownView != null) {
            // Countdown and sponsor views span the whole ad area and position their bars inside
            // it.
            RelativeLayout.LayoutParams countdownBarParams = new RelativeLayout.LayoutParams(adViewWidth, adViewHeight);
            countdownView.setLayoutParams(countdownBarParams);
        }

        // apply settings for sponsor
        if (sponsorView != null) {
            RelativeLayout.LayoutParams backgroundViewParams = new RelativeLayout.LayoutParams(adViewWidth, adViewHeight);
            sponsorView.setLayoutParams(backgroundViewParams);
            // The sponsor bar is placed from the configured position and alignment.
            sponsorView.placeTo(config.getSponsorBarPosition(), config.getSponsorBarAlign());
        }

        // apply settings for linear icon menu
        if (linearIconMenuView != null && linearIconMenuView.getVisibility() == View.VISIBLE) {
            // The icon menu is placed inside the area left by any sponsor or countdown bars, and
            // only while it is visible.
            updateOffsets();
            linearIconMenuView.placeTo(adViewWidth, adViewHeight, offsetTop, offsetBottom);
        }

        // apply settings for linear button menu
        if (linearButtonMenuView != null) {
            updateOffsets();
            // Button menus always get zero offsets, so they ignore the sponsor and countdown bars.
            linearButtonMenuView.placeTo(adViewWidth, adViewHeight, 0, 0);
        }

        // apply settings for linear button plus menu
        if (linearButtonMenuPlusView != null) {
            updateOffsets();
            // The menu-plus view also receives the ad's extension data, which may be null when the
            // ad has none.
            linearButtonMenuPlusView.placeTo(currentAd.getLinearMenuPlusExtension(), adViewWidth, adViewHeight, 0, 0);
        }

        // apply setting for background
        RelativeLayout.LayoutParams backgroundViewParams = new RelativeLayout.LayoutParams(adViewWidth, adViewHeight);
        // The backdrop always covers the full ad area, whatever the menu layout.
        backgroundView.setLayoutParams(backgroundViewParams);
    }

    /**
     * Replaces any earlier listener; passing null turns these callbacks off.
     */
    public void setLinearListener(LinearListener listener) {
        linearListener = listener;
    }

    public void setLinearMenuListener(LinearMenuListener listener) {
        linearMenuListener = listener;
    }

    public void setLinearMenuPlusListener(LinearMenuPlusListener listener) {
        linearMenuPlusListener = listener;
    }

    public void setCountdownListener(CountdownListener listener) {
        countdownListener = listener;
    }

    public void setSponsorListener(SponsorListener listener) {
        sponsorListener = listener;
    }

    public void setCloseButtonListener(CloseButtonListener listener) {
        closeButtonListener = listener;
    }

    public void setVpaidListener(VpaidListener listener) {
        vpaidListener = listener;
    }

    public void setVpaidInterfaceListener(VpaidInterfaceListener listener) {
        vpaidInterfaceListener = listener;
    }

    public void setNonLinearListener(NonLinearListener listener) {
        nonLinearListener = listener;
    }

    public void setDisplayAdListener(DisplayAdListener listener) {
        displayAdListener = listener;
    }

    /**
     * Captures the current playback position each time, so a later resume seeks to the position at
     * the last call.
     */
    public void setResumeAdOnFocus(boolean resumeAdOnFocus) {
        this.resumeAdOnFocus = resumeAdOnFocus;
        // The video view must already exist; the constructor always creates it when it is given a
        // layout.
        resumeAdOnPosition = adView.getCurrentPosition();
    }

    /**
     * Also overwrites the saved position, so whichever flag is set last decides where a resume
     * seeks to.
     */
    public void setPauseAdOnFocus(boolean pauseAdOnFocus) {
        this.pauseAdOnFocus = pauseAdOnFocus;
        resumeAdOnPosition = adView.getCurrentPosition();
    }

    /**
     * Converts milliseconds to whole seconds with rounding, for example 90500 ms gives 91, and
     * builds the midroll schedule once per preroll cycle.
     */
    public void setContentDuration(int duration) {
        contentDuration = (int) Math.round((double) duration / 1000);
        // setCurrentAdSlot clears the midroll-init flag when a preroll starts, so a new content
        // item gets a new midroll schedule.
        if (!config.isMidrollInit()) {
            config.initMidrolls(contentDuration);
        }
    }

    /**
     * Stored in rounded seconds, like the duration, for example 4499 ms gives 4.
     */
    public void setContentPosition(int position) {
        contentPosition = (int) Math.round((double) position / 1000);
    }

    /**
     * Stored only; no other method here reads it except the getter.
     */
    public void setContentPaused(boolean paused) {
        contentPaused = paused;
    }

    /*
     *
     * Section Funcitons
     *
     */

    public void handleLinearClick() {

        // Ignores clicks at a playback position of 1 or less, before playback has really started.
        if (adView.getCurrentPosition() <= 1) {
            return;
        }

        // When the ad has menu icons, a click only fades the icon menu and does not open the
        // click-through.
        if (linearMenuListener != null && currentAd.getLinearMenuIcons() != null && currentAd.getLinearMenuIcons().size() > 0) {
            linearMenuListener.onFadeLinearIconMenu();
        } else if (currentAd.getClickThrough().length() > 0 && adView != null) {
            boolean handled = false;
            // A non-empty click extension is used as a package name; if that app has a launch
            // intent it is opened instead of the URL.
            if (!currentAd.getClickExtension().equals("")) {
                PackageManager packageManager = getContext().getPackageManager();
                Intent launchIntent;
                try {
                    // getLaunchIntentForPackage returns null for a package that is not installed,
                    // which leaves the click unhandled here.
                    launchIntent = packageManager.getLaunchIntentForPackage(currentAd.getClickExtension());
                } catch (ActivityNotFoundException e) {
                    launchIntent = null;
                }
                // The click counts as handled as soon as a launch intent exists, even if starting
                // the activity then fails.
                if (launchIntent != null) {
                    handled = true;
                    try {
                        currentAd.callTracker("click");
                        callViewabilityTracker("click",adView.getCurrentPosition());
                        // Marks the ad to resume at the current position when the player regains
                        // focus after the app returns.
                        setResumeAdOnFocus(true);
                        getContext().startActivity(launchIntent);
                    } catch (ActivityNotFoundException e) {
                        // the click stays handled even if the app could not be launched
                    }
                }
            }
            // The host gets a chance to handle the URL; returning true skips the confirmation
            // dialog.
            if (!handled && rListener != null && currentAd != null) {
                handled = rListener.handleClickThru(currentAd.getClickThrough());
            }
            if (!handled && darListener != null && currentAd != null) {
                handled = darListener.handleClickThru(currentAd.getClickThrough());
            }
            // The ad is paused in every case, including when the app or the host handled the
            // click.
            if (linearListener != null) {
                linearListener.onPauseLinear(false);
            }
            // Only unhandled clicks show the confirmation dialog; declining it resumes the ad.
            if (!handled) {
                // The dialog answer decides whether the click-through opens; a click tracker is
                // sent only after the user confirms.
                OISdialogView dialogView = new OISdialogView(config);
                dialogView.setClickListener(new OISdialogView.OISdialogClickListener() {
                    @Override
                    public void onClick(boolean openThis) {
                        if (openThis) {

                            // Confirmed clicks open either an external browser in a new task,
                            // logging a missing browser, or the in-app web view.
                            if (config.isOpenClickThruExternal()) {
                                // open in external browser
                                Intent i = new Intent(android.content.Intent.ACTION_VIEW);
                                i.setData(Uri.parse(currentAd.getClickThrough()));
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                try {
                                    OISmodel.getContext().startActivity(i);
                                } catch (ActivityNotFoundException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // open webview
                                webView = new OISwebView(context);
                                // Same container choice as the icon menu: the configured
                                // click-through view, otherwise the ad holder.
                                ViewGroup view = config.getClickThruView() != null ? config.getClickThruView() : adHolder;
                                view.addView(webView,5000,5000);
                                webView.setCloseListener(new OISwebView.CloseListener() {
                                    @Override
                                    public void onClose() {
                                        if (webView != null) {
                                            ViewGroup view = config.getClickThruView() != null ? config.getClickThruView() : adHolder;
                                            view.removeView(webView);
                                            webView.removeAllViews();
                                            webView.hide();
                                            webView = null;
                                        }
                                        resumeLinear();
                                    }
                                });
                                webView.touch(currentAd.getClickThrough());
                            }
                            // Tracked after the page is opened, so a declined dialog sends no
                            // click.
                            currentAd.callTracker("click");
                            callViewabilityTracker("click",adView.getCurrentPosition());
                            // Records the position so the ad resumes where it stopped when focus
                            // or the web view returns.
                            setResumeAdOnFocus(true);

                        } else {
                            // Declining the dialog resumes the ad straight away.
                            resumeLinear();
                        }
                    }
                });
                dialogView.show();
            }
        }
    }

    /**
     * Handles overlay clicks: the host may take the URL, otherwise content is paused and a
     * confirmation dialog decides whether to open it.
     */
    public void handleNonLinearClick() {
        if (currentAd.getClickThrough().length() > 0) {
            boolean handled = false;
            // Unlike linear clicks there is no minimum playback position and no app-launch path.
            if (rListener != null && currentAd != null) {
                handled = rListener.handleClickThru(currentAd.getClickThrough());
            }
            if (!handled && darListener != null && currentAd != null) {
                handled = darListener.handleClickThru(currentAd.getClickThrough());
            }
            if (!handled) {
                // The content stays paused while the dialog is open; closing the web view or
                // declining unpauses it.
                if (rListener != null) {
                    rListener.pauseContent(true);
                }
                OISdialogView dialogView = new OISdialogView(config);
                dialogView.setClickListener(new OISdialogView.OISdialogClickListener() {
                    @Override
                    public void onClick(boolean openThis) {
                        if (openThis) {

                            if (config.isOpenClickThruExternal()) {
                                // open in external browser
                                Intent i = new Intent(android.content.Intent.ACTION_VIEW);
                                i.setData(Uri.parse(currentAd.getClickThrough()));
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                try {
                                    OISmodel.getContext().startActivity(i);
                                } catch (ActivityNotFoundException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // open webview
                                webView = new OISwebView(context);
                                ViewGroup view = config.getClickThruView() != null ? config.getClickThruView() : adHolder;
                                view.addView(webView,5000,5000);
                                webView.setCloseListener(new OISwebView.CloseListener() {
                                    @Override
                                    public void onClose() {
                                        if (webView != null) {
                                            ViewGroup view = config.getClickThruView() != null ? config.getClickThruView() : adHolder;
                                            view.removeView(webView);
                                            webView.removeAllViews();
                                            webView.hide();
                                            webView = null;
                                        }
                                        // Closing the in-app page resumes the content rather than
                                        // an ad, because overlays play alongside the content.
                                        if (rListener != null) {
                                            rListener.pauseContent(false);
                                        }
                                    }
                                });
                                webView.touch(currentAd.getClickThrough());
                            }
                            // The click is tracked and the overlay closed once the page is opened,
                            // in both the external and the in-app case.
                            currentAd.callTracker("click");
                            callViewabilityTracker("click",adView.getCurrentPosition());
                            // A confirmed click always removes the overlay.
                            if (nonLinearListener != null) {
                                nonLinearListener.onCloseOverlay();
                            }

                        } else {
                            // Declining the dialog only unpauses the content and leaves the
                            // overlay in place.
                            if (rListener != null) {
                                rListener.pauseContent(false);
                            }
                        }
                    }
                });
                dialogView.show();
            }
        }
    }

    /**
     * Replaces the counters with a fresh map; overlay has no entry, so setCurrentAd applies no
     * play limit to it.
     */
    public void resetAdCounter() {
        playedAds = new HashMap<String,Integer>();
        playedAds.put(SLOT_PREROLL,0);
        playedAds.put(SLOT_MIDROLL,0);
        playedAds.put(SLOT_POSTROLL,0);
    }

    /**
     * Sends zero progress to the host, but only while a video plays and the ad declares a duration
     * of at least one second.
     */
    public void resetProgress() {
        // only reset the progress while an ad with a known duration is playing
        if (adView.isPlaying() && currentAd.getDuration() >= 1) {
            if (rListener != null) {
                rListener.updateProgress(0, 0, 0);
            }
        }
    }

    /**
     * Drives image creatives: the timer runs for secs seconds in 250 ms ticks, and each tick
     * reports progress as if a video were playing.
     */
    public void initLinearImageTimer(final int secs) {
        // The total length is fixed here from secs, while each tick measures progress against the
        // ad's own duration when it has one.
        linearImageTimer = new OIStimer(secs * 1000,(long) 250) {
            public void onTick(long millisUntilFinished) {
                // The ad duration in seconds wins over the configured maximum: an ad of 10 s gives
                // 10000 ms.
                int duration = config.getMaxLinearImageDuration() * 1000;
                if (currentAd.getDuration() > 0) {
                    duration = currentAd.getDuration() * 1000;
                }
                // Elapsed time is the duration minus the time left: 10000 - 7000 gives 3000 ms.
                int position = (int) (duration - millisUntilFinished);
                // The cast covers only the position, so this is integer division: 3000 * 100 /
                // 10000 = 30, which falls in the first-quartile band.
                int progress = (int) (double) position * 100 / duration;
                if (rListener != null) {
                    // Buffering is reported as complete because an image has nothing left to load.
                    rListener.updateProgress(duration, position, 100);
                }
                // countdown update
                if (config.isCountdownEnabled()) {
                    if (countdownListener != null) {
                        countdownListener.onShowCountdown(duration, position, progress);
                    }
                } else {
                    if (countdownListener != null) {
                        countdownListener.onHideCountdown();
                    }
                }
                // sponsor update
                if (config.isSponsorEnabled()) {
                    if (sponsorListener != null) {
                        sponsorListener.onShowSponsor();
                    }
                } else {
                    if (sponsorListener != null) {
                        sponsorListener.onHideSponsor();
                    }
                }

                // Same exclusive bands as the video loop, but without viewability events, since no
                // session is tied to image ads.
                if (progress >= 75) {
                    currentAd.callTrackerAndDelete("thirdQuartile");
                } else if (progress >= 50) {
                    currentAd.callTrackerAndDelete("midpoint");
                } else if (progress >= 25) {
                    currentAd.callTrackerAndDelete("firstQuartile");
                }
            }

            // Ends the image ad the way a finished video ends, then loads the next ad in the slot.
            public void onFinish() {
                if (linearListener != null) {
                    linearListener.onStopLinear();
                }
                // Sent after onStopLinear, the reverse of the video path, which tracks completion
                // first.
                currentAd.callTracker("complete");
                if (countdownListener != null) {
                    countdownListener.onHideCountdown();
                }
                if (sponsorListener != null) {
                    sponsorListener.onHideSponsor();
                }
                if (linearMenuListener != null) {
                    linearMenuListener.onHideLinearIconMenu();
                    linearMenuListener.onHideLinearButtonMenu();
                }
                if (linearMenuPlusListener != null) {
                    linearMenuPlusListener.onHideLinearButtonMenuPlus();
                }
                // Resetting firstProgressUpdate afterwards makes the next video ad send willShowAd
                // again.
                setCurrentAd(adSlot);
                firstProgressUpdate = true;
            }
        };
    }

    /**
     * The default pause passes true; only pauseLinear(false) also marks the ad to resume on focus.
     */
    public void pauseLinear() {
        pauseLinear(true);
    }

    /**
     * Without a linear listener nothing happens, not even the resume flag being set.
     */
    public void pauseLinear(boolean biggerButton) {
        if (linearListener != null) {
            linearListener.onPauseLinear(biggerButton);
            // A false flag records the position, so the next resume seeks back to it.
            if (!biggerButton) {
                setResumeAdOnFocus(true);
            }
        }
    }

    /**
     * The default resume is not treated as a return from another screen.
     */
    public void resumeLinear() {
        resumeLinear(false);
    }

    /**
     * Clears whichever focus flag is set and seeks to the saved position; the pause-on-focus path
     * seeks without calling onResumeLinear unless isBack is true.
     */
    public void resumeLinear(boolean isBack) {

        Log.i("resumeLinear",                 String.valueOf(isBack));
        Log.i("pauseAdOnFocus",               String.valueOf(pauseAdOnFocus));
        Log.i("resumeAdOnFocus",              String.valueOf(resumeAdOnFocus));

        // Tracks whether onResumeLinear already ran, so the isBack check below does not call it
        // twice.
        boolean handled = false;

        // pauseAdOnFocus takes priority: the ad only seeks back and stays paused.
        if (pauseAdOnFocus) {
            pauseAdOnFocus = false;
            adView.seekTo(resumeAdOnPosition);
        } else {
            if (linearListener != null) {
                linearListener.onResumeLinear();
                handled = true;
            }
            // After a click-through the ad resumes and then jumps to the saved position.
            if (resumeAdOnFocus) {
                resumeAdOnFocus = false;
                adView.seekTo(resumeAdOnPosition);
            }
        }
        // On back navigation, resume even in the pause-on-focus case above.
        if (isBack && !handled && linearListener != null) {
            linearListener.onResumeLinear();
        }
    }

    /**
     * Selects the queue for a slot and loads its first ad; midroll does not fill the queue here,
     * so setCurrentMidrollAt must be called first.
     */
    public void setCurrentAdSlot(String type) {
        adSlot = type;
        // A preroll starts a new content cycle: counters, content playhead, midroll schedule and
        // any open web view are all reset.
        if (type.equals(SLOT_PREROLL)) {
            resetAdCounter();
            contentPosition = 0;
            contentDuration = 0;
            config.setMidrollInit(false);
            if (webView != null) {
                webView.close();
            }
            // The queue comes from the config for preroll, postroll and overlay; other slot names
            // keep the previous queue.
            current = config.getPreroll();
        } else if (type.equals(SLOT_POSTROLL)) {
            current = config.getPostroll();
        } else if (type.equals(SLOT_OVERLAY)) {
            current = config.getOverlay();
        }
        // Passes the raw type, so an unknown slot name is still used as the slot for limits and
        // end handling.
        setCurrentAd(type);
    }

    /**
     * Only replaces the queue; the caller still has to set the slot and load the ad.
     */
    public void setCurrentMidrollAt(int position) {
        current = config.getMidrollAt(position);
    }

    /**
     * Picks the state after a successful parse: overlays show at once, and linear ads wait for
     * startLinear when autostart is off and the ad has something to show.
     */
    private void setStateAfterParsing() {
        if (adSlot.equals(SLOT_OVERLAY)) {
            setState(STATE_OVERLAY_MIN);
        } else {
            // A playable ad is a VAST ad with a media file, any VPAID or MRAID ad, or a display ad
            // with a resource.
            if (!config.isLinearAutostart() &&
                    (
                            (currentAd.getAdType().equals("vast2") && currentAd.getMediaFile().length() > 0) ||
                            (currentAd.getAdType().equals("vpaid")) ||
                            (currentAd.getAdType().equals("mraid")) ||
                            (currentAd.getAdType().equals("display") && currentAd.getResource().length() > 0)
                    )) {
                // Waits for the host to call startLinear; with no response listener the ad is
                // neither started nor announced.
                if (rListener != null) {
                    rListener.linearPreparedToPlay();
                }
            } else {
                // Autostart, or an ad with nothing to play, goes straight to linear_play; setState
                // then moves on to the next ad if the type matches no case.
                setState(STATE_LINEAR_PLAY);
            }
        }
    }

    /**
     * A parse error still passes through setState, so the type checks in setState decide what
     * follows.
     */
    private void setStateAfterParsingError() {
        if (adSlot.equals(SLOT_OVERLAY)) {
            setState(STATE_OVERLAY_MIN);
        } else {
            // An empty ad matches no linear case in setState, which then loads the next queued ad;
            // a failed overlay shows nothing.
            setState(STATE_LINEAR_PLAY);
        }
    }

    /**
     * Adds up the heights of enabled sponsor and countdown bars by side: a 30 pixel sponsor bar at
     * the top and a 20 pixel countdown at the bottom give 30 and 20.
     */
    private void updateOffsets() {
        int top = 0;
        int bottom = 0;
        if (sponsorView != null && config.isSponsorEnabled()) {
            int height = sponsorView.getTextView().getHeight();
            if (config.getSponsorBarPosition().equals("top")) {
                top += height;
            } else {
                bottom += height;
            }
        }
        if (countdownView != null && config.isCountdownEnabled()) {
            int height = countdownView.getTextView().getHeight();
            if (config.getCountdownBarPosition().equals("top")) {
                top += height;
            } else {
                bottom += height;
            }
        }
        offsetTop = top;
        offsetBottom = bottom;
    }

    /**
     * Loads the next ad of a slot, or ends the slot when nothing is queued or the play limit is
     * reached; every finish, error and close path calls this.
     */
    public void setCurrentAd(String type) {

        boolean adLimitReached = false;

        // The limit applies only to counted slots and only when the configured maximum is above
        // zero: a maximum of 2 with 2 plays already recorded stops the slot.
        if (playedAds.containsKey(type) &&
            playedAds.get(type) >= config.getMaxAdSlotsFor(type) &&
            config.getMaxAdSlotsFor(type) > 0
        ) {
            // check the max ads per slot, zero means no limit
            adLimitReached = true;
            OISlog.i("max ads per slot reached");
        }

        // An overlay slot can also run on a stored reminder with an empty queue; the queue must
        // not be null.
        if ((current.length > 0 ||
           (type.equals(OISmodel.SLOT_OVERLAY) && reminder.length() > 0)) && !adLimitReached) {

            // A reminder saved from a preroll is played before any queued overlay URI.
            if (type.equals(OISmodel.SLOT_OVERLAY) && reminder.length() > 0) {
                currentAd = new OISad(config);
                // Each new ad gets the tracking listener before parsing, so its trackers are
                // reported.
                currentAd.setTrackingListener(tListener);
                // On success viewability is set up, any reminder is saved and the state chosen; on
                // failure both response listeners are told and the slot moves on.
                currentAd.setParserListener(new OISvast2.ParserListener() {
                    @Override
                    public void onParseComplete() {
                        setupViewabilityTracker();
                        checkReminder();
                        setStateAfterParsing();
                    }

                    @Override
                    public void onParseError() {
                        if (rListener != null) {
                            rListener.didFailLoad();
                        }
                        if (darListener != null) {
                            darListener.didFailLoad();
                        }
                        // The error path reaches setState, which skips a failed linear ad to the
                        // next queued one.
                        setStateAfterParsingError();
                    }
                });
                // reset reminder after parsing
                currentAd.parseFromString(reminder, "NonLinearAds");
                // The reminder is consumed once, so the next overlay request uses the queue.
                reminder = "";
            } else {
                // load next ad
                currentAd = new OISad(config);
                currentAd.setTrackingListener(tListener);
                // Same parse callbacks as the reminder case.
                currentAd.setParserListener(new OISvast2.ParserListener() {
                    @Override
                    public void onParseComplete() {
                        setupViewabilityTracker();
                        checkReminder();
                        setStateAfterParsing();
                    }

                    @Override
                    public void onParseError() {
                        if (rListener != null) {
                            rListener.didFailLoad();
                        }
                        if (darListener != null) {
                            darListener.didFailLoad();
                        }
                        setStateAfterParsingError();
                    }
                });
                // load next url from uri list
                currentAd.parseFromUri(current[0]);
                // Drops the head after starting its parse: ["a","b","c"] parses "a" and leaves
                // ["b","c"].
                String[] temp = new String[current.length-1];
                for (int i=1;i<current.length;i++) {
                    temp[i-1] = current[i];
                }
                current = temp;
            }
        } else {
            // The slot is over: idle resets the ad and restores the host controls before the
            // slot-specific hand-back below.
            setState(STATE_IDLE);
            if (type.equals(SLOT_PREROLL)) {
                // Viewability sessions end only when the preroll slot ends; later slots keep
                // whatever session is left.
                omidStopTracking();
                moatStopTracking();
                if (rListener != null) {
                    // After the preroll the host starts the content and any overlay is started.
                    rListener.proceedStart();
                }
                if (nonLinearListener != null) {
                    nonLinearListener.onStartOverlay();
                }
            } else if (type.equals(SLOT_MIDROLL)) {
                if (rListener != null) {
                    // After a midroll the content resumes and the midroll is marked inactive
                    // before the overlay starts.
                    rListener.pauseContent(false);
                    rListener.midrollIsActive(false);
                }
                // start the overlay
                if (nonLinearListener != null) {
                    nonLinearListener.onStartOverlay();
                }
            } else if (type.equals(SLOT_POSTROLL)) {
                if (nonLinearListener != null) {
                    // After the postroll the overlay is removed before the host is told the
                    // content has ended.
                    nonLinearListener.onSkipOverlay();
                }
                if (rListener != null) {
                    rListener.proceedEnd();
                }
            }
            // Hidden rather than removed, so the backdrop can be shown again by the next ad.
            backgroundView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Saves a reminder only from preroll ads, for the overlay slot to play later.
     */
    private void checkReminder() {
        if (adSlot.equals(SLOT_PREROLL) && currentAd.getReminder().length() > 0) {
            reminder = currentAd.getReminder();
        }
    }

    /**
     * Applies a state: linear_play builds the view for the ad type, idle resets, and overlay_min
     * shows a non-linear creative; a linear ad with nothing to show is skipped.
     */
    public void setState(String type) {
        state = type;
        if (type.equals(STATE_LINEAR_PLAY)) {
            // A VAST linear ad needs a media file; otherwise the chain below moves on to VPAID,
            // display or the next ad.
            if (currentAd.getAdType().equals("vast2") && currentAd.getMediaFile().length() > 0) {
                // show background
                backgroundView.setVisibility(View.VISIBLE);
                // The configured colour must be a string Color.parseColor accepts, or this throws
                // IllegalArgumentException.
                backgroundView.setBackgroundColor(Color.parseColor(config.getLinearBackgroundColor()));
                // remove overlay if exists
                if (nonLinearListener != null) {
                    // Any overlay is removed before a linear ad covers the player.
                    nonLinearListener.onSkipOverlay();
                }
                // before the progress view gets visible, we want the video height to match with the source
                updateDimensions();
                // hide orig app controls
                if (rListener != null) {
                    // The host's own controls are hidden for the linear ad; the idle state shows
                    // them again.
                    rListener.hideControls();
                }
                // show progress view
                if (linearListener != null) {
                    // The spinner is shown only with a linear listener present, and prepareLinear
                    // hides it again.
                    if (config.isShowLoadingView()) {
                        progressView.setVisibility(View.VISIBLE);
                    }
                    // play linear ad
                    linearListener.onStartLinear();
                }
                // position close button
                int cx = adViewWidth - linearCloseButton.getDrawable().getIntrinsicHeight() - 5;
                int cy = 5;
                // Same placement as setDimensions: 5 pixels in from the top-right corner.
                linearCloseButton.placeTo(cx, cy);
                // move close button to front
                adHolder.bringChildToFront(nonLinearCloseButton);
            } else if ((currentAd.getAdType().equals("vpaid") || currentAd.getAdType().equals("mraid"))&& currentAd.getResource().length() > 0) {
                // show background
                backgroundView.setVisibility(View.VISIBLE);
                // VPAID and MRAID ads get the same backdrop as video ads.
                backgroundView.setBackgroundColor(Color.parseColor(config.getLinearBackgroundColor()));
                // update size
                updateDimensions();
                // create vpaid view (set dimension while creating)
                vpaidView = new OISvpaidAdView(context);
                // A new view is made for every such ad and sized from the dimensions just updated.
                vpaidView.placeTo(adViewWidth, adViewHeight, 0, 0, adFullscreen);

                if (vpaidListener != null) {
                    // The listener sets the view up before it is attached, so it is added only
                    // afterwards.
                    vpaidListener.onInitVpaid(vpaidView);
                }
                // append to parent view
                adHolder.addView(vpaidView);
            } else if (currentAd.getAdType().equals("display") && currentAd.getResource().length() > 0){
                // show background
                backgroundView.setVisibility(View.VISIBLE);
                backgroundView.setBackgroundColor(Color.parseColor(config.getLinearBackgroundColor()));
                // update size
                updateDimensions();
                // create display view (set dimension while creating)
                displayAdView = new OISdisplayAdView(context);
                // When the display page triggers MRAID, the ad is switched to its MRAID form.
                displayAdView.getClient().setOISdisplayWebViewClientListener(new OISdisplayWebViewClient.OISdisplayWebViewClientListener() {
                    @Override
                    public void onMraidTrigger() {
                        mraidFallback();
                    }
                });
                // Sized before being handed to the listener and attached, like the VPAID view.
                displayAdView.placeTo(adViewWidth, adViewHeight, 0, 0, adFullscreen);
                if (displayAdListener != null) {
                    displayAdListener.onInitDisplayAd(displayAdView);
                }
                // append to parent view
                adHolder.addView(displayAdView);
            } else {
                // A linear ad with nothing to show is skipped, which also covers ads that failed
                // to parse.
                setCurrentAd(adSlot);
            }
        } else if (type.equals(STATE_IDLE)) {
            // reset and notify control elements
            linearIsPrepaired = false;
            // Replacing the ad with an empty one makes later clicks and state checks find no
            // click-through or media.
            currentAd = new OISad(config);
            if (rListener != null) {
                // Gives the host its controls back and stops the linear ad.
                rListener.showControls();
            }
            if (linearListener != null) {
                linearListener.onStopLinear();
            }
            // Both close buttons are hidden, whichever kind of ad was showing.
            if (closeButtonListener != null) {
                closeButtonListener.onHideLinearCloseButton();
                closeButtonListener.onHideNonLinearCloseButton();
            }
        } else if (type.equals(STATE_OVERLAY_MIN)) {
            // A VAST overlay needs a resource; an overlay with nothing to show leaves the state as
            // overlay_min without a view.
            if (currentAd.getAdType().equals("vast2") && currentAd.getResource().length() > 0) {
                // update dimension before creating overlay
                updateDimensions();
                // create a new overlay
                overlayView = new OISoverlayAdView(context);
                // Sized from the current player size and the resource's own width and height, at
                // the configured top or bottom position.
                overlayView.placeTo(adViewWidth, adViewHeight, currentAd.getResourceWidth(), currentAd.getResourceHeight(), config.getOverlayPosition());
                overlayView.show(currentAd.getResource(), currentAd.getResourceType(), currentAd.getResponseType());
                overlayView.setTouchListener(new OISoverlayAdView.TouchListener() {
                    @Override
                    public void onTouch() {
                        handleNonLinearClick();
                    }
                });
                adHolder.addView(overlayView);
                // Overlays send start when shown, since they have no prepare step.
                currentAd.callTracker("start");
                // position close button
                int cx = (int) Math.round(((double) adViewWidth / 2) + ((double) overlayView.getLayoutParams().width / 2) - ((double) nonLinearCloseButton.getDrawable().getIntrinsicHeight() / 2));
                int cy = adViewHeight - overlayView.getLayoutParams().height - (int) Math.round((double) nonLinearCloseButton.getDrawable().getIntrinsicHeight() / 2);
                if (config.getOverlayPosition().equals("top")) {
                    cy = (int) Math.round((double) nonLinearCloseButton.getDrawable().getIntrinsicHeight() / 2);
                }
                nonLinearCloseButton.placeTo(cx, cy);
                // The same centre-top-edge placement as setDimensions uses for a visible overlay.
                if (closeButtonListener != null) {
                    closeButtonListener.onShowNonLinearCloseButton();
                }
                // put close button to front
                adHolder.bringChildToFront(nonLinearCloseButton);
            } else if ((currentAd.getAdType().equals("vpaid") || currentAd.getAdType().equals("mraid")) && currentAd.getResource().length() > 0) {
                // Non-linear VPAID and MRAID ads reuse the linear view setup but without a
                // backdrop.
                updateDimensions();
                vpaidView = new OISvpaidAdView(context);
                vpaidView.placeTo(adViewWidth, adViewHeight, 0, 0, adFullscreen);

                if (vpaidListener != null) {
                    vpaidListener.onInitVpaid(vpaidView);
                }
                adHolder.addView(vpaidView);
            } else if (currentAd.getAdType().equals("display") && currentAd.getResource().length() > 0){
                // Non-linear display ads are built like linear ones but without the backdrop.
                updateDimensions();
                displayAdView = new OISdisplayAdView(context);
                displayAdView.getClient().setOISdisplayWebViewClientListener(new OISdisplayWebViewClient.OISdisplayWebViewClientListener() {
                    @Override
                    public void onMraidTrigger() {
                        mraidFallback();
                    }
                });
                displayAdView.placeTo(adViewWidth, adViewHeight, 0, 0, adFullscreen);
                if (displayAdListener != null) {
                    displayAdListener.onInitDisplayAd(displayAdView);
                }
                adHolder.addView(displayAdView);
            }
        }
    }

    /**
     * Called from the display web view client when the page triggers MRAID.
     */
    private void mraidFallback() {
        currentAd.toMraid();
    }

    /**
     * Called by the host after linearPreparedToPlay; with autostart on it does nothing, since
     * playback already began.
     */
    public void startLinear() {
        if (!config.isLinearAutostart()) {
            setState(STATE_LINEAR_PLAY);
        }
    }

    /**
     * Marks the linear ad as started: hides the spinner, fires impression and start trackers,
     * shows menus and the close button, and counts a play for the slot.
     */
    public void prepareLinear() {
        // The flag is cleared only by setState(STATE_IDLE), so repeated prepares of the same ad
        // are ignored.
        if (!linearIsPrepaired) {
            linearIsPrepaired = true;

            // The host content is paused only now, once the midroll video is ready, not when it
            // starts loading.
            if (adSlot.equals(SLOT_MIDROLL)) {
                if (rListener != null) {
                    rListener.pauseContent(true);
                    rListener.midrollIsActive(true);
                }
            }

            // hide progress view
            backgroundView.setVisibility(View.VISIBLE);
            backgroundView.setBackgroundColor(Color.parseColor(config.getLinearBackgroundColor()));
            // Only the spinner is hidden; the backdrop is shown again in case it was hidden.
            progressView.setVisibility(View.INVISIBLE);

            // These trackers are deleted after firing, so a second call for the same ad sends
            // nothing.
            currentAd.callTrackerAndDelete("creativeView");
            currentAd.callTrackerAndDelete("impression");
            currentAd.callTrackerAndDelete("start");

            // Viewability impression and start are sent at position 0; creativeView has no mapping
            // and is ignored.
            callViewabilityTracker("creativeView",0);
            callViewabilityTracker("impression",0);
            callViewabilityTracker("start",0);

            if (linearMenuListener != null && currentAd.getLinearMenuIcons() != null) {
                linearMenuListener.onShowLinearIconMenu();
            }
            if (linearMenuListener != null && currentAd.getLinearMenuButtons() != null) {
                // The button menu is shown only for menu version 2 or higher, and the version
                // string must parse as a number.
                if (Float.parseFloat(currentAd.getLinearMenuVersion()) >= 2) {
                    linearMenuListener.onShowLinearButtonMenu();
                }
            }
            // The menu-plus is shown only when the ad carries that extension.
            if (linearMenuPlusListener != null && currentAd.getLinearMenuPlusExtension() != null) {
                linearMenuPlusListener.onShowLinearButtonMenuPlus();
            }
            if (closeButtonListener != null) {
                closeButtonListener.onShowLinearCloseButton();
            }
            // increase played counter for this slot
            int didplay = playedAds.get(adSlot);
            // Each slot name must be a key of playedAds, so a linear ad in an unknown slot cannot
            // be counted here.
            playedAds.put(adSlot,didplay+1);
        }
    }

    /**
     * Asks the host for a player size based on the media size, and applies only answers of exactly
     * two positive numbers.
     */
    public void updateDimensions() {
        if (rListener != null && currentAd != null) {
            int[] size = rListener.updateDimensions(currentAd.getMediaWidth(), currentAd.getMediaHeight());
            // A null, short or non-positive answer keeps the current dimensions.
            if (size != null && size.length == 2 && size[0] > 0 && size[1] > 0) {
                setDimensions(size[0], size[1]);
            }
        }
        // Runs after the check above, so a valid answer from darListener overrides one from
        // rListener.
        if (darListener != null && currentAd != null) {
            int[] size = darListener.updateDimensions(currentAd.getMediaWidth(), currentAd.getMediaHeight());
            if (size != null && size.length == 2 && size[0] > 0 && size[1] > 0) {
                setDimensions(size[0], size[1]);
            }
        }
    }
}
