// Part of the replacement server: a stand-in for the app's back-end servers (content, image
// resizer, offline packages and maps, notifications...), which cannot be had here. It is written
// from the app's callers (notes/protocol.md) and does the real work on the small demo data set in
// stubs/server/data. Runs point the app at it with http.proxyHost=127.0.0.1 and
// http.proxyPort=port(), and https.proxyHost=127.0.0.1 and https.proxyPort=httpsPort() (Tunnel);
// it routes each request on the host it was meant for.
package replacement;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ReplacementServer {

    private final HttpServer mServer;
    private final Tunnel mTunnel;
    private final ExecutorService mExecutor;
    private final DemoData mData;
    private final AccountApi mAccount;
    private final Map<String, Handler> mHandlers = Collections.synchronizedMap(new LinkedHashMap<String, Handler>());
    private final Map<String, Integer> mFailures = Collections.synchronizedMap(new LinkedHashMap<String, Integer>());
    private final List<Exchange.Record> mRequests = Collections.synchronizedList(new ArrayList<Exchange.Record>());

    private ReplacementServer(int port) throws IOException, GeneralSecurityException {
        System.setProperty("java.awt.headless", "true");
        mData = new DemoData(dataDir());

        // Dispatch table: a host, or a host prefix ending in '.'. One line per handler.
        ContentHandler content = new ContentHandler(mData);
        register("prod.server.example", content);
        register("preprod.server.example", content);
        OfflineHandler offline = new OfflineHandler(mData, content);
        register("offline.", offline);
        register("carto.", offline);
        register("api.images.example", new Images(mData, this));
        NotificationsHandler notifications = new NotificationsHandler(mData);
        register("notif.prod.example", notifications);
        register("notif.preprod.example", notifications);
        AccountApi account = mAccount = new AccountApi(mData);
        register("api.example", account);
        register("api.staging.example", account);
        MiscApis misc = new MiscApis(account, mData);
        register("auth.example", misc);
        register("push.server.example", misc);
        register("maps.googleapis.com", misc);
        register("vimeo.com", misc);
        register("i.vimeocdn.com", misc);
        register("api.dailymotion.com", misc);
        register("img.youtube.com", misc);
        register("api.beacon.orange.fr", new BeaconApi(mData));

        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "replacement-server");
            t.setDaemon(true);
            return t;
        });
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", he -> {
            Exchange e = null;
            try {
                e = new Exchange(he);
                mRequests.add(e.record());
                dispatch(e);
            } catch (Throwable t) {
                if (e != null && !e.replied()) {
                    StringWriter sw = new StringWriter();
                    t.printStackTrace(new PrintWriter(sw));
                    e.text(500, "text/plain; charset=UTF-8", sw.toString());
                } else if (e == null) {
                    he.sendResponseHeaders(400, -1);
                    he.close();
                }
            }
        });
        mServer.start();
        mTunnel = new Tunnel(port(), mExecutor);
    }

    /** Starts a server on 127.0.0.1 and a free port. */
    public static ReplacementServer start() {
        return start(0);
    }

    public static ReplacementServer start(int port) {
        try {
            return new ReplacementServer(port);
        } catch (IOException | GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    /** The https side's port: it takes the proxy's CONNECT (see Tunnel). */
    public int httpsPort() {
        return mTunnel.port();
    }

    public void stop() {
        mTunnel.stop();
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    /** The demo data set, to read or tweak (see DemoData). */
    public DemoData data() {
        return mData;
    }

    /** The account API's state (users, sessions and what the app posted to it). */
    public AccountApi account() {
        return mAccount;
    }

    /** Adds a handler for a host ("api.example") or a host prefix ending in '.' ("offline."). */
    public void register(String hostOrPrefix, Handler handler) {
        mHandlers.put(hostOrPrefix.toLowerCase(), handler);
    }

    /** The requests received so far, oldest first. */
    public List<Exchange.Record> requests() {
        synchronized (mRequests) {
            return new ArrayList<>(mRequests);
        }
    }

    public void clearRequests() {
        mRequests.clear();
    }

    /**
     * Makes every request whose "host/path" (or, for a prefix starting with '/', whose path) starts
     * with the prefix fail with that HTTP status. Status 200 gives a content envelope with
     * status.success false instead.
     */
    public void setFailure(String prefix, int status) {
        mFailures.put(prefix, status);
    }

    public void clearFailures() {
        mFailures.clear();
    }

    private void dispatch(Exchange e) throws Exception {
        String where = e.host() + e.path();
        Integer failure = null;
        synchronized (mFailures) {
            for (Map.Entry<String, Integer> f : mFailures.entrySet()) {
                if ((f.getKey().startsWith("/") ? e.path() : where).startsWith(f.getKey())) {
                    failure = f.getValue();
                }
            }
        }
        if (failure != null) {
            if (failure == 200) {
                e.json("{\"status\":{\"success\":false,\"message\":\"failure set by the test\"}}");
            } else {
                e.text(failure, "text/plain; charset=UTF-8", "failure set by the test");
            }
            return;
        }
        Handler handler = mHandlers.get(e.host());
        if (handler == null) {
            synchronized (mHandlers) {
                int best = 0;
                for (Map.Entry<String, Handler> h : mHandlers.entrySet()) {
                    String key = h.getKey();
                    if (key.endsWith(".") && e.host().startsWith(key) && key.length() > best) {
                        best = key.length();
                        handler = h.getValue();
                    }
                }
            }
        }
        if (handler == null) {
            e.text(502, "text/plain; charset=UTF-8", "no handler for host " + e.host());
            return;
        }
        handler.handle(e);
        if (!e.replied()) {
            e.json(404, "{\"status\":{\"success\":false,\"message\":\"not found\"}}");
        }
    }

    /** The data folder: system property replacement.data, else stubs/server/data under the working directory. */
    static File dataDir() {
        String dir = System.getProperty("replacement.data");
        return dir != null ? new File(dir) : new File(System.getProperty("user.dir"), "stubs/server/data");
    }

    /** Runs the server alone: java replacement.ReplacementServer [port]; prints its port, then its https port. */
    public static void main(String[] args) throws InterruptedException {
        ReplacementServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.port());
        System.out.println(server.httpsPort());
        System.out.flush();
        new CountDownLatch(1).await();
    }
}
