// Part of the replacement server: its https side, for the back end the app asks over https
// (api.beacon.orange.fr: BeaconService). Runs point https.proxyHost/https.proxyPort at port().
// Each connection starts with the proxy's "CONNECT host:443", answered 200; the socket then speaks
// TLS with the key and certificate in replacement.p12 (made for that host by keytool at build time,
// see pom.xml; only the test JVM trusts it, through javax.net.ssl.trustStore), and the plaintext
// is relayed to the server's http port, so Host routing, the request log and failures still apply.
package replacement;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

final class Tunnel {

    private static final char[] PASSWORD = "replacement".toCharArray();

    private final ServerSocket mSocket;
    private final SSLContext mTls;
    private final int mHttpPort;
    private final ExecutorService mExecutor;

    Tunnel(int httpPort, ExecutorService executor) throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Tunnel.class.getResourceAsStream("/replacement.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        km.init(keys, PASSWORD);
        mTls = SSLContext.getInstance("TLS");
        mTls.init(km.getKeyManagers(), null, null);
        mHttpPort = httpPort;
        mExecutor = executor;
        mSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        executor.execute(() -> {
            while (!mSocket.isClosed()) {
                try {
                    Socket client = mSocket.accept();
                    executor.execute(() -> open(client));
                } catch (IOException e) {
                    // Closed by stop().
                }
            }
        });
    }

    int port() {
        return mSocket.getLocalPort();
    }

    void stop() {
        try {
            mSocket.close();
        } catch (IOException e) {
            // Already closed.
        }
    }

    /** Reads the CONNECT request up to its blank line, answers it, then relays the TLS plaintext both ways. */
    private void open(Socket client) {
        try (client) {
            InputStream in = client.getInputStream();
            int c, last = 0;
            while ((c = in.read()) != -1 && (last = last << 8 | c) != 0x0d0a0d0a) {
                // The request line and headers: any host is let through (the certificate names one).
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            SSLSocket tls = (SSLSocket) mTls.getSocketFactory().createSocket(client, null, true);
            Socket plain = new Socket(InetAddress.getLoopbackAddress(), mHttpPort);
            mExecutor.execute(() -> relay(tls, plain));
            relay(plain, tls);
        } catch (IOException e) {
            // The app went away.
        }
    }

    /** Copies from one socket to the other until either side closes, then closes both. */
    private static void relay(Socket from, Socket to) {
        try (from; to) {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException e) {
            // The other direction closed them.
        }
    }
}
