/*
 * Holds the SDK's connection endpoints and process-wide switches. Each host and port getter
 * returns the built-in value unless the SERVER_SETTING system property is set. When it is set,
 * serverHost and serverPort derive every endpoint from that one value, reading it fresh on every
 * call. The mutable flags are plain static fields without synchronization; sandbox mode starts on,
 * console logging off and the notification panel shown.
 */
package com.calrolin.bdarenaconnector.core;

public class BDArenaSettings {
	
	private final static String ArenaGateHost = "gate.sdkvendor.example";
	private final static int ArenaGatePort = 1030;
	private final static String ArenaAdvHost = "adv.sdkvendor.example";
	private final static int ArenaAdvPort = 2030;
	private final static String ArenaLeaderboardHost = "leaderboards.sdkvendor.example";
	private final static int ArenaLeaderboardPort = 3030;
	private final static String ArenaPushHost = "push.sdkvendor.example";
	private final static int ArenaPushPort = 4030;
	private final static String ArenaRestApiURL = "https://api.sdkvendor.example/";
	private final static String PRIVACY_URL = "https://api.sdkvendor.example/privacy_contents/get_privacy.php?language=";
	
	/** The one setting that points the SDK at other servers (a stand-in): system property
	 *  "bdarena.server" = "host:port" puts the gate on port, adv on port+1, leaderboards on
	 *  port+2, push on port+3 and the REST API on http://host:port+4/. Unset, the real servers. */
	public final static String SERVER_SETTING = "bdarena.server";
	
	private static String serverHost(String realHost) {
		String server = System.getProperty(SERVER_SETTING);
		// Everything before the last colon is the host, so a value with several colons keeps all
		// but the final one in the host.
		return server == null ? realHost : server.substring(0, server.lastIndexOf(':'));
	}
	private static int serverPort(int offset, int realPort) {
		String server = System.getProperty(SERVER_SETTING);
		// Takes the digits after the last colon and adds offset: with the property set to
		// "box:9000", serverPort(3, …) returns 9003. The value must contain a colon followed by a
		// decimal port, or substring or parseInt throws.
		return server == null ? realPort : Integer.parseInt(server.substring(server.lastIndexOf(':') + 1)) + offset;
	}
	/** Host of a device's gate: <prefix>.gate host, or the setting's host */
	protected static String getArenaGateHostFor(String prefix) {
		// Without the property, the prefix and a dot go in front of the gate host. With it, the
		// prefix is ignored and every device uses the configured host.
		return System.getProperty(SERVER_SETTING) == null ? prefix + "." + ArenaGateHost : serverHost(ArenaGateHost);
	}
	
	/**
	 * Read by the ad connector to send environment "sandbox" instead of "live".
	 */
	private static boolean RUN_IN_SANDBOX = true;
	private static boolean ENABLE_ARENA_GATE_CONSOLE_LOG = false;
	private static boolean ENABLE_ARENA_ADV_CONSOLE_LOG = false;
	private static boolean ENABLE_ARENA_CHAT_CONSOLE_LOG = false;
	private static boolean ENABLE_ARENA_PLAY_CONSOLE_LOG = false;
	private static boolean SHOW_NOTIFICATION_PANEL = true;
	
	protected static String getArenaGateHost() {
		return serverHost(ArenaGateHost);
	}
	protected static int getArenaGatePort() {
		return serverPort(0, ArenaGatePort);
	}
	protected static String getArenaAdvHost() {
		return serverHost(ArenaAdvHost);
	}
	protected static int getArenaAdvPort() {
		return serverPort(1, ArenaAdvPort);
	}
	public static String getArenaRestApiURL() {
		// With the property set, the built-in URL is not used; the arguments "" and 0 are never
		// returned, because the property is present whenever this branch runs.
		String url = System.getProperty(SERVER_SETTING) == null ? ArenaRestApiURL : "http://" + serverHost("") + ":" + serverPort(4, 0) + "/";
		if (!url.endsWith("/")) {
			return url + "/";
		} else {
			return url;
		}
	}
	protected static boolean isRunInSandbox() {
		return RUN_IN_SANDBOX;
	}
	protected static void setRunInSandbox(boolean runInSandbox) {
		BDArenaSettings.RUN_IN_SANDBOX = runInSandbox;
	}
	public static boolean isEnabledArenaGateConsoleLog() {
		return BDArenaSettings.ENABLE_ARENA_GATE_CONSOLE_LOG;
	}
	public static void setEnabledArenaGateConsoleLog(
			boolean enableArenaGateConsoleLog) {
		BDArenaSettings.ENABLE_ARENA_GATE_CONSOLE_LOG = enableArenaGateConsoleLog;
	}
	public static boolean isEnabledArenaAdvConsoleLog() {
		return BDArenaSettings.ENABLE_ARENA_ADV_CONSOLE_LOG;
	}
	public static void setEnabledArenaAdvConsoleLog(
			boolean enableArenaAdvConsoleLog) {
		BDArenaSettings.ENABLE_ARENA_ADV_CONSOLE_LOG = enableArenaAdvConsoleLog;
	}
	public static boolean isEnabledArenaChatConsoleLog() {
		return BDArenaSettings.ENABLE_ARENA_CHAT_CONSOLE_LOG;
	}
	public static void setEnabledArenaChatConsoleLog(
			boolean enableArenaChatConsoleLog) {
		BDArenaSettings.ENABLE_ARENA_CHAT_CONSOLE_LOG = enableArenaChatConsoleLog;
	}
	public static boolean isEnabledArenaPlayConsoleLog() {
		return BDArenaSettings.ENABLE_ARENA_PLAY_CONSOLE_LOG;
	}
	public static void setEnabledArenaPlayConsoleLog(
			boolean enableArenaPlayConsoleLog) {
		BDArenaSettings.ENABLE_ARENA_PLAY_CONSOLE_LOG = enableArenaPlayConsoleLog;
	}
	protected static String getArenaLeaderboardsHost() {
		return serverHost(ArenaLeaderboardHost);
	}
	protected static int getArenaLeaderboardsPort() {
		return serverPort(2, ArenaLeaderboardPort);
	}
	public static String getArenaPushHost() {
		return serverHost(ArenaPushHost);
	}
	public static int getArenaPushPort() {
		return serverPort(3, ArenaPushPort);
	}
	
	/**
	 * Set visibility of notification panel when push notification is received.
	 * 
	 * @param showNotificationPanel Set false for not show panel.
	 */
	public static void setShowNotificationPanel(boolean showNotificationPanel) {
		BDArenaSettings.SHOW_NOTIFICATION_PANEL = showNotificationPanel;
	}
	/**
	 * @return true if notification panel is shown when push notification is received
	 */
	public static boolean showsNotificationPanel() {
		return SHOW_NOTIFICATION_PANEL;
	}
	
	/**
	 * Returns the url in the given language of the privacy web page.
	 * Note that at the moment only en and it are available.
	 * 
	 * @param language The language in which to retrive the privacy web page.
	 * 				In order to achive the english content web page, pass en, otherwise every other parameter
	 * 				cause the retrival of the italian content.
	 * 
	 * @return url of the privacy web page with the given language
	 */
	public static String getPrivacyURL(String language) {
		// Only "en", in any letter case, passes through unchanged; every other language becomes
		// "it". So "EN" appends EN and "de" appends it. A null language throws
		// NullPointerException.
		return PRIVACY_URL + (language.equalsIgnoreCase("en") ? language : "it");
	}
}
