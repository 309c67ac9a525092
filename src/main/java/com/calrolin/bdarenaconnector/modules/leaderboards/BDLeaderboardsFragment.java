/*
 * Two-level leaderboard browser in one list. onCreateView registers the observer and requests the
 * leaderboards, and the observer fills the rows with their titles. A tap on a title requests that
 * leaderboard's scores, which replace the rows. showingScores records which level is shown, and
 * leaderboards keeps the loaded entries in row order so a tapped position maps back to its id.
 */
package com.calrolin.bdarenaconnector.modules.leaderboards;

import java.util.ArrayList;
import java.util.List;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.calrolin.bdarenaconnector.BDArenaConnector;
import com.calrolin.bdarenaconnector.core.BDArenaConnectorAdapter;
import com.calrolin.bdarenaconnector.core.BDArenaLeaderboardsListener;
import com.calrolin.bdarenaconnector.data.BDArenaLeaderboardData;
import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.calrolin.bdarenaconnector.data.BDArenaScoreData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;

/**
 * Console tab: the app's leaderboards; tapping one lists its top scores.
 */
public class BDLeaderboardsFragment extends Fragment implements AdapterView.OnItemClickListener {

	private final Observer observer = new Observer();
	/**
	 * Matches the rows only while showingScores is false. After scores arrive, the rows show
	 * scores but this list still holds the leaderboards.
	 */
	private final List<BDArenaLeaderboardData> leaderboards = new ArrayList<BDArenaLeaderboardData>();
	private ArrayAdapter<String> adapter;
	/**
	 * Once true, taps do nothing until a new leaderboard list arrives, and in this class only the
	 * request in onCreateView brings one.
	 */
	private boolean showingScores = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView listView = new ListView(getActivity());
		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		BDArenaConnector.getInstance().registerEventsObserver(observer);
		BDArenaConnector.getInstance().getLeaderboardsConnector().getLeaderboards();
		return listView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		BDArenaConnector.getInstance().unregisterEventsObserver(observer);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The bound check ignores a tap on a row that has no matching entry in leaderboards.
		if (!showingScores && position < leaderboards.size()) {
			BDArenaConnector.getInstance().getLeaderboardsConnector().getScoreForLeaderboardWithId(leaderboards.get(position).getLeaderboardId(), 0, 50);
		}
	}

	/**
	 * Copies the current row strings into a new list. Call it only after onCreateView, because the
	 * adapter is created there.
	 */
	public List<String> getShownLines() {
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) lines.add(adapter.getItem(i));
		return lines;
	}

	private class Observer extends BDArenaConnectorAdapter implements BDArenaLeaderboardsListener {
		public void arenaLeaderboardsGetLeaderboardsSuccessfullyCompletedWithArray(List<BDArenaLeaderboardData> list) {
			// The entries are copied in, so later changes to the caller's list do not alter which
			// id a row maps to.
			leaderboards.clear();
			leaderboards.addAll(list);
			showingScores = false;
			adapter.clear();
			for (BDArenaLeaderboardData data : list) adapter.add(data.getLeaderboardTitle());
		}
		public void arenaLeaderboardsGetScoreForLeaderboardWithIdSuccessfullyCompletedWithArray(int leaderboardId, List<BDArenaScoreData> scores) {
			showingScores = true;
			adapter.clear();
			// Ranks come from list position: scores for A with 120 and B with 90 give "1. A  120"
			// and "2. B  90".
			for (int i = 0; i < scores.size(); i++) adapter.add((i + 1) + ". " + scores.get(i).getPlayerData().getNickname() + "  " + scores.get(i).getScore());
		}
		/**
		 * Failures leave the rows as they are. The remaining callbacks do nothing and exist only
		 * to satisfy the interface.
		 */
		public void arenaLeaderboardsGetLeaderboardsDidFailWithError(BDArenaError error) {}
		public void arenaLeaderboardsGetScoreForLeaderboardWithIdDidFailWithError(int leaderboardId, BDArenaError error) {}
		public void arenaLeaderboardsGetScoreForPlayerWithAuidDidFailWithError(int auid, int leaderboardId, BDArenaError error) {}
		public void arenaLeaderboardsGetScoreForPlayerWithAuidSuccessfullyCompleted(int auid, int score, int placement, BDArenaPlayerData player, int leaderboardId) {}
		public void arenaLeaderboardsPostScoreSuccessfullyCompletedToLeaderboardWithId(int leaderboardId) {}
		public void arenaLeaderboardsPostScoreSuccessfullyCompletedToLeaderboardWithId(int leaderboardId, int oldScore, int newScore, int placement) {}
		public void arenaLeaderboardsPostScoreToLeaderboardWithIdDidFailWithError(int leaderboardId, BDArenaError error) {}
		public void arenaLeaderboardsSetHighscoreSuccessfullyCompletedToLeaderboardWithId(int leaderboardId, int oldHighscore, int highscore, int placement, boolean didOverwrite) {}
		public void arenaLeaderboardsSetHighscoreToLeaderboardWithIdDidFailWithError(int leaderboardId, BDArenaError error) {}
		public void arenaLeaderboardsSetScoreSuccessfullyCompletedToLeaderboardWithId(int leaderboardId) {}
		public void arenaLeaderboardsSetScoreSuccessfullyCompletedToLeaderboardWithId(int leaderboardId, int score, int placement) {}
		public void arenaLeaderboardsSetScoreToLeaderboardWithIdDidFailWithError(int leaderboardId, BDArenaError error) {}
	}
}
