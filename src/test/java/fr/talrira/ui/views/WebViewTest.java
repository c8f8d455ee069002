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
import fr.talrira.core.App;
import fr.talrira.core.types.Account;
import fr.talrira.ui.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import replacement.DemoData;

public class WebViewTest extends AppTestBase {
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
        assertNull(CookieManager.getInstance().getCookie(WEBCAM));
    }

    @Test
    public void pageForAccountsCarriesTheUserCookieAndItsParameters() throws Exception {
        putDocument("/webcam", new JSONObject().put("type", "web").put("name", "Webcam du port").put("url", WEBCAM)
                .put("needs_account", true).put("url_params", new JSONObject().put("version", "v")));
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        launch();
        final String session = logIn("marie@demo.example", "marie2015");
        tap("Webcam du port");
        waitUntil("the web view", () -> activity.findViewById(R.id.web) != null);
        assertEquals(WEBCAM + "?v=77", shadowOf(page()).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie(WEBCAM).contains(session));
    }

    @Test
    public void pdfOpensInTheWebViewerWithoutAReader() {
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
            pdf.addDataType("application/pdf");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        packages.addActivityIfNotPresent(reader);
        packages.addIntentFilterForActivity(reader, pdf);
        tap("Plan de la station");
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PLAN, intent.getDataString());
        assertEquals("application/pdf", intent.getType());
        assertNull(intent.getPackage());
    }

    /** The page view inside the app's web view. */
    private android.webkit.WebView page() {
        final WebView web = activity.findViewById(R.id.web);
        for (int i = 0; i < web.getChildCount(); i++) {
            if (web.getChildAt(i) instanceof android.webkit.WebView) {
                return (android.webkit.WebView) web.getChildAt(i);
            }
        }
        throw new AssertionError("no page view");
    }

    /**
     * Signs in with the account's form, as its page does, and hands the session to the app as
     * AccountLoginFragment does on login_success. Returns the session cookie.
     */
    private String logIn(String email, String password) throws Exception {
        final HttpURLConnection c = (HttpURLConnection) new URL(App.API.getServer() + "/myaccount/forms/offline/login").openConnection();
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("email=" + email + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, c.getResponseCode());
        final String session = c.getHeaderField("Set-Cookie").split(";")[0];
        c.disconnect();
        Account.Connection.MANAGER.connect(session);
        waitUntil("the stored user", () -> Account.Connection.MANAGER.getUser() != null);
        return session;
    }

    private void putDocument(String key, JSONObject doc) throws Exception {
        final Class<?> type = Class.forName("org.json.JSONObject", true, DemoData.class.getClassLoader());
        DemoData.class.getMethod("putDocument", String.class, type).invoke(server.data(), key, type.getConstructor(String.class).newInstance(doc.toString()));
    }
}
