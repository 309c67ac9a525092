/*
 * Stands up an ArenaGameServer for the whole class and publishes its setting() under
 * BDArenaSettings.SERVER_SETTING as a system property, set once before all tests and cleared after
 * them. The test resets the connector singletons and authenticates, then loads the adapter by
 * class name through MoPub's CustomEventInterstitial interface. A dynamic-proxy listener collects
 * the error codes passed to onInterstitialFailed, and the main looper is idled until one arrives.
 * The test then checks for NETWORK_NO_FILL and that the server's last get_ad request carried
 * ad_type interstitial.
 */
package com.mopub.mobileads;

import android.app.Application;
import android.os.Looper;

import com.calrolin.bdarenaconnector.BDArenaConnector;
import com.calrolin.bdarenaconnector.core.BDArenaConnectorCore;
import com.calrolin.bdarenaconnector.core.BDArenaSettings;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import example.sdkvendor.ArenaGameServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** MoPub loads the Arena adapter by class name; an interstitial the stand-in does not fill fails with no fill. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ArenaDaemonInterstitialTest {

    /**
     * Shared by every test in the class; startServer starts it and stopServer stops it, so a test
     * must not stop it itself.
     */
    private static ArenaGameServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ArenaGameServer.start();
        System.setProperty(BDArenaSettings.SERVER_SETTING, server.setting());
    }

    @AfterClass
    public static void stopServer() {
        // Cleared before the server stops so that the property does not outlive this class in the
        // JVM.
        System.clearProperty(BDArenaSettings.SERVER_SETTING);
        server.stop();
    }

    /**
     * Polls at most 500 times, with a 20 ms sleep each round, so the wait is capped at about 10
     * seconds. It returns silently on timeout and leaves the next assertion to fail.
     */
    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            // Robolectric's main looper runs posted work only when it is idled, so the tasks
            // queued there run here. The sleep gives other threads time to progress between
            // rounds.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void interstitialWithoutFillReportsNoFill() throws Exception {
        // Nulls the static mInstance field of both classes, so the connector created next is not
        // one left over from an earlier test in the same JVM.
        for (Class<?> singleton : new Class<?>[] {BDArenaConnector.class, BDArenaConnectorCore.class}) {
            Field field = singleton.getDeclaredField("mInstance");
            field.setAccessible(true);
            field.set(null, null);
        }
        BDArenaConnector arena = BDArenaConnector.initializeWithAppKey(RuntimeEnvironment.getApplication(), "game-key", true);
        arena.requestAuth();
        // Waits for authentication before the ads are configured; if authentication never comes,
        // the test carries on after the timeout.
        idleUntil(arena::isLocalPlayerAuthenticated);
        // Puts a single interstitial entry, holding only a tag_url, into the server's ads map
        // before the load starts.
        server.ads.put("interstitial", "[{\"tag_url\":\"/1234/arena_interstitial\"}]");

        // Synchronized because the proxy may add from another thread while idleUntil reads the
        // list on the test thread.
        final List<MoPubErrorCode> failures = Collections.synchronizedList(new ArrayList<MoPubErrorCode>());
        // Loaded by name, the same way MoPub finds adapters, so the test holds no compile-time
        // reference to the class.
        CustomEventInterstitial adapter = (CustomEventInterstitial) Class.forName("com.mopub.mobileads.ArenaDaemonInterstitial").newInstance();
        CustomEventInterstitial.CustomEventInterstitialListener listener = (CustomEventInterstitial.CustomEventInterstitialListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {CustomEventInterstitial.CustomEventInterstitialListener.class},
                (proxy, method, args) -> method.getName().equals("onInterstitialFailed") ? failures.add((MoPubErrorCode) args[0]) : null);
        // Passes empty local-extras and server-extras maps.
        adapter.loadInterstitial(RuntimeEnvironment.getApplication(), listener, new HashMap<String, Object>(), new HashMap<String, String>());
        idleUntil(() -> !failures.isEmpty());
        assertEquals(MoPubErrorCode.NETWORK_NO_FILL, failures.get(0));
        // lastParams keeps the last request the server saw for each endpoint; the ad_type of
        // get_ad shows which placement the adapter requested.
        assertEquals("interstitial", server.lastParams.get("get_ad").getString("ad_type"));
        // Runs only when both assertions pass; a failing assertion skips it.
        adapter.onInvalidate();
    }
}
