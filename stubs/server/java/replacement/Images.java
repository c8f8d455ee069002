// Part of the replacement server: a stand-in for the app's image resizer (api.images.example) and
// for the pictures, sounds and map tiles of the real servers, which cannot be had here. Media
// without a file in data/media are drawn here (a made-up seaside view seeded by the name).
package replacement;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import javax.imageio.ImageIO;

final class Images implements Handler {

    private final DemoData mData;
    private final ReplacementServer mServer;

    Images(DemoData data, ReplacementServer server) {
        mData = data;
        mServer = server;
    }

    /** GET /resize/{crop|clip}/{w}/{h}/{quality}/{b64(url)}/image.{png|jpg} (protocol.md 2.2). */
    @Override
    public void handle(Exchange e) throws Exception {
        String[] seg = e.path().split("/");
        if (seg.length != 8 || !"resize".equals(seg[1])) {
            return;
        }
        URI url = new URI(Exchange.b64(seg[6]));
        byte[] original = url.getPath() != null && url.getPath().startsWith("/media/") ? mData.media(url.getPath().substring(7)) : fetch(url);
        BufferedImage in = original == null ? null : ImageIO.read(new ByteArrayInputStream(original));
        if (in == null) {
            e.text(404, "text/plain", "no image at " + url);
            return;
        }
        BufferedImage out = resize(in, Integer.parseInt(seg[3]), Integer.parseInt(seg[4]), "crop".equals(seg[2]));
        e.bytes(contentType(seg[7]), encode(out, seg[7].endsWith(".png") ? "png" : "jpg"));
    }

    /** Any other original (an avatar...) is fetched from this server, as the resizer fetches it; null if none. */
    private byte[] fetch(URI url) {
        Proxy self = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), mServer.port()));
        try (InputStream in = url.toURL().openConnection(self).getInputStream()) {
            return in.readAllBytes();
        } catch (IOException | IllegalArgumentException ex) {
            return null;
        }
    }

    /** crop: fills w x h, cutting the centre; clip: fits inside w x h, keeping the ratio. */
    static BufferedImage resize(BufferedImage in, int w, int h, boolean crop) {
        int iw = in.getWidth(), ih = in.getHeight();
        if (w <= 0 && h <= 0) {
            w = iw;
            h = ih;
        } else if (w <= 0) {
            w = Math.max(1, iw * h / ih);
        } else if (h <= 0) {
            h = Math.max(1, ih * w / iw);
        }
        double scale = crop ? Math.max((double) w / iw, (double) h / ih) : Math.min((double) w / iw, (double) h / ih);
        int sw = Math.max(1, (int) Math.round(iw * scale)), sh = Math.max(1, (int) Math.round(ih * scale));
        int ow = crop ? w : sw, oh = crop ? h : sh;
        BufferedImage out = new BufferedImage(ow, oh, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(in, (ow - sw) / 2, (oh - sh) / 2, sw, sh, null);
        g.dispose();
        return out;
    }

    static byte[] encode(BufferedImage image, String format) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ImageIO.write(image, format, bos);
            return bos.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    static String contentType(String name) {
        String n = name.toLowerCase();
        return n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg"
                : n.endsWith(".pdf") ? "application/pdf" : n.endsWith(".wav") ? "audio/wav"
                : n.endsWith(".aif") ? "audio/x-aiff" : n.endsWith(".html") ? "text/html; charset=UTF-8"
                : n.endsWith(".zip") ? "application/zip" : "application/octet-stream";
    }

    /** A drawn picture (.png, .jpg; "logo..." names are small squares) or a short tone (.wav). */
    static byte[] placeholder(String name) {
        String n = name.toLowerCase();
        int hash = name.hashCode();
        if (n.endsWith(".wav")) {
            return tone(440 + (hash & 0xff));
        }
        boolean png = n.endsWith(".png");
        if (!png && !n.endsWith(".jpg") && !n.endsWith(".jpeg")) {
            return null;
        }
        boolean logo = n.substring(n.lastIndexOf('/') + 1).startsWith("logo");
        int w = logo ? 96 : 480, h = logo ? 96 : 320;
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(Color.getHSBColor(0.5f + (hash & 0xff) / 2550f, 0.3f, 0.97f));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.getHSBColor(0.1f + ((hash >> 8) & 0xff) / 2550f, 0.7f, 1f));
        if (logo) {
            g.fillOval(12, 12, 72, 72);
        } else {
            g.fillOval(40 + ((hash >>> 16) & 0xff) * 360 / 255, 30, 70, 70);
            g.setColor(Color.getHSBColor(0.55f + ((hash >> 24) & 0x3f) / 630f, 0.75f, 0.7f));
            g.fillRect(0, h * 11 / 20, w, h / 4);
            g.setColor(new Color(0xE6D2A0));
            g.fillRect(0, h * 4 / 5, w, h / 5);
        }
        g.dispose();
        return encode(im, png ? "png" : "jpg");
    }

    /** Half a second of a sine tone, 8 kHz 8-bit mono WAV. */
    private static byte[] tone(int hz) {
        int n = 4000;
        byte[] b = new byte[44 + n];
        String head = "RIFF....WAVEfmt ";
        for (int i = 0; i < 16; i++) {
            b[i] = (byte) head.charAt(i);
        }
        le(b, 4, 36 + n);
        le(b, 16, 16);
        le(b, 20, 1 | 1 << 16);
        le(b, 24, 8000);
        le(b, 28, 8000);
        le(b, 32, 1 | 8 << 16);
        b[36] = 'd';
        b[37] = 'a';
        b[38] = 't';
        b[39] = 'a';
        le(b, 40, n);
        for (int i = 0; i < n; i++) {
            b[44 + i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * hz * i / 8000));
        }
        return b;
    }

    private static void le(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (v >>> (8 * i));
        }
    }

    /** A 256x256 map tile (XYZ numbering): sea below a made-up coastline, land above. */
    static byte[] tile(int z, int x, int y) {
        BufferedImage im = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        double n = 1 << z;
        for (int py = 0; py < 256; py++) {
            double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * (y + py / 256.0) / n))));
            for (int px = 0; px < 256; px++) {
                double lng = (x + px / 256.0) / n * 360 - 180;
                boolean sea = lat < 43.172 + 0.05 * (lng - 3.0);
                boolean edge = px == 0 || py == 0;
                im.setRGB(px, py, edge ? 0xB0B0B0 : sea ? 0x8CC8EE : 0xEEE8D0);
            }
        }
        return encode(im, "png");
    }
}
