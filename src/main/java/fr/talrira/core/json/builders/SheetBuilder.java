/*
 * Parses one sheet JSON object into immutable value objects at two depths: a light form with
 * description, category and sticker, and a full form that adds address, contacts, media, ratings,
 * prices, opening hours, payments, languages and social links. Each enum constant pairs a depth
 * with its implementing class, which getItemClass returns. All parsing happens in the
 * constructors, and the getters only hand back what was stored. The full form can rebuild a light
 * one through simplify, which parses the stored JSON again. Small private classes carry each list
 * element; most list fields fall back to empty arrays, but the three opening-hours lists stay null
 * when their key is absent.
 */
package fr.talrira.core.json.builders;

import android.content.res.Resources;
import android.location.Location;

import fr.talrira.core.App;
import fr.talrira.core.Locales;
import fr.talrira.core.NotNull;
import fr.talrira.core.formatters.Dates;
import fr.talrira.core.formatters.Prices;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Sheet;
import fr.talrira.core.types.Web;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each constant stands for one depth of sheet and carries the concrete class for that depth; the
 * constants themselves hold no parsing logic.
 */
public enum SheetBuilder implements Builder <Sheet> {

  OVERVIEW (Overview.class) ,
  DETAILED (Detailed.class);

  /**
   * Matches two runs of decimal digits joined by a literal asterisk, such as "640*480", and
   * captures each run as its own group; the anchors reject any text before or after.
   */
  private static final Pattern mSizePattern = Pattern.compile("^([0-9]+)\\*([0-9]+)$");

  /**
   * Only assigned in the constructor and read back by getItemClass.
   */
  private Class <? extends Sheet> mClass;

  SheetBuilder (Class <? extends Sheet> clazz) {

    this.mClass = clazz;
  }

  /**
   * OVERVIEW answers Overview.class and DETAILED answers Detailed.class.
   */
  @NotNull @Override public Class <? extends Sheet> getItemClass () {

    return mClass;
  }

  /**
   * Full sheet whose final fields are all filled in one pass of the constructor; after that
   * nothing is reassigned, though callers can still write into the arrays and the map it hands
   * out.
   */
  static class Detailed extends GenericBuilder.Detailed implements Sheet.Detailed {

    private final String mSubtitle;
    private final String mAddress;
    private final String mPhoneNumber;
    private final String mWebsite;
    private final String mEmail;
    private final String mDescription;
    private final String mAvailabilityUrl;
    private final String mBookingUrl;
    /**
     * Start and end of the sheet as produced by Dates.longValue, or 0 when the matching key is
     * missing.
     */
    private final long mStart;
    private final long mEnd;
    /**
     * Latitude and longitude are NaN when the geolocation object or the coordinate inside it is
     * missing, so a NaN test, not a comparison with zero, detects a missing position.
     */
    private final float mLatitude;
    private final float mLongitude;
    /**
     * Number of comments and their average, both 0 when comment_summary is missing.
     */
    private final int mRatingCount;
    private final int mRating;
    private final boolean mCanLinkToMuseums;
    private final String mShareUrl;

    /**
     * Each array below holds only the entries that passed the constructor's filters, in the order
     * they had in the JSON.
     */
    private final Item.LabelRating[] mLabelRatings;
    private final Sheet.Logo[] mLogos;
    private final Sheet.Video[] mVideos;
    private final Sheet.Picture[] mPictures;
    private final String[] mAudioUrls;
    private final Sheet.Service[] mServices;
    private final Sheet.Accessibility[] mAccessibilities;
    private final Sheet.Price[] mPrices;

    /**
     * These three stay null, not empty, when their key is missing from the JSON, unlike the other
     * lists.
     */
    private final Sheet.BusinessHours2[] mDates2;
    private final Sheet.BusinessHours70[] mDates70;
    private final Sheet.BusinessHours[] mDates;

    private final Sheet.AcceptedPayment[] mPayments;
    private final Locales.Languages[] mLanguages;
    /**
     * Keyed only by the networks found in the social object; empty when that object is missing.
     */
    private final Map <Sheet.SocialMedia, String> mSocialMediaUrls;

    /**
     * Fills every field from json in a fixed order of independent blocks. Each block treats a
     * missing key as absent data rather than an error, and skips entries that are not objects. The
     * App singleton is read for the share domain and, when prices exist, for Resources, so it must
     * be ready before construction.
     */
    Detailed (@NotNull String source, String parentId, @NotNull JSONObject json , Location location) {
      super(source, parentId, json);

      // Scratch holder shared by several blocks below; each block assigns it before reading it.
      String str;

      this.mSubtitle = stringValue(json, "subtitle", null);

      // The address is assembled from four optional parts; when all four are missing it stays
      // null.
      final String city = stringValue(json, "city", null);
      final String street = stringValue(json, "address", null);
      final String zipcode = stringValue(json, "zipcode", null);
      final String neighborhood = stringValue(json, "neighborhood", null);
      if (city == null && street == null && zipcode == null && neighborhood == null) {
        this.mAddress = null;
      } else {
        // Worked example: street "S", zipcode "Z", city "c", neighborhood "N" gives "S\nZ C (N)".
        // The zipcode is written only when a city or neighborhood follows it, so with neither the
        // result is just the street, or an empty string if the street is missing as well.
        StringBuilder builder = new StringBuilder(255);
        if (street != null) {
          builder.append(street);
          // The line break is added only when a second line will follow, so a street alone has no
          // trailing newline.
          if (city != null || neighborhood != null) builder.append('\n');
        }
        if (city != null || neighborhood != null) {
          if (zipcode != null) builder.append(zipcode).append(' ');
          if (city != null) {
            // The city is upper-cased with the default locale through String.toUpperCase(), while
            // the neighborhood keeps its case.
            builder.append(city.toUpperCase());
            if (neighborhood != null) builder.append(' ').append('(').append(neighborhood).append(')');
          } else builder.append(neighborhood);
        }
        this.mAddress = builder.toString();
      }

      this.mPhoneNumber = stringValue(json, "telephone", null);

      // Website, availability and booking links go through Web.Utils.fixEncode only when present,
      // so a missing key stays null; phone, email and description are stored exactly as read.
      str = stringValue(json, "website", null);
      this.mWebsite = str == null ? null : Web.Utils.fixEncode(str);
      this.mEmail = stringValue(json, "email", null);
      this.mDescription = stringValue(json, "description", null);

      str = stringValue(json, "availability_url", null);
      this.mAvailabilityUrl = str == null ? null : Web.Utils.fixEncode(str);

      str = stringValue(json, "reservation_url", null);
      this.mBookingUrl = str == null ? null : Web.Utils.fixEncode(str);

      // A date is converted only when present; an absent start or end becomes 0.
      str = stringValue(json, "start_date", null);
      this.mStart = str == null ? 0L : Dates.longValue(str);

      str = stringValue(json, "end_date", null);
      this.mEnd = str == null ? 0L : Dates.longValue(str);

      // optDouble falls back to NaN, so a geolocation object that lacks one coordinate still
      // yields NaN for that coordinate alone.
      JSONObject gps = objectValue(json, "geolocation", null);
      this.mLatitude = gps == null ? Float.NaN : (float) gps.optDouble("latitude", Double.NaN);
      this.mLongitude = gps == null ? Float.NaN : (float) gps.optDouble("longitude", Double.NaN);

      // optInt truncates a fractional average, so 4.6 is stored as 4; a missing count or average
      // gives 0.
      JSONObject comment = objectValue(json, "comment_summary", null);
      this.mRatingCount = comment == null ? 0 : comment.optInt("count", 0);
      this.mRating = comment == null ? 0 : comment.optInt("average", 0);

      this.mCanLinkToMuseums = booleanValue (json, "can_link_to_museums", false);

      // The sheet id is read here only to build a share link from the diffusion domain.
      final String idDetail = stringValue(json, "id", null);
      // Share link priority: canonicals.website_prod, then the domain configured for the current
      // app source plus "/allsheets/" and the id, then canonicals.website. With no canonicals
      // object, the domain form is the only option and otherwise the link is null. For domain D
      // and id 42 the link is D + "/allsheets/42".
      final JSONObject canonicals = objectValue(json, "canonicals", null);
      if (canonicals != null) {
        str = stringValue (canonicals, "website_prod", null);
        if (str != null) {
          mShareUrl = str;
        } else {
          // The domain is looked up by the running app's source, so the same sheet JSON can give
          // different share links under different sources.
          final String domaineDiffusion = App.Names.DIFFUSION_DOMAINE.get (App.get ().getSource ());
          if (domaineDiffusion == null) {
            this.mShareUrl = stringValue(canonicals, "website", null);
          } else {
            this.mShareUrl = domaineDiffusion + "/allsheets/" + idDetail;
          }
        }
      } else {
        final String domaineDiffusion = App.Names.DIFFUSION_DOMAINE.get (App.get ().getSource ());
        if (domaineDiffusion == null) {
          this.mShareUrl = null;
        } else {
          this.mShareUrl = domaineDiffusion + "/allsheets/" + idDetail;
        }
      }

      // A rating is kept only when its score is above zero and its type is a non-empty string. A
      // score of 0, a missing score or a blank type drops the entry. optInt also accepts a numeric
      // string, so a score of "3" counts.
      JSONArray array = arrayValue(json, "ratings", null);
      if (array == null) this.mLabelRatings = new Item.LabelRating[0]; else {
        int i, n = array.length();
        ArrayList <Item.LabelRating> list
                = new ArrayList <Item.LabelRating> (n);
        JSONObject item;
        String type; int rating;
        for (i = 0 ; i < n ; ++i) {
          item = array.optJSONObject(i); if (item != null) {
            rating = item.optInt("score", 0);
            type = item.optString("type", null);
            if (rating > 0 && type != null && type.length () != 0)
              list.add(new LabelRatingImpl(rating, type));
          }
        }
        this.mLabelRatings = list.toArray(new Item.LabelRating[list.size()]);
      }

      // Only the nested img.url of each entry is used; entries lacking either level, or with an
      // empty url, are skipped. LogoImpl applies fixEncode itself, so the url is passed raw.
      array = arrayValue(json, "logos", null);
      if (array == null) this.mLogos = new Sheet.Logo[0]; else {
        int i, n = array.length();
        List <Sheet.Logo> list = new ArrayList<Sheet.Logo>(n);
        JSONObject item1, item2;
        String url;
        for (i = 0; i < n; ++i) {
          item1 = array.optJSONObject(i);
          if (item1 != null) {
            item2 = item1.optJSONObject("img");
            if (item2 != null) {
              url = item2.optString("url", null);
              if (url != null && url.length() > 0) list.add(new LogoImpl(url));
            }
          }
        }
        this.mLogos = list.toArray(new Sheet.Logo[list.size()]);
      }

      // A video is kept only when name, source, externalId and url are all non-empty and the
      // source is exactly "youtube", "vimeo" or "dailymotion". The match is case-sensitive, so
      // "YouTube" drops the entry.
      array = arrayValue(json, "videos", null);
      if (array == null) this.mVideos = new Sheet.Video[0]; else {
        int i, n = array.length();
        List <Sheet.Video> list = new ArrayList<Sheet.Video>(n);
        JSONObject item;
        String name, originStr, originId, url;
        Sheet.Video.Origin origin;
        for (i = 0; i < n; ++i) {
          item = array.optJSONObject(i);
          if (item != null) {
            name = item.optString("name", null);
            originStr = item.optString("source", null);
            originId = item.optString("externalId", null);
            url = item.optString("url", null);
            if ("youtube".equals(originStr)) origin =
                    Sheet.Video.Origin.YOUTUBE;
            else if ("vimeo".equals(originStr)) origin =
                    Sheet.Video.Origin.VIMEO;
            else if ("dailymotion".equals(originStr)) origin =
                    Sheet.Video.Origin.DAILYMOTION;
            else origin = null;
            // VideoImpl runs fixEncode on the url in its own constructor, so the raw url is passed
            // here.
            if (name != null && name.length() > 0 && originStr != null &&
                    originStr.length() > 0 && originId != null &&
                    originId.length() > 0 && url != null &&
                    url.length() > 0&& origin != null)
              list.add(new VideoImpl(name, origin, originId, url));
          }
        }
        this.mVideos = list.toArray(new Sheet.Video[list.size()]);
      }

      array = arrayValue(json, "pictures", null);
      if (array == null) {
        JSONObject img = objectValue(json, "img", null);
        str = img == null ? null : stringValue(img, "url", null);
        this.mPictures = str == null ? new Sheet.Picture[0] : new Sheet.Picture[]{
            new PictureImpl(Web.Utils.fixEncode(str))};
      } else {
        int i, n = array.length();
        List <Sheet.Picture> list = new ArrayList<Sheet.Picture>(n);
        JSONObject item;
        String url, author, copyright;
        for (i = 0; i < n; ++i) {
          item = array.optJSONObject(i);
          if (item != null) {
            url = item.optString("url", null);
            author = item.optString("author", null);
            copyright = item.optString("copyright", null);
            if (url != null && url.length() != 0)
              list.add(new PictureImpl(Web.Utils.fixEncode(url), author, copyright));
          }
        }

        // fallback on the img object
        if (list.size() == 0) {
          // The same fallback also applies when the array exists but every entry was rejected; for
          // example, an array of two objects without a url gives the single img picture.
          JSONObject img = objectValue(json, "img", null);
          str = img == null ? null : stringValue(img, "url", null);
          this.mPictures = str == null ? new Sheet.Picture[0] : new Sheet.Picture[]{
                  new PictureImpl(Web.Utils.fixEncode(str))};
        } else {
          this.mPictures = list.toArray(new Sheet.Picture[list.size()]);
        }
      }

      // Only non-empty url strings are kept, each passed through fixEncode; any other field of an
      // audio entry is ignored.
      array = arrayValue(json, "audios", null);
      if (array == null) this.mAudioUrls = new String[0]; else {
        int i, n = array.length();
        List <String> list = new ArrayList <String> (n);
        JSONObject item;
        String url;
        for (i = 0 ; i < n ; ++i) {
          item = array.optJSONObject(i);
          if (item != null && (url = item.optString("url", null)) != null &&
                  url.length() != 0) list.add(Web.Utils.fixEncode(url));
        }
        this.mAudioUrls = list.toArray(new String[list.size()]);
      }

      // An entry needs a non-empty label and a non-empty values array. Its values are then
      // filtered down to non-empty strings, so ["", ""] still yields a service whose values array
      // is empty.
      array = arrayValue(json, "services", null);
      if (array == null) this.mServices = new Sheet.Service[0]; else {
        int i, n = array.length();
        ArrayList <Sheet.Service> list = new ArrayList <Sheet.Service> (n);
        JSONObject item;
        String category, value;
        JSONArray values;
        for (i = 0 ; i < n ; ++i) {
          item = array.optJSONObject(i);
          if (item != null && (category = item.optString("label", null)) != null &&
                  category.length() > 0 && (values = item.optJSONArray("values")) != null &&
                  values.length() > 0) {
            ArrayList <String> tmp = new ArrayList <String> (values.length());
            for (int j = 0, m = values.length() ; j < m ; ++j)
              if ((value = values.optString(j)) != null && value.length() > 0)
                tmp.add(value);
            list.add(new ServiceImpl(category, tmp.toArray(new String[tmp.size()])));
          }
        }
        this.mServices = list.toArray(new Sheet.Service[list.size()]);
      }

      // The only filter is that the entry must be an object: label and value are read with a null
      // fallback and stored as found.
      array = arrayValue(json, "accessibility", null);
      if (array == null) this.mAccessibilities = new Sheet.Accessibility[0]; else {
        int i, n = array.length();
        ArrayList <Sheet.Accessibility> list = new ArrayList <Sheet.Accessibility>(n);
        JSONObject item;
        String category, value;
        for (i = 0 ; i < n ; ++i) {
          item = array.optJSONObject(i);
          if (item != null) {
            category = item.optString("label", null);
            value = item.optString("value", null);
            list.add(new AccessibilityImpl(category, value));
          }
        }
        this.mAccessibilities = list.toArray(new Sheet.Accessibility[list.size()]);
      }

      // Absent prices give an empty array. Otherwise each entry with a label becomes one
      // description and value pair built from up to six optional strings.
      array = arrayValue(json, "prices", null);
      if (array == null) this.mPrices = new Sheet.Price[0]; else {

        // Fetched once before the loop and handed to Prices.format for every entry.
        Resources res = App.get().getResources();

        int i, n = array.length();
        ArrayList <Sheet.Price> list = new ArrayList <Sheet.Price> (n);
        JSONObject item;
        String label, name, descr, min_price, max_price, regular_price;
        String description, value;
        for (i = 0 ; i < n ; ++i) {
          item = array.optJSONObject(i);
          if (item != null) {
            label = item.optString("label", null);
            name = item.optString("name", null);
            descr = item.optString("description", null);
            min_price = item.optString("min_price", null);
            max_price = item.optString("max_price", null);
            regular_price = item.optString("regular_price", null);
            // Entries without a label are skipped. Label "Entry" alone gives "Entry"; adding
            // description "weekends" gives "Entry - weekends"; adding name "Adult" as well gives
            // "Adult(Entry) - weekends", with no space before the parenthesis.
            if (label != null) {
              if (name == null) {
                description = descr == null ? label : (label + " - " + descr);
              } else {
                description = descr == null ? (name + "(" + label + ")") :
                        (name + "(" + label + ") - " + descr);
              }
              // When regular_price is present and both bounds are absent, it is used alone; with a
              // bound as well, the value is regular_price + "; " + the formatted bounds. Without
              // regular_price the value comes from Prices.format alone, which is called even when
              // both bounds are null.
              if (regular_price != null) {
                value = ((min_price == null && max_price == null) ? regular_price :
                        (regular_price + "; " + Prices.format(res, min_price, max_price)));
              } else {
                value = Prices.format(res, min_price, max_price);
              }
              list.add(new PriceImpl(description, value));
            }
          }
        }

        this.mPrices = list.toArray(new Sheet.Price[list.size()]);
      }

      // Absent hours2 leaves the field null. Each object entry becomes one BusinessHours2Impl
      // holding a date span, optional free text and per-day time periods.
      array = arrayValue(json, "hours2", null);
      if (array == null) this.mDates2 = null; else {
        int i, n = array.length();
        String start, end;
        String text;
        long s, e;
        ArrayList <Sheet.BusinessHours2> list = new ArrayList <Sheet.BusinessHours2> (n);
        JSONObject item;
        for (i = 0 ; i < n ; ++i) {
          if ((item = array.optJSONObject(i)) == null) continue;

          start = stringValue(item, "start_date", null);
          end = stringValue(item, "end_date", null);

          // a whole calendar year is stored as an undated period
          if (start != null && end != null && start.endsWith ("-01-01") && end.endsWith ("-12-31")) {
            // Only the suffixes are tested and the years are never compared, so a span from
            // January 1 of one year to December 31 of a later year is also stored as 0 to 0.
            s = 0L;
            e = 0L;
          } else {
            // A missing start or end becomes -1 so that it can be told apart from the 0 used for
            // the whole-year case.
            s = start == null ? -1L : Dates.longValue(start);
            e = end == null ? -1L : Dates.longValue(end);
          }
          // A start is required: -1 or below drops the entry. An end of exactly -1, meaning
          // missing, is kept and only values below -1 drop it, so a start with no end survives
          // with e equal to -1.
          if (s <= -1L || e < -1L) continue;

          text = stringValue(item, "text", null);

          // Each weekday key and everyday are optional; a missing key leaves that day's array null
          // rather than empty.
          JSONArray monArr = arrayValue(item, "monday", null);
          JSONArray tueArr = arrayValue(item, "tuesday", null);
          JSONArray wedArr = arrayValue(item, "wednesday", null);
          JSONArray thuArr = arrayValue(item, "thursday", null);
          JSONArray friArr = arrayValue(item, "friday", null);
          JSONArray satArr = arrayValue(item, "saturday", null);
          JSONArray sunArr = arrayValue(item, "sunday", null);

          JSONArray everyArr = arrayValue(item, "everyday", null);

          String monS, monE;
          Sheet.BusinessHours2.Period[] mon_;

          String tueS, tueE;
          Sheet.BusinessHours2.Period[] tue_;

          String wedS, wedE;
          Sheet.BusinessHours2.Period[] wed_;

          String thuS, thuE;
          Sheet.BusinessHours2.Period[] thu_;

          String friS, friE;
          Sheet.BusinessHours2.Period[] fri_;

          String satS, satE;
          Sheet.BusinessHours2.Period[] sat_;

          String sunS, sunE;
          Sheet.BusinessHours2.Period[] sun_;

          String evryS, evryE;
          Sheet.BusinessHours2.Period[] evry_;

          // Periods keep the slot order of the JSON array. A slot that is not an object stays null
          // inside the array, so consumers can meet null elements. start_time and end_time use
          // optString without a fallback, which gives "" when the key is missing.
          if (monArr == null) mon_ = null; else {
            int m = monArr.length ();
            mon_ = new Sheet.BusinessHours2.Period[m];
            for (int j = 0 ; j < m ; ++j) {
              JSONObject period = monArr.optJSONObject(j);

              if (period == null) mon_[j] = null; else {
                monS = period.optString("start_time");
                monE = period.optString("end_time");
                mon_[j] = new BusinessHours2Impl.PeriodImpl(monS, monE);
              }
            }
          }

          // Same conversion as for Monday, repeated for each remaining day and for everyday; a
          // change to one of these blocks has to be repeated in the other seven.
          if (tueArr == null) tue_ = null; else {
            int m = tueArr.length ();
            tue_ = new Sheet.BusinessHours2.Period[m];
            for (int j = 0 ; j < m ; ++j) {
              JSONObject period = tueArr.optJSONObject(j);
              if (period == null) tue_[j] = null; else {
                tueS = period.optString("start_time");
                tueE = period.optString("end_time");
                tue_[j] = new BusinessHours2Impl.PeriodImpl(tueS, tueE);
              }
            }
          }

          if (wedArr == null) wed_ = null; else {
            int m = wedArr.length ();
            wed_ = new Sheet.BusinessHours2.Period[m];
            for (int j = 0 ; j < m ; ++j) {
              JSONObject period = wedArr.optJSONObject(j);
              if (period == null) wed_[j] = null; else {
                wedS = period.optString("start_time");
                wedE = period.optString("end_time");
                wed_[j] = new BusinessHours2Impl.PeriodImpl(wedS, wedE);
              }
            }
          }

          if (thuArr == null) thu_ = null; else {
            int m = thuArr.length ();
            thu_ = new Sheet.BusinessHours2.Period[m];
            for (int j = 0 ; j < m ; ++j) {
              JSONObject period = thuArr.optJSONObject(j);
              if (period == null) thu_[j] = null; else {
                thuS = period.optString("start_time");
                thuE = period.optString("end_time");
                thu_[j] = new BusinessHours2Impl.PeriodImpl(thuS, thuE);
              }
            }
          }

          if (friArr == null) fri_ = null; else {
            int m = friArr.length ();
            fri_ = new Sheet.BusinessHours2.Period[m];
            for (int j = 0 ; j < m ; ++j) {
              JSONObject period = friArr.optJSONObject(j);
              if (period == null) fri_[j] = null; else {
                friS = period.optString("start_time");
                friE = period.optString("end_time");
                fri_[j] = new BusinessHours2Impl.PeriodImpl(friS, friE);
              }
            }
          }

          if (satArr == null) sat_ = null; else {
            int m = satArr.length ();
            sat_ = new Sheet.BusinessHours2.Period[m];
            for (int j = 0 ; j < m ; ++j) {
              JSONObject period = satArr.optJSONObject(j);
              if (period == null) sat_[j] = null; else {
                satS = period.optString("start_time");
                satE = period.optString("end_time");
                sat_[j] = new BusinessHours2Impl.PeriodImpl(satS, satE);
              }
            }
          }

          if (sunArr == null) sun_ = null; else {
            int m = sunArr.length ();
            sun_ = new Sheet.BusinessHours2.Period[m];
            for (int j = 0 ; j < m ; ++j) {
              JSONObject period = sunArr.optJSONObject(j);
              if (period == null) sun_[j] = null; else {
                sunS = period.optString("start_time");
                sunE = period.optString("end_time");
                sun_[j] = new BusinessHours2Impl.PeriodImpl(sunS, sunE);
              }
            }
          }

          if (everyArr == null) evry_ = null; else {
            int m = everyArr.length ();
            evry_ = new Sheet.BusinessHours2.Period[m];
            for (int j = 0 ; j < m ; ++j) {
              JSONObject period = everyArr.optJSONObject(j);
              if (period == null) evry_[j] = null; else {
                evryS = period.optString("start_time");
                evryE = period.optString("end_time");
                evry_[j] = new BusinessHours2Impl.PeriodImpl(evryS, evryE);
              }
            }
          }

          // The entry is kept once the date checks pass, even when every day array is null.
          list.add(new BusinessHours2Impl(s, e, text, mon_, tue_, wed_, thu_, fri_, sat_, sun_, evry_));
        }
        this.mDates2 = list.toArray(new Sheet.BusinessHours2[list.size()]);
      }

      // Same date rules and null-on-absence as hours2, but each day holds plain strings instead of
      // period objects.
      array = arrayValue(json, "hours70", null);
      if (array == null) this.mDates70 = null; else {
        int i, n = array.length();
        String start, end;
        String text;
        long s, e;
        String[] monday, tuesday, wednesday, thursday, friday, saturday, sunday, everyday;
        ArrayList <Sheet.BusinessHours70> list = new ArrayList <Sheet.BusinessHours70> (n);
        JSONObject item;
        for (i = 0 ; i < n ; ++i) {
          if ((item = array.optJSONObject(i)) == null) continue;

          start = stringValue(item, "start_date", null);
          end = stringValue(item, "end_date", null);

          // a whole calendar year is stored as an undated period
          if (start != null && end != null && start.endsWith ("-01-01") && end.endsWith ("-12-31")) {
            s = 0L;
            e = 0L;
          } else {
            s = start == null ? -1L : Dates.longValue(start);
            e = end == null ? -1L : Dates.longValue(end);
          }
          // As for hours2, a start is required and the end may be -1.
          if (s <= -1L || e < -1L) continue;

          text = stringValue(item, "text", null);

          JSONArray monArr = arrayValue(item, "monday", null);
          JSONArray tueArr = arrayValue(item, "tuesday", null);
          JSONArray wedArr = arrayValue(item, "wednesday", null);
          JSONArray thuArr = arrayValue(item, "thursday", null);
          JSONArray friArr = arrayValue(item, "friday", null);
          JSONArray satArr = arrayValue(item, "saturday", null);
          JSONArray sunArr = arrayValue(item, "sunday", null);

          JSONArray everyArr = arrayValue(item, "everyday", null);

          // Every slot is filled: JSONArray.optString(j) turns a missing element into "" and any
          // other value into its string form, so unlike hours2 these arrays hold no nulls.
          if (monArr == null) monday = null; else {
            int m = monArr.length ();
            monday = new String [m];
            for (int j = 0 ; j < m ; ++j)
              monday[j] = monArr.optString(j);
          }

          if (tueArr == null) tuesday = null; else {
            int m = tueArr.length ();
            tuesday = new String [m];
            for (int j = 0 ; j < m ; ++j)
              tuesday[j] = tueArr.optString(j);
          }

          if (wedArr == null) wednesday = null; else {
            int m = wedArr.length ();
            wednesday = new String [m];
            for (int j = 0 ; j < m ; ++j)
              wednesday[j] = wedArr.optString(j);
          }

          if (thuArr == null) thursday = null; else {
            int m = thuArr.length ();
            thursday = new String [m];
            for (int j = 0 ; j < m ; ++j)
              thursday[j] = thuArr.optString(j);
          }

          if (friArr == null) friday = null; else {
            int m = friArr.length ();
            friday = new String [m];
            for (int j = 0 ; j < m ; ++j)
              friday[j] = friArr.optString(j);
          }

          if (satArr == null) saturday = null; else {
            int m = satArr.length ();
            saturday = new String [m];
            for (int j = 0 ; j < m ; ++j)
              saturday[j] = satArr.optString(j);
          }

          if (sunArr == null) sunday = null; else {
            int m = sunArr.length ();
            sunday = new String [m];
            for (int j = 0 ; j < m ; ++j)
              sunday[j] = sunArr.optString(j);
          }

          if (everyArr == null) everyday = null; else {
            int m = everyArr.length ();
            everyday = new String [m];
            for (int j = 0 ; j < m ; ++j)
              everyday[j] = everyArr.optString(j);
          }

          list.add(new BusinessHours70Impl(s, e, text, monday, tuesday, wednesday, thursday, friday, saturday, sunday, everyday));
        }
        this.mDates70 = list.toArray(new Sheet.BusinessHours70[list.size()]);
      }

      // Absent hours leaves the field null. Here a missing date becomes 0 rather than -1, and an
      // entry is kept when either date is above 0: an entry with only an end date is kept with
      // start 0, while one with neither date is dropped.
      array = arrayValue(json, "hours", null);
      if (array == null) this.mDates = null; else {
        int i, n = array.length();
        ArrayList <Sheet.BusinessHours> list
                = new ArrayList <Sheet.BusinessHours>(n);
        JSONObject item;
        long s, e;
        String start, end;
        String description, label;
        for (i = 0; i < n; ++i) {
          item = array.optJSONObject(i);
          if (item != null) {
            start = stringValue(item, "start_date", null);
            s = start == null ? 0L : Dates.longValue(start);
            end = stringValue(item, "end_date", null);
            e = end == null ? 0L : Dates.longValue(end);

            // Description and label are optional and may be null.
            description = stringValue(item, "description", null);
            label = stringValue(item, "label", null);
            if (s > 0L || e > 0L)
              list.add(new BusinessHoursImpl(description, label, s, e));
          }
        }
        this.mDates = list.toArray(new Sheet.BusinessHours[list.size()]);
      }

      // Only non-empty title strings are kept, each wrapped as one accepted payment.
      array = arrayValue(json, "payments", null);
      if (array == null) this.mPayments = new Sheet.AcceptedPayment[0]; else {
        int i, n = array.length();
        ArrayList <Sheet.AcceptedPayment> list
                = new ArrayList <Sheet.AcceptedPayment> (n);
        JSONObject item;
        String name;
        for (i = 0 ; i < n ; ++i) {
          item = array.optJSONObject(i);
          if (item != null && (name = item.optString(
                  "title", null)) != null && name.length() > 0)
            list.add(new PaymentImpl(name));
        }
        this.mPayments = list.toArray(new Sheet.AcceptedPayment[list.size()]);
      }

      // Each element is read as a string and mapped with Locales.Languages.fromCode; codes for
      // which that returns null are dropped, so the result can be shorter than the JSON array.
      array = arrayValue(json, "spoken_languages", null);
      if (array == null) this.mLanguages = new Locales.Languages[0]; else {
        int i, n = array.length();
        ArrayList <Locales.Languages> list
                = new ArrayList <Locales.Languages>(n);
        String language;
        for (i = 0 ; i < n ; ++i) {
          language = array.optString(i);
          if (language != null) {
            Locales.Languages lang = Locales.Languages.fromCode(language);
            if (lang != null) list.add(lang);
          }
        }
        this.mLanguages = list.toArray(new Locales.Languages[list.size()]);
      }

      // Without a social object the map is Collections.emptyMap(), which rejects put. With one, a
      // HashMap gets an entry for each of the six listed keys that has a value, and any other key
      // in the object is ignored.
      JSONObject socials = objectValue(json, "social", null);
      if (socials == null) this.mSocialMediaUrls = Collections.emptyMap();
      else {
        // An initial capacity of 8 holds all six networks below without resizing under the default
        // load factor of 0.75.
        this.mSocialMediaUrls = new HashMap <Sheet.SocialMedia, String>(8);
        if ((str = stringValue(socials, "facebook", null)) != null)
          this.mSocialMediaUrls.put(Sheet.SocialMedia.FACEBOOK, str);
        if ((str = stringValue(socials, "twitter", null)) != null)
          this.mSocialMediaUrls.put(Sheet.SocialMedia.TWITTER, str);
        if ((str = stringValue(socials, "google_plus", null)) != null)
          this.mSocialMediaUrls.put(Sheet.SocialMedia.GOOGLE_PLUS, str);
        if ((str = stringValue(socials, "instagram", null)) != null)
          this.mSocialMediaUrls.put(Sheet.SocialMedia.INSTAGRAM, str);
        if ((str = stringValue(socials, "pinterest", null)) != null)
          this.mSocialMediaUrls.put(Sheet.SocialMedia.PINTEREST, str);
        if ((str = stringValue(socials, "trip_advisor", null)) != null)
          this.mSocialMediaUrls.put(Sheet.SocialMedia.TRIP_ADVISOR, str);
      }
    }

    /**
     * Builds a new Overview from the source, parent id and stored JSON, so the overview parses the
     * JSON again instead of reusing anything read here.
     */
    @NotNull @Override public Sheet.Overview simplify () {

      return new SheetBuilder.Overview(getSource(), getParentId(), getJSON());
    }

    /**
     * Arrays and the map are returned as is, not copied, so a caller that writes into them changes
     * this sheet's data.
     */
    @NotNull @Override public Sheet.Picture[] getPictures () {

      return mPictures;
    }

    @NotNull @Override public String[] getAudioUrls () {

      return mAudioUrls;
    }

    @NotNull @Override public Sheet.Video[] getVideos () {

      return mVideos;
    }

    @Override public String getSubtitle () {

      return mSubtitle;
    }

    @Override public String getAddress () {

      return mAddress;
    }

    @Override public String getPhoneNumber () {

      return mPhoneNumber;
    }

    @Override public String getWebsiteUrl () {

      return mWebsite;
    }

    @Override public String getEmailAddress () {

      return mEmail;
    }

    @Override public String getDescription() {

      return mDescription;
    }

    @Override public String getAvailabilityCalendarUrl () {

      return mAvailabilityUrl;
    }

    @Override public String getBookingUrl () {

      return mBookingUrl;
    }

    @Override public long getStartTime () {

      return mStart;
    }

    @Override public long getEndTime () {

      return mEnd;
    }

    @Override public float getLatitude () {

      return mLatitude;
    }

    @Override public float getLongitude () {

      return mLongitude;
    }

    @Override public int getRatingCount () {

      return mRatingCount;
    }

    @Override public int getRating () {

      return mRating;
    }

    @NotNull @Override public Item.LabelRating[] getLabelRatings () {

      return mLabelRatings;
    }

    @NotNull @Override public Sheet.Logo[] getLogos () {

      return mLogos;
    }

    @NotNull @Override public Sheet.Service[] getServices () {

      return mServices;
    }

    @NotNull @Override public Sheet.Accessibility[] getAccessibilities () {

      return mAccessibilities;
    }

    @NotNull @Override public Sheet.Price[] getPrices () {

      return mPrices;
    }

    /**
     * Null when the JSON had no hours key; an empty array when it had one but no entry passed the
     * date check.
     */
    @Override public Sheet.BusinessHours[] getBusinessHours () {

      return mDates;
    }

    /**
     * Null when hours2 was absent; entries inside may carry null day arrays and null period slots.
     */
    @Override public Sheet.BusinessHours2[] getBusinessHours2 () {

      return mDates2;
    }

    @Override public Sheet.BusinessHours70[] getBusinessHours70 () {

      return mDates70;
    }

    @NotNull @Override public Sheet.AcceptedPayment[] getAcceptedPayments () {

      return mPayments;
    }

    @NotNull @Override public Locales.Languages[] getSpokenLanguages () {

      return mLanguages;
    }

    @NotNull @Override public Map <Sheet.SocialMedia, String> getSocialMediaLinks () {

      return mSocialMediaUrls;
    }

    /**
     * Null when neither canonicals nor a diffusion domain produced a link.
     */
    @Override public String getShareUrl () {

      return mShareUrl;
    }

    @Override public boolean canLinkToMuseums () {

      return mCanLinkToMuseums;
    }
  }

  /**
   * Light sheet built from the same JSON as Detailed, keeping only description, category and
   * sticker on top of the generic fields.
   */
  static class Overview extends GenericBuilder.Overview implements Sheet.Overview {

    private final String mDescription;
    private final Sheet.Category mCategory;
    private final String mSticker;

    Overview (String source, String parentId, @NotNull JSONObject json) {
      super(source, parentId, json);

      this.mDescription = stringValue(json, "description", null);

      // The bordereau code selects the category: FMA gives EVENT, RES gives DINING, HPA, HLO, HOT,
      // LOC and VIL give ACCOMMODATION, ASC, LOI, PCU, PNA, DEG and PRD give ACTIVITY, and ORG
      // gives SERVICES; a missing code or any other code, compared case-sensitively, gives NONE.
      String categoryStr = stringValue(json, "bordereau", null);
      if (categoryStr == null) this.mCategory = Sheet.Category.NONE;
      else if ("FMA".equals(categoryStr)) this.mCategory = Sheet.Category.EVENT;
      else if ("RES".equals(categoryStr)) this.mCategory = Sheet.Category.DINING;
      else if ("HPA".equals(categoryStr) || "HLO".equals(categoryStr) ||
              "HOT".equals(categoryStr) || "LOC".equals(categoryStr) ||
          "VIL".equals(categoryStr)) this.mCategory =
              Sheet.Category.ACCOMMODATION;
      else if ("ASC".equals(categoryStr) || "LOI".equals(categoryStr) ||
          "PCU".equals(categoryStr) || "PNA".equals(categoryStr) ||
          "DEG".equals(categoryStr) || "PRD".equals(categoryStr))
        this.mCategory = Sheet.Category.ACTIVITY;
      else if ("ORG".equals(categoryStr)) this.mCategory =
              Sheet.Category.SERVICES;
      else this.mCategory = Sheet.Category.NONE;

      // Only the url of the first subtheme is used. An empty array, a first entry that is not an
      // object or a blank url leaves the sticker null; optString without a fallback gives "" for a
      // missing url, and the next line turns that into null.
      JSONArray array = arrayValue(json, "subtheme", null);
      if (array == null || array.length() == 0) this.mSticker = null; else {
        JSONObject item = array.optJSONObject(0);
        String sticker = item == null ? null : item.optString("url");
        this.mSticker = sticker == null || sticker.length() == 0 ? null : sticker;
      }
    }

    @Override public String getStickerUrl() {

      return mSticker;
    }

    @NotNull @Override public Sheet.Category getCategory () {

      return mCategory;
    }

    @Override public String getDescription() {

      return mDescription;
    }
  }

  private static class PictureImpl implements Sheet.Picture {

    private final String mUrl, mAuthor, mCopyright;

    public PictureImpl (
            @NotNull String url, String author, String copyright) {

      this.mUrl = url;
      this.mAuthor = author;
      this.mCopyright = copyright;
    }

    public PictureImpl (@NotNull String url) {

      this(url, null, null);
    }

    @NotNull @Override public String getUrl () {

      return mUrl;
    }

    @Override public String getAuthor () {

      return mAuthor;
    }

    @Override public String getCopyright () {

      return mCopyright;
    }
  }

  /**
   * Unlike PictureImpl, it encodes its own url, so callers pass the raw value and must not encode
   * it first.
   */
  private static class VideoImpl implements Sheet.Video {

    private final String mName;
    private final Sheet.Video.Origin mOrigin;
    private final String mId;
    private final String mUrl;

    public VideoImpl (
            @NotNull String name, @NotNull Sheet.Video.Origin origin, @NotNull String originId,
            @NotNull String url) {

      this.mName = name;
      this.mOrigin = origin;
      this.mId = originId;
      this.mUrl = Web.Utils.fixEncode(url);
    }

    @NotNull @Override public String getName () {

      return mName;
    }

    @NotNull @Override public String getOriginId () {

      return mId;
    }

    @NotNull @Override public Sheet.Video.Origin getOrigin () {

      return mOrigin;
    }

    @NotNull @Override public String getUrl () {

      return mUrl;
    }
  }

  private static class PaymentImpl implements Sheet.AcceptedPayment {

    private final String mName;

    public PaymentImpl (@NotNull String name) {

      this.mName = name;
    }

    @NotNull @Override public String getName () {

      return mName;
    }
  }

  /**
   * Holds one entry of the hours list; start or end is 0 when that date was missing, but never
   * both.
   */
  private static class BusinessHoursImpl implements Sheet.BusinessHours {

    private final long mStart, mEnd;
    private final String mDescription, mLabel;

    public BusinessHoursImpl (
            String description, String label, long start, long end) {

      this.mStart = start;
      this.mEnd = end;
      this.mDescription = description;
      this.mLabel = label;
    }

    @Override public String getDescription() {

      return mDescription;
    }

    @Override public String getLabel () {

      return mLabel;
    }

    @Override public long getStartTime () {

      return mStart;
    }

    @Override public long getEndTime () {

      return mEnd;
    }
  }

  /**
   * Holds one hours2 entry: start and end are 0 for a whole-year span, and end is -1 when missing.
   * Day arrays are stored as given, null for an absent day.
   */
  private static class BusinessHours2Impl implements Sheet.BusinessHours2 {

    private final long mStart, mEnd;
    private final String mText;

    private final Sheet.BusinessHours2.Period[] mMonday;
    private final Sheet.BusinessHours2.Period[] mTuesday;
    private final Sheet.BusinessHours2.Period[] mWednesday;
    private final Sheet.BusinessHours2.Period[] mThursday;
    private final Sheet.BusinessHours2.Period[] mFriday;
    private final Sheet.BusinessHours2.Period[] mSaturday;
    private final Sheet.BusinessHours2.Period[] mSunday;
    private final Sheet.BusinessHours2.Period[] mEveryday;

    public BusinessHours2Impl(long start, long end, String text,
                              Sheet.BusinessHours2.Period[] monday, Sheet.BusinessHours2.Period[] tuesday,
                              Sheet.BusinessHours2.Period[] wednesday, Sheet.BusinessHours2.Period[] thursday,
                              Sheet.BusinessHours2.Period[] friday, Sheet.BusinessHours2.Period[] saturday,
                              Sheet.BusinessHours2.Period[] sunday, Sheet.BusinessHours2.Period[] every_day) {
      mStart = start;
      mEnd = end;
      mText = text;
      mMonday = monday;
      mTuesday = tuesday;
      mWednesday = wednesday;
      mThursday = thursday;
      mFriday = friday;
      mSaturday = saturday;
      mSunday = sunday;
      mEveryday = every_day;
    }

    @Override
    public long getStartTime() {
      return mStart;
    }

    @Override
    public long getEndTime () {
      return mEnd;
    }

    @Override
    public String getText() {
      return mText;
    }

    @Override
    public Sheet.BusinessHours2.Period[] getMondayPeriods() {
      return mMonday;
    }

    @Override
    public Sheet.BusinessHours2.Period[] getTuesdayPeriods() {
      return mTuesday;
    }

    @Override
    public Sheet.BusinessHours2.Period[] getWednesdayPeriods() {
      return mWednesday;
    }

    @Override
    public Sheet.BusinessHours2.Period[] getThursdayPeriods() {
      return mThursday;
    }

    @Override
    public Sheet.BusinessHours2.Period[] getFridayPeriods() {
      return mFriday;
    }

    @Override
    public Sheet.BusinessHours2.Period[] getSaturdayPeriods() {
      return mSaturday;
    }

    @Override
    public Sheet.BusinessHours2.Period[] getSundayPeriods() {
      return mSunday;
    }

    @Override
    public Sheet.BusinessHours2.Period[] getEverydayPeriods() {
      return mEveryday;
    }

    /**
     * Start and end times as raw strings from start_time and end_time, "" when a key was missing;
     * no parsing or ordering check is done.
     */
    private static class PeriodImpl implements Sheet.BusinessHours2.Period {

      private final String mStart, mEnd;

      public PeriodImpl (String start, String end) {
        mStart = start;
        mEnd = end;
      }

      @NotNull @Override public String getStart () {
        return mStart;
      }

      @NotNull @Override public String getEnd () {
        return mEnd;
      }
    }
  }

  /**
   * Same shape and date conventions as BusinessHours2Impl, but each day is an array of plain
   * strings that contains no null slots.
   */
  private static class BusinessHours70Impl implements Sheet.BusinessHours70 {

    private final long mStart, mEnd;
    private final String mText;

    private final String[] mMonday;
    private final String[] mTuesday;
    private final String[] mWednesday;
    private final String[] mThursday;
    private final String[] mFriday;
    private final String[] mSaturday;
    private final String[] mSunday;
    private final String[] mEveryday;

    public BusinessHours70Impl(long start, long end, String text,
                              String[] monday, String[] tuesday, String[] wednesday, String[] thursday,
                              String[] friday, String[] saturday, String[] sunday, String[] every_day) {
      mStart = start;
      mEnd = end;
      mText = text;
      mMonday = monday;
      mTuesday = tuesday;
      mWednesday = wednesday;
      mThursday = thursday;
      mFriday = friday;
      mSaturday = saturday;
      mSunday = sunday;
      mEveryday = every_day;
    }

    @Override
    public long getStartTime() {
      return mStart;
    }

    @Override
    public long getEndTime () {
      return mEnd;
    }

    @Override
    public String getText() {
      return mText;
    }

    @Override
    public String[] getMondayPeriods() {
      return mMonday;
    }

    @Override
    public String[] getTuesdayPeriods() {
      return mTuesday;
    }

    @Override
    public String[] getWednesdayPeriods() {
      return mWednesday;
    }

    @Override
    public String[] getThursdayPeriods() {
      return mThursday;
    }

    @Override
    public String[] getFridayPeriods() {
      return mFriday;
    }

    @Override
    public String[] getSaturdayPeriods() {
      return mSaturday;
    }

    @Override
    public String[] getSundayPeriods() {
      return mSunday;
    }

    @Override
    public String[] getEverydayPeriods() {
      return mEveryday;
    }


  }

  /**
   * Holds the description and value strings built by the prices block of the Detailed constructor.
   */
  private static class PriceImpl implements Sheet.Price {

    private final String mDescription, mValue;

    public PriceImpl (
            @NotNull String description, @NotNull String value) {

      this.mDescription = description;
      this.mValue = value;
    }

    @NotNull @Override public String getDescription () {

      return mDescription;
    }

    @NotNull @Override public String getValue () {

      return mValue;
    }
  }

  private static class AccessibilityImpl
          implements Sheet.Accessibility {

    private final String mCategory, mValue;

    public AccessibilityImpl (
            @NotNull String category, String value) {

      this.mCategory = category;
      this.mValue = value;
    }

    @NotNull @Override public String getCategory () {

      return mCategory;
    }

    @Override public String getValue () {

      return mValue;
    }
  }

  /**
   * The values array can be empty when every raw value was blank, even though the entry passed the
   * non-empty check on the JSON array.
   */
  private static class ServiceImpl implements Sheet.Service {

    private final String mCategory;
    private final String[] mValues;

    public ServiceImpl (@NotNull String category, @NotNull String[] values) {

      this.mCategory = category;
      this.mValues = values;
    }

    @NotNull @Override public String getCategory () {

      return mCategory;
    }

    @NotNull @Override public String[] getValues () {

      return mValues;
    }
  }

  /**
   * Encodes the url on construction, so callers pass it raw.
   */
  private static class LogoImpl implements Sheet.Logo {

    private final String mUrl;

    public LogoImpl (@NotNull String url) {

      this.mUrl = Web.Utils.fixEncode(url);
    }

    @NotNull @Override public String getImageUrl () {

      return mUrl;
    }
  }

  /**
   * Stores the score in mCount alongside the type string; getRating returns that score.
   */
  private static class LabelRatingImpl implements Item.LabelRating {

    private final int mCount;
    private final String mType;

    public LabelRatingImpl (int count, @NotNull String type) {

      this.mCount = count;
      this.mType = type;
    }

    @Override public int getRating () {

      return mCount;
    }

    /**
     * Maps each of the four known type strings to one fixed character; any other type gives a
     * space.
     */
    @NotNull @Override public char getImageChar () {

      return "star".equals(mType) ? 0xE651 : "key".equals(mType) ? 0xE650 :
              "ear".equals(mType) ? 0xE64E : "flower".equals(mType) ? 0xE64F : ' ';
    }
  }
}
