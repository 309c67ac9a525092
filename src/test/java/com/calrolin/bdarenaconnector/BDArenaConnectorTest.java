/*
 * Exercises the SDK's public API end to end against an ArenaGameServer that is started once per
 * class and that the SDK finds through a system property. Before each test the SDK's singletons
 * are cleared by reflection and the connector is initialised again. A dynamic proxy that
 * implements every listener interface records each callback's name and arguments in a synchronized
 * map. await pumps the main looper until a named event shows up, then removes it and returns its
 * arguments, so tests read callback arguments by position. Assertions also read what the server
 * stored (accounts, last request parameters, request order), and the ad tests drive the WebView,
 * VideoView and SurfaceView shadows by hand.
 */
package com.calrolin.bdarenaconnector;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.calrolin.bdarenaconnector.core.BDArenaAchievementsListener;
import com.calrolin.bdarenaconnector.core.BDArenaChatConnector;
import com.calrolin.bdarenaconnector.core.BDArenaChatConnectorListener;
import com.calrolin.bdarenaconnector.core.BDArenaConnectorCore;
import com.calrolin.bdarenaconnector.core.BDArenaConnectorListener;
import com.calrolin.bdarenaconnector.core.BDArenaLeaderboardsListener;
import com.calrolin.bdarenaconnector.core.BDArenaPlayConnector;
import com.calrolin.bdarenaconnector.core.BDArenaPlayConnectorListener;
import com.calrolin.bdarenaconnector.core.BDArenaPush;
import com.calrolin.bdarenaconnector.core.BDArenaPushListener;
import com.calrolin.bdarenaconnector.core.BDArenaSettings;
import com.calrolin.bdarenaconnector.data.BDArenaLeaderboardData;
import com.calrolin.bdarenaconnector.data.BDArenaMatchData;
import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.calrolin.bdarenaconnector.data.BDArenaPushData;
import com.calrolin.bdarenaconnector.data.BDArenaScoreData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;
import com.calrolin.bdarenaconnector.ghostover.player.BDArenaGhostOverPlayer;
import com.calrolin.bdarenaconnector.modules.BDArenaConsoleActivity;
import com.calrolin.bdarenaconnector.modules.BDArenaConsoleController;
import com.calrolin.bdarenaconnector.modules.leaderboards.BDLeaderboardsFragment;
import com.calrolin.bdarenaconnector.ui.dialog.BDListDialog;
import com.calrolin.bdarenaconnector.utils.BDArenaFrequencyCapManager;
import com.calrolin.bdarenaconnector.utils.BDUtils;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.peltevel.android.view.OISlinearAdView;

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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import example.sdkvendor.ArenaGameServer;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SDK as a game calls it, against the game-server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BDArenaConnectorTest {

    /**
     * Shared by all tests and started once; tests also read what it recorded and set what it
     * answers.
     */
    private static ArenaGameServer server;
    /**
     * Synchronized because callbacks may land on other threads while the test thread polls. It is
     * keyed by callback name, so an unread event is overwritten by a later one of the same name.
     */
    private final Map<String, Object[]> events = Collections.synchronizedMap(new HashMap<String, Object[]>());
    /**
     * Replaced in each setup, and also by secondDevice, which leaves it pointing at the second
     * player's connector.
     */
    private BDArenaConnector arena;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ArenaGameServer.start();
        // Must be set before any initializeWithAppKey call so that the SDK talks to this server.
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
        // Both singletons are cleared, so initializeWithAppKey below starts with no instance left
        // from an earlier test.
        reset(BDArenaConnectorCore.class);
        // This static flag outlives a test just as the singletons do, so it is cleared as well.
        BDArenaConsoleActivity.isRunning = false;
        // The server accepts this key; anInvalidAppKeyFailsAuthentication shows a key it refuses.
        arena = BDArenaConnector.initializeWithAppKey(RuntimeEnvironment.getApplication(), "game-key", true);
        observe();
    }

    /** An observer that records each event with its arguments */
    private void observe() {
        observe(events);
    }

    private void observe(Map<String, Object[]> events) {
        // Object's own methods are answered so the SDK can compare or hash the observer: equals by
        // identity, hashCode as 0. Any other call stores its arguments under its method name,
        // which is null for a callback without arguments, and await still finds that event.
        arena.registerEventsObserver((BDArenaConnectorListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {BDArenaConnectorListener.class, BDArenaLeaderboardsListener.class, BDArenaAchievementsListener.class, BDArenaPushListener.class,
                        BDArenaChatConnectorListener.class, BDArenaPlayConnectorListener.class},
                (proxy, method, args) -> method.getDeclaringClass() == Object.class ? (Object) (method.getName().equals("equals") ? proxy == args[0] : 0)
                        : events.put(method.getName(), args)));
    }

    @After
    public void release() {
        // The overload flag is one-shot; clearing it keeps a test that never reached the gate from
        // passing the flag on to the next test.
        server.overloadGateOnce = false;
    }

    /**
     * Sets the class's static mInstance to null and fails with NoSuchFieldException if the class
     * has no such field.
     */
    private static void reset(Class<?> singleton) throws Exception {
        Field field = singleton.getDeclaredField("mInstance");
        field.setAccessible(true);
        // A null receiver is how reflection sets a static field.
        field.set(null, null);
    }

    private Object[] await(String event) throws InterruptedException {
        return await(events, event);
    }

    /**
     * Serves both the main events map and the map of a second device.
     */
    private Object[] await(Map<String, Object[]> events, String event) throws InterruptedException {
        // At most 500 passes of 20 ms, about 10 s; idling runs the callbacks the SDK posted to the
        // main thread.
        for (int i = 0; i < 500 && !events.containsKey(event); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The message lists the events that did arrive, which shows a wrong name or an error
        // callback in their place.
        assertTrue("no " + event + " in " + events.keySet(), events.containsKey(event));
        // Removing the event lets a later await of the same name wait for a new one, as the two
        // highscore posts need.
        return events.remove(event);
    }

    private void authenticate() throws InterruptedException {
        arena.requestAuth();
        // Every test that needs a player starts here.
        await("arenaConnectorAuthReceivedForLocalPlayerWithData");
    }

    @Test
    public void authenticatesTheDeviceAndGreetsThePlayer() throws Exception {
        authenticate();
        assertTrue(arena.isLocalPlayerAuthenticated());
        // A fresh device gets an authenticated but unregistered player with a generated nickname.
        assertFalse(arena.isLocalPlayerRegistered());
        assertTrue(arena.getLocalPlayerData().getNickname().startsWith("Player"));
        // The greeting shows as a toast.
        assertTrue(ShadowToast.getLatestToast() != null);
    }

    @Test
    public void reconnectsWhenTheGateIsOverloaded() throws Exception {
        // The server refuses the first connection, so the test passes only if the SDK connects
        // again and authenticates.
        server.overloadGateOnce = true;
        authenticate();
        assertTrue(arena.isLocalPlayerAuthenticated());
    }

    @Test
    public void logsInAndOut() throws Exception {
        server.addAccount("ann@mail.example", "secret1", "Ann");
        authenticate();
        arena.loginWithEmail("ann@mail.example", "wrong");
        // A wrong password fails with code 409.
        assertEquals(409, ((BDArenaError) await("arenaConnectorLoginFailedForLocalPlayerWithError")[0]).getCode());
        // The e-mail is given here in different case and still logs in, so the server matches it
        // without regard to case.
        arena.loginWithEmail("ANN@mail.example", "secret1");
        await("arenaConnectorLoginSuccessForLocalPlayerWithData");
        assertEquals("Ann", arena.getLocalPlayerData().getNickname());
        // Once logged in, the player counts as registered.
        assertTrue(arena.isLocalPlayerRegistered());
        arena.logout();
        await("arenaConnectorLogoutSuccess");
    }

    @Test
    public void registersAndEditsTheProfile() throws Exception {
        authenticate();
        // The guest's auid, kept to find its account on the server afterwards.
        int auid = arena.getLocalPlayerData().getAuid();
        arena.registerLocalPlayerProfileWithEmail("bob@mail.example", "pass123", "Bob", 1990, true, null);
        await("arenaConnectorRegisterProfileSuccessForLocalPlayerWithData");
        // The account is read by the guest's auid, so registering fills in the existing player
        // rather than creating another.
        assertEquals("pass123", server.account(auid).password);
        assertEquals("Bob", server.account(auid).nickname);
        // no new password: only the nickname changes
        arena.updateLocalPlayerProfileWithNickname("Bobby", null, null, 1990, true, null);
        await("arenaConnectorUpdateProfileSuccessForLocalPlayerWithData");
        assertEquals("Bobby", arena.getLocalPlayerData().getNickname());
        // Reads the player back by auid; the callback's first argument is that player's data.
        arena.getDataForPlayerWithAuid(auid);
        assertEquals(auid, ((com.calrolin.bdarenaconnector.data.BDArenaPlayerData) await("arenaConnectorGetPlayerInfoSuccessfullyCompletedWithData")[0]).getAuid());
    }

    @Test
    public void refusalsCarryTheCodesTheConsoleReadsAndTheAvatarComesBack() throws Exception {
        server.addAccount("dee@mail.example", "secret2", "Dee");
        authenticate();
        // 404: "e-mail already in use", 406: "old password wrong" in the console's switches
        arena.registerLocalPlayerProfileWithEmail("dee@mail.example", "pass123", "Eve", 1990, true, null);
        // The e-mail belongs to the account added above, so this registration fails with 404.
        assertEquals(404, ((BDArenaError) await("arenaConnectorRegisterProfileFailedForLocalPlayerWithError")[0]).getCode());
        arena.registerLocalPlayerProfileWithEmail("eve@mail.example", "pass123", "Eve", 1990, true, null);
        await("arenaConnectorRegisterProfileSuccessForLocalPlayerWithData");
        // The old password given does not match the one just registered, so the change fails with
        // 406.
        arena.updateLocalPlayerProfileWithNickname("Eve", "new1234", "wrong", 1990, true, null);
        assertEquals(406, ((BDArenaError) await("arenaConnectorUpdateProfileFailedForLocalPlayerWithError")[0]).getCode());
        byte[] picture = {1, 2, 3};
        // Only the picture is new; the server stores its bytes and serves them at the thumbnail
        // URL.
        arena.updateLocalPlayerProfileWithNickname("Eve", null, null, 1990, true, picture);
        await("arenaConnectorUpdateProfileSuccessForLocalPlayerWithData");
        java.io.InputStream thumb = new java.net.URL(arena.getLocalPlayerData().getAvatarImageThumb()).openStream();
        // The stream holds exactly the three bytes: the fourth read returns -1 for end of stream.
        assertEquals(Arrays.asList(1, 2, 3, -1), Arrays.asList(thumb.read(), thumb.read(), thumb.read(), thumb.read()));
        thumb.close();
    }

    @Test
    public void getsPlayersByAnyList() throws Exception {
        authenticate();
        // A one-element list with the local player's auid yields a one-element array.
        arena.getDataForPlayersWithAuid(Arrays.asList(arena.getLocalPlayerData().getAuid()));
        assertEquals(1, ((List<?>) await("arenaConnectorGetPlayersInfoSuccessfullyCompletedWithArray")[0]).size());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void postsHighscoresToLeaderboards() throws Exception {
        authenticate();
        arena.getLeaderboardsConnector().getLeaderboards();
        List<BDArenaLeaderboardData> boards = (List<BDArenaLeaderboardData>) await("arenaLeaderboardsGetLeaderboardsSuccessfullyCompletedWithArray")[0];
        assertEquals("High scores", boards.get(0).getLeaderboardTitle());
        arena.getLeaderboardsConnector().setHighscore(50, 1);
        // The fifth argument is true for this first score on board 1.
        assertEquals(true, await("arenaLeaderboardsSetHighscoreSuccessfullyCompletedToLeaderboardWithId")[4]);
        // The server recorded the hash the SDK sent: digits, a colon, then 32 lowercase hex
        // digits.
        assertTrue(server.lastParams.get("set_highscore").getString("hash").matches("\\d+:[0-9a-f]{32}"));
        arena.getLeaderboardsConnector().setHighscore(20, 1);
        // A lower score on the same board comes back with false.
        assertEquals(false, await("arenaLeaderboardsSetHighscoreSuccessfullyCompletedToLeaderboardWithId")[4]);
        arena.getLeaderboardsConnector().getScoreForLeaderboardWithId(1, 0, 10);
        List<BDArenaScoreData> scores = (List<BDArenaScoreData>) await("arenaLeaderboardsGetScoreForLeaderboardWithIdSuccessfullyCompletedWithArray")[1];
        // The best score stays 50, because the lower 20 did not replace it.
        assertEquals(50, scores.get(0).getScore());
        arena.getLeaderboardsConnector().setScore(5, 99);
        // Board 99 is one the server does not have, so the post fails with 404.
        assertEquals(404, ((BDArenaError) await("arenaLeaderboardsSetScoreToLeaderboardWithIdDidFailWithError")[1]).getCode());
    }

    @Test
    public void reportsAnAchievement() throws Exception {
        authenticate();
        arena.getAchievementsConnector().reportAchievement(7, 100f);
        await("arenaAchievementsReportAchievementSuccessfullyCompletedWithData");
        arena.getAchievementsConnector().loadAchievements();
        // Loading then lists the one reported achievement.
        assertEquals(1, ((List<?>) await("arenaAchievementsLoadAchievementsSuccessfullyCompletedWithData")[0]).size());
    }

    @Test
    public void registersForPushAndChannels() throws Exception {
        authenticate();
        arena.getPushConnector().registerDeviceToken("device-token");
        // The second argument echoes the registered token.
        assertEquals("device-token", await("arenaPushRegisterDeviceDidSucceed")[1]);
        arena.getPushConnector().subscribeToChannel("news");
        assertEquals(false, await("arenaPushSubscriptionToChannelDidSucceed")[2]);
        arena.getPushConnector().getSubscriptions();
        // The server keeps the subscription, so the list holds the one channel.
        assertEquals(Arrays.asList("news"), await("arenaPushGetSubcriptionsDidSucceed")[1]);
    }

    @Test
    public void aPushToAnUnknownPlayerFails() throws Exception {
        authenticate();
        arena.getPushConnector().registerDeviceToken("device-token");
        await("arenaPushRegisterDeviceDidSucceed");
        BDArenaPushData push = new BDArenaPushData();
        push.setIdentifier("p1");
        push.setBody("Your turn");
        // No player on the server has auid 99999.
        arena.getPushConnector().sendPushToPlayer(push, 99999);
        Object[] failed = await("arenaPushSendPushToPlayerDidFail");
        // Arguments 1 to 3 are the push identifier, the target auid and the error, which here has
        // code 404.
        assertEquals(Arrays.asList("p1", 99999, 404), Arrays.asList(failed[1], failed[2], ((BDArenaError) failed[3]).getCode()));
    }

    @Test
    public void anOpenedPushIsMarkedOnlyOnceItsFeedbackIsDelivered() throws Exception {
        authenticate();
        // The server fails the next feedback request and then clears this flag, which the loop
        // below watches.
        server.failPushOnce = true;
        BDArenaPush.feedbackServicePushOpened(RuntimeEnvironment.getApplication(), "p2");
        // The SDK marks each push identifier in these preferences once its feedback is delivered;
        // mode 0 is MODE_PRIVATE.
        SharedPreferences sent = RuntimeEnvironment.getApplication().getSharedPreferences("BDArenaPushFeedback", 0);
        // Waits up to 5 s for the failed request; the mark must still be missing after it.
        for (int i = 0; i < 250 && server.failPushOnce; i++) Thread.sleep(20);
        assertFalse(sent.getBoolean("p2", false));
        // the next try, 3 s later, is delivered
        for (int i = 0; i < 500 && !sent.getBoolean("p2", false); i++) Thread.sleep(20);
        // The last two requests are both save_feedback: the failed try and the retry.
        assertEquals(Arrays.asList("save_feedback", "save_feedback"), server.requests.subList(server.requests.size() - 2, server.requests.size()));
        assertTrue(sent.getBoolean("p2", false));
    }

    @Test
    public void chatsInARoom() throws Exception {
        authenticate();
        arena.getChatConnector().connect();
        await("arenaChatConnectionEstabilished");
        // joinRoom answers 0 at once; the join itself arrives later as an event.
        assertEquals(0, arena.getChatConnector().joinRoom("lobby", true));
        assertEquals("lobby", await("arenaChatRoomJoined")[0]);
        arena.getChatConnector().sendMessageInRoom("hello", "lobby");
        assertEquals("lobby", await("arenaChatMessageSuccessfullySentInRoom")[0]);
        // Disconnecting keeps the chat connection from outliving the test.
        arena.getChatConnector().disconnect();
    }

    @Test
    public void joinsAPlayTable() throws Exception {
        authenticate();
        arena.getPlayConnector().connect();
        await("arenaPlayConnectionEstablished");
        arena.getPlayConnector().getTablesList();
        // The server offers a single table.
        assertEquals(1, ((List<?>) await("arenaPlayTablesListReceived")[1]).size());
        arena.getPlayConnector().registerToTableWithId("t1");
        assertEquals("t1", await("arenaPlayRegistrationToTableSuccessfullyCompleted")[1]);
        arena.getPlayConnector().disconnect();
    }

    /** The game starts on a second device (another device id, so another player); returns the events of its SDK */
    private Map<String, Object[]> secondDevice() throws Exception {
        // The first player's observer keeps writing to events; this map collects only the new
        // connector's callbacks.
        Map<String, Object[]> second = Collections.synchronizedMap(new HashMap<String, Object[]>());
        // Clearing the stored device data makes the SDK create a new device id; commit writes
        // synchronously, before the SDK reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("BDArenaDevice", 0).edit().clear().commit();
        reset(BDArenaConnector.class);
        reset(BDArenaConnectorCore.class);
        // Connectors fetched before this point stay alive with the first player, so a test can act
        // as both players.
        arena = BDArenaConnector.initializeWithAppKey(RuntimeEnvironment.getApplication(), "game-key", true);
        observe(second);
        arena.requestAuth();
        await(second, "arenaConnectorAuthReceivedForLocalPlayerWithData");
        return second;
    }

    @Test
    public void bobReceivesAnnsRoomAndPrivateMessages() throws Exception {
        authenticate();
        // Kept before secondDevice replaces arena, which from then on is the second player.
        int ann = arena.getLocalPlayerData().getAuid();
        BDArenaChatConnector annChat = arena.getChatConnector();
        annChat.connect();
        await("arenaChatConnectionEstabilished");
        annChat.joinRoom("tavern", false);
        await("arenaChatRoomJoined");
        Map<String, Object[]> bob = secondDevice();
        arena.getChatConnector().connect();
        await(bob, "arenaChatConnectionEstabilished");
        arena.getChatConnector().joinRoom("tavern", false);
        // The first player, still in the room, hears the second one join.
        assertEquals(arena.getLocalPlayerData().getAuid(), ((BDArenaPlayerData) await("arenaChatPlayerJoinedRoom")[0]).getAuid());
        annChat.sendMessageInRoom("hello tavern", "tavern");
        Object[] inRoom = await(bob, "arenaChatNewMessageReceivedInRoomFromPlayer");
        // The room message reaches the second player with its text, the room and the sender's
        // auid.
        assertEquals(Arrays.asList("hello tavern", "tavern", ann), Arrays.asList(inRoom[0], inRoom[1], ((BDArenaPlayerData) inRoom[2]).getAuid()));
        annChat.sendPrivateMessageToPlayer("hi Bob", arena.getLocalPlayerData().getAuid());
        Object[] inPrivate = await(bob, "arenaChatNewPrivateMessageReceivedFromPlayer");
        // The private message, sent to the second player's auid, arrives with its text and the
        // sender.
        assertEquals(Arrays.asList("hi Bob", ann), Arrays.asList(inPrivate[0], ((BDArenaPlayerData) inPrivate[1]).getAuid()));
        annChat.disconnect();
        arena.getChatConnector().disconnect();
    }

    @Test
    public void twoPlayersPlayAMatchAndAChallenge() throws Exception {
        authenticate();
        BDArenaPlayerData ann = arena.getLocalPlayerData();
        // The first player's play connector, kept before secondDevice replaces arena.
        BDArenaPlayConnector annPlay = arena.getPlayConnector();
        annPlay.connect();
        await("arenaPlayConnectionEstablished");
        annPlay.registerToTableWithId("t1");
        await("arenaPlayRegistrationToTableSuccessfullyCompleted");
        Map<String, Object[]> bob = secondDevice();
        BDArenaPlayConnector bobPlay = arena.getPlayConnector();
        bobPlay.connect();
        await(bob, "arenaPlayConnectionEstablished");
        bobPlay.registerToTableWithId("t1");
        // Registering a second player at the table starts a match; both sides report it with the
        // same id and with two players.
        BDArenaMatchData match = (BDArenaMatchData) await("arenaPlayMatchDidStart")[1];
        assertEquals(match.getMatchID(), ((BDArenaMatchData) await(bob, "arenaPlayMatchDidStart")[1]).getMatchID());
        assertEquals(2, match.getPlayers().size());
        annPlay.sendMessageToAllPlayersInMatch("e2e4", match.getMatchID());
        assertEquals("e2e4", await(bob, "arenaPlayNewMessageReceivedInMatch")[1]);
        // The reply is addressed to the first player by auid and arrives in the main events map.
        bobPlay.sendMessageToPlayerInMatch("e7e5", ann.getAuid(), match.getMatchID());
        assertEquals("e7e5", await("arenaPlayNewMessageReceivedInMatch")[1]);
        // Bob challenges Ann; she accepts and he starts it
        bobPlay.createChallenge("rematch", null, Arrays.asList(ann));
        // The third argument of the invitation is the challenge id that both players then use.
        String challenge = (String) await("arenaPlayChallengeInvitationReceivedFromPlayer")[2];
        annPlay.acceptInvitationToChallengeWithId(challenge);
        assertEquals(ann.getAuid(), await(bob, "arenaPlayInvitationToChallengeAcceptedByPlayer")[2]);
        bobPlay.startChallengeWithId(challenge);
        // Once it is started, both players are told the challenge is ready.
        assertEquals(challenge, await("arenaPlayReadyToStartChallenge")[1]);
        assertEquals(challenge, await(bob, "arenaPlayReadyToStartChallenge")[1]);
        annPlay.disconnect();
        bobPlay.disconnect();
    }

    /** The game opens the console */
    private static BDArenaConsoleActivity openConsole() {
        // A bare activity plays the game; the console is started from it as an intent, which
        // Robolectric records and the next line builds.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        BDArenaConsoleController.getInstance().initArenaConsole(game);
        return Robolectric.buildActivity(BDArenaConsoleActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
    }

    private static View find(Activity console, String id) {
        // Ids are looked up by resource name; an unknown name gives id 0 and then a null view.
        return console.findViewById(console.getResources().getIdentifier(id, "id", console.getPackageName()));
    }

    /** The player taps an item of the list dialog with this tag */
    private static void pick(BDArenaConsoleActivity console, String tag, int position) {
        // Idling first lets the dialog fragment's transaction commit, so findFragmentByTag finds
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        BDListDialog dialog = (BDListDialog) console.getSupportFragmentManager().findFragmentByTag(tag);
        ListView list = dialog.getDialog().findViewById(console.getResources().getIdentifier("listView", "id", console.getPackageName()));
        // No item view is passed, and the position doubles as the item id.
        list.performItemClick(null, position, position);
        // Idling afterwards lets the click's posted work, such as opening the next dialog, run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void registersThroughTheConsoleForm() throws Exception {
        authenticate();
        int auid = arena.getLocalPlayerData().getAuid();
        BDArenaUISettings.setShowMeSection(true);
        BDArenaConsoleActivity console = openConsole();
        find(console, "register_button").performClick();
        // Lets the form switch in and its delayed work finish before the fields are filled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((EditText) find(console, "emailEditText")).setText("cy@mail.example");
        ((EditText) find(console, "nicknameEditText")).setText("Cy");
        ((EditText) find(console, "passwordEditText")).setText("secret7");
        ((EditText) find(console, "retypePasswordEditText")).setText("secret7");
        find(console, "genderButton").performClick();
        // Position 1 of the gender list ends up as male false in the stored account.
        pick(console, "DIALOG_GENDER", 1);
        find(console, "ageButton").performClick();
        pick(console, "DIALOG_AGE_RANGE", 1);
        // Age range 1 opens an age list whose first entry gives a birth year 15 years before the
        // current one, as asserted below.
        pick(console, "DIALOG_AGE", 0);
        // The right button submits the form, and the privacy policy dialog follows.
        console.getRightBTN().performClick();
        // the privacy policy is accepted
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("arenaConnectorRegisterProfileSuccessForLocalPlayerWithData");
        ArenaGameServer.Account account = server.account(auid);
        // Everything entered reaches the server, including the password and the birth year derived
        // from the picks.
        assertEquals(Arrays.asList("cy@mail.example", "Cy", "secret7", false, BDUtils.getYear() - 15),
                Arrays.asList(account.email, account.nickname, account.password, account.male, account.dateOfBirth));
    }

    @Test
    public void consoleShowsThePlayerAndTheLeaderboards() throws Exception {
        authenticate();
        BDArenaUISettings.setShowMeSection(true);
        BDArenaUISettings.setShowLeaderboardsSection(true);
        BDArenaConsoleActivity console = openConsole();
        // The Me section shows the authenticated player's nickname.
        assertEquals(arena.getLocalPlayerData().getNickname(), ((TextView) find(console, "nameTextView")).getText().toString());
        // Switching to the right tab makes the console request the leaderboards, which is the
        // event awaited next.
        find(console, "tab_item_right").performClick();
        await("arenaLeaderboardsGetLeaderboardsSuccessfullyCompletedWithArray");
        shadowOf(Looper.getMainLooper()).idle();
        // The leaderboards tab is the first fragment the console's manager holds.
        BDLeaderboardsFragment tab = (BDLeaderboardsFragment) console.getSupportFragmentManager().getFragments().get(0);
        assertEquals(Arrays.asList("High scores"), tab.getShownLines());
    }

    @Test
    public void capsAdsPerDayAsTheGateSays() throws Exception {
        authenticate();
        Application app = RuntimeEnvironment.getApplication();
        // Before any display the DEFAULT item may show an ad; after two consumed displays it may
        // not, under the cap the server gave.
        assertTrue(BDArenaFrequencyCapManager.canDisplayAdForItem(app, "DEFAULT"));
        BDArenaFrequencyCapManager.setDisplayConsumedForItem(app, "DEFAULT");
        BDArenaFrequencyCapManager.setDisplayConsumedForItem(app, "DEFAULT");
        assertFalse(BDArenaFrequencyCapManager.canDisplayAdForItem(app, "DEFAULT"));
    }

    /** The web view of a banner layout, once the SDK has put the ad's HTML in it and the page has loaded */
    private WebView loadedAd(LinearLayout banner, String html) throws InterruptedException {
        // The SDK puts the ad's WebView first in the banner layout.
        WebView ad = (WebView) banner.getChildAt(0);
        // Polls up to 5 s for the SDK to hand the HTML to the WebView.
        for (int i = 0; i < 250 && shadowOf(ad).getLastLoadDataWithBaseURL() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Only containment is checked, so markup around the creative does not matter.
        assertTrue(shadowOf(ad).getLastLoadDataWithBaseURL().data.contains(html));
        // Robolectric's WebView loads no page, so the load is finished by hand.
        shadowOf(ad).getWebViewClient().onPageFinished(ad, null);
        return ad;
    }

    @Test
    public void showsABannerAndOpensItsLandingPage() throws Exception {
        authenticate();
        // The server answers banner requests with this creative.
        server.ads.put("banner", "<a href='http://ad.example/'>Play more</a>");
        arena.advRequestBannerWithFormat(1);
        LinearLayout banner = arena.advGetBannerViewForAdFormat(1);
        // The WebView comes back only after the HTML check and the finished page.
        WebView ad = loadedAd(banner, "Play more");
        assertEquals(banner, await("arenaAdvConnectorDidReceiveAdForBannerView")[0]);
        // A tap on the ad's link reaches the SDK through shouldOverrideUrlLoading; the SDK then
        // starts an activity that carries the link as its url extra.
        shadowOf(ad).getWebViewClient().shouldOverrideUrlLoading(ad, "http://ad.example/");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://ad.example/", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void showsAFullscreenBanner() throws Exception {
        authenticate();
        server.ads.put("fullscreen_image", "<img src='http://ad.example/a.png'>");
        arena.advRequestSmartphoneFullscreenBanner();
        loadedAd(arena.advGetFullscreenSmartphoneBannerView(), "a.png");
        assertEquals(arena.advGetFullscreenSmartphoneBannerView(), await("arenaAdvConnectorDidReceiveAdForFullscreenBannerView")[0]);
    }

    /** Requests a clip with these tags, plays it when ready and to its end (the media player prepares and completes it); returns the video view that played it */
    private VideoView playClip(String tags) throws InterruptedException {
        // The server answers a clip request with this tag list.
        server.ads.put("clip", tags);
        RelativeLayout clip = new RelativeLayout(RuntimeEnvironment.getApplication());
        arena.advRequestAdClipInView(RuntimeEnvironment.getApplication(), clip);
        VideoView video = null;
        // Loops until a found video view reports START, for at most 250 passes of 20 ms.
        for (int i = 0; i < 250 && (video == null || shadowOf(video).getCurrentVideoState() != ShadowVideoView.START); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            if (events.containsKey("arenaAdvConnectorClipReadyToPlay")) {
                // await removes the event, so the clip is played once for each ready event.
                assertEquals(clip, await("arenaAdvConnectorClipReadyToPlay")[0]);
                arena.advPlayAdClipInView(clip);
            }
            // Once the clip's video view exists, its prepared callback is fired by hand, which
            // lets playback start.
            if (video == null && (video = findVideo(clip)) != null) shadowOf(video).getOnPreparedListener().onPrepared(null);
        }
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        // Completion is fired by hand as well; the finish event's second argument is 1.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals(1, await("arenaAdvConnectorClipDidFinishPlayback")[1]);
        return video;
    }

    /** The video view in the clip's container that has a clip to play */
    private static VideoView findVideo(ViewGroup group) {
        // Depth-first: a child's subtree is searched before the child itself.
        for (int c = 0; c < group.getChildCount(); c++) {
            View child = group.getChildAt(c);
            VideoView found = child instanceof ViewGroup ? findVideo((ViewGroup) child) : null;
            // Only a VideoView with a URI or path set counts, so a VideoView without a clip is
            // passed over.
            if (found == null && child instanceof VideoView && (shadowOf((VideoView) child).getVideoURIString() != null || shadowOf((VideoView) child).getVideoPath() != null)) {
                found = (VideoView) child;
            }
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void playsVastClipsWithBothPlayers() throws Exception {
        final MockWebServer vast = new MockWebServer();
        vast.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // empty.xml gets a VAST document without ads; any other path gets one inline ad
                // with a single mp4 media file served by this server.
                return new MockResponse().setBody(request.getPath().equals("/empty.xml") ? "<VAST version=\"2.0\"></VAST>"
                        : "<VAST version=\"2.0\"><Ad id=\"1\"><InLine><AdSystem>x</AdSystem><AdTitle>x</AdTitle><Creatives><Creative><Linear><Duration>00:00:10</Duration>"
                        + "<MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\">" + vast.url("/clip.mp4")
                        + "</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>");
            }
        });
        // Tag template: the first %s is the VAST path and the second is the player name.
        String tag = "{\"vast_url\":\"" + vast.url("/") + "%s\",\"video_player\":\"%s\"}";
        authenticate();
        // A single tag, played by the smartclip player.
        VideoView ois = playClip("[" + String.format(tag, "clip.xml", "smartclip") + "]");
        // the first player finds no ad: the internal player plays the next tag
        VideoView internal = playClip("[" + String.format(tag, "empty.xml", "smartclip") + "," + String.format(tag, "clip.xml", "internal") + "]");
        // The smartclip player plays through an OISlinearAdView set by path; the internal player
        // is a plain VideoView set by URI.
        assertTrue(ois instanceof OISlinearAdView);
        assertEquals(vast.url("/clip.mp4").toString(), shadowOf(ois).getVideoPath());
        assertEquals(VideoView.class, internal.getClass());
        assertEquals(vast.url("/clip.mp4").toString(), shadowOf(internal).getVideoURIString());
        // Request order: the first run's clip XML, then the empty VAST and the fallback tag's XML
        // of the second run.
        assertEquals(Arrays.asList("/clip.xml", "/empty.xml", "/clip.xml"), Arrays.asList(vast.takeRequest().getPath(), vast.takeRequest().getPath(), vast.takeRequest().getPath()));
        vast.shutdown();
    }

    @Test
    public void aClipForASlotTheGateDoesNotCapAnswersItsView() throws Exception {
        authenticate();
        // With no clip entry the server has no clip to give.
        server.ads.remove("clip");
        com.calrolin.bdarenaconnector.data.BDArenaAdClipConfigData config = new com.calrolin.bdarenaconnector.data.BDArenaAdClipConfigData();
        // A slot name the server gives no cap for.
        config.setFrequencyCapSlotIdentifier("LEVEL_END");
        RelativeLayout clip = new RelativeLayout(RuntimeEnvironment.getApplication());
        arena.advRequestAdClipInView(RuntimeEnvironment.getApplication(), clip, config);
        // the ad server has no clip: the game hears it for the view it asked for
        assertEquals(clip, await("arenaAdvConnectorClipDidFailToReceiveAd")[0]);
    }

    @Test
    public void playsAGhostOverOverTheGame() throws Exception {
        final MockWebServer media = new MockWebServer();
        media.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // go.json points the portrait media file at g1.ghostover, whose header declares 10
                // frames of 320×480 at 20 fps, 500 ms in all; any other path gets 404.
                return request.getPath().equals("/go.json") ? new MockResponse().setBody("{\"media_files\":{\"portrait\":{\"unique_media_file_name\":\"g1.ghostover\",\"url\":\"" + media.url("/g1.ghostover") + "\"}}}")
                        : request.getPath().equals("/g1.ghostover") ? new MockResponse().setBody("{\"fps\":20,\"duration_ms\":500,\"number_of_frames\":10,\"frame_width\":320,\"frame_height\":480}")
                        : new MockResponse().setResponseCode(404);
            }
        });
        authenticate();
        server.ads.put("ghostover", "[{\"vast_url\":\"" + media.url("/go.json") + "\"}]");
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        arena.advRequestGhostOverAd(game);
        // the overlay goes over the game's window, where its surface comes up
        SurfaceView overlay = null;
        for (int i = 0; i < 250 && overlay == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            // The overlay is added to the game's window manager, so the loop finds it among the
            // views that manager holds.
            for (View view : ((ShadowWindowManagerImpl) Shadow.extract(game.getWindowManager())).getViews()) {
                if (view instanceof BDArenaGhostOverPlayer) overlay = (SurfaceView) view;
            }
        }
        // Robolectric's fake surface holder does not create the surface by itself, so creation and
        // the 320×480 size change are sent to the SDK's callbacks by hand.
        for (SurfaceHolder.Callback callback : shadowOf(overlay).getFakeSurfaceHolder().getCallbacks()) callback.surfaceCreated(overlay.getHolder());
        shadowOf(overlay).getFakeSurfaceHolder().emitSurfaceChanged(0, 320, 480);
        await("arenaAdvConnectorGhostOverReadyToPlay");
        // Play is called only after the ready event.
        arena.advPlayGhostOverAd();
        // Robolectric's surface gives the render thread no canvas: the frames are drawn here
        Canvas frame = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
        // Eleven draws, with i from 0 to 10, one more than the ten frames the header declares.
        for (int i = 0; i <= 10; i++) overlay.draw(frame);
        // The start event carries the 500 ms duration from the header.
        assertEquals(500L, await("arenaAdvConnectorGhostOverDidStartPlaybackAd")[0]);
        await("arenaAdvConnectorGhostOverDidReachCompletion");
        media.shutdown();
    }

    /** Ad Manager's request through the adapter that it loads by class name; its callbacks go to events */
    private CustomEventInterstitial requestInterstitial() throws Exception {
        // Created by class name, which needs a public no-argument constructor.
        CustomEventInterstitial adapter = (CustomEventInterstitial) Class.forName("com.calrolin.bdarenaconnector.adapters.BDArenaAdManagerInterstitialAdapter").newInstance();
        // An empty server parameter, with no ad request or extras; the listener proxy records
        // callbacks in the same events map as the SDK observer.
        adapter.requestInterstitialAd(RuntimeEnvironment.getApplication(), (CustomEventInterstitialListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {CustomEventInterstitialListener.class}, (proxy, method, args) -> events.put(method.getName(), args)), "", null, null);
        return adapter;
    }

    @Test
    public void googleAdsLoadsTheInterstitialAdapterByClassName() throws Exception {
        authenticate();
        // An interstitial entry with a tag URL.
        server.ads.put("interstitial", "[{\"tag_url\":\"/1234/arena_interstitial\"}]");
        CustomEventInterstitial adapter = requestInterstitial();
        // the Ad Manager stand-in never fills
        assertEquals(3, await("onAdFailedToLoad")[0]);
        // The SDK asked the server for an ad of type interstitial.
        assertEquals("interstitial", server.lastParams.get("get_ad").getString("ad_type"));
        adapter.onDestroy();
    }

    @Test
    public void anInterstitialListWithoutATagIsReportedAsNoAd() throws Exception {
        authenticate();
        // This entry has no tag_url.
        server.ads.put("interstitial", "[{\"name\":\"house ad\"}]");
        CustomEventInterstitial adapter = requestInterstitial();
        // The SDK observer gets error 801, and the adapter listener still gets failure code 3.
        assertEquals(801, ((BDArenaError) await("arenaAdvConnectorInterstitialDidFailToReceiveAd")[0]).getCode());
        assertEquals(3, await("onAdFailedToLoad")[0]);
        adapter.onDestroy();
    }

    @Test
    public void anInvalidAppKeyFailsAuthentication() throws Exception {
        // Replaces the setup from @Before with a key the server refuses; authentication then fails
        // with code 501.
        reset(BDArenaConnector.class);
        reset(BDArenaConnectorCore.class);
        arena = BDArenaConnector.initializeWithAppKey(RuntimeEnvironment.getApplication(), "invalid", true);
        observe();
        arena.requestAuth();
        assertEquals(501, ((BDArenaError) await("arenaConnectorAuthFailedForLocalPlayerWithError")[0]).getCode());
    }

}
