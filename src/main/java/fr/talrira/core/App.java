/*
 * Base Application class that publishes itself through a static holder, lazily loads values kept
 * in the default shared preferences, and at creation registers for events and starts the app
 * services. Its main-thread event handlers copy configuration from side-menu events into nested
 * enum singletons, most of them keyed by a source string. Several app-wide groups keep only the
 * first event they receive, using a received flag. Analytics sends every call to two trackers, and
 * Sources maps a location to a zone label. get() is null until onCreate runs, and API's static
 * initializer calls it, so API must not be touched before then.
 */
package fr.talrira.core;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;

import fr.talrira.core.json.requests.Offline;
import fr.talrira.core.json.requests.OfflineMap;
import fr.talrira.core.json.requests.Updater;
import fr.talrira.core.types.EventAnalyticsAPITracker;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.SideMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public abstract class App extends Application implements ApplicationContext {

	/**
	 * Enum singleton holding the running instance. context stays null until onCreate, and icontext
	 * starts as the mock implementation.
	 */
	private enum CTX {
		APPLICATION;
		private App context;
		private ApplicationContext icontext = MockApplicationContext.INSTANCE;
	}

	/**
	 * Returns null if called before onCreate has stored the instance.
	 */
	public static @NotNull App get() {
		return CTX.APPLICATION.context;
	}

	/**
	 * Before onCreate this yields MockApplicationContext.INSTANCE, so code that only needs the
	 * interface can run without a live Application.
	 */
	public static @NotNull ApplicationContext getI() {
		return CTX.APPLICATION.icontext;
	}

	/**
	 * Caches for preference values. Null means not loaded yet.
	 */
	private String mUUID = null;
	private String mViewDateUserTerms = null;



	@Override
	public String getViewDateUserTerms() {
		// If the preference is absent the cache stays null, so every call reads the preferences
		// again until updateViewDateUserTerms stores a value.
		if(mViewDateUserTerms == null) {

			final SharedPreferences preferences =
					PreferenceManager.getDefaultSharedPreferences(this);
			assert preferences != null;
			final String dateUserTerms = preferences.getString("APP_VIEWDATE_USERTERMS", null);
			mViewDateUserTerms = dateUserTerms;

		}
		return mViewDateUserTerms;
	}


    /**
     * Copies the user-terms date for the current source into the preferences and the cache. If no
     * ApiEvent has supplied a date for that source, null is stored, and SharedPreferences treats a
     * null string as removing the key.
     */
    @SuppressLint("SimpleDateFormat")
	public void updateViewDateUserTerms() {
		final SharedPreferences preferences =
				PreferenceManager.getDefaultSharedPreferences(this);
		assert preferences != null;
		final String dateUserTerms = API.DATE_USER_TERMS.get(get().getSource());
		preferences.edit().putString("APP_VIEWDATE_USERTERMS", dateUserTerms).apply();
		mViewDateUserTerms = dateUserTerms;
	}

	/**
	 * The first call with no stored value generates a random UUID and persists it, so the same id
	 * is returned across launches. apply() writes in the background, but the cache already holds
	 * the value for this process.
	 */
	@Override
	public @NotNull String getUuid() {
		if(mUUID == null) {
			final SharedPreferences preferences =
					PreferenceManager.getDefaultSharedPreferences(this);
			assert preferences != null;
			final String uuid = preferences.getString("APP_UUID", null);
			if(uuid == null) {
				mUUID = UUID.randomUUID().toString();
				preferences.edit().putString("APP_UUID", mUUID).apply();
			} else {
				mUUID = uuid;
			}
		}
		return mUUID;
	}




	public abstract String getGCMSenderId();

	/**
	 * Passed to GMS.INSTANCE.start in onCreate.
	 */
	public abstract boolean arePlayServicesRequired();

	public abstract String getGCMRegistrationUrl();

	public boolean usePlayServicesWhenAvailable() {
		return true;
	}

	/**
	 * Asset lookup is tied to the testing flag unless a subclass overrides this.
	 */
	@Override
	public boolean lookupDataInAssets() {
		return isTesting();
	}

	/**
	 * Beacons are on only when a subclass overrides getBeaconsLocation to return a non-null map.
	 * The default below returns null.
	 */
	public boolean useBeacons() {
		return getBeaconsLocation() != null;
	}

	public boolean useGps() {
		return true;
	}

	public Map<String, Location> getBeaconsLocation() {
		return null;
	}

	@Override public void onCreate() {
		super.onCreate();

		// The instance must be published first, because prepare(), the service starts and API's
		// static initializer may call App.get().
		CTX.APPLICATION.context = this;
		CTX.APPLICATION.icontext = this;

		// Subclass hook that runs after the context is set and before event registration and the
		// service starts.
		prepare();

		Events.MAIN.register(this);
		Events.DATA.register(this);

		Analytics.Tracker.start();

		// Each start() call also forces its enum's class to initialize, which builds all its
		// constants at this point.
		Version.CURRENT.start();

		Offline.DATA.start();
		OfflineMap.DATA.start();
		Updater.INSTANCE.start();

		Selection.MANAGER.start();

		// The subclass answer decides whether Play Services are required.
		GMS.INSTANCE.start(arePlayServicesRequired());

	}

	protected void prepare() { }

	/**
	 * Returns true only when language is non-null and differs from the current locale code.
	 * Example: current "fr" and language "en" switches the default locale and the resource
	 * configuration and saves "en". Passing "fr" returns false and changes nothing.
	 */
	@SuppressWarnings("deprecation")
	private boolean updateLocale(final String language) {
		if (language != null && !language.equals(Locales.toCode())) {
			final Locale locale = Locales.fromCode(language);
			Resources resources = getBaseContext().getResources();
			Configuration configuration = resources.getConfiguration();
			configuration.locale = locale;
			Locale.setDefault(locale);
			resources.updateConfiguration(configuration, resources.getDisplayMetrics());
			final SharedPreferences preferences =
					PreferenceManager.getDefaultSharedPreferences(this);
			assert preferences != null;
			preferences.edit().putString(Preferences.LOCALE.key, language).apply();
			return true;
		}
		return false;
	}

	public void onEventMainThread(@NotNull Item.NavigationEvent event) {
		final Item.Detailed parent = event.parent;
		final Item item = event.item;
		// A tracking failure is logged and swallowed so navigation handling does not fail with it.
		try {
			Analytics.Tracker.track(item, parent);
		} catch(Exception ex) {
			Log.e("Talrira", "Failed to track view for \"" + event.item.getFullId()
					+ "\" with parent: \"" + (event.parent == null ? "null" : event.parent.getFullId()) + "\"");
		}
	}

	/**
	 * Stores every color under the event's source. A later event for the same source overwrites
	 * the earlier values.
	 */
	public void onEventMainThread(@NotNull SideMenu.Detailed.AppColorsEvent event) {
		Colors.MAIN.mColors.put(event.source, event.main);
		Colors.ALTERNATE.mColors.put(event.source, event.alternate);
		Colors.NAVIGATION_BACKGROUND.mColors.put(event.source, event.navigationBg);
		Colors.NAVIGATION_FOREGROUND.mColors.put(event.source, event.navigationFg);
		Colors.MENU_BACKGROUND.mColors.put(event.source, event.menuBg);
		Colors.MENU_FOREGROUND.mColors.put(event.source, event.menuFg);
		Colors.MENU_SELECTION_BACKGROUND.mColors.put(event.source, event.menuSelBg);
		Colors.MENU_SELECTION_FOREGROUND.mColors.put(event.source, event.menuSelFg);
		Colors.MENU_ICON.mColors.put(event.source, event.menuIcon);
		Colors.MENU_SELECTION_ICON.mColors.put(event.source, event.menuSelIcon);
		Colors.MENU_SEPARATOR.mColors.put(event.source, event.menuSeparator);
		Colors.SUBMENU_BACKGROUND.mColors.put(event.source, event.submenuBg);
		Colors.SUBMENU_FOREGROUND.mColors.put(event.source, event.submenuFg);
		Colors.SUBMENU_SELECTION_BACKGROUND.mColors.put(event.source, event.submenuSelBg);
		Colors.SUBMENU_SELECTION_FOREGROUND.mColors.put(event.source, event.submenuSelFg);
		Colors.SUBMENU_SEPARATOR.mColors.put(event.source, event.submenuSeparator);
        Colors.MENU_SELECTOR.mColors.put(event.source, event.menuSelector);
        Colors.SUBMENU_SELECTOR.mColors.put(event.source, event.submenuSelector);
        Colors.ACCOUNT_MENU_BACKGROUND.mColors.put(event.source, event.accountBg);
        Colors.ACCOUNT_MENU_FOREGROUND.mColors.put(event.source, event.accountFg);
        Colors.ACCOUNT_SUBMENU_BACKGROUND.mColors.put(event.source, event.accountFeatureBg);
        Colors.ACCOUNT_SUBMENU_FOREGROUND.mColors.put(event.source, event.accountFeatureFg);
        Colors.ACCOUNT_SUBMENU_SEPARATOR.mColors.put(event.source, event.accountFeatureSeparator);
        Colors.ZONES_BACKGROUND.mColors.put(event.source, event.zonesTitleBg);
        Colors.ZONE_BACKGROUND.mColors.put(event.source, event.zoneTitleBg);
        Colors.ZONES_SEPARATOR.mColors.put(event.source, event.zoneSeparator);
	}

	public void onEventMainThread(@NotNull SideMenu.Detailed.AppImagesEvent event) {
		// Only the first image event is kept. Later ones are ignored.
		if(!Images.DEFAULT.received) {
			Images.DEFAULT.received = true;
			Images.DEFAULT.mUrl = event.url;
		}
	}

	public void onEventMainThread(@NotNull SideMenu.Detailed.AppLangsEvent event) {
		// Runs once. The supported codes and fallback come from the first event only.
		if(!Languages.SUPPORTED.received) {
			Languages.SUPPORTED.received = true;
			Languages.SUPPORTED.mCodes = event.codes;
			Languages.SUPPORTED.mFallbackCode = event.fallback;
			// Update locale if needed (once for all)
			final SharedPreferences preferences =
					PreferenceManager.getDefaultSharedPreferences(this);
			assert preferences != null;
			// The saved locale defaults to the current one, and a blank saved value is also
			// treated as the current one. Example: saved "de" with supported {fr, en} switches to
			// Locales.getDefaultCode(). Saved "en" leaves the locale unchanged.
			String code = preferences.getString(Preferences.LOCALE.key, Locales.toCode());
			if(code.trim().isEmpty())
				code = Locales.toCode();
			if(!Languages.SUPPORTED.contains(code))
				updateLocale(Locales.getDefaultCode());
		}
	}

	public void onEventMainThread(@NotNull SideMenu.Detailed.BannerEvent event) {
		// Each event adds one banner. A link Uri is preferred as the target, and the item full id
		// is used when there is none. The duration is overwritten by the last event.
		if(event.link == null)
			Banner.STARTUP.put(event.fullId, event.url);
		else
			Banner.STARTUP.put(event.link, event.url);
		Banner.STARTUP.mDuration = event.duration;
	}

	public void onEventMainThread(@NotNull SideMenu.Detailed.GeoLocationEvent event) {
		// Center and extent are stored per source.
		Geolocation.CENTER.mLatitudes.put(event.source, event.centerLat);
		Geolocation.CENTER.mLongitudes.put(event.source, event.centerLng);
		Geolocation.EXTENT.mLatitudes.put(event.source, event.extentLat);
		Geolocation.EXTENT.mLongitudes.put(event.source, event.extentLng);
	}

	public void onEventMainThread(@NotNull SideMenu.Detailed.LinksEvent event) {
		// The ALL_APPS flag guards all three links, so only the first event sets any of them.
		if(!Links.ALL_APPS.received) { // App level stuff
			Links.ALL_APPS.received = true;
			Links.APP.mUrl = event.app;
			Links.ALL_APPS.mUrl = event.all;
			Links.WEBSITE.mUrl = event.website;
		}
	}

	public void onEventMainThread(@NotNull SideMenu.Detailed.OptionsEvent event) {
		// The COMMENTS_DISABLED flag guards both options.
		if(!Options.COMMENTS_DISABLED.received) { // App level stuff
			Options.COMMENTS_DISABLED.received = true;
			Options.COMMENTS_DISABLED.mValue = event.disableComments;
			Options.BOOKING_NEEDS_ACCOUNT.mValue = event.bookingNeedsAccount;
		}
	}

	public void onEventMainThread(@NotNull SideMenu.Detailed.NamesEvent event) {
		Names.APP_NAME.mNames.put(event.source, event.appName);
		Names.CLIENT_NAME.mNames.put(event.source, event.clientName);
		Names.DIFFUSION_DOMAINE.mNames.put(event.source, event.diffusionDomain);
	}

	public void onEventMainThread(@NotNull SideMenu.Detailed.ApiEvent event) {
		// Only the flag is app-wide. The credentials and ids below are stored per source on every
		// event.
		if(!API.serverReceived) { // App level stuff
			API.serverReceived = true;
		}
		API.TOKEN.mValues.put(event.source, event.token);
		API.LOGIN.mValues.put(event.source, event.login);
		API.PASSWORD.mValues.put(event.source, event.password);
		API.DESTINATION_ID.mValues.put(event.source, event.destination);
		API.DATE_USER_TERMS.mValues.put(event.source, event.dateUserTerms);
	}

    public void onEventMainThread(@NotNull SideMenu.Detailed.AccountFeaturesEvent event) {
        // The shared static flag means only the first event sets the features. All features stay
        // disabled until it arrives.
        if(!AccountFeatures.received) { // App level stuff
            AccountFeatures.received = true;
            AccountFeatures.LOGIN.enabled = event.login;
            AccountFeatures.PROFILE.enabled = event.profile;
            AccountFeatures.BOOKMARK.enabled = event.bookmark;
            AccountFeatures.PLANNING.enabled = event.planning;
            AccountFeatures.TICKETS.enabled = event.tickets;
            AccountFeatures.PEOPLE.enabled = event.people;
            AccountFeatures.ALERTS.enabled = event.alerts;
        }
    }

	public void onEventMainThread(@NotNull SideMenu.ZonesEvent event) {
        // Only the first zones event is kept. A null name or an empty zone array leaves the
        // defaults in place.
        if(!Sources.ZONES.received)
        {
            Sources.ZONES.received = true;
            if(event.name != null) Sources.ZONES.mDefaultZoneName = event.name;
            if(event.zones.length > 0) Sources.ZONES.mZones = event.zones;
        }
	}

	/**
	 * GoogleTracker is built by the reflective no-arg constructor, APITracker sends events to the
	 * API, and Tracker forwards each call to both. Tracker reads the other two constants only when
	 * a method runs, so declaring APITracker after it is fine.
	 */
	public enum Analytics {

        GoogleTracker,
        Tracker(new AnalyticsTracker() {
            @Override
            public void postTrack(@NotNull String statuskey, @NotNull String status) {
                GoogleTracker.mTracker.postTrack(statuskey, status);
                APITracker.mTracker.postTrack(statuskey, status);
            }

            @Override
            public void postEvent(@NotNull String name, Action action) {
                GoogleTracker.mTracker.postEvent(name, action);
                APITracker.mTracker.postEvent(name, action);
            }

            @Override
            public void postEvent(@NotNull Item item, Action action) {
                GoogleTracker.mTracker.postEvent(item, action);
                APITracker.mTracker.postEvent(item, action);
            }

            @Override
            public void postEvent(@NotNull String fullId, @NotNull String name, Action action) {
                GoogleTracker.mTracker.postEvent(fullId, name, action);
                APITracker.mTracker.postEvent(fullId, name, action);
            }

            @Override
            public void track(@NotNull Item item, Item.Detailed parent) {
                GoogleTracker.mTracker.track(item, parent);
                APITracker.mTracker.track(item, parent);
            }
        }),

        APITracker(new EventAnalyticsAPITracker()),

        ;

		/**
		 * Each action carries the string name returned by getName.
		 */
		public enum Action {

			VIEW_PHOTOS("consulter_photos"),
			DIRECTIONS("carte"),
			COMPASS("boussole"),
			CALL("telephoner"),
			EMAIL("contacter_mail"),
			WEB("site_internet"),
			BOOK_ONLINE("reserver"),
			READ_COMMENTS("consulter_avis"),
			ADD_COMMENT("deposer_avis"),
			ADD_PHOTO("deposer_photo"),
            TAKE_PICTURE("prendre_photo"),
			VIEW_COUPON_DETAILS("consulter_bon_plan"),
			BOOKMARK("ajouter_selection"),
			UNBOOKMARK("retirer_selection"),
            LOGIN("login"),
            LOGOUT("logout"),
            ADD_ALERT("deposer_alerte"),
            CLOSE_ALERT("cloturer_alerte"),
            SEND_CHAT_MESSAGE("chat_envoyer_message"),
            ALLO_NARBONNE("deposer_une_anomalie"),

			;

			private final @NotNull String mName;

			Action(@NotNull String name) {
				this.mName = name;
			}

			public String getName() {
				return mName;
			}

		}

		private final @NotNull AnalyticsTracker mTracker;

        Analytics(@NotNull AnalyticsTracker tracker) {
            mTracker = tracker;
        }

        /**
         * Uses CustomAnalyticsTracker if that class exists and has a public no-arg constructor.
         * Any failure, such as the class being missing or its constructor throwing, falls back to
         * the Play Services tracker.
         */
        Analytics() {
            AnalyticsTracker tracker;
            try {
                @SuppressWarnings("unchecked")
                Class<? extends AnalyticsTracker> trackerClass = (Class<? extends AnalyticsTracker>) Class
                        .forName("fr.talrira.core.CustomAnalyticsTracker");
                tracker = trackerClass.getConstructor().newInstance();
            } catch(Exception e) {
                // Fall back to the Google Play Services tracker
                tracker = new AnalyticsTracker.GooglePlayServicesTracker();
            }
            mTracker = tracker;
        }

        /**
         * Empty on purpose, so calling it only triggers enum initialization and creation of the
         * trackers.
         */
        public void start() {
		}

		public void postEvent(@NotNull String name, Action action) {
			mTracker.postEvent(name, action);
		}

		public void postEvent(@NotNull Item item, Action action) {
			mTracker.postEvent(item, action);
		}

		public void postEvent(@NotNull String fullId, @NotNull String name, Action action) {
			mTracker.postEvent(fullId, name, action);
		}

		public void track(@NotNull Item item, Item.Detailed parent) {
			mTracker.track(item, parent);
		}

	}

    public enum Transactions {

        UID(); // only one for now

        /**
         * Starts at 0. next() increments atomically, so concurrent callers get distinct values,
         * and the first call returns "1". get() returns the last issued value without
         * incrementing, which is "0" before any next().
         */
        private final AtomicLong mGenerator = new AtomicLong();

        public String next() {
            return String.valueOf(mGenerator.incrementAndGet());
        }

        public String get() {
            return String.valueOf(mGenerator.get());
        }

    }

    public enum AccountFeatures {
        LOGIN,
        PROFILE,
        PLANNING,
        BOOKMARK,
        TICKETS,
        PEOPLE,
        ALERTS,
        ;
        /**
         * Filled only by the first AccountFeaturesEvent. The received flag is static, so one flag
         * covers all constants.
         */
        public boolean enabled = false;
        private static boolean received = false;
    }

	public enum API {

		TOKEN,
		LOGIN,
		PASSWORD,
		DESTINATION_ID,
		DATE_USER_TERMS,

		;

        public static boolean serverReceived = false;
        /**
         * Chosen once, when the enum class initializes, from the testing flag. This requires
         * App.get() to be non-null at that moment.
         */
        private static @NotNull String server = App.get().isTesting()
				? "http://api.staging.example"
				: "http://api.example";

		public static @NotNull String getServer() {
			return server;
		}

		/**
		 * Values keyed by source, filled by the ApiEvent handler. get returns null for a source
		 * that has not been received.
		 */
		private Map<String, String> mValues = new HashMap<String, String>(8);

		public String get(@NotNull String source) {
			return mValues.get(source);
		}

	}

	public enum Geolocation {

		CENTER,
		EXTENT,

		;

		private Map<String, Float> mLatitudes = new HashMap<String, Float>(8);
		private Map<String, Float> mLongitudes = new HashMap<String, Float>(8);

		/**
		 * Returns NaN when nothing is stored for the source. Check the result with Float.isNaN,
		 * because NaN compares unequal even to itself.
		 */
		public float getLatitude(@NotNull String source) {
			final Float latitude = mLatitudes.get(source);
			return latitude == null ? Float.NaN : latitude;
		}

		public float getLongitude(@NotNull String source) {
			final Float longitude = mLongitudes.get(source);
			return longitude == null ? Float.NaN : longitude;
		}

	}

	public enum Colors {

		MAIN,
		ALTERNATE,

		NAVIGATION_BACKGROUND,
		NAVIGATION_FOREGROUND,

		MENU_BACKGROUND,
		MENU_FOREGROUND,

		MENU_SELECTION_BACKGROUND,
		MENU_SELECTION_FOREGROUND,

		MENU_ICON,
		MENU_SELECTION_ICON,

		MENU_SEPARATOR,

		SUBMENU_BACKGROUND,
		SUBMENU_FOREGROUND,

		SUBMENU_SELECTION_BACKGROUND,
		SUBMENU_SELECTION_FOREGROUND,

		SUBMENU_SEPARATOR,

        MENU_SELECTOR,
        SUBMENU_SELECTOR,
        ACCOUNT_MENU_BACKGROUND,
        ACCOUNT_MENU_FOREGROUND,
        ACCOUNT_SUBMENU_BACKGROUND,
        ACCOUNT_SUBMENU_FOREGROUND,
        ACCOUNT_SUBMENU_SEPARATOR,
        ZONES_BACKGROUND,
        ZONE_BACKGROUND,
        ZONES_SEPARATOR,

		;

		/**
		 * Colors keyed by source, filled by the AppColorsEvent handler.
		 */
		private Map<String, Integer> mColors = new HashMap<String, Integer>(8);

		public int getColor(@NotNull String source) {
			return mColors.get(source);
		}

	}

	public enum Images {

		DEFAULT,

		;

		private String mUrl;

		private boolean received = false;

		public String getUrl() {
			return mUrl;
		}

	}

	public enum Languages {

		SUPPORTED,

		;

		/**
		 * Null until the first AppLangsEvent. contains, size and getCodes expect that event to
		 * have arrived, while getNativeOrFallbackCode checks for null.
		 */
		private Set<String> mCodes;

		/**
		 * Defaults to the locale code current when the enum initializes, until an AppLangsEvent
		 * sets it.
		 */
		private String mFallbackCode = Locales.toCode();

		private boolean received = false;

		public boolean contains(@NotNull String code) {
			return mCodes.contains(code);
		}

		public int size() {
			return mCodes.size();
		}

		public Iterable<String> getCodes() {
			return mCodes;
		}

		public @NotNull String getFallbackCode() {
			return mFallbackCode;
		}

		/**
		 * Example: device locale "en" with codes {fr, en} returns "en". With codes {fr} it returns
		 * the fallback code.
		 */
		public String getNativeOrFallbackCode() {
			return mCodes != null && mCodes.contains(Locales.toCode())
					? Locales.toCode() : getFallbackCode();
		}

	}

	public enum Names {

		APP_NAME,
		CLIENT_NAME,
		DIFFUSION_DOMAINE,

		;

		private Map<String, String> mNames = new HashMap<String, String>(8);

		public String get(@NotNull String source) {
			return mNames.get(source);
		}

	}

	public enum Links {

		ALL_APPS,
		APP,
		WEBSITE,

		;

		private String mUrl;

		private boolean received = false;

		public @NotNull String getUrl() {
			return mUrl;
		}

	}

	public enum Options {

		COMMENTS_DISABLED,
		BOOKING_NEEDS_ACCOUNT,

		;

		private boolean received = false;

		private boolean mValue = false;

		public boolean get() {
			return mValue;
		}

	}

	public enum Banner {

		STARTUP,

		;

		/**
		 * Each pair holds a link target (a Uri or an item full id) and an image URL.
		 */
		private List<Pair<?, String>> list = new ArrayList<>(1);

		private long mDuration = 0L;

		/**
		 * -1 means no banner has been picked yet. Once picked, the index is kept so both getters
		 * describe the same banner.
		 */
		private int mRand = -1;

		// Choose one at random
		public Object getLinkTarget() {
			final int size = list.size();
			if(size == 0)
				return null;
			// Remember the random value so we can use both image and link
			if(mRand == -1)
				mRand = new Random().nextInt(size);
			return list.get(mRand).first;
		}

		// Choose one at random
		public String getImageUrl() {
			final int size = list.size();
			if(size == 0)
				return null;
			// Remember the random value so we can use both image and link
			if(mRand == -1)
				mRand = new Random().nextInt(size);
			return list.get(mRand).second;
		}

		/**
		 * Two overloads keep the target's type, so getLinkTarget returns either a Uri or a String
		 * that callers must tell apart.
		 */
		private void put(Uri link, @NotNull String url) {
			list.add(new Pair<>(link, url));
		}

		private void put(String fullId, @NotNull String url) {
			list.add(new Pair<>(fullId, url));
		}

		public long getDuration() {
			return mDuration;
		}

	}

	public enum Sources {

		ZONES,

		;

        /**
         * Flat-earth factors that turn degree differences into kilometres for distanceSq.
         */
        private static final float dlat = 111.0f; // Approx. km. by 1° latitude
        private static final float dlng = 74.0f; //  Approx. km. by 1° longitude

		private boolean received = false;
        private String mDefaultZoneName = null;
        private SideMenu.Zone[] mZones = new SideMenu.Zone[0];
        /**
         * Location used as the baseline for change detection, updated on each lookup.
         */
        private Location mLastLocation = null;

		public @NotNull SideMenu.Zone[] get() {
			return mZones;
		}

		/**
		 * Returns null for the global source even if a zone has that label, and for any label that
		 * matches no zone.
		 */
		public SideMenu.Zone get(@NotNull String source) {
			if(!App.get().getSource().equals(source)) { // Cannot find the same as global !
				for(final SideMenu.Zone zone : get()) {
					if(source.equals(zone.label))
						return zone;
				}
			}
			return null;
		}

        public @NotNull String getGlobalZoneName() {
            return mDefaultZoneName;
        }

		/**
		 * Tries an identity match first, then a match on label. Returns -1 when neither matches.
		 */
		public int indexOf(@NotNull SideMenu.Zone zone) {
			final SideMenu.Zone[] zones= get();
			final int n = zones.length;
			for(int i = 0;i < n;i++) {
				if(zones[i] == zone)
					return i;
			}
			final String label = zone.label;
			for(int i = 0;i < n;i++) {
				if(label.equals(zones[i].label))
					return i;
			}
			return -1;
		}

		public int indexOf(@NotNull String source) {
			if(!App.get().getSource().equals(source)) { // Cannot find the same as global !
				final SideMenu.Zone[] zones = get();
				final int n = zones.length;
				for(int i = 0;i < n;i++) {
					if(source.equals(zones[i].label))
						return i;
				}
			}
			return -1;
		}

        /**
         * Also records the location as the baseline for getSourceChangeFromLocation.
         */
        public String getSourceFromLocation() {
            final Location lastLocation = Locations.LISTENER.getLocationOrOverride();
            mLastLocation = lastLocation;
            return getSourceFromLocation(lastLocation);
        }

        /**
         * Returns null when there are no zones, either location is missing, the move is 1 km or
         * less, or both locations fall in the same zone. Example: moving 0.01° in latitude and
         * longitude gives 1.11² + 0.74² ≈ 1.78 km², which is above 1, so the zones are compared.
         * The baseline is replaced on every call, even when no change is reported.
         */
        public ZoneChange getSourceChangeFromLocation() {
            ZoneChange change = null;
            if(get().length != 0) {
                final Location newLocation = Locations.LISTENER.getLocationOrOverride();
                final Location lastLocation = mLastLocation;
                assert(lastLocation != null);
                mLastLocation = newLocation;
                if(newLocation != null && lastLocation != null && distanceSq(newLocation, lastLocation) > 1.0f) {
                    final String lastSource = getSourceFromLocation(lastLocation);
                    final String newSource = getSourceFromLocation(newLocation);
                    if(!lastSource.equals(newSource))
                        change = new ZoneChange(lastSource, newSource);
                }
            }
            return change;
        }

        /**
         * Returns the label of the first zone with any polygon containing the location, so zone
         * order decides overlaps. Falls back to the global source.
         */
        private @NotNull String getSourceFromLocation(@NotNull Location location) {
            for(final SideMenu.Zone zone : get()) {
                for(final Locations.Coordinates[] coordinates : zone.coordinates)
                    if(Locations.inside(location, coordinates))
                        return zone.label;
            }
            return App.get().getSource();
        }

        /**
         * Returns the squared distance in km², so callers compare it against squared thresholds.
         */
        private float distanceSq(@NotNull Location l1, @NotNull Location l2) {
            final float dlatKm = (float) Math.abs(l1.getLatitude() - l2.getLatitude()) * dlat;
            final float dlngKm = (float) Math.abs(l1.getLongitude() - l2.getLongitude()) * dlng;
            return dlatKm * dlatKm + dlngKm * dlngKm;
        }

		/**
		 * Event carrying the source that has just become current.
		 */
		public static class ZoneChangeEvent implements Events.Event {

			public final String source;

			public ZoneChangeEvent(@NotNull String source) {
				this.source = source;
			}

        }

        public static class ZoneChange {

            public final String previousSource;
            public final String currentSource;

            /**
             * Private, so only Sources creates changes, always with two different source labels.
             */
            private ZoneChange(@NotNull String previous, @NotNull String current) {
                previousSource = previous;
                currentSource = current;
            }

        }

	}
}
