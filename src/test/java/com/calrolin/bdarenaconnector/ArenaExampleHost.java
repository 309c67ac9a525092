/*
 * Drives one end-to-end run of the SDK under Robolectric and writes what it produces. The test
 * starts an ArenaGameServer and points the SDK at it through a system property, which must be set
 * before initializeWithAppKey. It then authenticates, opens the console from a plain activity and
 * records the console's view tree and a rendered image. Last, the interstitial adapter is created
 * reflectively and called with a proxy listener that turns its first callback into text. idleUntil
 * is the shared wait: it pumps the main looper between short sleeps, so posted tasks and
 * background replies both move on.
 */
package com.calrolin.bdarenaconnector;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrolin.bdarenaconnector.core.BDArenaSettings;
import com.calrolin.bdarenaconnector.modules.BDArenaConsoleActivity;
import com.calrolin.bdarenaconnector.modules.BDArenaConsoleController;
import com.mopub.mobileads.CustomEventInterstitial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import example.sdkvendor.ArenaGameServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Example host of the Arena SDK, as a game uses it: initialises the SDK against the game-server
 * stand-in, opens its console and loads the MoPub adapter by class name, as MoPub does. Writes what
 * the console shows (view tree with texts, console.png) and the adapter's answer under
 * target/arena-example/. Run: mvn -q test -Dtest=ArenaExampleHost
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArenaExampleHost {

    @Test
    public void run() throws Exception {
        // the build folder (target/, or -DbuildDir): the parent of test-classes/
        File out = new File(new File(getClass().getClassLoader().getResource("robolectric.properties").toURI()).getParentFile().getParentFile(), "arena-example");
        // An existing folder is kept, and the files written below replace earlier ones.
        out.mkdirs();
        ArenaGameServer server = ArenaGameServer.start();
        // Cleared in the finally block, so the setting does not outlive this run in the same JVM.
        System.setProperty(BDArenaSettings.SERVER_SETTING, server.setting());
        try (PrintWriter report = new PrintWriter(new File(out, "console.txt"), "UTF-8")) {
            BDArenaConnector arena = BDArenaConnector.initializeWithAppKey(RuntimeEnvironment.getApplication(), "example-game", true);
            arena.requestAuth();
            // Waits at most about 5 s; idleUntil does not fail on a timeout, so the next line
            // reads the player data whatever the outcome.
            idleUntil(arena::isLocalPlayerAuthenticated);
            report.println("player: " + arena.getLocalPlayerData().getNickname() + " (auid " + arena.getLocalPlayerData().getAuid() + ")");

            BDArenaUISettings.setShowMeSection(true);
            BDArenaUISettings.setShowLeaderboardsSection(true);
            BDArenaUISettings.setShowAchievementsSection(true);
            Activity game = Robolectric.buildActivity(Activity.class).setup().get();
            BDArenaConsoleController.getInstance().initArenaConsole(game);
            // Robolectric records the intent that initArenaConsole starts instead of launching it;
            // building the console from that intent and calling setup runs its create, start and
            // resume.
            BDArenaConsoleActivity console = Robolectric.buildActivity(BDArenaConsoleActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            View root = console.getWindow().getDecorView();
            report.println("console:");
            dump(root, "  ", report);
            // Bitmap.createBitmap rejects a zero width or height, so a window that was never
            // measured still gets a 1×1 image.
            Bitmap png = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            // In native graphics mode this draw produces real pixels for console.png.
            root.draw(new Canvas(png));
            try (FileOutputStream file = new FileOutputStream(new File(out, "console.png"))) {
                png.compress(Bitmap.CompressFormat.PNG, 100, file);
            }

            // MoPub mediation: the class name comes from MoPub's server; MoPub calls the adapter
            final StringBuilder answer = new StringBuilder();
            // Class.forName needs the adapter on the test classpath, and newInstance needs a
            // public no-argument constructor.
            CustomEventInterstitial adapter = (CustomEventInterstitial) Class.forName("com.mopub.mobileads.ArenaDaemonInterstitial").newInstance();
            Object listener = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {CustomEventInterstitial.CustomEventInterstitialListener.class},
                    (proxy, method, args) -> answer.append(method.getName()).append(args == null ? "" : " " + args[0]));
            Method load = CustomEventInterstitial.class.getDeclaredMethod("loadInterstitial", android.content.Context.class,
                    CustomEventInterstitial.CustomEventInterstitialListener.class, Map.class, Map.class);
            // setAccessible lets the test call loadInterstitial whatever access the method
            // declares.
            load.setAccessible(true);
            // Both extras maps are empty, so no local or server parameters reach the adapter.
            load.invoke(adapter, game, listener, new HashMap<String, Object>(), new HashMap<String, String>());
            idleUntil(() -> answer.length() > 0);
            // An empty answer here means no callback came within the wait.
            report.println("MoPub adapter " + adapter.getClass().getName() + ": " + answer);
        } finally {
            System.clearProperty(BDArenaSettings.SERVER_SETTING);
            server.stop();
        }
        System.out.println("Arena example host: " + out);
    }

    /**
     * Writes one line per visible view, indented two more spaces per level; an invisible or gone
     * view hides its whole subtree.
     */
    private static void dump(View view, String indent, PrintWriter report) {
        if (view.getVisibility() != View.VISIBLE) return;
        // Only ids above 0xFFFFFF get a resource-name lookup; smaller ids, such as generated ones,
        // print without one.
        String id = view.getId() > 0xFFFFFF ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        // Buttons and edit fields are TextViews too; empty text is left out.
        String text = view instanceof TextView && ((TextView) view).getText().length() > 0 ? " \"" + ((TextView) view).getText() + "\"" : "";
        report.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) dump(((ViewGroup) view).getChildAt(i), indent + "  ", report);
        }
    }

    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each pass; at most 250 passes of 20 ms bound the wait
        // near 5 s, and a timeout returns silently.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
