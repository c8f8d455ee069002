package fr.talrira.core.types;

import android.graphics.Color;
import android.net.Uri;

import fr.talrira.core.Events;
import fr.talrira.core.Locations;
import fr.talrira.core.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public interface SideMenu extends Item {

	/**
	* A zone shown in the side menu.
	*/
	final class Zone {

		public final String label;

		public final String name;

		/**
		* The zone can contain several simple polygons, each defined by an array of {@link Locations.Coordinates}.
		*/
		public final List<Locations.Coordinates[]> coordinates = new ArrayList<>(1);
		
		/**
		  * Value of the zone in ES.
		  */
		public final  String esTermValue;

		/**
		 * The first polygon comes from here, so coordinates is never empty. The array is stored by
		 * reference, not copied.
		 */
		public Zone (@NotNull String label, @NotNull String name, @NotNull Locations.Coordinates[] coordinates, String esTermValue) {
			this.label = label;
			this.name = name;
			this.coordinates.add(coordinates);
			this.esTermValue=esTermValue;
		}

		/**
		 * Polygons keep the order in which they are added, and the same array may be added more
		 * than once.
		 */
		public void addCoordinates (@NotNull Locations.Coordinates[] coordinates) {
			this.coordinates.add(coordinates);
		}

	}

	final class ZonesEvent implements Events.Event {
			
		public final String name;
		public final Zone[] zones;

		/**
		* @param name Indicates the kind of zones.
		*/
		public ZonesEvent (String name, @NotNull Zone[] zones) {
			this.name = name;
			// The array is kept as given, so later changes to it by the caller show through here.
			this.zones = zones;
		}

	}

	interface Overview extends SideMenu, Item.Overview {
	}

	interface Detailed extends SideMenu, Item.Detailed {

		@NotNull
		List<? extends Item.Overview> getContent ();

		/**
		* This event provides the geographic center and extent of the app area.
		*/
		final class GeoLocationEvent implements Events.Event {

			public final String source;

			public final float centerLat;
			public final float centerLng;
			public final float extentLat;
			public final float extentLng;

			public GeoLocationEvent (@NotNull String source, float centerLat, float centerLng, float extentLat, float extentLng) {
				this.source = source;
				this.centerLat = centerLat;
				this.centerLng = centerLng;
				this.extentLat = extentLat;
				this.extentLng = extentLng;
			}

		}

		final class AppImagesEvent implements Events.Event {

			public final String url;

			public AppImagesEvent (@NotNull String url) {
				this.url = url;
			}

		}

		/**
		* This event provides the main/alternate/navigation colors of the app.
		* Colors that are not given (0, or -1 where noted) get default values.
		*/
		final class AppColorsEvent implements Events.Event {

			public final String source;

			public final int main;
			public final int alternate;

			public final int navigationBg;
			public final int navigationFg;

			public final int menuBg;
			public final int menuFg;
			public final int menuSelBg;
			public final int menuSelFg;
			public final int menuIcon;
			public final int menuSelIcon;
			public final int menuSeparator;
			public final int submenuBg;
			public final int submenuFg;
			public final int submenuSelBg;
			public final int submenuSelFg;
			public final int submenuSeparator;
			public final int menuSelector;
			public final int submenuSelector;

			public final int accountBg;
			public final int accountFg;
			public final int accountFeatureBg;
			public final int accountFeatureFg;
			public final int accountFeatureSeparator;

			public final int zonesTitleBg;
			public final int zoneTitleBg;
			public final int zoneSeparator;

			/**
			* @param alternate Optional (0 means light grey).
			* @param navigationBg Optional (0 means very light grey).
			* @param navigationFg Optional (0 means same as main).
			* @param menuBg Optional (0 means white).
			* @param menuFg Optional (0 means dark grey).
			* @param menuSelBg Optional (0 means same as menuBg).
			* @param menuSelFg Optional (0 means same as menuFg).
			* @param menuIcon Optional (-1 means menuFg).
			* @param menuSelIcon Optional (-1 means menuSelFg).
			* @param menuSeparator Optional (0 means light grey).
			* @param submenuBg Optional (0 means very light grey).
			* @param submenuFg Optional (0 means dark grey).
			* @param submenuSelBg Optional (0 means same as submenuBg).
			* @param submenuSelFg Optional (0 means same as submenuFg).
			* @param submenuSeparator Optional (0 means white).
			* @param menuSelector Optional (0 means same as main).
			* @param submenuSelector Optional (0 means same as menuSelector).
			* @param accountBg Optional (0 means main).
			* @param accountFg Optional (0 means white).
			* @param accountFeatureBg Optional (0 means lighter version of main color).
			* @param accountFeatureFg Optional (0 means same as submenuFg).
			* @param accountFeatureSeparator Optional (0 means same as submenuSeparator).
			* @param zonesTitleBg Optional (0 means very light grey).
			* @param zoneTitleBg Optional (0 means very light grey).
			* @param zoneSeparator Optional (0 means same as submenuSeparator).
			*/
			public AppColorsEvent (@NotNull String source, int main, int alternate, 
			int navigationBg, int navigationFg, 
			int menuBg, int menuFg, int menuSelBg, int menuSelFg, int menuIcon, int menuSelIcon, int menuSeparator, 
			int submenuBg, int submenuFg, int submenuSelBg, int submenuSelFg, int submenuSeparator, int menuSelector, int submenuSelector, 
			int accountBg, int accountFg, int accountFeatureBg, int accountFeatureFg, int accountFeatureSeparator, int zonesTitleBg, int zoneTitleBg, int zoneSeparator) {
				// Each field that defaults to another field reads the already resolved value
				// through this, so menuSelIcon can fall back to menuSelFg, which may itself have
				// fallen back to menuFg. Java rejects reading a final field before it is assigned,
				// so a dependent line cannot move above the line of its source.
				this.source = source;
				// main has no default. A 0 here is kept, and it passes on to navigationFg,
				// menuSelector, submenuSelector and accountBg when those are 0 too. It is also the
				// input that derive turns into the accountFeatureBg default.
				this.main = main;
				// 0 is the "not given" marker, so fully transparent black cannot be requested for
				// any field that uses it. Every fixed default below is fully opaque.
				this.alternate = (alternate == 0 ? /*ffeeeeee*/Color.parseColor("#ffeeeeee") : alternate);
				this.navigationBg = (navigationBg == 0 ? /*fff4f4f4*/Color.parseColor("#fff4f4f4") : navigationBg);
				this.navigationFg = (navigationFg == 0 ? this.main : navigationFg);
				this.menuBg = (menuBg == 0 ? /*ffffffff*/Color.parseColor("#ffffffff") : menuBg);
				this.menuFg = (menuFg == 0 ? /*ff444444*/Color.parseColor("#ff444444") : menuFg);
				this.menuSelBg = (menuSelBg == 0 ? this.menuBg : menuSelBg);
				this.menuSelFg = (menuSelFg == 0 ? this.menuFg : menuSelFg);
				// Unlike the other fields, menuIcon and menuSelIcon use -1 as the marker, which is
				// the int value of opaque white 0xFFFFFFFF. A 0 passed for these two is kept as
				// given.
				this.menuIcon = (menuIcon == -1 ? this.menuFg : menuIcon);
				this.menuSelIcon = (menuSelIcon == -1 ? this.menuSelFg : menuSelIcon);
				this.menuSeparator = (menuSeparator == 0 ? /*ffcccccc*/Color.parseColor("#ffcccccc") : menuSeparator);
				this.submenuBg = (submenuBg == 0 ? /*ffe3e3e3*/Color.parseColor("#ffe3e3e3") : submenuBg);
				this.submenuFg = (submenuFg == 0 ? /*ff444444*/Color.parseColor("#ff444444") : submenuFg);
				this.submenuSelBg = (submenuSelBg == 0 ? this.submenuBg : submenuSelBg);
				this.submenuSelFg = (submenuSelFg == 0 ? this.submenuFg : submenuSelFg);
				this.submenuSeparator = (submenuSeparator == 0 ? Color.parseColor("#ffffffff") : submenuSeparator);
				this.menuSelector = (menuSelector == 0 ? this.main : menuSelector);
				// Chains through menuSelector, so with both at 0 the submenu selector ends up as
				// main.
				this.submenuSelector = (submenuSelector == 0 ? this.menuSelector : submenuSelector);
				this.accountBg = (accountBg == 0 ? this.main : accountBg);
				this.accountFg = (accountFg == 0 ? /*0xFFFFFFFF*/Color.parseColor("#ffffffff") : accountFg);
				// The default is main at alpha 0x3F laid over white, see derive(int).
				this.accountFeatureBg = (accountFeatureBg == 0 ? derive(this.main) : accountFeatureBg);
				this.accountFeatureFg = (accountFeatureFg == 0 ? this.submenuFg : accountFeatureFg);
				this.accountFeatureSeparator = (accountFeatureSeparator == 0 ? this.submenuSeparator : accountFeatureSeparator);
				this.zonesTitleBg = (zonesTitleBg == 0 ? /*fff4f4f4*/Color.parseColor("#fff4f4f4") : zonesTitleBg);
				this.zoneTitleBg = (zoneTitleBg == 0 ? /*ffe3e3e3*/Color.parseColor("#ffe3e3e3") : zoneTitleBg);
				this.zoneSeparator = (zoneSeparator == 0 ? this.submenuSeparator : zoneSeparator);
			}

			/**
			 * Mixes start over an opaque background made of the given channels, weighting start's
			 * channels by start's own alpha and the background by the remainder. The result always
			 * has alpha 255, whatever the alpha of start.
			 */
			private int blendColor (int start, int overlayR, int overlayG, int overlayB) {
				float overlayAlpha = Color.alpha(start)/255f;
				float startAlpha = 1-overlayAlpha;
				int r = Math.round(overlayR*startAlpha + Color.red(start)*overlayAlpha);
				int g = Math.round(overlayG*startAlpha + Color.green(start)*overlayAlpha);
				int b = Math.round(overlayB*startAlpha + Color.blue(start)*overlayAlpha);
				return Color.rgb(r, g, b);
			}

			/**
			 * Lightens color by giving it alpha 0x3F (63/255, about 0.247) over white. For pure
			 * red (255, 0, 0), red stays 255 and green and blue become round(255 × 0.753) = 192,
			 * giving 0xFFFFC0C0. The incoming alpha of color is ignored.
			 */
			private int derive (int color) {
				int start = Color.argb(0x3F, Color.red(color), Color.green(color), Color.blue(color));
				return blendColor(start, 0xFF, 0xFF, 0xFF);
			}

			private int derive (int color, float alpha) {
				float ratio = alpha*255;
				return Color.argb((int) (ratio), Color.red(color), Color.green(color), Color.blue(color));
			}
			
			/**
			* @param brightnessFactor Percentage by which the brightness is lowered (or raised, if too dark).
			* @return Derived color.
			*/
			private int derive(int color, int brightnessFactor) {
				float brightness = brightnessFactor/100f;

				float[] hsv = new float[3];
				Color.colorToHSV(color, hsv);
				
				if (hsv[2] > brightness){
					hsv[2] -= brightness;
				}else{
					hsv[2] += brightness;
				}
				
				return Color.HSVToColor(hsv);
			}

		}

		/**
		* This event provides the names of the app and of its client.
		*/
		final class NamesEvent implements Events.Event {

			public final String source;

			public final String appName;
			public final String clientName;
			public final String diffusionDomain;

			public NamesEvent (@NotNull String source, @NotNull String appName, @NotNull String clientName, @NotNull String diffusionDomain) {
				this.source = source;
				this.appName = appName;
				this.clientName = clientName;
				this.diffusionDomain = diffusionDomain;
			}

		}

		/**
		* This event provides the API access for the client: token, login, password, destination, server and user terms date.
		*/
		final class ApiEvent implements Events.Event {

			public final String source;

			public final String token;
			public final String login;
			public final String password;
			public final String destination;
			public final String server;

			/** Optional date of the last user terms update, or null. */
			public final String dateUserTerms;


			/**
			* @param dateUserTerms Optional date of the last user terms update, or null.
			*/
			public ApiEvent (@NotNull String source, @NotNull String token, @NotNull String login, @NotNull String password, @NotNull String destination, String server, String dateUserTerms) {
				this.source = source;
				this.token = token;
				this.login = login;
				this.password = password;
				this.destination = destination;
				// server is not marked @NotNull and may be null, unlike the other access fields.
				this.server = server;
				this.dateUserTerms = dateUserTerms;
			}

		}

		/**
		* This event indicates which account features the app is configured with.
		*/
		final class AccountFeaturesEvent implements Events.Event {

			public final boolean login;
			public final boolean profile;
			public final boolean bookmark;
			public final boolean planning;
			public final boolean tickets;
			public final boolean people;
			public final boolean alerts;

			/**
			* @param login Allows the user to login to the client account.
			* @param profile Allows the user to edit his/her profile details.
			* @param bookmark Allows the user to display bookmarks.
			* @param planning Allows the user to display his/her planning.
			* @param tickets Allows the user to display his/her tickets.
			* @param people Allows the user to see other accounts.
			* @param alerts Allows the user to change its alerts settings.
			*/
			public AccountFeaturesEvent (boolean login, boolean profile, boolean bookmark, boolean planning, boolean tickets, boolean people, boolean alerts) {
				this.login = login;
				this.profile = profile;
				this.bookmark = bookmark;
				this.planning = planning;
				this.tickets = tickets;
				this.people = people;
				this.alerts = alerts;
			}

		}

		final class OptionsEvent implements Events.Event {

			public final boolean disableComments;
			public final boolean bookingNeedsAccount;

			public OptionsEvent (boolean disableComments, boolean bookingNeedsAccount) {
				this.disableComments = disableComments;
				this.bookingNeedsAccount = bookingNeedsAccount;
			}

		}

		/**
		* This event indicates various links of the app.
		*/
		final class LinksEvent implements Events.Event {

			public final String app;
			public final String all;
			public final String website;

			/**
			* @param website Url of the client website, if any.
			*/
			public LinksEvent (@NotNull String app, @NotNull String all, String website) {
				this.app = app;
				this.all = all;
				// May be null when the client has no website.
				this.website = website;
			}

		}

		/**
		* This event indicates the banner image to read, and its duration.
		*/
		final class BannerEvent implements Events.Event {

			public final Uri link;
			public final String fullId;
			public final String url;
			public final long duration;

			/**
			* Banner given by a link (no full id).
			*/
			public BannerEvent (@NotNull Uri link, @NotNull String url, long duration) {
				// Exactly one of link and fullId is non-null, depending on which constructor was
				// used, so readers can test either one for null to tell the two kinds of banner
				// apart.
				this.fullId = null;
				this.link = link;
				this.url = url;
				this.duration = duration;
			}

			/**
			* Banner given by a full id (no link).
			*/
			public BannerEvent (@NotNull String fullId, @NotNull String url, long duration) {
				this.fullId = fullId;
				this.link = null;
				this.url = url;
				this.duration = duration;
			}

		}

		/**
		* This event provides the languages supported by the app.
		*/
		final class AppLangsEvent implements Events.Event {
			
			/** Language codes supported by the app. */
			public final Set<String> codes;

			public final String fallback;

			/**
			* @param codes Language codes supported by the app.
			* @param fallback The language code of the fallback language.
			*/
			public AppLangsEvent (@NotNull Set<String> codes, @NotNull String fallback) {
				// The set is kept as given, not copied.
				this.codes = codes;
				this.fallback = fallback;
			}

		}


	}

}
