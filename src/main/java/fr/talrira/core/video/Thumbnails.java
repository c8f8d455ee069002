/*
 * Turns a video link, or a stored origin and id, into the URL of a thumbnail image and hands it to
 * a ThumbnailCallback. Each enum constant wraps one provider, and the URL entry point asks them in
 * declaration order, stopping at the first whose pattern matches; a link no provider recognises
 * gets no callback. The YouTube provider builds the image URL itself and calls back at once. The
 * Vimeo and Dailymotion providers fetch JSON through NetworkRequests.CACHED_ON_DISK and receive
 * the result as a ThumbnailEvent on Events.DATA. They count pending requests, registering on that
 * bus when the count leaves zero and unregistering when it returns to zero.
 */
package fr.talrira.core.video;

import fr.talrira.core.Events;
import fr.talrira.core.NotNull;
import fr.talrira.core.Requests;
import fr.talrira.core.json.requests.JSONParser;
import fr.talrira.core.json.requests.NetworkRequests;
import fr.talrira.core.types.Sheet;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Provide static methods to fetch a thumbnail from a video on Internet.
 * Need to be called from the main thread.
 */
public enum Thumbnails {


  /**
   * Declaration order is the order in which loadThumbnail(String, ...) tries the providers.
   */
  YOUTUBE(new YoutubeProvider()),
  VIMEO(new VimeoProvider()),
  DAILYMOTION(new DailyMotionProvider()),

  ;


  private interface VideoProvider {

    /**
     * Load a thumnail URL for a video link.
     *
     * @param videoUrl the URL of the video, e.g. <a href="https://www.youtube.com/watch?v=1yomXM-L96g">https://www.youtube.com/watch?v=1yomXM-L96g</a>
     * @param callback the callback (called from the main thread)
     * @return <code>true</code> if this provider can manage this video, <code>false</code> otherwise
     */
    boolean loadThumbnail(@NotNull String videoUrl, @NotNull ThumbnailCallback callback);

    /**
     * Whenever the origin and id is given instead of an URL.
     *
     * @param id the ID of the video on the provider
     * @param callback the callback called from the main thread
     */
    void loadThumbnailForId(@NotNull String id, @NotNull ThumbnailCallback callback);

  }


  /**
   * Created once with its constant, so the pending-request counter inside is shared by every call
   * made through that constant.
   */
  private final VideoProvider provider;


  Thumbnails(@NotNull VideoProvider provider) {
    this.provider = provider;
  }


  /**
   * Load a thumnail URL for a video link.
   *
   * @param videoUrl the URL of the video, e.g. <a href="https://www.youtube.com/watch?v=1yomXM-L96g">https://www.youtube.com/watch?v=1yomXM-L96g</a>
   * @param callback the callback (called from the main thread)
   */
  public static void loadThumbnail(@NotNull String videoUrl, @NotNull ThumbnailCallback callback) {
    // The loop stops at the first provider that returns true; if none matches, the callback is
    // never called.
    for (Thumbnails thumbnails : values()) {
      if (thumbnails.provider.loadThumbnail(videoUrl, callback)) {
        break;
      }
    }
  }

  /**
   * Whenever the origin and id is given instead of an URL.
   *
   * @param video the original video
   * @param callback the callback called from the main thread
   */
  public static void loadThumbnail(@NotNull Sheet.Video video, @NotNull ThumbnailCallback callback) {
    // A switch on a null enum value would throw NullPointerException, so a video without an origin
    // returns here with no callback.
    if (video.getOrigin() == null) {
      return;
    }
    // An origin not covered by these three cases falls through without any callback.
    switch(video.getOrigin()) {
      case YOUTUBE:
        YOUTUBE.provider.loadThumbnailForId(video.getOriginId(), callback);
        break;
      case VIMEO:
        VIMEO.provider.loadThumbnailForId(video.getOriginId(), callback);
        break;
      case DAILYMOTION:
        DAILYMOTION.provider.loadThumbnailForId(video.getOriginId(), callback);
        break;
    }
  }


  private static class YoutubeProvider implements VideoProvider {

    /**
     * Anchored at the start and requires the www host; the id runs up to the next slash or
     * ampersand, so the example below yields jNQXAC9IVRw. The v parameter must come first in the
     * query.
     */
    private static final Pattern pattern1 = Pattern.compile("^https?://www\\.youtube\\.com/watch\\?v=([^/&]+)");
    /**
     * Anchored at both ends, so the id is everything after the single slash, and any further slash
     * makes the link fail to match.
     */
    private static final Pattern pattern2 = Pattern.compile("^https?://youtu\\.be/([^/]+)$");


    @Override
    public boolean loadThumbnail(@NotNull String videoUrl, @NotNull ThumbnailCallback callback) {
      // Starts true and is cleared only when neither pattern matches; on a match the callback runs
      // synchronously, before this method returns.
      boolean found = true;
      Matcher matcher1 = pattern1.matcher(videoUrl);
      if (matcher1.find()) { // https://www.youtube.com/watch?v=jNQXAC9IVRw&feature=feedrec_grec_index
        String id = matcher1.group(1);
        callback.onThumbnailUrl(thumbnailUrl(id));
      } else {
        Matcher matcher2 = pattern2.matcher(videoUrl);
        if (matcher2.find()) { // https://youtu.be/jNQXAC9IVRw
          String id = matcher2.group(1);
          callback.onThumbnailUrl(thumbnailUrl(id));
        } else {
          found = false;
        }
      }
      return found;
    }

    @Override
    public void loadThumbnailForId(@NotNull String id, @NotNull ThumbnailCallback callback) {
      callback.onThumbnailUrl(thumbnailUrl(id));
    }

    @NotNull
    private String thumbnailUrl(@NotNull String id) {
      // Builds the image URL from the id alone, with no network request; the id is inserted
      // unchanged.
      return "http://img.youtube.com/vi/" + id + "/0.jpg";
    }

  }


  private static class VimeoProvider implements VideoProvider {

    private static final Pattern pattern1 = Pattern.compile("^https?://vimeo\\.com/([^/&]+)");

    /**
     * Number of requests whose result event has not arrived yet. The provider stays registered on
     * Events.DATA while this is above zero, so onEvent can receive results.
     */
    private AtomicInteger mRequests = new AtomicInteger(0);


    @Override
    public boolean loadThumbnail(@NotNull String videoUrl, @NotNull final ThumbnailCallback callback) {
      boolean found = false;
      final Matcher matcher1 = pattern1.matcher(videoUrl);
      if (matcher1.find()) {
        // getAndIncrement returns the previous count, so only the call moving it from 0 to 1
        // registers. Registering before posting means the provider is already listening when the
        // result event is sent.
        if (mRequests.getAndIncrement() == 0) {
          Events.DATA.register(this);
        }
        found = true;
        String id = matcher1.group(1);
        final String url = "http://vimeo.com/api/v2/video/" + id + ".json";
        // The parsed string goes to the EventCreator below: success wraps it with this call's
        // callback, failure builds an event with neither.
        NetworkRequests.CACHED_ON_DISK.postJSON(url, null, null, null, null, new JSONParser<String>() {
          @Override
          @NotNull
          public String parse(@NotNull JSONObject object, int code) {
            // optString with a null fallback returns null when the key is absent; the exception
            // keeps parse from returning null, which it is marked never to do.
            String thumbnailUrl = object.optString("thumbnail_large", null);
            if (thumbnailUrl == null) {
              throw new RuntimeException("Failed to get thumbnail: " + url);
            }
            return thumbnailUrl;
          }
        }, new Requests.EventCreator<String>() {

          @Override
          @NotNull
          public Events.Event success(int requestId, @NotNull String item) {
            // Tagging the event with this provider lets onEvent skip events meant for the other
            // provider listening on the same bus.
            return new ThumbnailEvent(VimeoProvider.this, item, callback);
          }

          @Override
          @NotNull
          public Events.Event failure(int requestId) {
            return new ThumbnailEvent(VimeoProvider.this);
          }

        }, 0, false);
      }
      return found;
    }

    @Override
    public void loadThumbnailForId(@NotNull String id, @NotNull final ThumbnailCallback callback) {
      // Same steps as loadThumbnail without the pattern match, so the id is used as given.
      if (mRequests.getAndIncrement() == 0) {
        Events.DATA.register(this);
      }
      final String url = "http://vimeo.com/api/v2/video/" + id + ".json";
      NetworkRequests.CACHED_ON_DISK.postJSON(url, null, null, null, null, new JSONParser<String>() {
        @Override
        @NotNull
        public String parse(@NotNull JSONObject object, int code) {
          String thumbnailUrl = object.optString("thumbnail_large", null);
          if (thumbnailUrl == null) {
            throw new RuntimeException("Failed to get thumbnail: " + url);
          }
          return thumbnailUrl;
        }
      }, new Requests.EventCreator<String>() {

        @Override
        @NotNull
        public Events.Event success(int requestId, @NotNull String item) {
          return new ThumbnailEvent(VimeoProvider.this, item, callback);
        }

        @Override
        @NotNull
        public Events.Event failure(int requestId) {
          return new ThumbnailEvent(VimeoProvider.this);
        }

      }, 0, false);
    }

    /**
     * Every event this provider owns, success or failure, lowers the count once, so each posted
     * request must produce exactly one event for the count to return to zero.
     */
    public void onEvent(@NotNull ThumbnailEvent event) {
      if (event.owner != this) {
        return;
      }
      // With two requests in flight the count is 2: the first event brings it to 1 and keeps the
      // registration, the second brings it to 0 and unregisters.
      if (mRequests.decrementAndGet() == 0) {
        Events.DATA.unregister(this);
      }
      ThumbnailCallback callback = event.callback;
      // A null callback marks a failure event, so nothing is reported to the caller.
      if (callback != null) {
        event.callback.onThumbnailUrl(event.url);
      }
    }

  }


  private static class DailyMotionProvider implements VideoProvider {

    /**
     * The id takes the whole last segment, slug included: the example below yields
     * x7w1gcs_fiat-500-la-console-tft_tech.
     */
    private static final Pattern pattern1 = Pattern.compile("^https?://www\\.dailymotion\\.com/video/([^/&]+)");

    /**
     * Pending-request count for this provider, kept apart from Vimeo's; it controls the
     * Events.DATA registration as in VimeoProvider.
     */
    private AtomicInteger mRequests = new AtomicInteger(0);


    @Override
    public boolean loadThumbnail(@NotNull String videoUrl, @NotNull final ThumbnailCallback callback) {
      boolean found = false;
      final Matcher matcher1 = pattern1.matcher(videoUrl);
      if (matcher1.find()) { // http://www.dailymotion.com/video/x7w1gcs_fiat-500-la-console-tft_tech
        if (mRequests.getAndIncrement() == 0) {
          Events.DATA.register(this);
        }
        found = true;
        String id = matcher1.group(1);
        // The fields query asks only for thumbnail_480_url, the one key parse reads.
        final String url = "http://api.dailymotion.com/video/" + id + "?fields=thumbnail_480_url";
        NetworkRequests.CACHED_ON_DISK.postJSON(url, null, null, null, null, new JSONParser<String>() {
          @Override
          @NotNull
          public String parse(@NotNull JSONObject object, int code) {
            String thumbnailUrl = object.optString("thumbnail_480_url", null);
            if (thumbnailUrl == null) {
              throw new RuntimeException("Failed to get thumbnail: " + url);
            }
            return thumbnailUrl;
          }
        }, new Requests.EventCreator<String>() {

          @Override
          @NotNull
          public Events.Event success(int requestId, @NotNull String item) {
            return new ThumbnailEvent(DailyMotionProvider.this, item, callback);
          }

          @Override
          @NotNull
          public Events.Event failure(int requestId) {
            return new ThumbnailEvent(DailyMotionProvider.this);
          }

        }, 0, false);
      }
      return found;
    }

    @Override
    public void loadThumbnailForId(@NotNull String id, @NotNull final ThumbnailCallback callback) {
      if (mRequests.getAndIncrement() == 0) {
        Events.DATA.register(this);
      }
      final String url = "http://api.dailymotion.com/video/" + id + "?fields=thumbnail_480_url";
      NetworkRequests.CACHED_ON_DISK.postJSON(url, null, null, null, null, new JSONParser<String>() {
        @Override
        @NotNull
        public String parse(@NotNull JSONObject object, int code) {
          String thumbnailUrl = object.optString("thumbnail_480_url", null);
          if (thumbnailUrl == null) {
            throw new RuntimeException("Failed to get thumbnail: " + url);
          }
          return thumbnailUrl;
        }
      }, new Requests.EventCreator<String>() {

        @Override
        @NotNull
        public Events.Event success(int requestId, @NotNull String item) {
          return new ThumbnailEvent(DailyMotionProvider.this, item, callback);
        }

        @Override
        @NotNull
        public Events.Event failure(int requestId) {
          return new ThumbnailEvent(DailyMotionProvider.this);
        }

      }, 0, false);
    }

    /**
     * Mirrors VimeoProvider.onEvent: skip foreign events, drop the count, and call back only when
     * the event carries a callback.
     */
    public void onEvent(@NotNull ThumbnailEvent event) {
      if (event.owner != this) {
        return;
      }
      if (mRequests.decrementAndGet() == 0) {
        Events.DATA.unregister(this);
      }
      ThumbnailCallback callback = event.callback;
      if (callback != null) {
        event.callback.onThumbnailUrl(event.url);
      }
    }

  }


  /**
   * The url and callback are set on success and both are null on failure. onEvent tells the two
   * cases apart by the callback, and ignores events whose owner is another provider.
   */
  private static class ThumbnailEvent implements Events.Event {

    public final String url;
    public final ThumbnailCallback callback;
    /**
     * The provider that posted the request; compared by identity in onEvent.
     */
    public final VideoProvider owner;

    private ThumbnailEvent(@NotNull VideoProvider owner, @NotNull String url, @NotNull ThumbnailCallback callback) {
      this.url = url;
      this.callback = callback;
      this.owner = owner;
    }

    /**
     * Failure form: url and callback stay null.
     */
    private ThumbnailEvent(@NotNull VideoProvider owner) {
      this.url = null;
      this.callback = null;
      this.owner = owner;
    }

  }


  /**
   * Called only with a non-null URL; a failed fetch or an unmatched link never reaches it.
   */
  public interface ThumbnailCallback {

    void onThumbnailUrl(@NotNull String url);

  }


}
