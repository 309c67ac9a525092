/*
 * Callbacks of the achievements module. The core's proxy calls each one on every observer that
 * implements this interface, inline on the main thread or posted to it.
 */
package com.calrolin.bdarenaconnector.core;

import com.calrolin.bdarenaconnector.data.BDArenaAchievementData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;
import java.util.List;

/**
 * Results of BDArenaAchievements, received by BDArenaConnectorCore.
 */
public interface BDArenaAchievementsListener {

	public void arenaAchievementsLoadAchievementsDidFailWithError(BDArenaError error);
	/**
	 * Every observer receives the same list instance, so one observer that changes it changes it
	 * for the rest.
	 */
	public void arenaAchievementsLoadAchievementsSuccessfullyCompletedWithData(List<BDArenaAchievementData> achievements);
	public void arenaAchievementsReportAchievementDidFailWithError(BDArenaError error);
	public void arenaAchievementsReportAchievementDidFailWithError(BDArenaError error, int achievementId);
	public void arenaAchievementsReportAchievementSuccessfullyCompletedWithData(BDArenaAchievementData achievement);
}
