package fr.talrira;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ViewFlipper;

import fr.talrira.ui.R;
import fr.talrira.ui.activities.MainActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import replacement.ReplacementServer;
import replacement.TestServer;

/**
 * Runs the app as its host does: Robolectric creates Talrira from the manifest and MainActivity
 * through its lifecycle, and the app's plain-http requests reach the replacement server through
 * the JVM's proxy settings.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public abstract class AppTestBase {
    protected ReplacementServer server;

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startServer() {
        server = TestServer.fresh();
    }

    /** Launches MainActivity and waits until the startup flipper shows the content. */
    protected MainActivity launch() {
        return launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    protected MainActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup().visible();
        activity = controller.get();
        waitUntil("the first screen", () -> {
            final ViewFlipper flipper = activity.findViewById(R.id.startup_flipper);
            return flipper.getDisplayedChild() == flipper.getChildCount() - 1;
        });
        return activity;
    }

    /** Runs the main looper (its clock moving on) until the condition holds, for 20 s at most. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
