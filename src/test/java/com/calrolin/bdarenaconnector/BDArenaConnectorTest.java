package com.calrolin.bdarenaconnector;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.calrolin.bdarenaconnector.core.BDArenaAchievementsListener;
import com.calrolin.bdarenaconnector.core.BDArenaChatConnectorListener;
import com.calrolin.bdarenaconnector.core.BDArenaConnectorCore;
import com.calrolin.bdarenaconnector.core.BDArenaConnectorListener;
import com.calrolin.bdarenaconnector.core.BDArenaLeaderboardsListener;
import com.calrolin.bdarenaconnector.core.BDArenaPlayConnectorListener;
import com.calrolin.bdarenaconnector.core.BDArenaPushListener;
import com.calrolin.bdarenaconnector.core.BDArenaSettings;
import com.calrolin.bdarenaconnector.data.BDArenaLeaderboardData;
import com.calrolin.bdarenaconnector.data.BDArenaScoreData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;
import com.calrolin.bdarenaconnector.modules.BDArenaConsoleActivity;
import com.calrolin.bdarenaconnector.modules.BDArenaConsoleController;
import com.calrolin.bdarenaconnector.modules.leaderboards.BDLeaderboardsFragment;
import com.calrolin.bdarenaconnector.utils.BDArenaFrequencyCapManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import example.sdkvendor.ArenaGameServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SDK as a game calls it, against the game-server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BDArenaConnectorTest {

    private static ArenaGameServer server;
    private final Map<String, Object[]> events = Collections.synchronizedMap(new HashMap<String, Object[]>());
    private BDArenaConnector arena;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ArenaGameServer.start();
        System.setProperty(BDArenaSettings.SERVER_SETTING, server.setting());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty(BDArenaSettings.SERVER_SETTING);
        server.stop();
    }

    @Before
    public void initialize() throws Exception {
        // a game process starts once: each test is a fresh start
        reset(BDArenaConnector.class);
        reset(BDArenaConnectorCore.class);
        arena = BDArenaConnector.initializeWithAppKey(RuntimeEnvironment.getApplication(), "game-key", true);
        observe();
    }

    /** An observer that records each event with its arguments */
    private void observe() {
        arena.registerEventsObserver((BDArenaConnectorListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {BDArenaConnectorListener.class, BDArenaLeaderboardsListener.class, BDArenaAchievementsListener.class, BDArenaPushListener.class,
                        BDArenaChatConnectorListener.class, BDArenaPlayConnectorListener.class},
                (proxy, method, args) -> method.getDeclaringClass() == Object.class ? (Object) (method.getName().equals("equals") ? proxy == args[0] : 0)
                        : events.put(method.getName(), args)));
    }

    @After
    public void release() {
        server.overloadGateOnce = false;
    }

    private static void reset(Class<?> singleton) throws Exception {
        Field field = singleton.getDeclaredField("mInstance");
        field.setAccessible(true);
        field.set(null, null);
    }

    private Object[] await(String event) throws InterruptedException {
        for (int i = 0; i < 500 && !events.containsKey(event); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("no " + event + " in " + events.keySet(), events.containsKey(event));
        return events.remove(event);
    }

    private void authenticate() throws InterruptedException {
        arena.requestAuth();
        await("arenaConnectorAuthReceivedForLocalPlayerWithData");
    }

    @Test
    public void authenticatesTheDeviceAndGreetsThePlayer() throws Exception {
        authenticate();
        assertTrue(arena.isLocalPlayerAuthenticated());
        assertFalse(arena.isLocalPlayerRegistered());
        assertTrue(arena.getLocalPlayerData().getNickname().startsWith("Player"));
        assertTrue(ShadowToast.getLatestToast() != null);
    }

    @Test
    public void reconnectsWhenTheGateIsOverloaded() throws Exception {
        server.overloadGateOnce = true;
        authenticate();
        assertTrue(arena.isLocalPlayerAuthenticated());
    }

    @Test
    public void logsInAndOut() throws Exception {
        server.addAccount("ann@mail.example", "secret1", "Ann");
        authenticate();
        arena.loginWithEmail("ann@mail.example", "wrong");
        assertEquals(403, ((BDArenaError) await("arenaConnectorLoginFailedForLocalPlayerWithError")[0]).getCode());
        arena.loginWithEmail("ANN@mail.example", "secret1");
        await("arenaConnectorLoginSuccessForLocalPlayerWithData");
        assertEquals("Ann", arena.getLocalPlayerData().getNickname());
        assertTrue(arena.isLocalPlayerRegistered());
        arena.logout();
        await("arenaConnectorLogoutSuccess");
    }

    @Test
    public void registersAndEditsTheProfile() throws Exception {
        authenticate();
        int auid = arena.getLocalPlayerData().getAuid();
        arena.registerLocalPlayerProfileWithEmail("bob@mail.example", "pass123", "Bob", 1990, true, null);
        await("arenaConnectorRegisterProfileSuccessForLocalPlayerWithData");
        assertEquals("pass123", server.account(auid).password);
        assertEquals("Bob", server.account(auid).nickname);
        // no new password: only the nickname changes
        arena.updateLocalPlayerProfileWithNickname("Bobby", null, null, 1990, true, null);
        await("arenaConnectorUpdateProfileSuccessForLocalPlayerWithData");
        assertEquals("Bobby", arena.getLocalPlayerData().getNickname());
        arena.getDataForPlayerWithAuid(auid);
        assertEquals(auid, ((com.calrolin.bdarenaconnector.data.BDArenaPlayerData) await("arenaConnectorGetPlayerInfoSuccessfullyCompletedWithData")[0]).getAuid());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void postsHighscoresToLeaderboards() throws Exception {
        authenticate();
        arena.getLeaderboardsConnector().getLeaderboards();
        List<BDArenaLeaderboardData> boards = (List<BDArenaLeaderboardData>) await("arenaLeaderboardsGetLeaderboardsSuccessfullyCompletedWithArray")[0];
        assertEquals("High scores", boards.get(0).getLeaderboardTitle());
        arena.getLeaderboardsConnector().setHighscore(50, 1);
        assertEquals(true, await("arenaLeaderboardsSetHighscoreSuccessfullyCompletedToLeaderboardWithId")[4]);
        assertTrue(server.lastParams.get("set_highscore").getString("hash").matches("\\d+:[0-9a-f]{32}"));
        arena.getLeaderboardsConnector().setHighscore(20, 1);
        assertEquals(false, await("arenaLeaderboardsSetHighscoreSuccessfullyCompletedToLeaderboardWithId")[4]);
        arena.getLeaderboardsConnector().getScoreForLeaderboardWithId(1, 0, 10);
        List<BDArenaScoreData> scores = (List<BDArenaScoreData>) await("arenaLeaderboardsGetScoreForLeaderboardWithIdSuccessfullyCompletedWithArray")[1];
        assertEquals(50, scores.get(0).getScore());
        arena.getLeaderboardsConnector().setScore(5, 99);
        assertEquals(404, ((BDArenaError) await("arenaLeaderboardsSetScoreToLeaderboardWithIdDidFailWithError")[1]).getCode());
    }

    @Test
    public void reportsAnAchievement() throws Exception {
        authenticate();
        arena.getAchievementsConnector().reportAchievement(7, 100f);
        await("arenaAchievementsReportAchievementSuccessfullyCompletedWithData");
        arena.getAchievementsConnector().loadAchievements();
        assertEquals(1, ((List<?>) await("arenaAchievementsLoadAchievementsSuccessfullyCompletedWithData")[0]).size());
    }

    @Test
    public void registersForPushAndChannels() throws Exception {
        authenticate();
        arena.getPushConnector().registerDeviceToken("device-token");
        assertEquals("device-token", await("arenaPushRegisterDeviceDidSucceed")[1]);
        arena.getPushConnector().subscribeToChannel("news");
        assertEquals(false, await("arenaPushSubscriptionToChannelDidSucceed")[2]);
        arena.getPushConnector().getSubscriptions();
        assertEquals(Arrays.asList("news"), await("arenaPushGetSubcriptionsDidSucceed")[1]);
    }

    @Test
    public void chatsInARoom() throws Exception {
        authenticate();
        arena.getChatConnector().connect();
        await("arenaChatConnectionEstabilished");
        assertEquals(0, arena.getChatConnector().joinRoom("lobby", true));
        assertEquals("lobby", await("arenaChatRoomJoined")[0]);
        arena.getChatConnector().sendMessageInRoom("hello", "lobby");
        assertEquals("lobby", await("arenaChatMessageSuccessfullySentInRoom")[0]);
        arena.getChatConnector().disconnect();
    }

    @Test
    public void joinsAPlayTable() throws Exception {
        authenticate();
        arena.getPlayConnector().connect();
        await("arenaPlayConnectionEstablished");
        arena.getPlayConnector().getTablesList();
        assertEquals(1, ((List<?>) await("arenaPlayTablesListReceived")[1]).size());
        arena.getPlayConnector().registerToTableWithId("t1");
        assertEquals("1", await("arenaPlayRegistrationToTableSuccessfullyCompleted")[2]);
        arena.getPlayConnector().disconnect();
    }

    @Test
    public void consoleShowsThePlayerAndTheLeaderboards() throws Exception {
        authenticate();
        BDArenaUISettings.setShowMeSection(true);
        BDArenaUISettings.setShowLeaderboardsSection(true);
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        BDArenaConsoleController.getInstance().initArenaConsole(game);
        Intent started = shadowOf(game).getNextStartedActivity();
        BDArenaConsoleActivity console = Robolectric.buildActivity(BDArenaConsoleActivity.class, started).setup().get();
        TextView name = console.findViewById(console.getResources().getIdentifier("nameTextView", "id", console.getPackageName()));
        assertEquals(arena.getLocalPlayerData().getNickname(), name.getText().toString());
        console.findViewById(console.getResources().getIdentifier("tab_item_right", "id", console.getPackageName())).performClick();
        await("arenaLeaderboardsGetLeaderboardsSuccessfullyCompletedWithArray");
        shadowOf(Looper.getMainLooper()).idle();
        BDLeaderboardsFragment tab = (BDLeaderboardsFragment) console.getSupportFragmentManager().getFragments().get(0);
        assertEquals(Arrays.asList("High scores"), tab.getShownLines());
    }

    @Test
    public void capsAdsPerDayAsTheGateSays() throws Exception {
        authenticate();
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(BDArenaFrequencyCapManager.canDisplayAdForItem(app, "DEFAULT"));
        BDArenaFrequencyCapManager.setDisplayConsumedForItem(app, "DEFAULT");
        BDArenaFrequencyCapManager.setDisplayConsumedForItem(app, "DEFAULT");
        assertFalse(BDArenaFrequencyCapManager.canDisplayAdForItem(app, "DEFAULT"));
    }

    @Test
    public void anInvalidAppKeyFailsAuthentication() throws Exception {
        reset(BDArenaConnector.class);
        reset(BDArenaConnectorCore.class);
        arena = BDArenaConnector.initializeWithAppKey(RuntimeEnvironment.getApplication(), "invalid", true);
        observe();
        arena.requestAuth();
        assertEquals(501, ((BDArenaError) await("arenaConnectorAuthFailedForLocalPlayerWithError")[0]).getCode());
    }

}
