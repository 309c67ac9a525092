package com.calrolin.bdarenaconnector.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One score on a leaderboard, together with the player who owns it.
 */
public class BDArenaScoreData {

    /**
     * The leaderboard identifier
     */
    private int leaderboardId;

    /**
     * The score
     */
    private int score;

    /**
     * The score owner
     */
    private BDArenaPlayerData playerData;

    /**
     * @brief Init score object with JSONObject
     *
     * @param response JSON object holding the score fields
     */
    public static BDArenaScoreData initWithParams(JSONObject response) throws JSONException {
        // id, score and player_data are all required, and a missing key throws JSONException.
        BDArenaScoreData scoreData = new BDArenaScoreData();

        // In this response, "id" is the leaderboard identifier.
        scoreData.setLeaderboardId(response.getInt("id"));
        scoreData.setScore(response.getInt("score"));

        JSONObject pd = response.getJSONObject("player_data");

        // initWith64 returns null when the player object lacks a valid nickname or auid.
        // playerData can therefore be null even when the score itself parses.
        scoreData.setPlayerData(BDArenaPlayerData.initWith64(pd));

        return scoreData;
    }

    /**
     * Returns the identifier associated with the leaderboard
     *
     * @return Returns the identifier associated with the leaderboard
     */
    public int getLeaderboardId() {
        return leaderboardId;
    }

    /**
     * Returns the informations account of the player associated with the score.
     *
     * @return Returns the informations account of the player associated with the score.
     */
    public BDArenaPlayerData getPlayerData() {
        return playerData;
    }

    /**
     * Returns the score stored
     *
     * @return Returns the score stored
     */
    public int getScore() {
        return score;
    }

    /**
     * Sets the identifier associated with the leaderboard
     *
     * @param leaderboardId Leaderboard identifier
     */
    public void setLeaderboardId(final int leaderboardId) {
        this.leaderboardId = leaderboardId;
    }

    /**
     * Sets the informations account of the player associated with the score.
     *
     * @param playerData Player data
     */
    public void setPlayerData(final BDArenaPlayerData playerData) {
        this.playerData = playerData;
    }

    /**
     * Sets the score stored
     *
     * @param score Score
     */
    public void setScore(final int score) {
        this.score = score;
    }
}
