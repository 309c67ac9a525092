/*
 * Runs a fallback chain over a list of ad tags, trying each in turn until one yields a video clip
 * in the given container, and reports every outcome to the connector's listener. startJob resets
 * the index and calls requestAdForNextIndex, which reads the tag's "video_player" value and, on
 * the main thread, builds either an OIS instream controller or an MTKVastPlayer with an inner
 * listener kept in vastPlayer. Those listeners advance to the next tag on passback or error, or
 * report ready, skippable, progress and finish. Once playback ends or no tags remain, the manager
 * removes itself from the connector.
 */
package com.calrolin.bdarenaconnector.core;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.widget.RelativeLayout;

import com.calrolin.bdarenaconnector.data.BDArenaAdClipConfigData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;
import com.calrolin.bdarenaconnector.utils.BDArenaFrequencyCapManager;
import com.calrolin.bdarenaconnector.utils.BDLogger;
import com.calterio.MTKVastPlayer;
import com.calterio.MTKVastPlayerListener;
import com.calterio.config.VastPlayerConfiguration;
import com.calterio.exceptions.MTKError;
import com.peltevel.android.OIS;
import com.peltevel.android.controller.OISinstreamController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class BDArenaAdvClipManager {
	private Context context;
	private BDArenaAdvConnector advConnector;
	private Handler handler;
	
	/**
	 * Each map is one tag, read through the "vast_url" and "video_player" keys; list order is the
	 * order in which tags are tried.
	 */
	private ArrayList<TreeMap<String, String>> tagsList;
	/**
	 * Set to -1 by startJob so the first increment in requestAdForNextIndex selects entry 0.
	 */
	private int currentTagIndex;
	/**
	 * Holds the inner listener, not the player itself; playClipInView, resizeClipInView and
	 * skipClipInView pick the branch by instanceof. It stays null until the posted runnable has
	 * run, so those calls match nothing before then.
	 */
	private Object vastPlayer;
	private RelativeLayout clipContainerView;
	private BDArenaAdClipConfigData clipConfigData;
	
	public BDArenaAdvClipManager(Context context, BDArenaAdvConnector advConnector, ArrayList<TreeMap<String, String>> tagsList, RelativeLayout clipContainerView, BDArenaAdClipConfigData clipConfigData) {
		this.context = context;
		this.advConnector = advConnector;
		this.tagsList = tagsList;
		this.clipContainerView = clipContainerView;
		this.clipConfigData = clipConfigData;
		// Bound to the main looper so player creation runs on the UI thread whatever thread calls
		// startJob or a listener callback.
		handler = new Handler(context.getMainLooper());
	}
	
	/**
	 * Moves one step along tagsList and starts a request for that tag. Example with two tags:
	 * index 0 and then 1 are tried, and the third call sees 2 >= 2, reports error 801 and removes
	 * this manager.
	 */
	private void requestAdForNextIndex() {
		currentTagIndex++;
		
		// A null list counts as exhausted, so the first call already reports the failure.
		if (tagsList == null || currentTagIndex >= tagsList.size()) {
			BDArenaError arenaError = new BDArenaError("ArenaErrorDomain", 801);
			arenaError.addParam("description", "No ad available");
			advConnector.listener.arenaAdvConnectorClipDidFailToReceiveAd(clipContainerView, arenaError);
			
			advConnector.removeManagerFromArray(BDArenaAdvClipManager.this);
			return;
		}
		
		Map<String,String> m = tagsList.get(currentTagIndex);
		final String adCall = m.get("vast_url");
		String vPlayer = m.get("video_player");
		
		// A "smartclip" tag without a URL, or a tag with any other player value, falls through to
		// an immediate recursive step to the next tag.
		if (vPlayer.equalsIgnoreCase("smartclip")) {
		    if (adCall == null) {
		    	requestAdForNextIndex();
		    	return;
		    }
			
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					OIS sdk = new OIS(context);
					OISinstreamController instreamSDK = sdk.instreamController(clipContainerView);
					
					// The listener gets the frequency cap slot so it can mark the display consumed
					// when playback finishes.
					OISResponseListener listener = new OISResponseListener(instreamSDK, clipConfigData.getFrequencyCapSlotIdentifier());
					instreamSDK.setResponseListener(listener);
					
					Random rand = new Random();
					// Eight random decimal digits, for example "04718263", appended as the rnd
					// parameter so each live request URL differs; in sandbox mode the URL is sent
					// unchanged.
					String random = "" +
							rand.nextInt(10) + rand.nextInt(10) + rand.nextInt(10) + rand.nextInt(10) +
							rand.nextInt(10) + rand.nextInt(10) + rand.nextInt(10) + rand.nextInt(10);
					
					String finalAdURL = (BDArenaConnectorCore.getInstance().isRunningInSandbox() ? adCall : (adCall + "&rnd=" + random));
					instreamSDK.config().addPreroll(finalAdURL);
					// Autostart is off so the ad waits until playClipInView calls startLinearAd.
					instreamSDK.config().setLinearAutostart(false);
					instreamSDK.config().setCountdownEnabled(true);
					// Default text, replaced below when the config supplies its own countdown
					// text.
					instreamSDK.config().setCountdownText("Please wait [remaining] seconds...");
					
					// -1 means no skip delay for this slot; allowSkipAfterDelay then stays -1 and
					// the listener never reports the clip as skippable.
					int allowSkipAfterSeconds = BDArenaFrequencyCapManager.getSkipAfterSecsValueForItem(context, clipConfigData.getFrequencyCapSlotIdentifier());
					if (allowSkipAfterSeconds != -1) {
						listener.allowSkipAfterDelay = allowSkipAfterSeconds;
						listener.allowSkipElapsedTime = 0;
						
						// When the core asks to keep the skip button hidden, the SDK close button
						// gets no delay, yet the listener still reports ReadyToSkip once the delay
						// has passed.
						if (!BDArenaConnectorCore.getInstance().advKeepSkipButtonHiddenAfterDelay()) {
							instreamSDK.config().setLinearCloseButtonDelay(allowSkipAfterSeconds);
						}
					}
					
					if (clipConfigData.getCountdownText() != null) {
						instreamSDK.config().setCountdownText(clipConfigData.getCountdownText());
					}
					if (clipConfigData.getClickThruAlertTitle() != null) {
						instreamSDK.config().setClickThruAlertTitle(clipConfigData.getClickThruAlertTitle());
					}
					if (clipConfigData.getClickThruAlertMessage() != null) {
						instreamSDK.config().setClickThruAlertMessage(clipConfigData.getClickThruAlertMessage());
					}
					if (clipConfigData.getClickThruAlertOpenButtonTitle() != null) {
						instreamSDK.config().setClickThruAlertOpenButtonTitle(clipConfigData.getClickThruAlertOpenButtonTitle());
					}
					if (clipConfigData.getClickThruAlertCancelButtonTitle() != null) {
						instreamSDK.config().setClickThruAlertCancelButtonTitle(clipConfigData.getClickThruAlertCancelButtonTitle());
					}
					instreamSDK.config().setShowLoadingView(clipConfigData.isShowLoadingView());
					
					instreamSDK.config().setOpenClickThruExternal(true);
					
					// Starts loading the preroll; results come back through the listener's
					// callbacks.
					instreamSDK.onBeforeContent();
					
					vastPlayer = listener;
				}
			});
		} else if (vPlayer.equalsIgnoreCase("internal")) {
			//post this call to the main thread
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					//Create a listener for Vast Player
					InternalVastPlayerListener listener = new InternalVastPlayerListener(clipContainerView, clipConfigData.getFrequencyCapSlotIdentifier());
					
					VastPlayerConfiguration vastConfiguration = new VastPlayerConfiguration();
					
					int allowSkipAfterSeconds = BDArenaFrequencyCapManager.getSkipAfterSecsValueForItem(context, clipConfigData.getFrequencyCapSlotIdentifier());
					if (allowSkipAfterSeconds != -1) {
						listener.allowSkipAfterDelay = allowSkipAfterSeconds;
						listener.allowSkipElapsedTime = 0;
						
						if (!BDArenaConnectorCore.getInstance().advKeepSkipButtonHiddenAfterDelay()) {
							vastConfiguration.setSkipButtonDelay(allowSkipAfterSeconds);
						}
					}
					
					if (clipConfigData.getCountdownText() != null) {
						vastConfiguration.setOverlayTitle(clipConfigData.getCountdownText());
					}
					if (clipConfigData.getClickThruAlertTitle() != null) {
						vastConfiguration.setClickAlertMessage(clipConfigData.getClickThruAlertTitle());
					}
					if (clipConfigData.getClickThruAlertMessage() != null) {
						vastConfiguration.setClickAlertMessage(clipConfigData.getClickThruAlertMessage());
					}
					if (clipConfigData.getClickThruAlertOpenButtonTitle() != null) {
						vastConfiguration.setClickAlertOkButton(clipConfigData.getClickThruAlertOpenButtonTitle());
					}
					if (clipConfigData.getClickThruAlertCancelButtonTitle() != null) {
						vastConfiguration.setClickAlertCancelButton(clipConfigData.getClickThruAlertCancelButtonTitle());
					}
					
					//Create a VAST player and start loading the content and the ads
					MTKVastPlayer vastPlayer = new MTKVastPlayer(context, adCall, vastConfiguration, clipContainerView, listener);
					// setController runs after loadPlayer; playClipInView and skipClipInView reach
					// the player through getController.
					vastPlayer.loadPlayer();
					listener.setController(vastPlayer);
					
					// Qualified with the outer this because the local vastPlayer hides the field.
					BDArenaAdvClipManager.this.vastPlayer = listener;
				}
			});
		} else {
			requestAdForNextIndex();
		}
	}
	
	/**
	 * Returns true only when the stored listener's holder is this exact container (reference
	 * equality); the OIS path starts the linear ad and the internal path shows the player.
	 */
	protected boolean playClipInView(RelativeLayout container) {
		boolean didPlay = false;
		
		if (vastPlayer instanceof OISResponseListener) {
			OISResponseListener listener = (OISResponseListener) vastPlayer;
			
			if (listener.getController().getAdHolder() == container) {
				listener.getController().startLinearAd();
				didPlay = true;
			}
		}
		if (didPlay) return true;
		
		
		if (vastPlayer instanceof InternalVastPlayerListener) {
			InternalVastPlayerListener listener = (InternalVastPlayerListener) vastPlayer;
			
			if (listener.getController().getClipContainerLayout() == container) {
				listener.getController().showPlayer();
				didPlay = true;
			}
		}
		
		return didPlay;
	}
	
	/**
	 * Applies only to the OIS path: the fixed size is stored first so the resize call reads it
	 * back through updateDimensions.
	 */
	protected void resizeClipInView(RelativeLayout container, int width, int height) {
		if (vastPlayer instanceof OISResponseListener) {
			OISResponseListener listener = (OISResponseListener) vastPlayer;
			
			if (listener.getController().getAdHolder() == container) {
				listener.setFixedDimensions(width, height);
				listener.getController().resize();
			}
		}
	}
	
	/**
	 * Returns true whenever the container matches, even if skipping is not yet allowed; the player
	 * is stopped only after the listener has sent ReadyToSkip. Example: delay 5 s, elapsed 3 s
	 * gives true with nothing skipped.
	 */
	protected boolean skipClipInView(RelativeLayout container) {
		boolean didSkip = false;
		
		if (vastPlayer instanceof OISResponseListener) {
			OISResponseListener listener = (OISResponseListener) vastPlayer;
			
			if (listener.getController().getAdHolder() == container) {
				if (listener.canSkipNotified) listener.getController().skipAllAds();
				didSkip = true;
			}
		}
		if (didSkip) return true;
		
		
		if (vastPlayer instanceof InternalVastPlayerListener) {
			InternalVastPlayerListener listener = (InternalVastPlayerListener) vastPlayer;
			
			if (listener.getController().getClipContainerLayout() == container) {
				if (listener.canSkipNotified) listener.getController().stopPlayer();
				didSkip = true;
			}
		}
		
		return didSkip;
	}
	
	protected void startJob() {
		currentTagIndex = -1;
		
		requestAdForNextIndex();
	}
	
	/**
	 * Receives OIS instream callbacks for one tag, tracks whether an ad actually became playable,
	 * and drives skip timing and completion reporting.
	 */
	protected class OISResponseListener implements OISinstreamController.ResponseListener {
		private boolean didReceivePassback;
		private OISinstreamController instreamSDK;
		
		private Object layoutListener;
		private int fixedW;
		private int fixedH;
		
		public int allowSkipAfterDelay;
		public int allowSkipElapsedTime;
		private boolean canSkipNotified;
		private String freqCapID;
		
		public OISResponseListener(OISinstreamController instreamSDK, String freqCapID) {
			// Starts true and is cleared only by linearPreparedToPlay, so a proceedStart without a
			// prepared ad is treated as a passback.
			didReceivePassback = true;
			
			layoutListener = null;
			// -1 marks no fixed size; updateDimensions then uses the ad holder's current size.
			fixedW = -1;
			fixedH = -1;
			
			allowSkipAfterDelay = -1;
			allowSkipElapsedTime = -1;
			canSkipNotified = false;
			this.freqCapID = freqCapID;
			
			this.instreamSDK = instreamSDK;
			// The layout change listener is loaded by reflection on API 11 and later; any failure
			// leaves layoutListener null and only prints the stack trace.
			if (Build.VERSION.SDK_INT >= 11) {
				try {
					Class<?> listenerClass = Class.forName("com.calrolin.bdarenaconnector.utils.BDClipLayoutChangeListener");
					layoutListener = listenerClass.newInstance();
					Method addListenerMethod = listenerClass.getDeclaredMethod("addListenerOnController", new Class[]{OISinstreamController.class});
					addListenerMethod.invoke(layoutListener, new Object[]{this.instreamSDK});
				} catch (Exception e) { e.printStackTrace(); }
			}
		}
		
		public OISinstreamController getController() {
			return instreamSDK;
		}
		
		@Override
		public void didFailLoad() {
			// Detaches the reflective layout listener from the controller.
			if (layoutListener != null) {
				try {
					Class<?> listenerClass = Class.forName("com.calrolin.bdarenaconnector.utils.BDClipLayoutChangeListener");
					Method removeListenerMethod = listenerClass.getDeclaredMethod("removeListenerOnController", new Class[]{});
					removeListenerMethod.invoke(layoutListener, new Object[]{});
				} catch (Exception e) { e.printStackTrace(); }
			}
			
			// The next tag is tried by proceedStart, which OIS calls after every failed load.
		}

		@Override
		public boolean handleClickThru(String URL) {
			return false;
		}

		@Override
		public void hideControls() {
		}

		@Override
		public void linearPreparedToPlay() {
			didReceivePassback = false;
			
			advConnector.listener.arenaAdvConnectorClipReadyToPlay(instreamSDK.getAdHolder());
		}

		@Override
		public void midrollIsActive(boolean isOn) {
		}

		@Override
		public void pauseContent(boolean doPause) {
		}

		@Override
		public void proceedEnd() {
		}

		@Override
		public void proceedStart() {
			// Detaches the layout listener, then either moves to the next tag when nothing was
			// prepared, or reports finish with reason 1.
			if (layoutListener != null) {
				try {
					Class<?> listenerClass = Class.forName("com.calrolin.bdarenaconnector.utils.BDClipLayoutChangeListener");
					Method removeListenerMethod = listenerClass.getDeclaredMethod("removeListenerOnController", new Class[]{});
					removeListenerMethod.invoke(layoutListener, new Object[]{});
				} catch (Exception e) { e.printStackTrace(); }
			}
			
			if (didReceivePassback) {
				requestAdForNextIndex();
				return;
			}
			
			// The frequency cap is consumed only when a prepared ad has run to its end.
			BDArenaFrequencyCapManager.setDisplayConsumedForItem(context, freqCapID);
			advConnector.listener.arenaAdvConnectorClipDidFinishPlayback(instreamSDK.getAdHolder(), 1);
			
			advConnector.removeManagerFromArray(BDArenaAdvClipManager.this);
		}

		@Override
		public void showControls() {
		}

		@Override
		public void updateProgress(int duration, int progress, int percentProgress) {
			// progress is divided by 1000 with integer division, so 4999 counts as 4 seconds.
			allowSkipElapsedTime = progress / 1000;
			
			BDLogger.d("BDArenaAdvConnector", "Skip after: " + allowSkipAfterDelay + " - Elapsed time: " + allowSkipElapsedTime, BDArenaSettings.isEnabledArenaAdvConsoleLog());
			
			// canSkipNotified makes ReadyToSkip fire once per ad and also gates skipClipInView.
			if (!canSkipNotified && allowSkipAfterDelay >= 0 && allowSkipElapsedTime >= allowSkipAfterDelay) {
				canSkipNotified = true;
				advConnector.listener.arenaAdvConnectorClipReadyToSkip(instreamSDK.getAdHolder());
			}
			
			advConnector.listener.arenaAdvConnectorClipDidUpdateAdPlaybackTimeAndDuration(instreamSDK.getAdHolder(), (double)progress, (double)duration);
		}

		@Override
		public void willShowAd() {
		}

		@Override
		public int[] updateDimensions(int w, int h) {
			// Both fixed values must be set; otherwise the holder's current width and height are
			// returned.
			if (fixedW != -1 && fixedH != -1) {
				return new int[]{ fixedW, fixedH };
			}
			
			return new int[]{ instreamSDK.getAdHolder().getWidth(), instreamSDK.getAdHolder().getHeight() };
		}
		
		public void setFixedDimensions(int w, int h) {
			fixedW = w;
			fixedH = h;
		}
	}
	
	/**
	 * Receives MTKVastPlayer callbacks for one tag and maps them to connector events, skip timing
	 * and frequency cap updates.
	 */
	protected class InternalVastPlayerListener implements MTKVastPlayerListener {
		private MTKVastPlayer controller;
		
		public int allowSkipAfterDelay;
		public int allowSkipElapsedTime;
		private boolean canSkipNotified;
		private RelativeLayout clipContainer;
		private String freqCapID;
		
		public InternalVastPlayerListener(RelativeLayout clipContainer, String freqCapID) {
			allowSkipAfterDelay = -1;
			allowSkipElapsedTime = -1;
			canSkipNotified = false;
			this.clipContainer = clipContainer;
			this.freqCapID = freqCapID;
		}
		
		public MTKVastPlayer getController() {
			return controller;
		}
		
		@Override
		public void onPlayerDidFinishPlayback() {
			// Finished playback reports reason 1, a skip reason 2; both consume the frequency cap
			// and remove the manager.
			BDArenaFrequencyCapManager.setDisplayConsumedForItem(context, freqCapID);
			advConnector.listener.arenaAdvConnectorClipDidFinishPlayback(clipContainer, 1);
			
			advConnector.removeManagerFromArray(BDArenaAdvClipManager.this);
		}

		@Override
		public void onPlayerDidSkip() {
			BDArenaFrequencyCapManager.setDisplayConsumedForItem(context, freqCapID);
			advConnector.listener.arenaAdvConnectorClipDidFinishPlayback(clipContainer, 2);
			
			advConnector.removeManagerFromArray(BDArenaAdvClipManager.this);
		}

		@Override
		public void onPlayerError(MTKError error) {
			// Errors and passbacks both move on to the next tag, ending with error 801 when none
			// remain.
			requestAdForNextIndex();
		}

		@Override
		public void onPlayerPassback() {
			requestAdForNextIndex();
		}

		@Override
		public void onPlayerReady() {
			advConnector.listener.arenaAdvConnectorClipReadyToPlay(clipContainer);
		}

		@Override
		public void onPlayerUpdatePlaybackTime(double current, double total, int percentage) {
			// The cast applies before the division, so 7350.6 becomes 7350 and then 7 seconds.
			allowSkipElapsedTime = (int)current / 1000;
			
			BDLogger.d("BDArenaAdvConnector", "Skip after: " + allowSkipAfterDelay + " - Elapsed time: " + allowSkipElapsedTime, BDArenaSettings.isEnabledArenaAdvConsoleLog());
			
			if (!canSkipNotified && allowSkipAfterDelay >= 0 && allowSkipElapsedTime >= allowSkipAfterDelay) {
				canSkipNotified = true;
				advConnector.listener.arenaAdvConnectorClipReadyToSkip(clipContainer);
			}
			
			advConnector.listener.arenaAdvConnectorClipDidUpdateAdPlaybackTimeAndDuration(clipContainer, current, total);
		}
		
		@Override
		public void onPresentingLandingScreen() {
			// Opening the landing screen is handled as finished playback, so it consumes the cap
			// and ends the job.
			onPlayerDidFinishPlayback();
		}
		
		public void setController(MTKVastPlayer controller) {
			this.controller = controller;
		}
	}
}
