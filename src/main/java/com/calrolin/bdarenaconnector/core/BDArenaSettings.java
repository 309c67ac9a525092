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
	
	private static boolean RUN_IN_SANDBOX = true;
	private static boolean ENABLE_ARENA_GATE_CONSOLE_LOG = false;
	private static boolean ENABLE_ARENA_ADV_CONSOLE_LOG = false;
	private static boolean ENABLE_ARENA_CHAT_CONSOLE_LOG = false;
	private static boolean ENABLE_ARENA_PLAY_CONSOLE_LOG = false;
	private static boolean SHOW_NOTIFICATION_PANEL = true;
	
	protected static String getArenaGateHost() {
		return ArenaGateHost;
	}
	protected static int getArenaGatePort() {
		return ArenaGatePort;
	}
	protected static String getArenaAdvHost() {
		return ArenaAdvHost;
	}
	protected static int getArenaAdvPort() {
		return ArenaAdvPort;
	}
	public static String getArenaRestApiURL() {
		if (ArenaRestApiURL.endsWith("/")) {
			return ArenaRestApiURL + "/";
		} else {
			return ArenaRestApiURL;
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
		return ArenaLeaderboardHost;
	}
	protected static int getArenaLeaderboardsPort() {
		return ArenaLeaderboardPort;
	}
	public static String getArenaPushHost() {
		return ArenaPushHost;
	}
	public static int getArenaPushPort() {
		return ArenaPushPort;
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
		return PRIVACY_URL + (language.equalsIgnoreCase("en") ? language : "it");
	}
}
