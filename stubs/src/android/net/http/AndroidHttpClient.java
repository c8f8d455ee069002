// Stand-in for android.net.http.AndroidHttpClient, which is gone from the Android 35 SDK. It hands
// on to Apache httpclient 4.5, built with the JVM's system properties (so http.proxyHost and
// http.proxyPort route it), with the given user agent and, as the Android class, no redirects.
package android.net.http;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;

@SuppressWarnings("deprecation")
public final class AndroidHttpClient extends CloseableHttpClient {
    private final CloseableHttpClient mClient;

    private AndroidHttpClient(String userAgent) {
        mClient = HttpClientBuilder.create().useSystemProperties().setUserAgent(userAgent).disableRedirectHandling().build();
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(userAgent);
    }

    @Override
    protected CloseableHttpResponse doExecute(HttpHost target, HttpRequest request, HttpContext context) throws IOException {
        return mClient.execute(target, request, context);
    }

    @Override
    public HttpParams getParams() {
        return mClient.getParams();
    }

    @Override
    public ClientConnectionManager getConnectionManager() {
        return mClient.getConnectionManager();
    }

    /**
     * Shuts the connections down, which also ends a request running on another thread.
     */
    @Override
    public void close() {
        getConnectionManager().shutdown();
    }
}
