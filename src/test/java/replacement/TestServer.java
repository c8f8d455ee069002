package replacement;

/**
 * The one replacement server of a test run. Tests reach it through the JVM's proxy settings,
 * which point the app's http requests at it, and its https ones at its CONNECT port (the
 * certificate it shows there is trusted through the trust store the pom gives the test JVM).
 */
public final class TestServer {
    private static ReplacementServer sServer;

    private TestServer() {
    }

    /** The server, started on first use, with its data set and request log as loaded. */
    public static synchronized ReplacementServer fresh() {
        if (sServer == null) {
            sServer = ReplacementServer.start();
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(sServer.port()));
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(sServer.httpsPort()));
        } else {
            sServer.data().reset();
            sServer.account().reset();
            sServer.clearFailures();
            sServer.clearRequests();
        }
        return sServer;
    }

    /** The server as the current test found it. */
    public static synchronized ReplacementServer get() {
        return sServer;
    }
}
