package com.calrolin.bdarenaconnector.data;

import java.util.List;

/**
 * Holder for match details with no parsing or validation. Every field keeps its Java default, 0 or
 * null, until it is set.
 */
public class BDArenaMatchData {

    private int matchID;
    private int maxPlayers;
    private String params;
    private List<BDArenaPlayerData> players;
    private String tableID;
    private String tableName;

    /**
     * Returns the identifier of the match
     *
     * @return Returns the identifier of the match
     */
    public int getMatchID() {
        return matchID;
    }

    /**
     * Returns the maximum number of players allowed in the same match
     *
     * @return Returns the maximum number of players allowed in the same match
     */
    public int getMaxPlayers() {
        return maxPlayers;
    }

    /**
     * Returns some parameters linked to the match
     *
     * @return Returns some parameters linked to the match
     */
    public String getParams() {
        return params;
    }

    /**
     * Returns the list of the players involved in the match
     *
     * @return Returns the list of the players involved in the match
     */
    public List<BDArenaPlayerData> getPlayers() {
        // Returns the stored list itself, so changes the caller makes are seen here too.
        return players;
    }

    /**
     * Returns the match table ID
     * @return Returns the match table ID
     */
    public String getTableID() {
        return tableID;
    }

    /**
     * Returns the match table reference name
     * @return Returns the match table reference name
     */
    public String getTableReferenceName() {
        // Backed by the tableName field.
        return tableName;
    }

    /**
     * Sets the identifier of the match
     *
     * @param matchID Match identifier
     */
    public void setMatchID(final int matchID) {
        this.matchID = matchID;
    }

    /**
     * Sets the maximum number of players allowed in the same match
     *
     * @param players Maximum number of players allowed in the same match
     */
    public void setMaxPlayers(final int players) {
        // Despite its name, the parameter is the maximum player count, not a list.
        this.maxPlayers = players;
    }

    /**
     * Sets some parameters linked to the match
     *
     * @param params Some parameters linked to the match
     */
    public void setParams(final String params) {
        this.params = params;
    }

    /**
     * Sets some player data of the participants
     *
     * @param players Some player data of the participants
     */
    public void setPlayers(final List<BDArenaPlayerData> players) {
        // Keeps the caller's list reference rather than a copy.
        this.players = players;
    }

    /**
     * Sets the match table ID
     *
     * @param tableID Match table ID
     */
    public void setTableID(final String tableID) {
        this.tableID = tableID;
    }

    /**
     * Sets the match table reference name
     *
     * @param tableName Match table reference name
     */
    public void setTableReferenceName(final String tableName) {
        this.tableName = tableName;
    }
}
