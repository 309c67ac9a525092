/*
 * Shows the app's achievements as one text row each. onCreateView builds the list, registers the
 * observer and asks the connector to load achievements; the observer's success callback then
 * replaces the rows. The observer is registered before the request so the result is not missed,
 * and it is removed in onDestroyView so later results do not reach a discarded adapter.
 */
package com.calrolin.bdarenaconnector.modules.achievements;

import java.util.ArrayList;
import java.util.List;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.calrolin.bdarenaconnector.BDArenaConnector;
import com.calrolin.bdarenaconnector.core.BDArenaAchievementsListener;
import com.calrolin.bdarenaconnector.core.BDArenaConnectorAdapter;
import com.calrolin.bdarenaconnector.data.BDArenaAchievementData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;

/**
 * Console tab: the app's achievements with the local player's progress.
 */
public class BDAchievementsFragment extends Fragment {

	/**
	 * Kept in a final field so the same instance is passed to both register and unregister.
	 */
	private final Observer observer = new Observer();
	private ArrayAdapter<String> adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView listView = new ListView(getActivity());
		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
		listView.setAdapter(adapter);
		BDArenaConnector.getInstance().registerEventsObserver(observer);
		BDArenaConnector.getInstance().getAchievementsConnector().loadAchievements();
		return listView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		BDArenaConnector.getInstance().unregisterEventsObserver(observer);
	}

	private class Observer extends BDArenaConnectorAdapter implements BDArenaAchievementsListener {
		public void arenaAchievementsLoadAchievementsSuccessfullyCompletedWithData(List<BDArenaAchievementData> list) {
			adapter.clear();
			// Each row is the title, two spaces and the rounded percent: 66.6 gives "Title  67%".
			for (BDArenaAchievementData data : list) adapter.add(data.getAchievementTitle() + "  " + Math.round(data.getPercentComplete()) + "%");
		}
		/**
		 * Failures and report results are ignored, so the list keeps its last rows.
		 */
		public void arenaAchievementsLoadAchievementsDidFailWithError(BDArenaError error) {}
		public void arenaAchievementsReportAchievementDidFailWithError(BDArenaError error) {}
		public void arenaAchievementsReportAchievementDidFailWithError(BDArenaError error, int achievementId) {}
		public void arenaAchievementsReportAchievementSuccessfullyCompletedWithData(BDArenaAchievementData achievement) {}
	}
}
