/*
 * Plain mutable record for one play table, the element type of arenaPlayTablesListReceived. All
 * fields start at null, 0 or false until set.
 */
package com.calrolin.bdarenaconnector.data;

/**
 * A play table as listed by the play daemon.
 */
public class BDArenaTableData {

	/**
	 * Held as a String, not a number.
	 */
	private String tableID;
	private String symbolicName;
	private String referenceName;
	/**
	 * A single String that is not parsed here.
	 */
	private String params;
	/**
	 * Capacity and current count have independent setters, and nothing here ties registeredPlayers
	 * to maxPlayers.
	 */
	private int maxPlayers;
	private int registeredPlayers;
	private boolean alreadyRegistered;

	public String getTableID() { return tableID; }
	public void setTableID(String tableID) { this.tableID = tableID; }
	public String getSymbolicName() { return symbolicName; }
	public void setSymbolicName(String symbolicName) { this.symbolicName = symbolicName; }
	public String getReferenceName() { return referenceName; }
	public void setReferenceName(String referenceName) { this.referenceName = referenceName; }
	public String getParams() { return params; }
	public void setParams(String params) { this.params = params; }
	public int getMaxPlayers() { return maxPlayers; }
	public void setMaxPlayers(int maxPlayers) { this.maxPlayers = maxPlayers; }
	public int getRegisteredPlayers() { return registeredPlayers; }
	public void setRegisteredPlayers(int registeredPlayers) { this.registeredPlayers = registeredPlayers; }
	public boolean isAlreadyRegistered() { return alreadyRegistered; }
	public void setAlreadyRegistered(boolean alreadyRegistered) { this.alreadyRegistered = alreadyRegistered; }
}
