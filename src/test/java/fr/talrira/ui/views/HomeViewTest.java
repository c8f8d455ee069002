/*
 * Drives the launched home screen against the test server. It checks that the slideshow moves from
 * a loaded first slide to a loaded second one, and that the first of the two web blocks carries
 * the location in its URL. It checks the postcard button's intent and what each kind of block link
 * does. Robolectric's WebView loads nothing, so links() downloads the block's page and pulls out
 * its href values. follow() hands one link to the block's WebViewClient as a tap would, then runs
 * the main looper so any navigation is done before the assertions.
 */
package fr.talrira.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import fr.talrira.AppTestBase;
import fr.talrira.ui.R;
import fr.talrira.ui.activities.PostcardActivity;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** The home page's slideshow, web blocks and their links, and postcard button. */
public class HomeViewTest extends AppTestBase {

    /**
     * Captures the value of each double-quoted href; single-quoted or unquoted hrefs are not seen.
     */
    private static final Pattern LINK = Pattern.compile("href=\"([^\"]+)\"");

    /** The web blocks of the home page on screen. */
    private WebView block(int i) {
        // Index i follows the child order of the blocks container, so block(0) is the first block
        // in it.
        return (WebView) ((ViewGroup) activity.findViewById(R.id.blocks)).getChildAt(i);
    }

    /**
     * The links of a block's page, fetched from the URL the block loaded, as the WebView would
     * (Robolectric's WebView loads nothing).
     */
    private static List<String> links(WebView block) throws Exception {
        final String page;
        // Re-fetches the last URL handed to the WebView, so the block must already have been asked
        // to load something; try-with-resources closes the stream even if reading fails.
        try (InputStream in = new URL(shadowOf(block).getLastLoadedUrl()).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        final List<String> links = new ArrayList<>();
        // Each find() resumes after the previous match, so every href is collected in page order,
        // duplicates included.
        for (final Matcher m = LINK.matcher(page); m.find(); ) {
            links.add(m.group(1));
        }
        return links;
    }

    /** Follows a link of the block's page, as a tap on it would. */
    private static boolean follow(WebView block, String link) {
        final boolean handled = shadowOf(block).getWebViewClient().shouldOverrideUrlLoading(block, link);
        // Draining the main looper runs whatever the client posted, such as opening a listing or
        // starting an activity, before the caller looks at the result.
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    private static boolean loaded(ImageView image) {
        // instanceof is false for a null drawable, so an empty image counts as not loaded.
        return image.getDrawable() instanceof BitmapDrawable;
    }

    @Test
    public void homeShowsItsSlideshowAndBlocksForTheLocationAndOpensThePostcard() {
        launch();
        final ViewFlipper slideshow = activity.findViewById(R.id.slideshow);
        // Waiting for the first slide before reading the index checks the flipper's starting state
        // before it advances.
        waitUntil("the first slide", () -> loaded((ImageView) slideshow.getChildAt(0)));
        assertEquals(0, slideshow.getDisplayedChild());
        // Both the index and the second image's bitmap are required, so a flip onto a still empty
        // slide does not pass.
        waitUntil("the next slide", () -> slideshow.getDisplayedChild() == 1 && loaded((ImageView) slideshow.getChildAt(1)));

        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.blocks)).getChildCount());
        final Uri block = Uri.parse(shadowOf(block(0)).getLastLoadedUrl());
        assertEquals("/pages/bienvenue.html", block.getPath());
        // The 1e-4 tolerance lets "43.18" and a longer form such as "43.180000" both pass.
        assertEquals(43.18, Double.parseDouble(block.getQueryParameter("lat")), 1e-4);
        assertEquals(3.0, Double.parseDouble(block.getQueryParameter("lng")), 1e-4);

        activity.findViewById(R.id.postcard_button).performClick();
        // getNextStartedActivity consumes the intent, so later calls see only activities started
        // afterwards.
        final Intent postcard = shadowOf(activity).getNextStartedActivity();
        assertEquals(PostcardActivity.class.getName(), postcard.getComponent().getClassName());
        assertEquals("http://prod.server.example/pages/cadres.html", postcard.getStringExtra("url"));
    }

    @Test
    public void inAppLinksOfABlockOpenTheirItemOrWebPage() throws Exception {
        launch();
        final WebView welcome = block(0);
        final List<String> links = links(welcome);
        final String page = "ms-goto:http://prod.server.example/pages/webcam.html";
        assertTrue(links.contains("ms-goto:/hebergements") && links.contains(page));

        assertTrue(follow(welcome, "ms-goto:/hebergements"));
        // A path link opens a listing, whose title is its name followed by a count in parentheses.
        waitUntil("the linked listing", () -> title().startsWith("Hébergements ("));

        assertTrue(follow(welcome, page));
        // A full-URL link opens a page titled with that URL.
        waitUntil("the linked page", () -> title().equals("http://prod.server.example/pages/webcam.html"));
    }

    @Test
    public void outerLinksOfABlockLeaveTheAppAndAnErrorLinkHidesItsBlock() throws Exception {
        launch();
        final String site = "ms-goto-ext:http://www.port-ondine.example";
        assertTrue(links(block(0)).contains(site));
        assertTrue(follow(block(0), site));
        assertEquals("http://www.port-ondine.example", shadowOf(activity).getNextStartedActivity().getDataString());

        final List<String> links = links(block(1));
        assertTrue(links.contains("ms-goto-app:musees") && links.contains("ms-error:hide"));
        // Only the intent this link starts is checked here, not the handled flag.
        follow(block(1), "ms-goto-app:musees");
        // the museums app is not installed: its store page opens
        assertEquals("market://details?id=fr.talrira.apps.id107", shadowOf(activity).getNextStartedActivity().getDataString());

        assertEquals(View.VISIBLE, block(1).getVisibility());
        assertTrue(follow(block(1), "ms-error:hide"));
        // GONE removes the block from layout, not only from sight.
        assertEquals(View.GONE, block(1).getVisibility());
    }
}
