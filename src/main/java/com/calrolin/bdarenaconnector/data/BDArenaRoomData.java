/*
 * Plain mutable record for one listed chat room: its name, its player count and a single parameter
 * string. numberOfPlayers starts at 0 and the strings start at null until set.
 */
package com.calrolin.bdarenaconnector.data;

/**
 * A chat room as listed by the chat daemon.
 */
public class BDArenaRoomData {

	private String name;
	private int numberOfPlayers;
	private String param;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public int getNumberOfPlayers() { return numberOfPlayers; }
	public void setNumberOfPlayers(int numberOfPlayers) { this.numberOfPlayers = numberOfPlayers; }
	public String getParam() { return param; }
	public void setParam(String param) { this.param = param; }
}
