package fr.talrira;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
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
        server = TestServer.get();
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

    /** The first view under the window showing exactly this text, or null. */
    protected View findText(String text) {
        return findText(activity.getWindow().getDecorView(), text);
    }

    protected static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                final View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the view showing this text (or its nearest clickable parent), as a user would. */
    protected void tap(String text) {
        waitUntil("\"" + text + "\" on screen", () -> findText(text) != null);
        View view = findText(text);
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The title MainActivity shows in its bar. */
    protected String title() {
        return ((TextView) activity.findViewById(R.id.action_bar_title)).getText().toString();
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
