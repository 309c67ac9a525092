/*
 * Fetches and prepares one GhostOver ad, then hands it to BDArenaGhostOverPlayer. requestAd runs
 * on a new thread: it downloads the JSON description, downloads the map, frame and audio files of
 * each "media_files" entry into the cache directory, and then posts startPlayer to the main
 * thread. The player reports setup and playback through PlayerListener, which forwards to the
 * game's BDArenaGhostOverListener. Every failure, whether in download, parsing or player setup,
 * ends in fail(), which posts one fixed error on the main thread. play() works only once a player
 * exists.
 */
package com.calrolin.bdarenaconnector.ghostover;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONObject;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.calrolin.bdarenaconnector.exception.BDArenaError;
import com.calrolin.bdarenaconnector.ghostover.player.BDArenaGhostOverPlayer;
import com.calrolin.bdarenaconnector.ghostover.player.BDArenaGhostOverPlayerListener;

/**
 * A GhostOver ad: fetches its description (JSON "media_files": {"portrait"|"landscape":
 * {"unique_media_file_name", "url"}} plus the player options), downloads each map with its
 * frames ("_frame_<i>.png") and audio ("_audio.mp3") beside it, and plays it with
 * BDArenaGhostOverPlayer over the activity.
 */
public class BDArenaGhostOver {

	private static final String TAG = "ArenaGhostOver";

	private final Context context;
	/**
	 * Bound to the main looper so that fail() and startPlayer run on the main thread, even when
	 * triggered from the download thread.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private BDArenaGhostOverListener listener;
	private BDArenaGhostOverPlayer player;

	public BDArenaGhostOver(Context context) {
		this.context = context;
	}

	public static String getMediaDirectoryPath(Context context) {
		File dir = new File(context.getCacheDir(), "ghostover");
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	public static void log(String tag, String message) {
		Log.d(tag, message);
	}

	public void setListener(BDArenaGhostOverListener listener) {
		this.listener = listener;
	}

	public void requestAd(final Activity activity, final String url) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final JSONObject description = new JSONObject(new String(download(url), "UTF-8"));
					JSONObject mediaFiles = description.getJSONObject("media_files");
					Iterator<String> keys = mediaFiles.keys();
					// Entries are fetched one after another. An exception from any entry skips the
					// remaining entries and the player, and leaves already saved files in place.
					while (keys.hasNext()) {
						JSONObject media = mediaFiles.getJSONObject(keys.next());
						downloadMedia(media.getString("url"), media.getString("unique_media_file_name"));
					}
					// Posted only after every entry is on disk, so the player is built from
					// complete media.
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							startPlayer(activity, description);
						}
					});
				} catch (Exception e) {
					log(TAG, "request failed: " + e);
					fail();
				}
			}
		}).start();
	}

	public boolean play() {
		// False until startPlayer has built a player; after that, the player's own answer.
		return player != null && player.play();
	}

	private void startPlayer(Activity activity, JSONObject description) {
		// A null activity is reported the same way as a failed download, through fail().
		if (activity == null) {
			fail();
			return;
		}
		player = new BDArenaGhostOverPlayer(activity, new PlayerListener());
		player.setupPlayer(description);
	}

	private void fail() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// The same domain, code and description are used for every cause. Where an
				// exception exists, requestAd's catch only logs it.
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 801);
				error.addParam("description", "No ad available");
				if (listener != null) listener.arenaGhostOverDidFailToReceiveAd(BDArenaGhostOver.this, error);
			}
		});
	}

	private void downloadMedia(String mapUrl, String fileName) throws Exception {
		String dir = getMediaDirectoryPath(context);
		byte[] map = download(mapUrl);
		save(new File(dir, fileName), map);
		// Example: for a map URL ending "x.ghostover" saved as "m.ghostover" with number_of_frames
		// 2, this fetches "x_frame_0.png" through "x_frame_2.png" (three files) and saves them as
		// "m_frame_0.png" through "m_frame_2.png". replace removes every ".ghostover", wherever it
		// appears.
		String base = mapUrl.replace(".ghostover", "");
		String name = fileName.replace(".ghostover", "");
		JSONObject json = new JSONObject(new String(map, "UTF-8"));
		for (int i = 0; i <= json.getInt("number_of_frames"); i++) {
			try {
				save(new File(dir, name + "_frame_" + i + ".png"), download(base + "_frame_" + i + ".png"));
			} catch (Exception e) {
				log(TAG, "frame " + i + " missing");
			}
		}
		if (json.optBoolean("has_audio", false)) {
			save(new File(dir, name + "_audio.mp3"), download(base + "_audio.mp3"));
		}
	}

	private static byte[] download(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// 15-second limits apply to connecting and to each read, and any status other than 200
		// throws.
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(15000);
		try {
			if (connection.getResponseCode() != 200) {
				throw new Exception("HTTP " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			// The whole body is buffered in memory. read returns -1 at end of stream, which ends
			// the loop.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			connection.disconnect();
		}
	}

	private static void save(File file, byte[] bytes) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(bytes);
		} finally {
			out.close();
		}
	}

	/**
	 * Adapts player events to the game listener, with this ad as the source. Quartile events are
	 * dropped, and setup failure becomes the fixed error via fail(). A call-to-action tap is
	 * reported as the landing screen, without its action id.
	 */
	private class PlayerListener implements BDArenaGhostOverPlayerListener {
		public void playerSetupDidSucceed() { if (listener != null) listener.arenaGhostOverReadyToPlay(BDArenaGhostOver.this); }
		public void playerSetupDidFail() { fail(); }
		public void playerDidStartPlaybackAd(long duration) { if (listener != null) listener.arenaGhostOverDidStartPlayback(BDArenaGhostOver.this, duration); }
		public void playerDidReachFirstQuartile(long time) { }
		public void playerDidReachMidPoint(long time) { }
		public void playerDidReachThirdQuartile(long time) { }
		public void playerDidReachCompletion(long time) { if (listener != null) listener.arenaGhostOverDidReachCompletion(BDArenaGhostOver.this, time); }
		public void playerDidUpdateAdPlaybackTime(long time, long duration) { if (listener != null) listener.arenaGhostOverDidUpdatePlaybackTime(BDArenaGhostOver.this, time, duration); }
		public void playerDidBreak(long time) { if (listener != null) listener.arenaGhostOverDidBreak(BDArenaGhostOver.this, time); }
		public void playerDidChangeMuteState(boolean muted) { if (listener != null) listener.arenaGhostOverDidChangeMuteState(BDArenaGhostOver.this, muted); }
		public void playerDidTapCallToAction(String actionId) { if (listener != null) listener.arenaGhostOverWillPresentLandingScreen(BDArenaGhostOver.this); }
		public void playerPauseOnUnsupportedOrientationTimedOut(int timeoutSecs) { if (listener != null) listener.arenaGhostOverPauseOnUnsopportedOrientationTimedOut(BDArenaGhostOver.this, timeoutSecs); }
	}
}
