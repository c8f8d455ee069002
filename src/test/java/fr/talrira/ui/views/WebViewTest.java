/*
 * Checks how web and PDF entries open. A page opens in the app's own web view when no device app
 * takes it, carrying the session cookie and extra query parameters when it needs an account. A PDF
 * goes to a reader declaring application/pdf, else to one taking http links, else to a web viewer
 * URL. Apps are registered on Robolectric's package manager shadow, and each test launches the app
 * and taps the entry by its listed name.
 */
package fr.talrira.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.CookieManager;

import fr.talrira.AppTestBase;
import fr.talrira.ui.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

public class WebViewTest extends AppTestBase {
    /**
     * These are the addresses the demo entries "Webcam du port" and "Plan de la station" are
     * expected to open.
     */
    private static final String WEBCAM = "http://prod.server.example/pages/webcam.html";
    private static final String PLAN = "http://prod.server.example/media/plan.pdf";

    @Test
    public void webPageLoadsInTheApp() {
        // No app of the device takes the page, so the app shows it itself.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        launch();
        tap("Webcam du port");
        waitUntil("the web view", () -> activity.findViewById(R.id.web) != null);
        assertEquals("Webcam du port", title());
        assertEquals(WEBCAM, shadowOf(page()).getLastLoadedUrl());
        // A page not marked `needs_account` gets no cookie for its URL.
        assertNull(CookieManager.getInstance().getCookie(WEBCAM));
    }

    @Test
    public void aLinkToAZoneOpensInTheApp() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        launch();
        tap("Webcam du port");
        waitUntil("the web view", () -> activity.findViewById(R.id.web) != null);
        // The client must return true for a port: link, meaning the app handles it instead of the
        // page loading it.
        assertTrue(shadowOf(page()).getWebViewClient().shouldOverrideUrlLoading(page(), "port:/"));
    }

    @Test
    public void pageForAccountsCarriesTheUserCookieAndItsParameters() throws Exception {
        // The entry is replaced so it needs an account and adds a query parameter named v filled
        // from the version value; the expected URL below has v=77.
        putDocument("/webcam", new JSONObject().put("type", "web").put("name", "Webcam du port").put("url", WEBCAM)
                .put("needs_account", true).put("url_params", new JSONObject().put("version", "v")));
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        launch();
        // `logIn` returns the URL whose cookies are read here, and that session cookie must later
        // be found among the webcam URL's cookies as well.
        final String session = CookieManager.getInstance().getCookie(logIn(activity, "marie@demo.example", "marie2015"));
        tap("Webcam du port");
        waitUntil("the web view", () -> activity.findViewById(R.id.web) != null);
        assertEquals(WEBCAM + "?v=77", shadowOf(page()).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie(WEBCAM).contains(session));
    }

    @Test
    public void pdfOpensInTheWebViewerWithoutAReader() {
        // Without `checkActivities`, the intent is recorded even though no app resolves it.
        launch();
        tap("Plan de la station");
        final Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://docs.google.com/viewer?url=" + PLAN.replace(":", "%3A").replace("/", "%2F"), intent.getDataString());
    }

    @Test
    public void pdfOpensInAReaderOfPdfsOrElseInTheReaderOfAdobe() {
        final ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        final ComponentName adobe = new ComponentName("com.adobe.reader", "com.adobe.reader.AdobeReader");
        final IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("http");
        // This activity takes only http VIEW intents with no type, so the app must address it by
        // package.
        packages.addActivityIfNotPresent(adobe);
        packages.addIntentFilterForActivity(adobe, web);
        launch();
        tap("Plan de la station");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PLAN, intent.getDataString());
        assertEquals("com.adobe.reader", intent.getPackage());

        final ComponentName reader = new ComponentName("org.example.pdf", "org.example.pdf.Reader");
        final IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
        pdf.addDataScheme("http");
        try {
            // `addDataType` declares a checked exception; a malformed type here is a test error,
            // so it is rethrown as an AssertionError.
            pdf.addDataType("application/pdf");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        packages.addActivityIfNotPresent(reader);
        packages.addIntentFilterForActivity(reader, pdf);
        // Robolectric only records started activities, so the listing is still in front and can be
        // tapped again without relaunching.
        tap("Plan de la station");
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PLAN, intent.getDataString());
        assertEquals("application/pdf", intent.getType());
        // With a PDF reader present, the intent carries the MIME type and names no package,
        // leaving resolution to the system.
        assertNull(intent.getPackage());
    }

    /** The page view inside the app's web view. */
    private android.webkit.WebView page() {
        // `WebView` here is this package's view, which holds a platform `android.webkit.WebView`
        // among its children; the first such child is returned.
        final WebView web = activity.findViewById(R.id.web);
        for (int i = 0; i < web.getChildCount(); i++) {
            if (web.getChildAt(i) instanceof android.webkit.WebView) {
                return (android.webkit.WebView) web.getChildAt(i);
            }
        }
        throw new AssertionError("no page view");
    }
}
