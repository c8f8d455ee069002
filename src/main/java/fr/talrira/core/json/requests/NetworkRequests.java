/*
 * Runs HTTP requests and image downloads on a shared pool of worker threads and turns each outcome
 * into an event. Every public request calls start to record its id in PENDING, then queues a task
 * that reads the reply from this constant's cache or from the network, parses it, stores it and
 * builds an event. finish posts that event only if the id is still pending. cancel and cancelAll
 * only drop ids, so a running task still completes but its event is discarded. The three constants
 * share the executor, the pending set and the memory cache, and differ only in where load and
 * store keep reply bytes.
 */
package fr.talrira.core.json.requests;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.LruCache;

import fr.talrira.core.App;
import fr.talrira.core.B64;
import fr.talrira.core.Events;
import fr.talrira.core.NotNull;
import fr.talrira.core.Requests;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * HTTP requests run on a small thread pool; the constant is the cache policy. Each request posts
 * exactly one event, success or failure, unless it is cancelled. Request id 0 is never cancelled.
 */
public enum NetworkRequests {
    /**
     * NOT_CACHED always goes to the network. CACHED_IN_MEMORY keeps reply text in MEMORY.
     * CACHED_ON_DISK keeps reply bytes in files under the network cache directory.
     */
    NOT_CACHED, CACHED_IN_MEMORY, CACHED_ON_DISK;

    public static class NoDataException extends RuntimeException {
        public NoDataException(String message) {
            super(message);
        }
    }

    /**
     * Four worker threads shared by all constants. A fifth request waits in the queue until a
     * worker is free.
     */
    private static final Executor EXECUTOR = Executors.newFixedThreadPool(4);
    /**
     * Holds the ids whose events may still be posted. It is synchronized because start runs on the
     * calling thread, finish runs on pool threads, and cancel can run on either.
     */
    private static final Set<Integer> PENDING = Collections.synchronizedSet(new HashSet<Integer>());
    /**
     * Holds at most 64 replies. sizeOf is not overridden, so entries are counted rather than
     * bytes, and the least recently used entry is evicted first.
     */
    private static final LruCache<String, String> MEMORY = new LruCache<String, String>(64);

    /**
     * Adapts the Requests.BitmapEvent factories to EventCreator for the three-argument
     * requestBitmap.
     */
    private static final Requests.EventCreator<Bitmap> BITMAP_EVENTS = new Requests.EventCreator<Bitmap>() {
        @NotNull
        @Override
        public Events.Event failure(int requestId) {
            return Requests.BitmapEvent.failure(requestId);
        }

        @NotNull
        @Override
        public <D extends Bitmap> Events.Event success(int requestId, @NotNull D bitmap) {
            return Requests.BitmapEvent.success(requestId, bitmap);
        }
    };

    /**
     * Only drops the id. The task keeps running and may still write the cache, but finish then
     * finds no id and posts nothing.
     */
    public static void cancel(int requestId) {
        PENDING.remove(requestId);
    }

    public static void cancelAll() {
        // Discards the events of every tracked request in flight. Requests with id 0 are never
        // tracked, so they still post.
        PENDING.clear();
    }

    /**
     * Content server request: the reply's {status:{success},result} envelope is unwrapped and the
     * result is parsed.
     */
    public <T> void postJSON(String url, String cacheId, String name, byte[] formData, String boundary, Map<String, String> headers, JSONParser<T> parser, Requests.EventCreator<T> evtCreator, int requestId) {
        // The name parameter is not used. When cacheId is not null it replaces the url as the
        // cache key.
        request("POST", url, cacheId, formData, boundary, null, headers, parser, evtCreator, requestId, true, false);
    }

    /**
     * The raw reply is parsed; a top-level array reaches the parser as {"array":[...]}. With
     * anyBody, an empty or non-JSON reply reaches the parser as {}.
     */
    public <T> void postJSON(String url, byte[] formData, String boundary, byte[] jsonBody, Map<String, String> headers, JSONParser<T> parser, Requests.EventCreator<T> evtCreator, int requestId, boolean anyBody) {
        request("POST", url, null, formData, boundary, jsonBody, headers, parser, evtCreator, requestId, false, anyBody);
    }

    /**
     * The reply is not read; any 2xx status is a success with null data.
     */
    public void postJSON(String url, byte[] formData, String boundary, byte[] jsonBody, Map<String, String> headers, Requests.EventCreator<Void> evtCreator, int requestId, boolean anyBody) {
        request("POST", url, null, formData, boundary, jsonBody, headers, null, evtCreator, requestId, false, anyBody);
    }

    public <T> void putJSON(String url, byte[] formData, String boundary, byte[] jsonBody, Map<String, String> headers, JSONParser<T> parser, Requests.EventCreator<T> evtCreator, int requestId, boolean anyBody) {
        request("PUT", url, null, formData, boundary, jsonBody, headers, parser, evtCreator, requestId, false, anyBody);
    }

    public <T> void deleteJSON(String url, byte[] formData, String boundary, byte[] jsonBody, Map<String, String> headers, JSONParser<T> parser, Requests.EventCreator<T> evtCreator, int requestId, boolean anyBody) {
        request("DELETE", url, null, formData, boundary, jsonBody, headers, parser, evtCreator, requestId, false, anyBody);
    }

    public <T> void getJSON(String url, String cacheId, String name, Map<String, String> headers, JSONParser<T> parser, Requests.EventCreator<T> evtCreator, int requestId) {
        // The name parameter is not used. GET sends no body, because formData and jsonBody are
        // both null.
        request("GET", url, cacheId, null, null, null, headers, parser, evtCreator, requestId, false, false);
    }

    /**
     * Posts a Requests.BitmapEvent on Events.IMAGE.
     */
    public void requestBitmap(String url, String cacheKey, int requestId) {
        requestBitmap(url, cacheKey, Events.IMAGE, BITMAP_EVENTS, requestId);
    }

    /**
     * Checks the cache first. Only bytes that decode to a bitmap are stored, so a reply that is
     * not an image is never cached and the next call tries the network again.
     */
    public void requestBitmap(final String url, final String cacheKey, final Events bus, final Requests.EventCreator<Bitmap> evtCreator, final int requestId) {
        start(requestId);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Events.Event event;
                try {
                    byte[] data = load(cacheKey);
                    boolean cached = data != null;
                    if (!cached) {
                        // read checks the status and disconnects. A non-2xx reply throws
                        // HttpStatusException, which the generic catch below turns into a plain
                        // failure.
                        data = read(open("GET", url, null, null, null, null));
                    }
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if (bitmap == null) {
                        throw new IOException("Not an image: " + url);
                    }
                    if (!cached) {
                        store(cacheKey, data);
                    }
                    event = evtCreator.success(requestId, bitmap);
                } catch (Exception exc) {
                    Log.e("TALRIRA", "Failed to get bitmap " + url, exc);
                    event = evtCreator.failure(requestId);
                }
                // Runs after both the success and the failure path, so the pending id is always
                // cleared once the task ends.
                finish(bus, event, requestId);
            }
        });
    }

    public void clearCache() {
        // NOT_CACHED has nothing to clear. Disk entries are deleted one file at a time, and a
        // deletion that fails is ignored.
        if (this == CACHED_IN_MEMORY) {
            MEMORY.evictAll();
        } else if (this == CACHED_ON_DISK) {
            File[] files = cacheDir().listFiles();
            if (files != null) {
                for (File file: files) {
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                }
            }
        }
    }

    /**
     * Size in bytes of the disk cache; 0 for the other policies.
     */
    public long getCacheSize() {
        long size = 0;
        // listFiles returns null when the directory cannot be listed, and that case also counts as
        // 0 bytes.
        File[] files = this == CACHED_ON_DISK ? cacheDir().listFiles() : null;
        if (files != null) {
            for (File file: files) {
                size += file.length();
            }
        }
        return size;
    }

    private <T> void request(final String method, final String url, final String cacheId, final byte[] formData, final String boundary, final byte[] jsonBody, final Map<String, String> headers, final JSONParser<T> parser, final Requests.EventCreator<T> evtCreator, final int requestId, final boolean envelope, final boolean anyBody) {
        // Only getJSON and the envelope postJSON can pass a cacheId. The other calls pass null, so
        // they are keyed by the url alone.
        final String key = cacheId != null ? cacheId : url;
        start(requestId);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Events.Event event;
                // Declared outside the try so the HttpStatusException handler can use it. It is
                // assigned from getResponseCode before read can throw, so the handler sees the
                // real status, such as 404, and 0 means no status was read.
                int code = 0;
                try {
                    byte[] data = load(key);
                    boolean cached = data != null;
                    if (cached) {
                        // A cached reply counts as 200, which is the code the parser receives.
                        code = HttpURLConnection.HTTP_OK;
                    } else {
                        HttpURLConnection connection = open(method, url, formData, boundary, jsonBody, headers);
                        try {
                            code = connection.getResponseCode();
                            data = read(connection);
                        } finally {
                            // read also disconnects; this finally covers the case where
                            // getResponseCode throws before read is reached.
                            connection.disconnect();
                        }
                    }
                    T result = null;
                    if (parser != null) {
                        // The reply bytes are decoded as UTF-8 whatever charset the server
                        // declares.
                        JSONObject json = toJSON(new String(data, "UTF-8"), anyBody);
                        // With envelope set, a reply without a status object is passed on whole.
                        // If status.success is false the request fails; otherwise only the result
                        // object reaches the parser, so {status:{success:true},result:{id:1}}
                        // gives the parser {id:1}.
                        JSONObject status = envelope ? json.optJSONObject("status") : null;
                        if (status != null) {
                            if (!status.getBoolean("success")) {
                                throw new IOException("Request failed: " + status);
                            }
                            json = json.getJSONObject("result");
                        }
                        // One parse at a time: the parsers share their date formats.
                        synchronized (NetworkRequests.class) {
                            result = parser.parse(json, code);
                        }
                    }
                    // The reply is stored only after parsing succeeds, so a reply that fails to
                    // parse or reports failure is never cached.
                    if (!cached) {
                        store(key, data);
                    }
                    event = evtCreator.success(requestId, result);
                } catch (HttpStatusException exc) {
                    Log.e("TALRIRA", "HTTP " + code + " for " + url);
                    // An ExtendedEventCreator also receives the HTTP status, as in failure(id,
                    // 404). A plain creator gets failure(id).
                    event = evtCreator instanceof Requests.ExtendedEventCreator ? ((Requests.ExtendedEventCreator<T>) evtCreator).failure(requestId, code) : evtCreator.failure(requestId);
                } catch (Exception exc) {
                    Log.e("TALRIRA", "Request failed: " + url, exc);
                    event = evtCreator.failure(requestId);
                }
                // Data requests post on Events.DATA; bitmap requests post on the bus passed to
                // requestBitmap.
                finish(Events.DATA, event, requestId);
            }
        });
    }

    /**
     * Thrown by read for a non-2xx status, so request can tell HTTP errors apart from other
     * failures and report the code.
     */
    private static class HttpStatusException extends IOException {
    }

    private static void start(int requestId) {
        // Id 0 is never recorded, so cancel cannot stop it and finish always posts its event.
        if (requestId != 0) {
            PENDING.add(requestId);
        }
    }

    private static void finish(Events bus, Events.Event event, int requestId) {
        // remove returns true only if the id was still pending. After cancel it returns false and
        // the event is dropped.
        if (requestId == 0 || PENDING.remove(requestId)) {
            bus.post(event);
        }
    }

    private static HttpURLConnection open(String method, String url, byte[] formData, String boundary, byte[] jsonBody, Map<String, String> headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        // Headers whose value is null are skipped rather than sent.
        if (headers != null) {
            for (Map.Entry<String, String> header: headers.entrySet()) {
                if (header.getValue() != null) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
        }
        // formData takes priority over jsonBody and sets a multipart type with the given boundary.
        // jsonBody alone is sent as UTF-8 JSON. A POST or PUT with neither sends a zero-byte body,
        // while GET and DELETE send none.
        byte[] body = jsonBody;
        if (formData != null) {
            body = formData;
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        } else if (jsonBody != null) {
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        } else if (method.equals("POST") || method.equals("PUT")) {
            body = new byte[0];
        }
        if (body != null) {
            connection.setDoOutput(true);
            // Fixed-length streaming sends the Content-Length up front instead of buffering the
            // whole body first.
            connection.setFixedLengthStreamingMode(body.length);
            try {
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            } catch (IOException exc) {
                // The caller never receives the connection when the write fails, so it is closed
                // here before rethrowing.
                connection.disconnect();
                throw exc;
            }
        }
        return connection;
    }

    /**
     * Reads the reply body; a non-2xx status throws HttpStatusException.
     */
    private static byte[] read(HttpURLConnection connection) throws IOException {
        try {
            // Integer division keeps the status class. 204/100 is 2 and passes, while 301/100 is 3
            // and throws.
            if (connection.getResponseCode() / 100 != 2) {
                throw new HttpStatusException();
            }
            return read(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // The loop ends only when read returns -1; a read of 0 bytes simply repeats.
            for (int n; (n = in.read(buf)) >= 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * A top-level array is wrapped, so [1,2] becomes {"array":[1,2]}. Empty text, a bare number or
     * a string throws unless anyBody is set, in which case it becomes {}.
     */
    private static JSONObject toJSON(String text, boolean anyBody) throws JSONException {
        Object value = null;
        try {
            value = new JSONTokener(text).nextValue();
        } catch (JSONException exc) {
            if (!anyBody) {
                throw exc;
            }
        }
        if (value instanceof JSONArray) {
            return new JSONObject().put("array", value);
        } else if (value instanceof JSONObject) {
            return (JSONObject) value;
        } else if (anyBody) {
            return new JSONObject();
        }
        throw new JSONException("Not a JSON object: " + text);
    }

    private byte[] load(String key) throws Exception {
        if (this == CACHED_IN_MEMORY) {
            String text = MEMORY.get(key);
            // A miss returns null, which tells the caller to fetch the reply and store it
            // afterwards.
            return text != null ? text.getBytes("UTF-8") : null;
        } else if (this == CACHED_ON_DISK) {
            File file = cacheFile(key);
            return file.exists() ? read(new FileInputStream(file)) : null;
        }
        return null;
    }

    private void store(String key, byte[] data) throws Exception {
        if (this == CACHED_IN_MEMORY) {
            MEMORY.put(key, new String(data, "UTF-8"));
        } else if (this == CACHED_ON_DISK) {
            FileOutputStream out = new FileOutputStream(cacheFile(key));
            try {
                out.write(data);
            } finally {
                out.close();
            }
        }
    }

    /**
     * mkdirs runs on every call, so the directory exists before files are listed, read or written.
     */
    private static File cacheDir() {
        File dir = new File(App.get().getCacheDir(), "network");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        return dir;
    }

    private static File cacheFile(String key) throws Exception {
        // The file name is the key's MD5 digest encoded with B64.URL_SAFE, so keys of any length
        // or content map to names built from a 16-byte digest.
        return new File(cacheDir(), B64.URL_SAFE.encode(MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"))));
    }
}
