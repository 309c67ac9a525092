/*
 * Drives a full launcher start-up of the app under Robolectric and saves a snapshot of what
 * results, for a person to look at. The test builds the launcher intent and registers a
 * BackgroundAudioService binder so that bindService connects. It then creates MainRouterActivity
 * and advances the main looper in 100 ms steps, five seconds of looper time in all. Afterwards it
 * drains the queue of started activities into screen.txt, appends an indented dump of the visible
 * view tree made by the recursive dump method, and renders the decor view into screen.png.
 */
package it.ixnenex.tdownloader;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.ixnenex.tdownloader.services.BackgroundAudioService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher does: the Application of the manifest, then MainRouterActivity
 * with the launcher intent (and the extra "url" when -Durl=... is given). Lets the start-up run,
 * then writes what the screen shows (view tree with texts, screen.png) under target/start/.
 * Run: mvn -q test -Dtest=StartHost [-Durl=https://...] (README "Start").
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartHost {

    @Test
    public void run() throws Exception {
        // the build folder (target/, or -DbuildDir): the parent of test-classes/
        File out = new File(new File(getClass().getClassLoader().getResource("robolectric.properties").toURI()).getParentFile().getParentFile(), "start");
        // The result of mkdirs is ignored because it is also false when the folder already exists;
        // if the folder really could not be made, the writes below fail with
        // FileNotFoundException.
        out.mkdirs();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainRouterActivity.class.getName());
        // Without the property the intent carries no "url" extra at all, so the plain launcher
        // start is what runs.
        if (System.getProperty("url") != null) {
            launch.putExtra("url", System.getProperty("url"));
        }
        // bindService is answered as the system does: with the binder of the started service
        BackgroundAudioService audio = Robolectric.buildService(BackgroundAudioService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), BackgroundAudioService.class), audio.onBind(new Intent()));
        // setup() takes the activity through create, start, resume and visible before any looper
        // time is advanced.
        ActivityController<MainRouterActivity> controller = Robolectric.buildActivity(MainRouterActivity.class, launch).setup();
        // the start-up timer of AdManager waits 3 s before the browser comes up
        for (int i = 0; i < 50; i++) {
            // 50 rounds of 100 ms give 5 s of main-looper time, past the 3 s timer; the 20 ms real
            // sleep lets background threads post their results before the next round.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
        }
        View root = controller.get().getWindow().getDecorView();
        try (PrintWriter report = new PrintWriter(new File(out, "screen.txt"), "UTF-8")) {
            // getNextStartedActivity removes each intent as it returns it, so the loop empties the
            // queue; an intent with no explicit component is printed whole.
            for (Intent next; (next = shadowOf(controller.get()).getNextStartedActivity()) != null; ) {
                report.println("started: " + (next.getComponent() != null ? next.getComponent().getClassName() : next.toString()));
            }
            dump(root, "", report);
        }
        // A view that was never laid out has width or height 0, and createBitmap rejects a zero
        // size, so each side is at least 1 pixel.
        Bitmap png = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(png));
        try (FileOutputStream file = new FileOutputStream(new File(out, "screen.png"))) {
            png.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        System.out.println("Start host: " + out);
    }

    private static void dump(View view, String indent, PrintWriter report) {
        // An invisible or gone view is left out together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Ids from View.generateViewId stay at or below 0x00FFFFFF and have no resource entry, and
        // NO_ID is -1, so only larger ids are resolved to a name.
        String id = view.getId() > 0xFFFFFF ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        // An empty text adds nothing; otherwise the text is quoted after the class name, e.g. an
        // unnamed TextView showing Hello prints as: TextView "Hello".
        String text = view instanceof TextView && ((TextView) view).getText().length() > 0 ? " \"" + ((TextView) view).getText() + "\"" : "";
        report.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            // Each level adds two spaces, so the depth in the tree shows as indentation.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) dump(((ViewGroup) view).getChildAt(i), indent + "  ", report);
        }
    }
}
