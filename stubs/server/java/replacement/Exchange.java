// Part of the replacement server: a stand-in for the app's back-end servers (content, images,
// offline packages, notifications...), which cannot be had here. One HTTP exchange, as handlers
// see it: request fields (including the app's hand-built multipart bodies), replies and a record
// of the request for tests.
package replacement;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Exchange {

    /** The boundary the app always uses (protocol.md 1.2). */
    public static final String BOUNDARY = "~~~B*O*U*N*D*A*R*Y*~~~~";

    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    /** One multipart field: its name, the file name if any, and its raw value. */
    public static final class Part {
        public final String name;
        public final String filename;
        public final byte[] value;

        Part(String name, String filename, byte[] value) {
            this.name = name;
            this.filename = filename;
            this.value = value;
        }

        public String text() {
            return new String(value, StandardCharsets.UTF_8);
        }
    }

    /** What the server received, kept for tests. The status is set once a reply is sent. */
    public static final class Record {
        public final String method;
        public final String host;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> headers;
        public final List<Part> parts;
        public final byte[] body;
        public volatile int status;

        Record(Exchange e) {
            method = e.method;
            host = e.host;
            path = e.path;
            query = Collections.unmodifiableMap(e.query);
            headers = Collections.unmodifiableMap(e.headers);
            parts = Collections.unmodifiableList(e.parts);
            body = e.body;
        }

        /** The first field of that name as text, or null. */
        public String field(String name) {
            for (Part p : parts) {
                if (p.name.equals(name)) {
                    return p.text();
                }
            }
            return null;
        }

        /** The first field of that name, Base64-decoded (the app's b64 fields), or null. */
        public String b64Field(String name) {
            String v = field(name);
            return v == null ? null : b64(v);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(method).append(" http://").append(host).append(path);
            if (!query.isEmpty()) {
                sb.append(' ').append(query);
            }
            for (Part p : parts) {
                sb.append(' ').append(p.name).append('=').append(p.filename != null ? "<" + p.value.length + " bytes>" : p.text());
            }
            return sb.append(" -> ").append(status).toString();
        }
    }

    private final HttpExchange mExchange;
    private final String method;
    private final String host;
    private final String path;
    private final Map<String, String> query = new LinkedHashMap<>();
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final List<Part> parts = new ArrayList<>();
    private final byte[] body;
    private final Record mRecord;
    private boolean mReplied;

    Exchange(HttpExchange exchange) throws IOException {
        mExchange = exchange;
        method = exchange.getRequestMethod();
        URI uri = exchange.getRequestURI();
        for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
            headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
        }
        // A proxy request carries an absolute URI; a direct one only the Host header.
        String h = uri.getHost() != null ? uri.getHost() : headers.getOrDefault("host", "");
        int colon = h.indexOf(':');
        host = (colon == -1 ? h : h.substring(0, colon)).toLowerCase();
        path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
        parseForm(uri.getRawQuery(), query);
        body = readAll(exchange.getRequestBody());
        String type = headers.getOrDefault("content-type", "");
        if (type.startsWith("multipart/form-data")) {
            int b = type.indexOf("boundary=");
            parseMultipart(body, b == -1 ? BOUNDARY : type.substring(b + 9).replace("\"", ""), parts);
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            Map<String, String> form = new LinkedHashMap<>();
            parseForm(new String(body, StandardCharsets.UTF_8), form);
            for (Map.Entry<String, String> f : form.entrySet()) {
                parts.add(new Part(f.getKey(), null, f.getValue().getBytes(StandardCharsets.UTF_8)));
            }
        }
        mRecord = new Record(this);
    }

    public String method() {
        return method;
    }

    /** The host the request was meant for, without port, in lower case. */
    public String host() {
        return host;
    }

    /** The decoded path, "/" at least. */
    public String path() {
        return path;
    }

    public Map<String, String> query() {
        return query;
    }

    public String query(String name) {
        return query.get(name);
    }

    /** A request header (case-insensitive), or null. */
    public String header(String name) {
        return headers.get(name.toLowerCase());
    }

    public byte[] body() {
        return body;
    }

    public List<Part> parts() {
        return parts;
    }

    /** The first field of that name as text, or null. */
    public String field(String name) {
        return mRecord.field(name);
    }

    /** Every field of that name as text (esTermFilter may come twice). */
    public List<String> fields(String name) {
        List<String> list = new ArrayList<>();
        for (Part p : parts) {
            if (p.name.equals(name)) {
                list.add(p.text());
            }
        }
        return list;
    }

    /** The first field of that name, Base64-decoded, or null. */
    public String b64Field(String name) {
        return mRecord.b64Field(name);
    }

    /** The first binary part of that name, or null. */
    public byte[] bytesField(String name) {
        for (Part p : parts) {
            if (p.name.equals(name)) {
                return p.value;
            }
        }
        return null;
    }

    /** The request cookies, by name. */
    public Map<String, String> cookies() {
        Map<String, String> map = new LinkedHashMap<>();
        String c = header("Cookie");
        if (c != null) {
            for (String kv : c.split(";")) {
                int eq = kv.indexOf('=');
                if (eq != -1) {
                    map.put(kv.substring(0, eq).trim(), kv.substring(eq + 1).trim());
                }
            }
        }
        return map;
    }

    public Record record() {
        return mRecord;
    }

    public boolean replied() {
        return mReplied;
    }

    /** Adds a reply header; call before the reply. */
    public void addHeader(String name, String value) {
        mExchange.getResponseHeaders().add(name, value);
    }

    public void setCookie(String name, String value) {
        addHeader("Set-Cookie", name + "=" + value + "; Path=/");
    }

    /** Replies 200 with a JSON object, array or string. */
    public void json(Object json) throws IOException {
        json(200, json);
    }

    public void json(int status, Object json) throws IOException {
        send(status, "application/json; charset=UTF-8", String.valueOf(json).getBytes(StandardCharsets.UTF_8));
    }

    public void text(int status, String contentType, String text) throws IOException {
        send(status, contentType, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Replies with no body. */
    public void status(int status) throws IOException {
        send(status, null, null);
    }

    /** Replies 200 with bytes, or 206 with the part a "Range: bytes=a-[b]" header asks for. */
    public void bytes(String contentType, byte[] data) throws IOException {
        addHeader("Accept-Ranges", "bytes");
        String range = header("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m == null || !m.matches() || m.group(1).isEmpty() && m.group(2).isEmpty()) {
            send(200, contentType, data);
            return;
        }
        int n = data.length;
        int from = m.group(1).isEmpty() ? Math.max(0, n - Integer.parseInt(m.group(2))) : Integer.parseInt(m.group(1));
        int to = m.group(1).isEmpty() || m.group(2).isEmpty() ? n - 1 : Math.min(n - 1, Integer.parseInt(m.group(2)));
        if (from >= n || from > to) {
            addHeader("Content-Range", "bytes */" + n);
            send(416, null, null);
            return;
        }
        addHeader("Content-Range", "bytes " + from + "-" + to + "/" + n);
        byte[] part = new byte[to - from + 1];
        System.arraycopy(data, from, part, 0, part.length);
        send(206, contentType, part);
    }

    public void send(int status, String contentType, byte[] data) throws IOException {
        if (mReplied) {
            throw new IllegalStateException("already replied");
        }
        mReplied = true;
        mRecord.status = status;
        if (contentType != null) {
            mExchange.getResponseHeaders().set("Content-Type", contentType);
        }
        boolean empty = data == null || data.length == 0 || "HEAD".equals(method);
        mExchange.sendResponseHeaders(status, empty ? -1 : data.length);
        if (!empty) {
            try (OutputStream out = mExchange.getResponseBody()) {
                out.write(data);
            }
        }
        mExchange.close();
    }

    /** Decodes the app's Base64 (URL-safe, padded or not; standard letters accepted too) as UTF-8. */
    public static String b64(String s) {
        return new String(b64Bytes(s), StandardCharsets.UTF_8);
    }

    public static byte[] b64Bytes(String s) {
        return Base64.getUrlDecoder().decode(s.trim().replace('+', '-').replace('/', '_'));
    }

    /** Encodes as the app does: URL-safe, no wrap, with padding. */
    public static String b64Encode(String s) {
        return Base64.getUrlEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Parses the app's multipart body (protocol.md 1.2): split on "--"+boundary, strip the leading
     * newline, headers end at the first blank line, drop one trailing newline from the value. Also
     * reads RFC 2046 bodies.
     */
    static void parseMultipart(byte[] body, String boundary, List<Part> out) {
        byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, sep, 0);
        while (pos != -1) {
            int start = pos + sep.length;
            int next = indexOf(body, sep, start);
            int end = next == -1 ? body.length : next;
            if (start < end && body[start] == '\r') {
                start++;
            }
            if (start < end && body[start] == '\n') {
                start++;
            }
            if (end - start >= 2 && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int headEnd = indexOf(body, "\n\n".getBytes(), start);
            int crlf = indexOf(body, "\r\n\r\n".getBytes(), start);
            int skip = 2;
            if (crlf != -1 && (headEnd == -1 || crlf < headEnd)) {
                headEnd = crlf;
                skip = 4;
            }
            if (headEnd != -1 && headEnd < end) {
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                int vs = headEnd + skip;
                int ve = end;
                if (ve > vs && body[ve - 1] == '\n') {
                    ve--;
                    if (ve > vs && body[ve - 1] == '\r') {
                        ve--;
                    }
                }
                Matcher n = NAME.matcher(head);
                Matcher f = FILENAME.matcher(head);
                byte[] value = new byte[Math.max(0, ve - vs)];
                System.arraycopy(body, vs, value, 0, value.length);
                // "filename" also holds "name=", so the field name is the first match not preceded by "file".
                String name = null;
                while (n.find()) {
                    if (n.start() < 4 || !head.startsWith("file", n.start() - 4)) {
                        name = n.group(1);
                        break;
                    }
                }
                if (name != null) {
                    out.add(new Part(name, f.find() ? f.group(1) : null, value));
                }
            }
            pos = next;
        }
    }

    static void parseForm(String raw, Map<String, String> out) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            String k = eq == -1 ? kv : kv.substring(0, eq);
            String v = eq == -1 ? "" : kv.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }
}
