/*
 * A single process-wide hub that builds the gate and the ad, leaderboard, achievement, push, chat
 * and play modules, and fans their results out to the registered observers. Gate requests run one
 * at a time on a dedicated worker thread and ad requests on a second one, so an ad load never
 * waits behind a login. Gate results come back through the BDArenaGateListener methods, which
 * reset taskInProgress and notify observers; module results go through a reflective proxy instead.
 * getInstance returns null until initializeWithAppKey has run.
 */
package com.calrolin.bdarenaconnector.core;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calrolin.bdarenaconnector.BDArenaConnector;
import com.calrolin.bdarenaconnector.data.BDArenaAdClipConfigData;
import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;
import com.calrolin.bdarenaconnector.utils.BDArenaFrequencyCapManager;
import com.calrolin.bdarenaconnector.utils.BDParams;
import com.calrolin.bdarenaconnector.utils.BDUtils;

/**
 * The engine behind the BDArenaConnector facade: it owns the gate and the modules, runs the gate
 * requests off the main thread and hands every result to the registered observers on the main
 * thread.
 */
public class BDArenaConnectorCore implements BDArenaGateListener {

	/**
	 * Log tag, and also what the dispatcher proxy returns for toString.
	 */
	private static final String TAG = "BDArenaConnectorCore";

	/** Callbacks the facade handles itself (badges, the ad activity). */
	public interface BDArenaConnectorCoreListener {
		/**
		 * Gets the same authenticated flag as the observers, with changed_accounts always false,
		 * and is scheduled before them on the main thread.
		 */
		public void authReceivedForLocalPlayerWithData(BDArenaPlayerData player_data, boolean has_been_changed, boolean changed_accounts);
		/**
		 * Called only when BDArenaSettings.showsNotificationPanel() is true at the moment the
		 * posted task runs.
		 */
		public void onShowNotificationForEarnedAchievement(String name);
		public void onShowAdvActivity(String url);
	}

	/**
	 * Guards both creation and reading of mInstance, so two threads calling initializeWithAppKey
	 * together build only one core.
	 */
	private static final Object mLock = new Object();
	private static BDArenaConnectorCore mInstance = null;

	/**
	 * Holds the application context when one exists, so the long-lived singleton keeps no Activity
	 * alive.
	 */
	private final Context context;
	private final String appKey;
	/**
	 * Posts observer and core-listener callbacks to the main thread from the worker threads.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * One thread, so gate requests run strictly in the order they were submitted and never two at
	 * once.
	 */
	private final ExecutorService gateExecutor = Executors.newSingleThreadExecutor();
	/**
	 * A separate single thread for ad requests, so they neither block the main thread nor queue
	 * behind gate calls.
	 */
	private final ExecutorService advExecutor = Executors.newSingleThreadExecutor();
	/**
	 * Copy-on-write, so each notification loop iterates a snapshot and observers may register or
	 * unregister from inside a callback without a ConcurrentModificationException.
	 */
	private final List<BDArenaConnectorListener> observers = new CopyOnWriteArrayList<BDArenaConnectorListener>();

	private BDArenaConnectorCoreListener coreListener;
	/**
	 * Starts as "en" and is only stored and returned here.
	 */
	private String currentLanguage = "en";
	/**
	 * Code of the gate task last started, or 0 when none is running; every gate result handler
	 * sets it back to 0.
	 */
	private int taskInProgress = 0;
	/**
	 * Set from the gate's forced flag on each auth result; other results leave it unchanged.
	 */
	private boolean offline = false;
	private boolean aliveThreadEnabled = true;
	private boolean advKeepSkipButtonHiddenAfterDelay = false;

	private BDArenaGate gate;
	private BDArenaAdvConnector advConnector;
	private BDArenaCustomAdvConnector customAdvConnector;
	private BDArenaLeaderboards leaderboards;
	private BDArenaAchievements achievements;
	private BDArenaPush push;
	private BDArenaChatConnector chat;
	private BDArenaPlayConnector play;

	/**
	 * Only the first call has any effect; later calls keep the existing core, even with another
	 * key or sandbox flag.
	 */
	public static void initializeWithAppKey(Context context, String appKey, boolean enableSandbox) {
		synchronized (mLock) {
			if (mInstance == null) {
				mInstance = new BDArenaConnectorCore(context, appKey, enableSandbox);
			}
		}
	}

	public static BDArenaConnectorCore getInstance() {
		synchronized (mLock) {
			return mInstance;
		}
	}

	private BDArenaConnectorCore(Context context, String appKey, boolean enableSandbox) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.appKey = appKey;
		BDArenaSettings.setRunInSandbox(enableSandbox);
		BDUtils.init(this.context);
		BDArenaFrequencyCapManager.updateCurrentDailySessionIndex(this.context);

		// The module results go to the observers through one dispatcher
		Object events = Proxy.newProxyInstance(BDArenaConnectorCore.class.getClassLoader(),
				new Class<?>[] { BDArenaAdvConnectorListener.class, BDArenaLeaderboardsListener.class,
						BDArenaAchievementsListener.class, BDArenaPushListener.class,
						BDArenaChatConnectorListener.class, BDArenaPlayConnectorListener.class },
				new ObserversDispatcher());

		// The gate reports to this core directly. Every module below gets the shared proxy cast to
		// its own listener interface, which works because the proxy implements all six.
		gate = new BDArenaGate(this.context, this);
		advConnector = new BDArenaAdvConnector(this.context, (BDArenaAdvConnectorListener) events);
		// Both ad connectors share the one proxy, so observers cannot tell from the callback which
		// connector raised an event.
		customAdvConnector = new BDArenaCustomAdvConnector(this.context, (BDArenaAdvConnectorListener) events);
		leaderboards = new BDArenaLeaderboards(this.context, (BDArenaLeaderboardsListener) events);
		achievements = new BDArenaAchievements(this.context, (BDArenaAchievementsListener) events);
		push = new BDArenaPush(this.context, (BDArenaPushListener) events);
		chat = new BDArenaChatConnector(this.context, (BDArenaChatConnectorListener) events);
		play = new BDArenaPlayConnector(this.context, (BDArenaPlayConnectorListener) events);
	}

	/** Calls a listener method on every observer that implements its interface, on the main thread */
	private class ObserversDispatcher implements InvocationHandler {
		/**
		 * Runs on whatever thread the module raised the event on. It only schedules work, so it
		 * returns at once with null, which suits the void listener methods.
		 */
		@Override
		public Object invoke(Object proxy, final Method method, final Object[] args) {
			// Object methods called on the proxy itself are answered here: equals compares
			// identity, hashCode is the identity hash, and toString yields TAG.
			if (method.getDeclaringClass() == Object.class) {
				return method.getName().equals("equals") ? (Object) (proxy == args[0])
						: method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : TAG;
			}
			for (final BDArenaConnectorListener observer : observers) {
				// Only observers that implement the method's declaring interface are called. Ad
				// listener methods reach every observer, since BDArenaConnectorListener extends
				// BDArenaAdvConnectorListener; chat or play methods reach only observers that also
				// implement those interfaces.
				if (method.getDeclaringClass().isInstance(observer)) {
					runOnMain(new Runnable() {
						@Override
						public void run() {
							try {
								// The same args array is passed to every observer; for a
								// no-argument method it is null, which Method.invoke accepts as no
								// arguments.
								method.invoke(observer, args);
							} catch (IllegalAccessException e) {
								Log.e(TAG, "observer " + method.getName(), e);
							} catch (InvocationTargetException e) {
								// The observer's own exception is taken from the reflection
								// wrapper and rethrown inside a RuntimeException on the main
								// thread, where nothing in this class catches it.
								throw new RuntimeException(e.getCause());
							}
						}
					});
				}
			}
			return null;
		}
	}

	/**
	 * One observer callback, captured as a closure so that notifyObservers can deliver any gate
	 * result the same way.
	 */
	private interface Event {
		void send(BDArenaConnectorListener observer);
	}

	/**
	 * Each observer gets its own runnable, in registration order. Off the main thread they are
	 * queued, so an observer removed after this loop still receives the event.
	 */
	private void notifyObservers(final Event event) {
		for (final BDArenaConnectorListener observer : observers) {
			runOnMain(new Runnable() {
				@Override
				public void run() {
					event.send(observer);
				}
			});
		}
	}

	private void runOnMain(Runnable runnable) {
		// On the main thread the callback runs at once, before the caller returns; from a worker
		// thread it is queued and runs later.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			mainHandler.post(runnable);
		}
	}

	private void runGate(Runnable runnable) {
		gateExecutor.execute(runnable);
	}

	/** Ad requests talk to the adv daemon: never on the main thread */
	private void runAdv(Runnable runnable) {
		advExecutor.execute(runnable);
	}

	public void setCoreListener(BDArenaConnectorCoreListener listener) { coreListener = listener; }
	/**
	 * Duplicates are detected by equals and ignored; removal also uses equals, and removing an
	 * observer that was never registered does nothing.
	 */
	public void registerEventsObserver(BDArenaConnectorListener listener) { if (!observers.contains(listener)) observers.add(listener); }
	public void unregisterEventsObserver(BDArenaConnectorListener listener) { observers.remove(listener); }

	public String getAppKey() { return appKey; }
	public String getAccessToken() { return gate.getAccessToken(); }
	public String getCurrentLanguage() { return currentLanguage; }
	public void setCurrentLanguage(String language) { currentLanguage = language; }
	/**
	 * Read from BDArenaSettings, which the constructor set from enableSandbox.
	 */
	public boolean isRunningInSandbox() { return BDArenaSettings.isRunInSandbox(); }
	public boolean isOffline() { return offline; }
	public void disableAliveThread() { aliveThreadEnabled = false; }
	public void enableAliveThread() { aliveThreadEnabled = true; }
	public boolean isAliveThreadEnabled() { return aliveThreadEnabled; }
	public int getTaskInProgress() { return taskInProgress; }
	public boolean isLocalPlayerAuthenticated() { return gate.isLocalPlayerAuthenticated(); }
	public boolean isLocalPlayerRegistered() { return gate.isLocalPlayerRegistered(); }
	public BDArenaPlayerData getLocalPlayerData() { return gate.getLocalPlayerData(); }
	public void setForceAutoretryIfAuthFails(boolean retry) { gate.setForceAutoretryIfAuthFails(retry); }
	public boolean isForceAutoretryIfAuthFails() { return gate.isForceAutoretryIfAuthFails(); }

	public BDArenaPush getPushConnector() { return push; }
	public BDArenaAchievements getAchievementsConnector() { return achievements; }
	public BDArenaLeaderboards getLeaderboardsConnector() { return leaderboards; }
	public BDArenaPlayConnector getPlayConnector() { return play; }
	public BDArenaChatConnector getChatConnector() { return chat; }

	/**
	 * Only toggles the alive flag; nothing here stops or starts a thread.
	 */
	public void onPause() { disableAliveThread(); }
	public void onResume() { enableAliveThread(); }

	/* Account */

	public void requestAuth() {
		// Unlike the other account calls, auth runs on the calling thread, not on gateExecutor.
		gate.authWithUDID(context);
	}

	/**
	 * The arguments are captured as finals and the gate call is queued; results come back later
	 * through the gate listener methods below.
	 */
	public void loginWithEmail(final String email, final String password) {
		runGate(new Runnable() { public void run() { gate.loginWithEmail(context, email, password); } });
	}

	public void logout() {
		runGate(new Runnable() { public void run() { gate.logout(context); } });
	}

	public void deleteAccount() {
		runGate(new Runnable() { public void run() { gate.deleteAccount(context); } });
	}

	public void resetPassword(final String email) {
		runGate(new Runnable() { public void run() { gate.resetPassword(context, email); } });
	}

	public void getDataForPlayerWithAuid(final int auid) {
		runGate(new Runnable() { public void run() { gate.getDataForPlayerWithAuid(context, auid); } });
	}

	public void getDataForPlayersWithAuid(final List<Integer> auids) {
		runGate(new Runnable() { public void run() { gate.getDataForPlayersWithAuid(context, auids); } });
	}

	public void registerLocalPlayerProfileWithEmail(String email, String password, String nickname, int dateOfBirth, boolean male, byte[] image) {
		// The params are built on the caller's thread, then the filled object is handed to the
		// worker.
		final BDParams params = new BDParams();
		params.put("email", email);
		params.put("nickname", nickname);
		params.put("password", password);
		params.put("isMale", male);
		params.put("dateOfBirth", dateOfBirth);
		params.put("image", image);
		runGate(new Runnable() { public void run() { gate.registerLocalPlayerProfileInfo(context, params); } });
	}

	/** A null password means "unchanged" */
	public void updateLocalPlayerProfileWithNickname(String nickname, String newPassword, String oldPassword, int dateOfBirth, boolean male, byte[] image) {
		final BDParams params = new BDParams();
		params.put("nickname", nickname);
		// Null passwords are sent as empty strings, so the gate always receives both keys.
		params.put("newPassword", newPassword == null ? "" : newPassword);
		params.put("oldPassword", oldPassword == null ? "" : oldPassword);
		params.put("isMale", male);
		params.put("dateOfBirth", dateOfBirth);
		params.put("image", image);
		runGate(new Runnable() { public void run() { gate.updateLocalPlayerProfileInfo(context, params); } });
	}

	/** A player's profile changed (chat or play notification): for the local player, fetch it anew */
	public void profileDidChangeForPlayer(BDArenaPlayerData player) {
		BDArenaPlayerData local = getLocalPlayerData();
		// Compared by auid only. A null player or missing local data does nothing, and a match
		// triggers a fresh auth on the calling thread.
		if (player != null && local != null && player.getAuid() == local.getAuid()) {
			requestAuth();
		}
	}

	/* Gate events */

	@Override
	public void appDataReceived(JSONObject data) {
		try {
			// If chat_host is present, chat_port must be too. A missing or non-int port throws
			// after the chat host is already set, and the play settings are then skipped because
			// the catch ends the whole block.
			if (data.has("chat_host")) {
				chat.setHost(data.getString("chat_host"));
				chat.setPort(data.getInt("chat_port"));
			}
			if (data.has("play_host")) {
				play.setHost(data.getString("play_host"));
				play.setPort(data.getInt("play_port"));
			}
		} catch (JSONException e) {
			Log.e(TAG, "app_data", e);
		}
	}

	@Override
	public void didStartTask(int task) {
		// Only the latest task code is kept; starting a second task overwrites the first.
		taskInProgress = task;
	}

	@Override
	public void performDidAuthForLocalPlayer(final boolean authenticated, final boolean forced) {
		// The reset and the offline flag are applied before the null check, so they change even
		// when no event is sent.
		taskInProgress = 0;
		offline = forced;
		final BDArenaPlayerData player = getLocalPlayerData();
		// Without local player data, neither the core listener nor any observer hears about this
		// auth.
		if (player == null) {
			return;
		}
		runOnMain(new Runnable() {
			@Override
			public void run() {
				if (coreListener != null) {
					// Example: authenticated=true yields (player, true, false) for both the core
					// listener and every observer.
					coreListener.authReceivedForLocalPlayerWithData(player, authenticated, false);
				}
			}
		});
		notifyObservers(new Event() { public void send(BDArenaConnectorListener o) { o.arenaConnectorAuthReceivedForLocalPlayerWithData(player, authenticated, false); } });
	}

	@Override
	public void authFailedForLocalPlayerWithError(JSONException authError) {
		// A JSONException from auth becomes a BDArenaError named "JSONException" with code -1 and
		// its message under "description", then takes the common failure path.
		BDArenaError error = new BDArenaError("JSONException", -1);
		error.addParam("description", authError.getMessage());
		authFailedForLocalPlayerWithError(error);
	}

	@Override
	public void authFailedForLocalPlayerWithError(final BDArenaError error) {
		taskInProgress = 0;
		notifyObservers(new Event() { public void send(BDArenaConnectorListener o) { o.arenaConnectorAuthFailedForLocalPlayerWithError(error); } });
	}

	@Override
	public void loginSuccessForLocalPlayerWithData(final BDArenaPlayerData playerData) {
		// Every gate result handler has the same shape: clear taskInProgress, then queue the
		// matching observer callback with the gate's value unchanged.
		taskInProgress = 0;
		notifyObservers(new Event() { public void send(BDArenaConnectorListener o) { o.arenaConnectorLoginSuccessForLocalPlayerWithData(playerData); } });
	}

	@Override
	public void loginFailedForLocalPlayerWithError(final BDArenaError error) {
		taskInProgress = 0;
		notifyObservers(new Event() { public void send(BDArenaConnectorListener o) { o.arenaConnectorLoginFailedForLocalPlayerWithError(error); } });
	}

	@Override
	public void arenaGateLogoutSuccess() {
		taskInProgress = 0;
		notifyObservers(new Event() { public void send(BDArenaConnectorListener o) { o.arenaConnectorLogoutSuccess(); } });
	}

	@Override
	public void logoutFailedForLocalPlayerWithError(final BDArenaError error) {
		taskInProgress = 0;
		notifyObservers(new Event() { public void send(BDArenaConnectorListener o) { o.arenaConnectorLogoutFailedForLocalPlayerWithError(error); } });
	}

	@Override
	public void arenaGateDeleteAccountSuccess() {
		taskInProgress = 0;
		notifyObservers(new Event() { public void send(BDArenaConnectorListener o) { o.arenaConnectorDeleteAccountSuccess(); } });
	}

	@Override
	public void deleteAccountFailedForLocalPlayerWithError(final BDArenaError error) {
		taskInProgress = 0;
		notifyObservers(new Event() { public void send(BDArenaConnectorListener o) { o.arenaConnectorDeleteAccountFailedForLocalPlayerWithError(error); } });
	}

	@Override
	public void registerProfileSuccessForLocalPlayerWithData(final BDArenaPlayerData data) {
		taskInProgress = 0;
		notifyObservers(new Event() { public void send(BDArenaConnectorListener o) { o.arenaConnectorRegisterProfileSuccessForLocalPlayerWithData(data); } });
	}

	@Override
	public void registerProfileFailedForLocalPlayerWithError(final BDArenaError error) {
		taskInProgress = 0;
		notifyObservers(new Event() { public void send(BDArenaConnectorListener o) { o.arenaConnectorRegisterProfileFailedForLocalPlayerWithError(error); } });
	}

	@Override
	public void updateProfileSuccessForLocalPlayerWithData(final BDArenaPlayerData data) {
		taskInProgress = 0;
		// The chat and play modules are told of the new profile before the observers, whose
		// callbacks are only queued here when off the main thread.
		chat.arenaConnectorLocalPlayerDidUpdateProfileInfo();
		play.arenaConnectorLocalPlayerDidUpdateProfileInfo();
		notifyObservers(new Event() { public void send(BDArenaConnectorListener o) { o.arenaConnectorUpdateProfileSuccessForLocalPlayerWithData(data); } });
	}

	@Override
	public void updateProfileFailedForLocalPlayerWithError(final BDArenaError error) {
		taskInProgress = 0;
		notifyObservers(new Event() { public void send(BDArenaConnectorListener o) { o.arenaConnectorUpdateProfileFailedForLocalPlayerWithError(error); } });
	}

	@Override
	public void resetPasswordSuccessForPlayerWithEmail(final String email) {
		taskInProgress = 0;
		notifyObservers(new Event() { public void send(BDArenaConnectorListener o) { o.arenaConnectorResetPasswordSuccessForPlayerWithEmail(email); } });
	}

	@Override
	public void resetPasswordFailedForPlayerWithError(final BDArenaError error) {
		taskInProgress = 0;
		notifyObservers(new Event() { public void send(BDArenaConnectorListener o) { o.arenaConnectorResetPasswordFailedForPlayerWithError(error); } });
	}

	@Override
	public void getPlayerInfoSuccessfullyCompletedWithData(final BDArenaPlayerData data) {
		taskInProgress = 0;
		notifyObservers(new Event() { public void send(BDArenaConnectorListener o) { o.arenaConnectorGetPlayerInfoSuccessfullyCompletedWithData(data); } });
	}

	@Override
	public void getPlayerInfoFailedWithError(final BDArenaError error) {
		taskInProgress = 0;
		notifyObservers(new Event() { public void send(BDArenaConnectorListener o) { o.arenaConnectorGetPlayerInfoFailedWithError(error); } });
	}

	@Override
	public void getPlayersInfoSuccessfullyCompletedWithArray(final List<BDArenaPlayerData> players) {
		taskInProgress = 0;
		notifyObservers(new Event() { public void send(BDArenaConnectorListener o) { o.arenaConnectorGetPlayersInfoSuccessfullyCompletedWithArray(players); } });
	}

	@Override
	public void getPlayersInfoFailedWithError(final BDArenaError error) {
		taskInProgress = 0;
		notifyObservers(new Event() { public void send(BDArenaConnectorListener o) { o.arenaConnectorGetPlayersInfoFailedWithError(error); } });
	}

	/* Module events the facade shows */

	public void showNotificationForAchievements(final String title) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				// Both checks happen when the posted task runs, so a listener set in the meantime
				// still receives the event.
				if (coreListener != null && BDArenaSettings.showsNotificationPanel()) {
					coreListener.onShowNotificationForEarnedAchievement(title);
				}
			}
		});
	}

	public void showAdvAcitivty(final String url) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				// With no core listener set, the ad URL is dropped silently.
				if (coreListener != null) {
					coreListener.onShowAdvActivity(url);
				}
			}
		});
	}

	/* Ads */

	public boolean advKeepSkipButtonHiddenAfterDelay() { return advKeepSkipButtonHiddenAfterDelay; }
	/**
	 * Only stored here; this class never reads it itself.
	 */
	public void setAdvKeepSkipButtonHiddenAfterDelay(boolean keepHidden) { advKeepSkipButtonHiddenAfterDelay = keepHidden; }

	public int getAdClipSkipDelayValue() {
		// Same as passing null: both fall back to the "DEFAULT" slot.
		return getAdClipSkipDelayValue("DEFAULT");
	}

	/** Skip delay (seconds) of the frequency-cap slot: its "skip_button_delay_in_secs", default 6 */
	public int getAdClipSkipDelayValue(String slot) {
		return BDArenaFrequencyCapManager.getSkipAfterSecsValueForItem(context, slot == null ? "DEFAULT" : slot);
	}

	public void advBannerStartRotation() { advConnector.startBannerRotation(); }
	public void advBannerStopRotation() { advConnector.stopBannerRotation(); }
	public void advDisableRotationForBannerFormat(int format) { advConnector.disableRotationForBannerFormat(format); }
	public void advEnableRotationForBannerFormat(int format) { advConnector.enableRotationForBannerFormat(format); }
	public boolean advIsBannerRotationActive() { return advConnector.isAdvBannerRotationActive(); }

	public LinearLayout advGetBannerViewForAdFormat(int format) {
		switch (format) {
			case BDArenaAdvConnector.BDArenaAdvBannerFormat.BDArenaAdvBannerFormat320x53: return advConnector.getBannerViewForFormat320x53();
			case BDArenaAdvConnector.BDArenaAdvBannerFormat.BDArenaAdvBannerFormat300x250: return advConnector.getBannerViewForFormat300x250();
			case BDArenaAdvConnector.BDArenaAdvBannerFormat.BDArenaAdvBannerFormat468x60: return advConnector.getBannerViewForFormat468x60();
			case BDArenaAdvConnector.BDArenaAdvBannerFormat.BDArenaAdvBannerFormat728x90: return advConnector.getBannerViewForFormat728x90();
			// A format constant other than these four yields null, not an exception.
			default: return null;
		}
	}

	public LinearLayout advGetFullscreenSmartphoneBannerView() { return advConnector.getFullscreenSmartphoneBannerView(); }
	public LinearLayout advGetFullscreenTabletBannerView() { return advConnector.getFullscreenTabletBannerView(); }
	/**
	 * Banner, fullscreen, clip, ghost-over and interstitial requests go to advExecutor; play,
	 * skip, resize and show run on the calling thread.
	 */
	public void advRequestBannerWithFormat(final int format) { runAdv(new Runnable() { public void run() { advConnector.requestBannerWithFormat(format); } }); }
	/**
	 * Unlike the other banner requests, this uses the custom connector with a caller-supplied
	 * layout, on the calling thread.
	 */
	public void advRequestBannerInViewWithFormat(LinearLayout layout, int format) { customAdvConnector.requestCustomBannerWithFormat(layout, format); }
	public void advRequestSmartphoneFullscreenBanner() { runAdv(new Runnable() { public void run() { advConnector.requestFullscreenBannerAdWithFormat(BDArenaAdvConnector.BDArenaAdvFullscreenBannerFormat.BDArenaAdvFullscreenBannerSmartphone); } }); }
	public void advRequestTabletFullscreenBanner() { runAdv(new Runnable() { public void run() { advConnector.requestFullscreenBannerAdWithFormat(BDArenaAdvConnector.BDArenaAdvFullscreenBannerFormat.BDArenaAdvFullscreenBannerTablet); } }); }
	/**
	 * The context passed here shadows the core's own application context for this request only.
	 */
	public void advRequestAdClipInView(final Context context, final RelativeLayout layout, final BDArenaAdClipConfigData config) { runAdv(new Runnable() { public void run() { advConnector.requestAdClip(context, layout, config); } }); }
	public void advPlayAdClipInView(RelativeLayout layout) { advConnector.playClipInView(layout); }
	public void advSkipAdClipInView(RelativeLayout layout) { advConnector.skipClipInView(layout); }
	public void advResizeAdClipInView(RelativeLayout layout, int width, int height) { advConnector.resizeClipInView(layout, width, height); }
	public void advRequestGhostOverAd(final Activity activity) { runAdv(new Runnable() { public void run() { advConnector.requestGhostOverAd(activity); } }); }
	public void advPlayGhostOverAd() { advConnector.playGhostOverAd(); }
	public void advRequestInterstitialAd(final Context context) { runAdv(new Runnable() { public void run() { advConnector.requestInterstitialAd(context); } }); }
	public void advShowInterstitialAd() { advConnector.showInterstitialAd(); }
}
