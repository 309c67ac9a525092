/*
 * Turns a downloaded ".ghostover" map file into a BDArenaGhostOverClipData. It reads the whole
 * file into memory, parses it as UTF-8 JSON and copies the fields into a new clip. Any failure
 * returns null instead of throwing.
 */
package com.calrolin.bdarenaconnector.ghostover.manager;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import android.content.Context;
import android.graphics.Rect;

import com.calrolin.bdarenaconnector.ghostover.BDArenaGhostOver;
import com.calrolin.bdarenaconnector.ghostover.data.BDArenaGhostOverCallToAction;
import com.calrolin.bdarenaconnector.ghostover.data.BDArenaGhostOverClipData;

/**
 * Reads a downloaded ".ghostover" map (JSON: fps, duration_ms, number_of_frames, frame_width,
 * frame_height, has_audio, call_to_actions[{action_id, start_time, end_time, x, y, width, height}]).
 */
public class BDArenaGhostOverParser {

	private static final String TAG = "ArenaGOParser";

	private final String gomapPath;
	private final String mediaFileName;

	public BDArenaGhostOverParser(Context context, String gomapPath, String mediaFileName) {
		this.gomapPath = gomapPath;
		this.mediaFileName = mediaFileName;
	}

	/** The clip, or null when the map is missing or malformed */
	public BDArenaGhostOverClipData parse() {
		try {
			File file = new File(gomapPath);
			byte[] bytes = new byte[(int) file.length()];
			FileInputStream in = new FileInputStream(file);
			try {
				int read = 0;
				// One read may return fewer bytes than asked, so the loop continues until the
				// buffer is full; a negative count means end of file.
				while (read < bytes.length) {
					int n = in.read(bytes, read, bytes.length - read);
					if (n < 0) break;
					read += n;
				}
			} finally {
				in.close();
			}
			JSONObject map = new JSONObject(new String(bytes, "UTF-8"));
			BDArenaGhostOverClipData clip = new BDArenaGhostOverClipData();
			clip.setMediaFileName(mediaFileName);
			// fps, duration_ms, number_of_frames, frame_width and frame_height are required, and a
			// missing or non-numeric value makes the getter throw, so parse returns null.
			// has_audio defaults to false.
			clip.setFps(map.getInt("fps"));
			clip.setDuration(map.getDouble("duration_ms"));
			clip.setNumberOfFrames(map.getInt("number_of_frames"));
			clip.setFrameWidth(map.getInt("frame_width"));
			clip.setFrameHeight(map.getInt("frame_height"));
			clip.setHasAudio(map.optBoolean("has_audio", false));
			JSONArray actions = map.optJSONArray("call_to_actions");
			// call_to_actions may be absent, which gives a clip with none. A single malformed
			// entry still discards the whole clip.
			for (int i = 0; actions != null && i < actions.length(); i++) {
				JSONObject a = actions.getJSONObject(i);
				int x = a.getInt("x");
				int y = a.getInt("y");
				// x, y, width and height become edges: x=10, y=20, width=100, height=50 gives
				// Rect(10, 20, 110, 70).
				clip.getCallToActions().add(new BDArenaGhostOverCallToAction(a.getString("action_id"),
						new Rect(x, y, x + a.getInt("width"), y + a.getInt("height")),
						a.getDouble("start_time"), a.getDouble("end_time")));
			}
			return clip;
		} catch (Exception e) {
			BDArenaGhostOver.log(TAG, "parse failed: " + e);
			return null;
		}
	}
}
