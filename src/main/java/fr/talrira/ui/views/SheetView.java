/*
 * Renders a scrollable detail page for one Sheet.Detailed item and wires its actions. The
 * constructor inflates one root layout and fills it through the private updateLayout. The public
 * updateLayout refills that same child for a new sheet. Because of this, each section that adds
 * views at run time first strips the children a previous call added, then hides itself when its
 * data is empty. Clicks open system intents, internal activities or dialog fragments on the
 * hosting ItemFragment's child fragment manager. The nested PictureAdapter feeds the photo pager,
 * and RobotoBoldSpan styles the leading part of price and period lines.
 */
package fr.talrira.ui.views;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.MetricAffectingSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import fr.talrira.core.App;
import fr.talrira.core.ConnectivityDependent;
import fr.talrira.core.ConnectivityReceiver;
import fr.talrira.core.Events;
import fr.talrira.core.Locales;
import fr.talrira.core.Locations;
import fr.talrira.core.NotNull;
import fr.talrira.core.Version;
import fr.talrira.core.formatters.Dates;
import fr.talrira.core.formatters.Text;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Sheet;
import fr.talrira.core.types.Web;
import fr.talrira.core.video.Thumbnails;
import fr.talrira.ui.AssetsTypeface;
import fr.talrira.ui.R;
import fr.talrira.ui.activities.CompassActivity;
import fr.talrira.ui.activities.PicturesActivity;
import fr.talrira.ui.activities.SubmitPictureActivity;
import fr.talrira.ui.fragments.AllCommentsFragment;
import fr.talrira.ui.fragments.CouponFragment;
import fr.talrira.ui.fragments.ItemFragment;
import fr.talrira.ui.fragments.NewCommentFragment;
import fr.talrira.ui.fragments.SocialLinksFragment;
import fr.talrira.ui.io.Audio;
import fr.talrira.ui.views.helpers.CommentView;
import fr.talrira.ui.views.helpers.DealView;
import fr.talrira.ui.views.helpers.MapView;
import fr.talrira.ui.widgets.BookmarkImageView;
import fr.talrira.ui.widgets.FlowLayout;
import fr.talrira.ui.widgets.HTML5WebView;
import fr.talrira.ui.widgets.MapViewV2;
import fr.talrira.ui.widgets.MediaSeekBar;
import fr.talrira.ui.widgets.RequestFixedWidthImageView;
import fr.talrira.ui.widgets.ViewPagerIndicator;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The class has no constructor taking only a Context and an AttributeSet, so it cannot be inflated
 * from XML; the annotation silences the lint warning about that. Instances are built in code with
 * the sheet and the owning fragment.
 */
@SuppressLint("ViewConstructor")
public class SheetView extends ScrollView implements UpdatableView<Sheet.Detailed> {
	private int mRequestId = 0;

	/**
	 * Builds the scroll view around a freshly inflated sheet layout and fills it before attaching
	 * it, so the first layout pass already sees the sheet's data. The fragment is kept only
	 * through the listeners created in updateLayout, which use its child fragment manager for
	 * dialogs.
	 */
	public SheetView(@NotNull final Context context, @NotNull final Sheet.Detailed sheet, @NotNull final ItemFragment<?> fragment) {
		super(context);
		setOverScrollMode(OVER_SCROLL_NEVER);
		setFillViewport(true);
		// Android saves and restores a view's state, including this ScrollView's scroll position,
		// only when the view has an id, so the fixed id and the save flag are needed together.
		setSaveEnabled(true);
		setId(R.id.sheet);

		final LayoutInflater inflater = LayoutInflater.from(context);
		// Passing this view as parent with attachToRoot false lets the inflater build layout
		// params from the XML, while the view is attached only later by addView, after
		// updateLayout has populated it.
		final View layout = inflater.inflate(R.layout.sheet, this, false);
		assert layout != null;
		layout.scrollTo(0, 0);

		// Calls the four-argument overload directly because getChildAt(0) would still be empty at
		// this point; the public overload relies on the addView below having run.
		updateLayout(context, sheet, fragment, layout);
		
		addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Asks the package manager for the package's info; getPackageInfo throws NameNotFoundException
	 * when the package is not installed, which is turned into false. Any other outcome counts as
	 * installed.
	 */
	private boolean appIsInstalled(final String uri) {
		final PackageManager packageManager = App.get().getPackageManager();
		boolean app_installed;
		try {
			packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (final PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}
	
	/**
	 * Rebinds the existing page to a possibly different sheet by reusing the root layout added in
	 * the constructor as the single child. It must not be called before the constructor has
	 * finished, since child 0 would not exist.
	 */
	@Override
	public void updateLayout(@NotNull final Context context, @NotNull final Sheet.Detailed sheet, @NotNull final ItemFragment<?> fragment) {
		updateLayout(context, sheet, fragment, getChildAt(0));
	}

	/**
	 * Walks the root layout section by section, top to bottom. Each section reads one part of the
	 * sheet, shows or hides views (GONE removes them from layout), and attaches listeners that
	 * capture the final locals. Several sections run on every call and remove the views added by
	 * an earlier call before adding new ones, so calling this repeatedly does not pile up rows.
	 */
	private void updateLayout(@NotNull final Context context, @NotNull final Sheet.Detailed sheet, @NotNull final ItemFragment<?> fragment, @NotNull final View layout) {
		sheet.getFullId();
		final String source = sheet.getSource();
		final LayoutInflater inflater = LayoutInflater.from(context);
		final Resources resources = getResources();
		assert resources != null;
		// Both colours depend on the sheet's source: mainColor fills banners and tints buttons,
		// icons and seek bars, and titleColor is applied to every section title set in this
		// method.
		final int mainColor = App.Colors.MAIN.getColor(source);
		final int titleColor = App.Colors.NAVIGATION_FOREGROUND.getColor(source);

		final View topBanner = layout.findViewById(R.id.top_banner);
		assert topBanner != null;
		final View footer = layout.findViewById(R.id.footer);
		assert footer != null;

		topBanner.setBackgroundColor(mainColor);
		footer.setBackgroundColor(mainColor);

		final TextView title = (TextView) layout.findViewById(R.id.title);
		assert title != null;
		title.setText(sheet.getName());

		final TextView subtitle = (TextView) layout.findViewById(R.id.subtitle);
		assert subtitle != null;
		final long startTime = sheet.getStartTime();
		final long endTime = sheet.getEndTime();
		// Dates.format returns null when there is nothing to show for the start and end times, and
		// in that case the subtitle is hidden; otherwise only its first letter is capitalised
		// before display.
		final String availability = Dates.format(resources, startTime, endTime);
		if (availability == null) {
			subtitle.setVisibility(View.GONE);
		} else {
			subtitle.setVisibility(View.VISIBLE);
			subtitle.setText(Text.capitalizeFirstLetter(availability));
		}

		final TextView titleAlt = (TextView) layout.findViewById(R.id.title_alt);
		assert titleAlt != null;
		final String titleExtra = sheet.getSubtitle();
		if (titleExtra == null) {
			titleAlt.setVisibility(View.GONE);
		} else {
			titleAlt.setVisibility(View.VISIBLE);
			titleAlt.setText(titleExtra);
		}

		final TextView location = (TextView) layout.findViewById(R.id.location);
		assert location != null;
		final String address = sheet.getAddress();
		if (address == null) {
			location.setVisibility(View.GONE);
		} else {
			location.setVisibility(View.VISIBLE);
			location.setText(address);
		}

		// Bookmark
		final BookmarkImageView bookmark = (BookmarkImageView) layout.findViewById(R.id.bookmark);
		assert bookmark != null;
		bookmark.setItem(sheet.simplify());

		// Link to museums
		final ViewGroup linkMuseum = (ViewGroup) layout.findViewById(R.id.linkMuseum);
		// The row is shown only when the sheet allows museum links, and the click listener is
		// attached only in that case, so a hidden row never gets a handler.
		linkMuseum.setVisibility(sheet.canLinkToMuseums() ? VISIBLE : GONE);
		if (sheet.canLinkToMuseums()) {
			linkMuseum.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					final String appPackageName = getResources().getString(R.string.museums_link_package);
					if (appIsInstalled(appPackageName)) {
						try {
							// Takes the part after the last slash of the full id. For a full id of
							// "a/b/123", lastIndexOf returns 3, index is 4 and the URI ends in
							// "123"; an id without a slash gives index 0 and the whole id is used.
							final int index = sheet.getFullId().lastIndexOf("/") + 1;
							getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("exampleapp://musees/" + sheet.getFullId().substring(index))));
						} catch (final ActivityNotFoundException e) {
							e.printStackTrace();
						}
					} else {
						// When the museums app is not installed, the store page for this id is
						// opened with a market URI, and if no app handles that scheme the web page
						// of the Play store is opened instead.
						final String applicationID = "fr.talrira.apps.id107";
						try {
							getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + applicationID)));
						} catch (final android.content.ActivityNotFoundException anfe) {
							getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + applicationID)));
						}
					}
				}
			});
		}

		final ImageView rating = (ImageView) layout.findViewById(R.id.rating);
		assert rating != null;
		final TextView ratings = (TextView) layout.findViewById(R.id.rating_count);
		assert ratings != null;
		final View ratingContainer = (View) rating.getParent();
		assert ratingContainer != null;

		// A score of 0 hides the rating row. Scores 1 to 5 pick the matching small drawable; any
		// other non-zero score leaves the image view as it was and still shows the row.
		final int score = sheet.getRating();
		if (score == 0) {
			ratingContainer.setVisibility(View.GONE);
		} else {
			ratingContainer.setVisibility(View.VISIBLE);
			switch (score) {
				case 1:
					rating.setImageResource(R.drawable.rating_1_small);
					break;
				case 2:
					rating.setImageResource(R.drawable.rating_2_small);
					break;
				case 3:
					rating.setImageResource(R.drawable.rating_3_small);
					break;
				case 4:
					rating.setImageResource(R.drawable.rating_4_small);
					break;
				case 5:
					rating.setImageResource(R.drawable.rating_5_small);
					break;
			}

			// The row is hidden again when no ratings were counted, even with a non-zero score;
			// otherwise the count is shown in brackets, e.g. 12 becomes "(12)".
			final int count = sheet.getRatingCount();
			if (count == 0) {
				ratingContainer.setVisibility(View.GONE);
			} else {
				ratingContainer.setVisibility(View.VISIBLE);
				ratings.setText("(" + count + ")");
			}
		}

		final TextView container = (TextView) layout.findViewById(R.id.label_ratings);
		assert container != null;
		container.setText(null);
		// Builds one string in which each label contributes its character repeated by its rating,
		// in array order. Labels with char x and rating 3, then char y and rating 2, give "xxxyy".
		// The text is reset to null first so an earlier sheet's labels never remain.
		final Item.LabelRating[] labels = sheet.getLabelRatings();
		if (labels.length == 0) {
			container.setVisibility(View.GONE);
		} else {
			container.setVisibility(View.VISIBLE);
			final StringBuilder s = new StringBuilder();
			for (final Item.LabelRating label : labels) {
				final char c = label.getImageChar();
				final int n = label.getRating();
				for (int i = 0; i < n; ++i) {
					s.append(c);
				}
				container.setText(s.toString());
			}
		}

		// Becomes true when any of phone, email, website or social links, or coordinates is
		// present; it decides below whether the whole actions strip is shown.
		boolean hasActions = false;
		final View phoneCall = topBanner.findViewById(R.id.sheet_action_phonecall);
		assert phoneCall != null;
		final View phoneCall2 = footer.findViewById(R.id.sheet_action_phonecall);
		assert phoneCall2 != null;
		final String phoneNumber = sheet.getPhoneNumber();
		if (phoneNumber == null) {
			phoneCall.setVisibility(View.GONE);
			phoneCall2.setVisibility(View.GONE);
		} else {
			hasActions = true;
			phoneCall.setVisibility(View.VISIBLE);
			phoneCall2.setVisibility(View.VISIBLE);
			// One listener serves both the banner button and the footer button, so both log the
			// same analytics event and dial the same number.
			final OnClickListener phoneCallListener = new OnClickListener() {
				@Override
				public void onClick(@NotNull final View v) {
					App.Analytics.Tracker.postEvent(sheet, App.Analytics.Action.CALL);
					try {
						final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("tel", phoneNumber, null));
						// The launched app is kept out of the history, may start in its own task
						// and is cleared when the task is reset, so returning to this app does not
						// land back in the dialer.
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						context.startActivity(intent);
					} catch (final Exception e) {
						Toast.makeText(context, phoneNumber, Toast.LENGTH_LONG).show();
					}
				}
			};
			phoneCall.setOnClickListener(phoneCallListener);
			phoneCall2.setOnClickListener(phoneCallListener);
		}

		final View email = topBanner.findViewById(R.id.sheet_action_email);
		assert email != null;
		final View email2 = footer.findViewById(R.id.sheet_action_email);
		assert email2 != null;
		final String emailAddress = sheet.getEmailAddress();
		if (emailAddress == null) {
			email.setVisibility(View.GONE);
			email2.setVisibility(View.GONE);
		} else {
			hasActions = true;
			email.setVisibility(View.VISIBLE);
			email2.setVisibility(View.VISIBLE);
			final OnClickListener emailListener = new OnClickListener() {
				@Override
				public void onClick(@NotNull final View v) {
					App.Analytics.Tracker.postEvent(sheet, App.Analytics.Action.EMAIL);
					try {
						// ACTION_SENDTO with a mailto URI targets only email apps. A failure shows
						// the address in a toast, as for the phone action.
						final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", emailAddress, null));
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						context.startActivity(intent);
					} catch (final Exception e) {
						Toast.makeText(context, emailAddress, Toast.LENGTH_LONG).show();
					}
				}
			};
			email.setOnClickListener(emailListener);
			email2.setOnClickListener(emailListener);
		}

		final View website = topBanner.findViewById(R.id.sheet_action_website);
		assert website != null;
		final View website2 = footer.findViewById(R.id.sheet_action_website);
		assert website2 != null;
		final ImageView websiteIcon = (ImageView) website.findViewById(R.id.sheet_action_website_icon);
		assert websiteIcon != null;
		final ImageView website2Icon = (ImageView) website2.findViewById(R.id.sheet_action_website_icon);
		assert website2Icon != null;
		final TextView websiteText = (TextView) website.findViewById(R.id.sheet_action_website_text);
		assert websiteText != null;
		final TextView website2Text = (TextView) website2.findViewById(R.id.sheet_action_website_text);
		assert website2Text != null;
		final String websiteUrl = sheet.getWebsiteUrl();
		final Map<Sheet.SocialMedia, String> socialLinks = sheet.getSocialMediaLinks();
		// With no social links, the button is a plain website button and is hidden if there is no
		// website URL either. With social links, the same button becomes "more info" and opens a
		// dialog instead of a browser.
		if (socialLinks.isEmpty()) {
			if (websiteUrl == null) {
				website.setVisibility(View.GONE);
				website2.setVisibility(View.GONE);
			} else {
				hasActions = true;
				websiteIcon.setImageResource(R.drawable.ic_website);
				website2Icon.setImageResource(R.drawable.ic_website);
				websiteText.setText(R.string.website);
				website2Text.setText(R.string.website);
				website.setVisibility(View.VISIBLE);
				website2.setVisibility(View.VISIBLE);
				final OnClickListener websiteListener = new OnClickListener() {
					@Override
					public void onClick(@NotNull final View v) {
						App.Analytics.Tracker.postEvent(sheet, App.Analytics.Action.WEB);
						try {
							final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(websiteUrl));
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
							context.startActivity(intent);
						} catch (final Exception e) {
							Toast.makeText(context, websiteUrl, Toast.LENGTH_LONG).show();
						}
					}
				};
				website.setOnClickListener(websiteListener);
				website2.setOnClickListener(websiteListener);
			}
		} else {
			// This branch sets hasActions even when websiteUrl is null, since the dialog can still
			// list the social links.
			hasActions = true;
			websiteIcon.setImageResource(R.drawable.ic_more_info);
			website.setVisibility(View.VISIBLE);
			website2Icon.setImageResource(R.drawable.ic_more_info);
			website2.setVisibility(View.VISIBLE);
			websiteText.setText(R.string.more_info);
			website2Text.setText(R.string.more_info);
			final OnClickListener websiteListener = new OnClickListener() {
				@Override
				public void onClick(@NotNull final View v) {
					App.Analytics.Tracker.postEvent(sheet, App.Analytics.Action.WEB);
					// Only the links that exist are put in the bundle, each under its own fixed
					// key, so SocialLinksFragment can read a missing key as an absent link. The
					// website is included alongside the social networks when present.
					final Bundle args = new Bundle();
					if (websiteUrl != null) {
						args.putString("WEBSITE", websiteUrl);
					}
					String facebookUrl = socialLinks.get(Sheet.SocialMedia.FACEBOOK);
					if (facebookUrl != null) {
						args.putString("FACEBOOK", facebookUrl);
					}
					String twitterUrl = socialLinks.get(Sheet.SocialMedia.TWITTER);
					if (twitterUrl != null) {
						args.putString("TWITTER", twitterUrl);
					}
					String googlePlusUrl = socialLinks.get(Sheet.SocialMedia.GOOGLE_PLUS);
					if (googlePlusUrl != null) {
						args.putString("GOOGLE_PLUS", googlePlusUrl);
					}
					String instagramUrl = socialLinks.get(Sheet.SocialMedia.INSTAGRAM);
					if (instagramUrl != null) {
						args.putString("INSTAGRAM", instagramUrl);
					}
					String pinterestUrl = socialLinks.get(Sheet.SocialMedia.PINTEREST);
					if (pinterestUrl != null) {
						args.putString("PINTEREST", pinterestUrl);
					}
					String tripAdvisorUrl = socialLinks.get(Sheet.SocialMedia.TRIP_ADVISOR);
					if (tripAdvisorUrl != null) {
						args.putString("TRIP_ADVISOR", tripAdvisorUrl);
					}
					// Using the fragment's child fragment manager ties the dialog to the hosting
					// ItemFragment rather than to the activity; the tag lets the manager identify
					// the dialog.
					final FragmentManager manager = fragment.getChildFragmentManager();
					final SocialLinksFragment fragmentDialog = new SocialLinksFragment();
					fragmentDialog.setArguments(args);
					fragmentDialog.show(manager, "SOCIAL_LINKS_DIALOG");
				}
			};
			website.setOnClickListener(websiteListener);
			website2.setOnClickListener(websiteListener);
		}

		final View navigation = topBanner.findViewById(R.id.sheet_action_navigation);
		assert navigation != null;
		final View navigation2 = footer.findViewById(R.id.sheet_action_navigation);
		assert navigation2 != null;
		final ViewGroup mapContainer = (ViewGroup) footer.findViewById(R.id.sheet_map_container);
		assert mapContainer != null;

		// NaN in either coordinate means the sheet has no location: directions and map are then
		// hidden. Otherwise both navigation buttons and the footer map are shown.
		final float latitude = sheet.getLatitude();
		final float longitude = sheet.getLongitude();
		if (!Float.isNaN(latitude) && !Float.isNaN(longitude)) {
			hasActions = true;
			navigation.setVisibility(View.VISIBLE);
			navigation2.setVisibility(View.VISIBLE);
			mapContainer.setVisibility(View.VISIBLE);

			final MapViewV2<Locations.Coordinates> mapView = (MapViewV2<Locations.Coordinates>) mapContainer.getChildAt(0);
			assert mapView != null;

			// Adapter for a map holding exactly one marker at the sheet's coordinates. Its data
			// never changes, so observer registration is ignored, and getItem builds a new
			// Coordinates for every position it is asked for.
			final MapViewV2.MapAdapter<Locations.Coordinates> mapAdapter = new MapViewV2.MapAdapter<Locations.Coordinates>() {
				@Override
				public void registerDataSetObserver(@NotNull final DataSetObserver observer) {
				}

				@Override
				public void unregisterDataSetObserver(@NotNull final DataSetObserver observer) {
				}

				@Override
				public int getCount() {
					return 1;
				}

				@Override
				public Locations.Coordinates getItem(final int position) {
					return new Locations.Coordinates(latitude, longitude);
				}

				@Override
				public int getMarkerHeight() {
					return 0;
				}

				@Override
				public int getMarkerAreaBottomPadding() {
					return 0;
				}

				@Override
				public Locations.Coordinates getCoordinates(@NotNull final Locations.Coordinates item) {
					return item;
				}

				@Override
				public Locations.Coordinates getCoordinates(final int index) {
					return getCoordinates(getItem(index));
				}

				@Override
				public MapViewV2.MapAdapter.AnchoredDrawable getMarkerItemDrawable(@NotNull final Locations.Coordinates item, final boolean selected) {
					// The anchor fractions 0.5 and 1.0 place the bitmap's horizontal centre and
					// bottom edge on the coordinate, so the pin's tip marks the spot; the pin
					// bitmap is drawn for the sheet's source.
					final AnchoredDrawable d = new AnchoredDrawable(MapView.Pin.MARKER.createBitmap(source, 0, null, true), 0.5f, 1.0f);
					return d;
				}
			};
			mapView.setAdapter(mapAdapter);
			// Zoom 15 on the sheet's own coordinates, set after the adapter so the single marker
			// is at the centre of the first frame.
			mapView.setCenterAndZoom(latitude, longitude, 15.0f);

			// Tapping the map opens CompassActivity with the coordinates under "lat" and "lng" and
			// the sheet's name under "label".
			mapView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(@NotNull final View v) {
					App.Analytics.Tracker.postEvent(sheet, App.Analytics.Action.COMPASS);
					final Intent intent = new Intent(context, CompassActivity.class);
					intent.putExtra("lat", latitude);
					intent.putExtra("lng", longitude);
					intent.putExtra("label", sheet.getName());
					context.startActivity(intent);
				}
			});

			final OnClickListener navigationListener = new OnClickListener() {
				@Override
				public void onClick(@NotNull final View v) {
					App.Analytics.Tracker.postEvent(sheet, App.Analytics.Action.DIRECTIONS);
					final Uri uri = new Uri.Builder()
							.scheme("http")
							.authority("maps.google.com")
							.path("maps")
							.appendQueryParameter("daddr", latitude + "," + longitude)
							.build();
					final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					context.startActivity(intent);
				}
			};
			navigation.setOnClickListener(navigationListener);
			navigation2.setOnClickListener(navigationListener);
		} else {
			navigation.setVisibility(View.GONE);
			navigation2.setVisibility(View.GONE);
			mapContainer.setVisibility(View.GONE);
		}

		final View sheetActions = layout.findViewById(R.id.sheet_actions);
		assert sheetActions != null;
		// Hides the whole action strip when none of the sections above found something to offer.
		sheetActions.setVisibility(hasActions ? View.VISIBLE : View.GONE);

		final ViewPager photoPager = (ViewPager) layout.findViewById(R.id.photo_pager);
		assert photoPager != null;
		assert context instanceof FragmentActivity;
		final Sheet.Picture[] pictures = sheet.getPictures();
		final String[] pictureUrls = new String[pictures.length];
		final String[] pictureAuthors = new String[pictures.length];
		final String[] pictureCopyrights = new String[pictures.length];
		for (int i = 0; i < pictures.length; i++) {
			final Sheet.Picture picture = pictures[i];
			pictureUrls[i] = picture.getUrl();
			pictureAuthors[i] = picture.getAuthor();
			pictureCopyrights[i] = picture.getCopyright();
		}
		// The adapter always adds a final "submit a picture" page after the photos, so the pager
		// has one more page than there are pictures.
		photoPager.setAdapter(new PictureAdapter(pictureUrls));
		// Page clicks reach this listener because each adapter page forwards its click to the
		// pager via performClick. With photos, the last page submits and the others open the
		// gallery; with none, the single page only submits.
		if (pictureUrls.length > 0) {
			photoPager.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(@NotNull final View v) {
					final ViewPager vp = (ViewPager) v;
					// The current item equals the number of URLs only on the extra submit page,
					// e.g. with 3 photos the pages are 0 to 3 and page 3 submits.
					if (vp.getCurrentItem() == pictureUrls.length) {
						// Submitting a picture needs a network connection; offline, a short toast
						// explains that instead of opening SubmitPictureActivity.
						if (ConnectivityReceiver.Connectivity.MANAGER.isConnected()) {
							final Intent intent = new Intent(context, SubmitPictureActivity.class);
							intent.putExtra("FULLID", sheet.getFullId());
							intent.putExtra("REFERENCE", sheet.getName());
							context.startActivity(intent);
						} else {
							Toast.makeText(getContext(), R.string.internet_required, Toast.LENGTH_SHORT).show();
						}
					} else {
						App.Analytics.Tracker.postEvent(sheet, App.Analytics.Action.VIEW_PHOTOS);
						final Intent intent = new Intent(context, PicturesActivity.class);
						intent.putExtra("URLS", pictureUrls);
						intent.putExtra("NAMES", pictureAuthors);
						intent.putExtra("COPYRIGHTS", pictureCopyrights);
						intent.putExtra("FULLID", sheet.getFullId());
						intent.putExtra("REFERENCE", sheet.getName());
						context.startActivity(intent);
					}
				}
			});
		} else {
			photoPager.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(@NotNull final View v) {
					if (ConnectivityReceiver.Connectivity.MANAGER.isConnected()) {
						final Intent intent = new Intent(context, SubmitPictureActivity.class);
						intent.putExtra("FULLID", sheet.getFullId());
						intent.putExtra("REFERENCE", sheet.getName());
						context.startActivity(intent);
					} else {
						Toast.makeText(getContext(), R.string.internet_required, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}

		final ViewPagerIndicator indicator = (ViewPagerIndicator) layout.findViewById(R.id.photo_pager_indicator);
		assert indicator != null;
		// Attached after setAdapter so the indicator reads the page count of the current adapter.
		indicator.attach(photoPager);

		// When comments are turned off by the app options, both the rating bar and its caption are
		// hidden and no listeners are attached; the same flag also hides the comments list below.
		final boolean commentsDisabled = App.Options.COMMENTS_DISABLED.get();
		final View commentBar = layout.findViewById(R.id.new_comment_rating);
		assert commentBar != null;
		final View commentBarText = layout.findViewById(R.id.new_comment_rating_text);
		assert commentBarText != null;
		if (commentsDisabled) {
			commentBar.setVisibility(View.GONE);
			commentBarText.setVisibility(View.GONE);
		} else {
			commentBar.setVisibility(View.VISIBLE);
			final View comment1 = commentBar.findViewById(R.id.new_comment_rating_1);
			assert comment1 != null;
			final View comment2 = commentBar.findViewById(R.id.new_comment_rating_2);
			assert comment2 != null;
			final View comment3 = commentBar.findViewById(R.id.new_comment_rating_3);
			assert comment3 != null;
			final View comment4 = commentBar.findViewById(R.id.new_comment_rating_4);
			assert comment4 != null;
			final View comment5 = commentBar.findViewById(R.id.new_comment_rating_5);
			assert comment5 != null;
			final OnClickListener commentListener = new OnClickListener() {
				@Override
				public void onClick(@NotNull final View v) {
					// Maps the tapped star view to a score of 1 to 5 by identity; any view other
					// than the first four counts as 5. The score is handed to NewCommentFragment
					// as "SCORE".
					final int n;
					if (v == comment1) {
						n = 1;
					} else if (v == comment2) {
						n = 2;
					} else if (v == comment3) {
						n = 3;
					} else if (v == comment4) {
						n = 4;
					} else {
						n = 5;
					}
					final Bundle args = new Bundle();
					args.putString("FULLID", sheet.getFullId());
					args.putString("REFERENCE", sheet.getName());
					args.putInt("SCORE", n);
					final FragmentManager manager = fragment.getChildFragmentManager();
					final NewCommentFragment fragmentDialog = new NewCommentFragment();
					fragmentDialog.setArguments(args);
					fragmentDialog.show(manager, "NEW_COMMENT_DIALOG");
				}
			};
			comment1.setOnClickListener(commentListener);
			comment2.setOnClickListener(commentListener);
			comment3.setOnClickListener(commentListener);
			comment4.setOnClickListener(commentListener);
			comment5.setOnClickListener(commentListener);
		}

		final ViewGroup dealsView = (ViewGroup) layout.findViewById(R.id.sheet_deals);
		assert dealsView != null;
		// Removes the children from index 2 to the end, keeping the first two. With six children,
		// indices 5, 4, 3 and 2 go, in that order, so the lower indices are not shifted by earlier
		// removals.
		for (int i = dealsView.getChildCount(); i > 2; i--) {
			dealsView.removeViewAt(i - 1);
		}
		// An empty deals array hides the section; otherwise each deal gets a view from DealView
		// appended after the two fixed children kept above.
		final Item.Deal[] deals = sheet.getDeals();
		if (deals.length == 0) {
			dealsView.setVisibility(GONE);
		} else {
			dealsView.setVisibility(VISIBLE);
			final TextView dealsTitleView = (TextView) dealsView.findViewById(R.id.sheet_deals_title);
			assert dealsTitleView != null;
			dealsTitleView.setTextColor(titleColor);
			for (final Item.Deal deal : deals) {
				final View dealView = DealView.createDealView(deal, inflater, dealsView, resources, mainColor, titleColor);

				final View dealButton = dealView.findViewById(R.id.deal_button);
				assert dealButton != null;
				dealButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(@NotNull final View v) {
						App.Analytics.Tracker.postEvent(sheet, App.Analytics.Action.VIEW_COUPON_DETAILS);
						final Bundle args = new Bundle();
						// CouponFragment receives the sheet's name, source, address and label
						// ratings together with the tapped deal, so the dialog can render the
						// coupon without a reference to the sheet.
						CouponFragment.saveToBundle(args, sheet.getName(), sheet.getSource(), sheet.getAddress(), sheet.getLabelRatings(), deal);
						final FragmentManager manager = fragment.getChildFragmentManager();
						final CouponFragment fragmentDialog = new CouponFragment();
						fragmentDialog.setArguments(args);
						fragmentDialog.show(manager, "COUPON_DIALOG");
					}
				});

				dealsView.addView(dealView);
			}
		}

		final ViewGroup commentsView = (ViewGroup) layout.findViewById(R.id.sheet_comments);
		assert commentsView != null;
		// Repeatedly removes the second-to-last child, so only the first and last children
		// survive. With five children, indices 3, 2 and 1 go in turn; the kept last child is the
		// one new comment views are inserted before.
		while (commentsView.getChildCount() > 2) {
			commentsView.removeViewAt(commentsView.getChildCount() - 2);
		}

		final Item.Comment[] comments = sheet.getComments();
		// The section is hidden when there are no comments or comments are disabled, so only this
		// branch tints and wires its buttons.
		if (comments.length == 0 || commentsDisabled) {
			commentsView.setVisibility(GONE);
		} else {
			commentsView.setVisibility(VISIBLE);
			final TextView commentsTitleView = (TextView) commentsView.findViewById(R.id.sheet_comments_title);
			assert commentsTitleView != null;
			commentsTitleView.setTextColor(titleColor);

			final View addButton = commentsView.findViewById(R.id.sheet_comments_add);
			if (addButton != null) {
				final Drawable addDrawable = addButton.getBackground();
				assert addDrawable != null;
				// SRC_ATOP paints mainColor only over the drawable's non-transparent pixels, so
				// the button's shape and alpha are kept while its colour follows the source.
				addDrawable.setColorFilter(new PorterDuffColorFilter(mainColor, PorterDuff.Mode.SRC_ATOP));
			}

			final TextView allButton = (TextView) commentsView.findViewById(R.id.sheet_comments_all);
			if (allButton != null) {
				final Drawable allDrawable = allButton.getBackground();
				assert allDrawable != null;
				allDrawable.setColorFilter(new PorterDuffColorFilter(mainColor, PorterDuff.Mode.SRC_ATOP));
			}
			// n is incremented before the check, so comments are added for n equal to 1 and 2 and
			// the loop stops on the third. At most two comments are shown, and n reaches 3 only
			// when there are at least three.
			int n = 0;
			for (final Item.Comment comment : comments) {
				if (++n == 3) {
					break;
				}
				final View commentView = CommentView.createCommentView(sheet.getName(), comment, inflater, commentsView, resources, mainColor, titleColor);
				// Inserting at childCount minus one keeps the last child, which holds the buttons,
				// below the added comments.
				commentsView.addView(commentView, commentsView.getChildCount() - 1);
			}
			if (addButton != null) {
				addButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(@NotNull final View v) {
						final Bundle args = new Bundle();
						args.putString("FULLID", sheet.getFullId());
						args.putString("REFERENCE", sheet.getName());
						// The add button opens the same comment dialog as the star bar, with 5 as
						// the preset score.
						args.putInt("SCORE", 5);
						final FragmentManager manager = fragment.getChildFragmentManager();
						final NewCommentFragment fragmentDialog = new NewCommentFragment();
						fragmentDialog.setArguments(args);
						fragmentDialog.show(manager, "NEW_COMMENT_DIALOG");
					}
				});
			}
			if (allButton != null) {
				// The "see all" button appears only when comments had to be cut off, i.e. three or
				// more; its label carries the total, e.g. 7 comments give the string followed by "
				// (7)".
				allButton.setVisibility(n >= 3 ? View.VISIBLE : View.GONE);
				allButton.setText(context.getString(R.string.see_all_comments) + " (" + comments.length + ")");
				allButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(@NotNull final View v) {
						App.Analytics.Tracker.postEvent(sheet, App.Analytics.Action.READ_COMMENTS);
						final Bundle args = new Bundle();
						// All comments go into the bundle, not just the two displayed.
						AllCommentsFragment.saveToBundle(args, sheet.getName(), sheet.getSource(), comments);
						final FragmentManager manager = fragment.getChildFragmentManager();
						final AllCommentsFragment fragmentDialog = new AllCommentsFragment();
						fragmentDialog.setArguments(args);
						fragmentDialog.show(manager, "ALL_COMMENTS_DIALOG");
					}
				});
			}
		}

		final View descriptionView = layout.findViewById(R.id.sheet_description);
		assert descriptionView != null;
		final String description = sheet.getDescription();
		if (description == null || description.length() == 0) {
			descriptionView.setVisibility(View.GONE);
		} else {
			final TextView titleView = (TextView) descriptionView.findViewById(R.id.sheet_description_title);
			assert titleView != null;
			descriptionView.setVisibility(View.VISIBLE);
			final TextView textView = (TextView) descriptionView.findViewById(R.id.sheet_description_text);
			assert textView != null;
			titleView.setTextColor(titleColor);
			textView.setClickable(true);
			// LinkMovementMethod makes link spans in the text respond to taps; without it, links
			// parsed from HTML would be displayed but not followed.
			textView.setMovementMethod(LinkMovementMethod.getInstance());
			// A boolean resource decides per build whether the description is parsed as HTML or
			// shown as plain text.
			if (resources.getBoolean(R.bool.sheet_text_description_is_html)) {
				textView.setText(Html.fromHtml(description));
			} else {
				textView.setText(description);
			}
		}

		final ViewGroup audioView = (ViewGroup) layout.findViewById(R.id.sheet_audios);
		assert audioView != null;
		// Removes every child but the last, the credits the players are inserted before, working
		// from the end so the remaining indices stay valid.
		for (int i = audioView.getChildCount() - 1; i > 0; i--) {
			audioView.removeViewAt(i - 1);
		}
		final String[] audios = sheet.getAudioUrls();
		if (audios.length > 0) {
			audioView.setVisibility(View.VISIBLE);
			for (final String url : audios) {
				// Each URL gets its own inflated player with a button, a seek bar tinted with
				// mainColor and a time label; the listener below captures these for that URL only.
				final View playerView = inflater.inflate(R.layout.audio_description, audioView, false);
				assert playerView != null;
				final View button = playerView.findViewById(R.id.audio_description_button);
				assert button != null;
				final MediaSeekBar bar = (MediaSeekBar) playerView.findViewById(R.id.audio_description_bar);
				assert bar != null;
				bar.setColor(mainColor);
				final TextView timeView = (TextView) playerView.findViewById(R.id.audio_description_time);
				assert timeView != null;
				// Inserted before the last child, the credits block, so all players stay above it
				// in URL order.
				audioView.addView(playerView, audioView.getChildCount() - 1);
				button.setSelected(false);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(@NotNull final View v) {
						// A selected button means this URL is playing. The button and the bar are
						// reset only if Audio reports that playback was stopped.
						if (button.isSelected()) {
							if (Audio.INSTANCE.stopPlaying()) {
								button.setSelected(false);
								bar.stop();
							}
						} else {
							// The listener object itself is registered on the main event bus so
							// that its onEventMainThread method can receive the duration event for
							// the playback it starts. The check avoids registering twice.
							if (!Events.MAIN.isRegistered(this)) {
								Events.MAIN.register(this);
							}
							if (Audio.INSTANCE.startPlaying(url)) {
								button.setSelected(true);
							} else {
								// If playback did not start, no duration event will arrive, so the
								// registration is dropped to keep the bus from holding this
								// listener.
								if (Events.MAIN.isRegistered(this)) {
									Events.MAIN.unregister(this);
								}
							}
						}
					}

					// Receives the duration of a started playback on the main thread. It
					// unregisters at once, so each start receives at most one event; the bar only
					// runs when the event is for this player's URL.
					public void onEventMainThread(@NotNull final Audio.AudioPlayDurationEvent event) {
						if (Events.MAIN.isRegistered(this)) {
							Events.MAIN.unregister(this);
						}
						if (event.url.equals(url)) {
							// The runnable runs when the bar finishes, putting the button back to
							// its unselected state so the next tap starts playback again.
							bar.setDuration(event.duration, timeView, new Runnable() {
								@Override
								public void run() {
									button.setSelected(false);
									bar.stop();
								}
							});
							bar.start();
						}
					}
				});
			}
			final ImageView imageView = (ImageView) audioView.findViewById(R.id.audio_credits_image);
			assert imageView != null;
			final TypedValue value = new TypedValue();
			// Resolves the audio_credits drawable resource, following references; a TYPE_NULL
			// value yields 0 and hides the image, otherwise the resolved id is displayed.
			getResources().getValue(R.drawable.audio_credits, value, true);
			final int r;
			if (value.type == TypedValue.TYPE_NULL) {
				r = 0;
			} else {
				r = value.resourceId;
			}
			if (r == 0) {
				imageView.setVisibility(View.GONE);
			} else {
				imageView.setImageResource(r);
				imageView.setVisibility(View.VISIBLE);
			}
		} else {
			audioView.setVisibility(View.GONE);
		}

		final View calendarView = layout.findViewById(R.id.sheet_calendar);
		assert calendarView != null;
		final String calendarUrl = sheet.getAvailabilityCalendarUrl();
		if (calendarUrl == null || calendarUrl.length() == 0) {
			calendarView.setVisibility(View.GONE);
		} else {
			final TextView titleView = (TextView) calendarView.findViewById(R.id.sheet_calendar_title);
			assert titleView != null;
			titleView.setTextColor(titleColor);
			calendarView.setVisibility(View.VISIBLE);
			// A new web view is created on each call and loads the calendar URL with zoom
			// disabled; the old one is removed from the container first so only one remains.
			final HTML5WebView html5WebView = new HTML5WebView(context);
			html5WebView.disableZoom();
			html5WebView.loadUrl(calendarUrl);
			final ViewGroup webContainer = (ViewGroup) calendarView.findViewById(R.id.sheet_calendar_webview_container);
			webContainer.removeAllViews();
			assert webContainer != null;
			webContainer.addView(html5WebView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}

		final ViewGroup servicesView = (ViewGroup) layout.findViewById(R.id.sheet_services);
		assert servicesView != null;
		// Removes every child but the first, the section title, before adding one row per service.
		for (int i = servicesView.getChildCount(); i > 1; i--) {
			servicesView.removeViewAt(i - 1);
		}
		final Sheet.Service[] services = sheet.getServices();
		if (services.length == 0) {
			servicesView.setVisibility(GONE);
		} else {
			final TextView titleView = (TextView) servicesView.findViewById(R.id.sheet_services_title);
			assert titleView != null;
			titleView.setTextColor(titleColor);
			servicesView.setVisibility(VISIBLE);
			for (final Sheet.Service service : services) {
				final View serviceView = inflater.inflate(R.layout.sheet_service, servicesView, false);
				assert serviceView != null;
				final TextView categoryView = (TextView) serviceView.findViewById(R.id.service_category);
				assert categoryView != null;
				final TextView valuesView = (TextView) serviceView.findViewById(R.id.service_values);
				assert valuesView != null;
				categoryView.setText(service.getCategory());
				// A service's values are shown comma-separated, e.g. a category with values
				// "Wi-Fi" and "Parking" shows "Wi-Fi, Parking".
				valuesView.setText(TextUtils.join(", ", service.getValues()));
				servicesView.addView(serviceView);
			}
		}

		final ViewGroup accessibilitiesView = (ViewGroup) layout.findViewById(R.id.sheet_accessibilities);
		assert accessibilitiesView != null;
		// Same cleanup as for services: the title at index 0 stays and earlier rows go.
		for (int i = accessibilitiesView.getChildCount(); i > 1; i--) {
			accessibilitiesView.removeViewAt(i - 1);
		}
		final Sheet.Accessibility[] accessibilities = sheet.getAccessibilities();
		if (accessibilities.length == 0) {
			accessibilitiesView.setVisibility(GONE);
		} else {
			final TextView titleView = (TextView) accessibilitiesView.findViewById(R.id.sheet_accessibilities_title);
			assert titleView != null;
			titleView.setTextColor(titleColor);
			accessibilitiesView.setVisibility(VISIBLE);
			for (final Sheet.Accessibility accessibility : accessibilities) {
				final View accessibilityView = inflater.inflate(R.layout.sheet_accessibility, accessibilitiesView, false);
				assert accessibilityView != null;
				final TextView categoryView = (TextView) accessibilityView.findViewById(R.id.accessibility_category);
				assert categoryView != null;
				categoryView.setText(accessibility.getCategory());
				final TextView valueView = (TextView) accessibilityView.findViewById(R.id.accessibility_value);
				final String value = accessibility.getValue();
				// An accessibility entry may have a category only; a null value hides the value
				// line of that row.
				if (value == null) {
					valueView.setVisibility(View.GONE);
				} else {
					valueView.setVisibility(View.VISIBLE);
					valueView.setText(value);
				}
				accessibilitiesView.addView(accessibilityView);
			}
		}

		final ViewGroup pricesView = (ViewGroup) layout.findViewById(R.id.sheet_prices);
		assert pricesView != null;
		// Keeps only the section title before rebuilding the price rows.
		for (int i = pricesView.getChildCount(); i > 1; i--) {
			pricesView.removeViewAt(i - 1);
		}
		final Sheet.Price[] prices = sheet.getPrices();
		if (prices.length == 0) {
			pricesView.setVisibility(GONE);
		} else {
			final TextView titleView = (TextView) pricesView.findViewById(R.id.sheet_prices_title);
			assert titleView != null;
			titleView.setTextColor(titleColor);
			pricesView.setVisibility(VISIBLE);
			for (final Sheet.Price price : prices) {
				final View priceView = inflater.inflate(R.layout.sheet_price, servicesView, false);
				assert priceView != null;
				final TextView textView = (TextView) priceView.findViewById(R.id.price);
				assert textView != null;
				final String priceDescription = price.getDescription();
				// Reads the separator resource with its hyphens turned into spaces, so a separator
				// of " - " would become three spaces.
				final String separator = resources.getString(R.string.separator).replace('-', ' ');
				// Non-breaking spaces keep a value such as "12 €" on one line when the row wraps.
				final String value = price.getValue().replace(' ', '\u00A0');
				final SpannableString spannable = new SpannableString(priceDescription + separator + value);
				// The bold span covers everything before the value. With description "Adult", a
				// three-character separator and a four-character value, the string is 12 long and
				// the span runs over characters 0 to 8.
				spannable.setSpan(new RobotoBoldSpan(), 0, spannable.length() - value.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				textView.setText(spannable);
				pricesView.addView(priceView);
			}
		}

		final ViewGroup datesView = (ViewGroup) layout.findViewById(R.id.sheet_business_hours);
		assert datesView != null;
		// Keeps the section title and drops the previous flipper or period rows.
		for (int i = datesView.getChildCount(); i > 1; i--) {
			datesView.removeViewAt(i - 1);
		}
		// Three business-hours formats are read; exactly one is displayed, in the order hours70,
		// then hours2, then plain periods, the first non-empty one winning.
		final Sheet.BusinessHours70[] dates70 = sheet.getBusinessHours70();
		final Sheet.BusinessHours2[] dates2 = sheet.getBusinessHours2();
		final Sheet.BusinessHours[] dates = sheet.getBusinessHours();
		// Hidden only when all three formats are null or empty; each branch below makes the
		// section visible again.
		if ((dates == null || dates.length == 0) && (dates2 == null || dates2.length == 0) && (dates70 == null || dates70.length == 0)) {
			datesView.setVisibility(View.GONE);
		}
		if (dates70 != null && dates70.length > 0) {
			final TextView titleView = (TextView) datesView.findViewById(R.id.sheet_business_hours_title);
			assert titleView != null;
			titleView.setTextColor(titleColor);
			datesView.setVisibility(View.VISIBLE);
			// A ViewFlipper holds one ViewStub per period, so only the pages actually shown are
			// inflated. Without measuring all children, its height follows the visible page.
			final ViewFlipper flipper = new ViewFlipper(context);
			flipper.setMeasureAllChildren(false);
			final int n = dates70.length;
			for (final Sheet.BusinessHours70 hours70 : dates70) {
				final ViewStub stub = new ViewStub(context, R.layout.sheet_business_hours70);
				stub.setOnInflateListener(new ViewStub.OnInflateListener() {
					@Override
					public void onInflate(final ViewStub viewStub, final View inflated) {
						// The listener is dropped once it has run, so the page is filled only on
						// its single inflation.
						stub.setOnInflateListener(null);
						// After inflation the inflated view takes the stub's place in the flipper,
						// so its index in the flipper equals the period's position in the array.
						final int index = flipper.indexOfChild(inflated);

						final TextView title = (TextView) inflated.findViewById(R.id.title);
						assert title != null;
						// A start and end time both 0 means the period covers the whole year;
						// otherwise Dates.format2 renders the date range.
						if (hours70.getStartTime() == 0 && hours70.getEndTime() == 0) {
							title.setText(R.string.all_year);
						} else {
							title.setText(Dates.format2(context.getResources(), hours70.getStartTime(), hours70.getEndTime()));
						}

						final ImageView prev = (ImageView) inflated.findViewById(R.id.previous);
						assert prev != null;
						prev.setColorFilter(mainColor);
						// INVISIBLE rather than GONE keeps the arrow's space, so the title does
						// not shift between pages; the first page hides its previous arrow.
						prev.setVisibility(index == 0 ? INVISIBLE : VISIBLE);
						prev.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(@NotNull final View v) {
								flipper.showPrevious();
							}
						});

						final ImageView next = (ImageView) inflated.findViewById(R.id.next);
						assert next != null;
						next.setColorFilter(mainColor);
						// The last page hides its next arrow; with 3 periods, page 0 hides
						// previous and page 2 hides next. The arrow's parent row is then made
						// visible again, since the same-day case below can hide it.
						next.setVisibility(index == (n - 1) ? INVISIBLE : VISIBLE);
						next.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(@NotNull final View v) {
								// Making the next child visible inflates it if it is still a stub,
								// so onInflate fills that page before the flipper switches to it.
								flipper.getChildAt(index + 1).setVisibility(View.VISIBLE);
								flipper.showNext();
							}
						});
						((View) next.getParent()).setVisibility(View.VISIBLE);

						final TextView text = (TextView) inflated.findViewById(R.id.text);
						assert text != null;
						final String str = hours70.getText();
						if (str == null || str.length() == 0) {
							text.setVisibility(View.GONE);
						} else {
							text.setText(str);
							text.setVisibility(View.VISIBLE);
						}

						final View monday = inflated.findViewById(R.id.monday);
						assert monday != null;
						final TextView mondayLabel = (TextView) monday.findViewById(R.id.monday_label);
						assert mondayLabel != null;
						mondayLabel.setText(R.string.monday);
						// Each day joins its periods with tabs, e.g. "09:00-12:00" and
						// "14:00-18:00" become "09:00-12:00\t14:00-18:00"; a null array hides the
						// day row. The same pattern repeats for each day and for the everyday row.
						final String[] mondayPeriods = hours70.getMondayPeriods();
						if (mondayPeriods == null) {
							monday.setVisibility(View.GONE);
						} else {
							monday.setVisibility(View.VISIBLE);
							String s = "";
							for (int i = 0; i < mondayPeriods.length; i++) {
								final String period = mondayPeriods[i];
								if (i > 0) {
									s += "\t";
								}
								s += period;
							}
							final TextView values = (TextView) monday.findViewById(R.id.monday_values);
							assert values != null;
							values.setText(s);
						}

						final View tuesday = inflated.findViewById(R.id.tuesday);
						assert tuesday != null;
						final TextView tuesdayLabel = (TextView) tuesday.findViewById(R.id.tuesday_label);
						assert tuesdayLabel != null;
						tuesdayLabel.setText(R.string.tuesday);
						final String[] tuesdayPeriods = hours70.getTuesdayPeriods();
						if (tuesdayPeriods == null) {
							tuesday.setVisibility(View.GONE);
						} else {
							tuesday.setVisibility(View.VISIBLE);
							String s = "";
							for (int i = 0; i < tuesdayPeriods.length; i++) {
								final String period = tuesdayPeriods[i];
								if (i > 0) {
									s += "\t";
								}
								s += period;
							}
							final TextView values = (TextView) tuesday.findViewById(R.id.tuesday_values);
							assert values != null;
							values.setText(s);
						}

						final View wednesday = inflated.findViewById(R.id.wednesday);
						assert wednesday != null;
						final TextView wednesdayLabel = (TextView) wednesday.findViewById(R.id.wednesday_label);
						assert wednesdayLabel != null;
						wednesdayLabel.setText(R.string.wednesday);
						final String[] wednesdayPeriods = hours70.getWednesdayPeriods();
						if (wednesdayPeriods == null) {
							wednesday.setVisibility(View.GONE);
						} else {
							wednesday.setVisibility(View.VISIBLE);
							String s = "";
							for (int i = 0; i < wednesdayPeriods.length; i++) {
								final String period = wednesdayPeriods[i];
								if (i > 0) {
									s += "\t";
								}
								s += period;
							}
							final TextView values = (TextView) wednesday.findViewById(R.id.wednesday_values);
							assert values != null;
							values.setText(s);
						}

						final View thursday = inflated.findViewById(R.id.thursday);
						assert thursday != null;
						final TextView thursdayLabel = (TextView) thursday.findViewById(R.id.thursday_label);
						assert thursdayLabel != null;
						thursdayLabel.setText(R.string.thursday);
						final String[] thursdayPeriods = hours70.getThursdayPeriods();
						if (thursdayPeriods == null) {
							thursday.setVisibility(View.GONE);
						} else {
							thursday.setVisibility(View.VISIBLE);
							String s = "";
							for (int i = 0; i < thursdayPeriods.length; i++) {
								final String period = thursdayPeriods[i];
								if (i > 0) {
									s += "\t";
								}
								s += period;
							}
							final TextView values = (TextView) thursday.findViewById(R.id.thursday_values);
							assert values != null;
							values.setText(s);
						}

						final View friday = inflated.findViewById(R.id.friday);
						assert friday != null;
						final TextView fridayLabel = (TextView) friday.findViewById(R.id.friday_label);
						assert fridayLabel != null;
						fridayLabel.setText(R.string.friday);
						final String[] fridayPeriods = hours70.getFridayPeriods();
						if (fridayPeriods == null) {
							friday.setVisibility(View.GONE);
						} else {
							friday.setVisibility(View.VISIBLE);
							String s = "";
							for (int i = 0; i < fridayPeriods.length; i++) {
								final String period = fridayPeriods[i];
								if (i > 0) {
									s += "\t";
								}
								s += period;
							}
							final TextView values = (TextView) friday.findViewById(R.id.friday_values);
							assert values != null;
							values.setText(s);
						}

						final View saturday = inflated.findViewById(R.id.saturday);
						assert saturday != null;
						final TextView saturdayLabel = (TextView) saturday.findViewById(R.id.saturday_label);
						assert saturdayLabel != null;
						saturdayLabel.setText(R.string.saturday);
						final String[] saturdayPeriods = hours70.getSaturdayPeriods();
						if (saturdayPeriods == null) {
							saturday.setVisibility(View.GONE);
						} else {
							saturday.setVisibility(View.VISIBLE);
							String s = "";
							for (int i = 0; i < saturdayPeriods.length; i++) {
								final String period = saturdayPeriods[i];
								if (i > 0) {
									s += "\t";
								}
								s += period;
							}
							final TextView values = (TextView) saturday.findViewById(R.id.saturday_values);
							assert values != null;
							values.setText(s);
						}

						final View sunday = inflated.findViewById(R.id.sunday);
						assert sunday != null;
						final TextView sundayLabel = (TextView) sunday.findViewById(R.id.sunday_label);
						assert sundayLabel != null;
						sundayLabel.setText(R.string.sunday);
						final String[] sundayPeriods = hours70.getSundayPeriods();
						if (sundayPeriods == null) {
							sunday.setVisibility(View.GONE);
						} else {
							sunday.setVisibility(View.VISIBLE);
							String s = "";
							for (int i = 0; i < sundayPeriods.length; i++) {
								final String period = sundayPeriods[i];
								if (i > 0) {
									s += "\t";
								}
								s += period;
							}
							final TextView values = (TextView) sunday.findViewById(R.id.sunday_values);
							assert values != null;
							values.setText(s);
						}

						final View everyday = inflated.findViewById(R.id.everyday);
						assert everyday != null;
						final TextView everydayLabel = (TextView) everyday.findViewById(R.id.everyday_label);
						assert everydayLabel != null;
						everydayLabel.setText(R.string.everyday);
						final String[] everydayPeriods = hours70.getEverydayPeriods();
						if (everydayPeriods == null) {
							everyday.setVisibility(View.GONE);
						} else {
							everyday.setVisibility(View.VISIBLE);
							String s = "";
							for (int i = 0; i < everydayPeriods.length; i++) {
								final String period = everydayPeriods[i];
								if (i > 0) {
									s += "\t";
								}
								s += period;
							}
							final TextView values = (TextView) everyday.findViewById(R.id.everyday_values);
							assert values != null;
							values.setText(s);
						}

						// For a period that starts and ends on the same day, the formatted date
						// replaces the label of the first visible day row, checked from Monday to
						// Sunday, so the row shows the date instead of a weekday name.
						if (Dates.isSameDay(hours70.getStartTime(), hours70.getEndTime())) {
							if (monday.getVisibility() == View.VISIBLE) {
								mondayLabel.setText(title.getText());
							} else if (tuesday.getVisibility() == View.VISIBLE) {
								tuesdayLabel.setText(title.getText());
							} else if (wednesday.getVisibility() == View.VISIBLE) {
								wednesdayLabel.setText(title.getText());
							} else if (thursday.getVisibility() == View.VISIBLE) {
								thursdayLabel.setText(title.getText());
							} else if (friday.getVisibility() == View.VISIBLE) {
								fridayLabel.setText(title.getText());
							} else if (saturday.getVisibility() == View.VISIBLE) {
								saturdayLabel.setText(title.getText());
							} else if (sunday.getVisibility() == View.VISIBLE) {
								sundayLabel.setText(title.getText());
							} else {
								// If no weekday row is visible, the everyday row is forced visible
								// to carry the date label, even when it had no periods.
								everyday.setVisibility(View.VISIBLE);
								everydayLabel.setText(title.getText());
							}
							// With a single same-day period there is no other page, so the row
							// holding the next arrow is hidden altogether.
							if (n == 1) {
								((View) next.getParent()).setVisibility(View.GONE);
							}
						}
					}
				});
				flipper.addView(stub);
			}
			datesView.addView(flipper, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		} else if (dates2 != null && dates2.length > 0) {
			final TextView titleView = (TextView) datesView.findViewById(R.id.sheet_business_hours_title);
			assert titleView != null;
			titleView.setTextColor(titleColor);
			datesView.setVisibility(View.VISIBLE);
			final ViewFlipper flipper = new ViewFlipper(context);
			flipper.setMeasureAllChildren(false);
			final int n = dates2.length;
			for (final Sheet.BusinessHours2 hours2 : dates2) {
				final ViewStub stub = new ViewStub(context, R.layout.sheet_business_hours2);
				stub.setOnInflateListener(new ViewStub.OnInflateListener() {
					@Override
					public void onInflate(final ViewStub viewStub, final View inflated) {
						stub.setOnInflateListener(null);
						final int index = flipper.indexOfChild(inflated);

						final TextView title = (TextView) inflated.findViewById(R.id.title);
						assert title != null;
						if (hours2.getStartTime() == 0 && hours2.getEndTime() == 0) {
							title.setText(R.string.all_year);
						} else {
							title.setText(Dates.format2(context.getResources(), hours2.getStartTime(), hours2.getEndTime()));
						}

						final ImageView prev = (ImageView) inflated.findViewById(R.id.previous);
						assert prev != null;
						prev.setColorFilter(mainColor);
						prev.setVisibility(index == 0 ? INVISIBLE : VISIBLE);
						prev.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(@NotNull final View v) {
								flipper.showPrevious();
							}
						});

						final ImageView next = (ImageView) inflated.findViewById(R.id.next);
						assert next != null;
						next.setColorFilter(mainColor);
						next.setVisibility(index == (n - 1) ? INVISIBLE : VISIBLE);
						next.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(@NotNull final View v) {
								flipper.getChildAt(index + 1).setVisibility(View.VISIBLE);
								flipper.showNext();
							}
						});

						final TextView text = (TextView) inflated.findViewById(R.id.text);
						assert text != null;
						final String str = hours2.getText();
						if (str == null || str.length() == 0) {
							text.setVisibility(View.GONE);
						} else {
							text.setText(str);
							text.setVisibility(View.VISIBLE);
						}

						final View monday = inflated.findViewById(R.id.monday);
						assert monday != null;
						final Sheet.BusinessHours2.Period[] mondayPeriods = hours2.getMondayPeriods();
						if (mondayPeriods == null) {
							monday.setVisibility(View.GONE);
						} else {
							monday.setVisibility(View.VISIBLE);
							String s = "";
							for (int i = 0; i < mondayPeriods.length; i++) {
								final Sheet.BusinessHours2.Period period = mondayPeriods[i];
								if (i > 0) {
									s += "\t";
								}
								// Each period is written as start, hyphen, end, and several
								// periods are tab-separated, e.g. 9h00 to 12h00 and 14h00 to 18h00
								// give "9h00-12h00\t14h00-18h00".
								s += period.getStart() + "-" + period.getEnd();
							}
							final TextView values = (TextView) monday.findViewById(R.id.monday_values);
							assert values != null;
							values.setText(s);
						}

						final View tuesday = inflated.findViewById(R.id.tuesday);
						assert tuesday != null;
						final Sheet.BusinessHours2.Period[] tuesdayPeriods = hours2.getTuesdayPeriods();
						if (tuesdayPeriods == null) {
							tuesday.setVisibility(View.GONE);
						} else {
							tuesday.setVisibility(View.VISIBLE);
							String s = "";
							for (int i = 0; i < tuesdayPeriods.length; i++) {
								final Sheet.BusinessHours2.Period period = tuesdayPeriods[i];
								if (i > 0) {
									s += "\t";
								}
								s += period.getStart() + "-" + period.getEnd();
							}
							final TextView values = (TextView) tuesday.findViewById(R.id.tuesday_values);
							assert values != null;
							values.setText(s);
						}

						final View wednesday = inflated.findViewById(R.id.wednesday);
						assert wednesday != null;
						final Sheet.BusinessHours2.Period[] wednesdayPeriods = hours2.getWednesdayPeriods();
						if (wednesdayPeriods == null) {
							wednesday.setVisibility(View.GONE);
						} else {
							wednesday.setVisibility(View.VISIBLE);
							String s = "";
							for (int i = 0; i < wednesdayPeriods.length; i++) {
								final Sheet.BusinessHours2.Period period = wednesdayPeriods[i];
								if (i > 0) {
									s += "\t";
								}
								s += period.getStart() + "-" + period.getEnd();
							}
							final TextView values = (TextView) wednesday.findViewById(R.id.wednesday_values);
							assert values != null;
							values.setText(s);
						}

						final View thursday = inflated.findViewById(R.id.thursday);
						assert thursday != null;
						final Sheet.BusinessHours2.Period[] thursdayPeriods = hours2.getThursdayPeriods();
						if (thursdayPeriods == null) {
							thursday.setVisibility(View.GONE);
						} else {
							thursday.setVisibility(View.VISIBLE);
							String s = "";
							for (int i = 0; i < thursdayPeriods.length; i++) {
								final Sheet.BusinessHours2.Period period = thursdayPeriods[i];
								if (i > 0) {
									s += "\t";
								}
								s += period.getStart() + "-" + period.getEnd();
							}
							final TextView values = (TextView) thursday.findViewById(R.id.thursday_values);
							assert values != null;
							values.setText(s);
						}

						final View friday = inflated.findViewById(R.id.friday);
						assert friday != null;
						final Sheet.BusinessHours2.Period[] fridayPeriods = hours2.getFridayPeriods();
						if (fridayPeriods == null) {
							friday.setVisibility(View.GONE);
						} else {
							friday.setVisibility(View.VISIBLE);
							String s = "";
							for (int i = 0; i < fridayPeriods.length; i++) {
								final Sheet.BusinessHours2.Period period = fridayPeriods[i];
								if (i > 0) {
									s += "\t";
								}
								s += period.getStart() + "-" + period.getEnd();
							}
							final TextView values = (TextView) friday.findViewById(R.id.friday_values);
							assert values != null;
							values.setText(s);
						}

						final View saturday = inflated.findViewById(R.id.saturday);
						assert saturday != null;
						final Sheet.BusinessHours2.Period[] saturdayPeriods = hours2.getSaturdayPeriods();
						if (saturdayPeriods == null) {
							saturday.setVisibility(View.GONE);
						} else {
							saturday.setVisibility(View.VISIBLE);
							String s = "";
							for (int i = 0; i < saturdayPeriods.length; i++) {
								final Sheet.BusinessHours2.Period period = saturdayPeriods[i];
								if (i > 0) {
									s += "\t";
								}
								s += period.getStart() + "-" + period.getEnd();
							}
							final TextView values = (TextView) saturday.findViewById(R.id.saturday_values);
							assert values != null;
							values.setText(s);
						}

						final View sunday = inflated.findViewById(R.id.sunday);
						assert sunday != null;
						final Sheet.BusinessHours2.Period[] sundayPeriods = hours2.getSundayPeriods();
						if (sundayPeriods == null) {
							sunday.setVisibility(View.GONE);
						} else {
							sunday.setVisibility(View.VISIBLE);
							String s = "";
							for (int i = 0; i < sundayPeriods.length; i++) {
								final Sheet.BusinessHours2.Period period = sundayPeriods[i];
								if (i > 0) {
									s += "\t";
								}
								s += period.getStart() + "-" + period.getEnd();
							}
							final TextView values = (TextView) sunday.findViewById(R.id.sunday_values);
							assert values != null;
							values.setText(s);
						}

						final View everyday = inflated.findViewById(R.id.everyday);
						assert everyday != null;
						final Sheet.BusinessHours2.Period[] everydayPeriods = hours2.getEverydayPeriods();
						if (everydayPeriods == null) {
							everyday.setVisibility(View.GONE);
						} else {
							everyday.setVisibility(View.VISIBLE);
							String s = "";
							for (int i = 0; i < everydayPeriods.length; i++) {
								final Sheet.BusinessHours2.Period period = everydayPeriods[i];
								if (i > 0) {
									s += "\t";
								}
								s += period.getStart() + "-" + period.getEnd();
							}
							final TextView values = (TextView) everyday.findViewById(R.id.everyday_values);
							assert values != null;
							values.setText(s);
						}
					}
				});
				flipper.addView(stub);
			}
			datesView.addView(flipper, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		} else if (dates != null && dates.length > 0) {
			final TextView titleView = (TextView) datesView.findViewById(R.id.sheet_business_hours_title);
			assert titleView != null;
			titleView.setTextColor(titleColor);
			datesView.setVisibility(View.VISIBLE);
			for (final Sheet.BusinessHours period : dates) {
				final View periodView = inflater.inflate(R.layout.sheet_period, datesView, false);
				assert periodView != null;
				final TextView textView = (TextView) periodView.findViewById(R.id.period);
				assert textView != null;
				final String periodLabel = period.getLabel();
				final String separator = resources.getString(R.string.separator).replace('-', ' ');
				// When Dates.format gives null, the date part is an empty string, so a labelled
				// row then shows only the bold label and the separator.
				final String f = Dates.format(resources, period.getStartTime(), period.getEndTime());
				final String value;
				if (f == null) {
					value = "";
				} else {
					value = Text.capitalizeFirstLetter(f);
				}
				// Without a label the row is just the capitalised date range; with one, the label
				// and the separator are bolded through the same span as the price rows.
				if (periodLabel == null || periodLabel.length() == 0) {
					textView.setText(value);
				} else {
					final SpannableString spannable = new SpannableString(periodLabel + separator + value);
					spannable.setSpan(new RobotoBoldSpan(), 0, spannable.length() - value.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					textView.setText(spannable);
				}
				final TextView descrView = (TextView) periodView.findViewById(R.id.period_description);
				assert descrView != null;
				final String descr = period.getDescription();
				if (descr == null || descr.length() == 0) {
					descrView.setVisibility(View.GONE);
				} else {
					descrView.setVisibility(View.VISIBLE);
					descrView.setText(descr);
				}
				datesView.addView(periodView);
			}
		}

		final ViewGroup paymentsView = (ViewGroup) layout.findViewById(R.id.sheet_accepted_payments);
		assert paymentsView != null;
		final Sheet.AcceptedPayment[] payments = sheet.getAcceptedPayments();
		// Payments are shown as one comma-separated line of their names, not as one view per
		// payment, so this section has no children to clear.
		if (payments.length == 0) {
			paymentsView.setVisibility(View.GONE);
		} else {
			final TextView titleView = (TextView) paymentsView.findViewById(R.id.sheet_accepted_payments_title);
			assert titleView != null;
			titleView.setTextColor(titleColor);
			paymentsView.setVisibility(View.VISIBLE);
			final TextView textView = (TextView) paymentsView.findViewById(R.id.sheet_accepted_payments_text);
			assert textView != null;
			final List<String> names = new ArrayList<String>(payments.length);
			for (final Sheet.AcceptedPayment payment : payments) {
				names.add(payment.getName());
			}
			textView.setText(TextUtils.join(", ", names));
		}

		final FlowLayout languagesView = (FlowLayout) layout.findViewById(R.id.sheet_languages);
		assert languagesView != null;
		// Keeps the first child, presumably a title, and removes the flags of an earlier call.
		for (int i = languagesView.getChildCount(); i > 1; i--) {
			languagesView.removeViewAt(i - 1);
		}
		final Locales.Languages[] languages = sheet.getSpokenLanguages();
		if (languages.length == 0) {
			languagesView.setVisibility(View.GONE);
		} else {
			languagesView.setVisibility(View.VISIBLE);
			// Sizes scale with screen density. At density 2, padding is 8 px, width is ceil(47.66)
			// = 48 times 1.5 = 72 px and height is ceil(32) = 32 times 1.5 = 48 px.
			final float density = resources.getDisplayMetrics().density;
			final int padding = Math.round(4 * density);
			final int width = (int) (Math.ceil(23.83 * density) * 1.5);
			final int height = (int) (Math.ceil(16 * density) * 1.5);
			for (final Locales.Languages language : languages) {
				final ImageView imageView = new ImageView(context);
				// CENTER_CROP fills the fixed box, cropping any excess, and the 2 px padding
				// leaves the flag_background visible as a thin frame.
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setImageResource(language.drawableRes);
				imageView.setAdjustViewBounds(true);
				final MarginLayoutParams params = new ViewGroup.MarginLayoutParams(width, height);
				// Left, top and bottom margins are one pixel larger than the right margin, e.g. 9,
				// 9, 8 and 9 px at density 2.
				params.setMargins(padding + 1, padding + 1, padding, padding + 1);
				imageView.setLayoutParams(params);
				imageView.setBackgroundResource(R.drawable.flag_background);
				imageView.setPadding(2, 2, 2, 2);
				languagesView.addView(imageView);
			}
		}

		final FlowLayout logosView = (FlowLayout) layout.findViewById(R.id.sheet_logos);
		assert logosView != null;
		// Unlike the sections above, this loop stops at 0, so every child is removed and the logos
		// layout holds only logos.
		for (int i = logosView.getChildCount(); i > 0; i--) {
			logosView.removeViewAt(i - 1);
		}
		final Sheet.Logo[] logos = sheet.getLogos();
		if (logos.length == 0) {
			logosView.setVisibility(View.GONE);
		} else {
			logosView.setVisibility(View.VISIBLE);
			final float density = resources.getDisplayMetrics().density;
			final int padding = Math.round(4 * density);
			// Logo boxes are square and four times the adaptive 18 dimension, e.g. a dimension of
			// 18 px gives 72 by 72 px.
			final float ref = resources.getDimension(R.dimen.adaptive_font_size_18);
			for (final Sheet.Logo logo : logos) {
				final String url = logo.getImageUrl();
				final int width = Math.round(4 * ref);
				final int height = Math.round(4 * ref);
				final RequestFixedWidthImageView imageView = new RequestFixedWidthImageView(context);
				final MarginLayoutParams params = new ViewGroup.MarginLayoutParams(width, height);
				params.setMargins(padding, padding, padding, padding);
				imageView.setLayoutParams(params);
				logosView.addView(imageView);
				// The view is attached before the asynchronous load starts, so the bitmap request
				// is made for a view that already has its layout params.
				imageView.setBitmapAsync(url, false);
			}
		}

		final ViewGroup videosView = (ViewGroup) layout.findViewById(R.id.sheet_videos);
		assert videosView != null;
		// All children are removed, since each video row is inflated whole from sheet_video.
		for (int i = videosView.getChildCount(); i > 0; i--) {
			videosView.removeViewAt(i - 1);
		}
		final Sheet.Video[] videos = sheet.getVideos();
		if (videos.length == 0) {
			videosView.setVisibility(View.GONE);
		} else {
			videosView.setVisibility(View.VISIBLE);
			for (final Sheet.Video video : videos) {
				final View videoView = inflater.inflate(R.layout.sheet_video, videosView, false);
				assert videosView != null;
				final RequestFixedWidthImageView imageView = (RequestFixedWidthImageView) videoView.findViewById(R.id.sheet_video_thumbnail);
				assert imageView != null;
				final TextView nameView = (TextView) videoView.findViewById(R.id.sheet_video_name);
				assert nameView != null;
				nameView.setText(video.getName());
				// Tapping a video row opens its URL in any app that handles it, with the same
				// flags and toast fallback as the action buttons.
				videoView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(@NotNull final View v) {
						try {
							final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(video.getUrl()));
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
							context.startActivity(intent);
						} catch (final Exception e) {
							Toast.makeText(context, video.getUrl(), Toast.LENGTH_LONG).show();
						}
					}
				});
				videosView.addView(videoView);
				final ViewTreeObserver observer = imageView.getViewTreeObserver();
				assert observer != null;
				// Fetching the thumbnail is delayed until the first pre-draw of the row, after it
				// has been measured and laid out. The listener removes itself so this happens
				// once, and returning true lets that frame draw.
				observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						final ViewTreeObserver viewTreeObserver = videosView.getViewTreeObserver();
						assert viewTreeObserver != null;
						viewTreeObserver.removeOnPreDrawListener(this);
						// Thumbnails.loadThumbnail supplies the image URL through a callback, and
						// only then is the bitmap requested for the row's image view.
						Thumbnails.loadThumbnail(video, new Thumbnails.ThumbnailCallback() {
							@Override
							public void onThumbnailUrl(@NotNull final String url) {
								imageView.setBitmapAsync(url, true, videoView, null, 0L);
							}
						});
						return true;
					}
				});
			}
		}

		final View bookingView = layout.findViewById(R.id.sheet_booking);
		assert bookingView != null;
		final String bookingUrl = sheet.getBookingUrl();
		// A null or empty booking URL hides the booking section and attaches no listener.
		if (bookingUrl == null || bookingUrl.length() == 0) {
			bookingView.setVisibility(View.GONE);
		} else {
			bookingView.setVisibility(View.VISIBLE);
			final View bookingButton = bookingView.findViewById(R.id.sheet_book_now);
			assert bookingButton != null;
			// If the button reacts to connectivity changes, it is put straight into its online
			// state.
			if (bookingButton instanceof ConnectivityDependent) {
				((ConnectivityDependent) bookingButton).online();
			}
			final Drawable bookingDrawable = bookingButton.getBackground();
			assert bookingDrawable != null;
			bookingDrawable.setColorFilter(new PorterDuffColorFilter(mainColor, PorterDuff.Mode.SRC_ATOP));
			bookingButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(@NotNull final View v) {
					App.Analytics.Tracker.postEvent(sheet, App.Analytics.Action.BOOK_ONLINE);
					// When booking needs an account, no browser is opened: an internal web page is
					// built for the sheet and posted on the data event bus as an OverviewEvent for
					// other code to show. Otherwise the URL opens externally.
					if (App.Options.BOOKING_NEEDS_ACCOUNT.get()) {
						final Web.Prebuilt prebuilt = Version.CURRENT.createWeb(source, sheet.getFullId(), "reserver", context.getString(R.string.online_booking), bookingUrl, true);
						Events.DATA.post(new Item.OverviewEvent(prebuilt, sheet));
					} else {
						final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(bookingUrl));
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						context.startActivity(intent);
					}
				}
			});
		}

		final View shareView = layout.findViewById(R.id.sheet_share);
		assert shareView != null;
		// The share button is shown only when the sheet has a share URL; it sends the sheet's name
		// as the subject and the URL as the text through the system share sheet.
		shareView.setVisibility(sheet.getShareUrl() == null ? View.GONE : View.VISIBLE);
		shareView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(@NotNull final View v) {
				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT, sheet.getName());
				intent.putExtra(Intent.EXTRA_TEXT, sheet.getShareUrl());
				getContext().startActivity(intent);
			}
		});
	}

	/**
	 * Pager adapter with one image page per URL plus a final submit page. Image views removed from
	 * the pager are kept for reuse, and every page forwards its clicks to the pager so that
	 * SheetView's listener decides what the tap does.
	 */
	private static class PictureAdapter extends PagerAdapter {
		private final String[] mUrls;
		/**
		 * Stack of image views released by destroyItem; instantiateItem takes from its head, so
		 * the most recently destroyed view is reused first.
		 */
		private LinkedList<RequestFixedWidthImageView> mRecycle = new LinkedList<RequestFixedWidthImageView>();

		public PictureAdapter(@NotNull final String[] urls) {
			mUrls = urls;
		}

		@Override
		public int getCount() {
			// Always one more than the number of URLs, so an empty array still gives one page, the
			// submit page; 3 URLs give 4 pages.
			return Math.max(1, mUrls.length + 1); // Add one for the submit picture view.
		}

		@Override
		public boolean isViewFromObject(@NotNull final View view, @NotNull final Object object) {
			// Each page's view is also the key object returned by instantiateItem, so identity
			// comparison is enough.
			return view == object;
		}

		/**
		 * Returns the view added for this position, which doubles as the key the pager hands back
		 * to destroyItem and isViewFromObject.
		 */
		@Override
		public Object instantiateItem(@NotNull final ViewGroup container, final int position) {
			final Context context = container.getContext();
			assert context != null;
			final View view;
			// Position equal to the URL count is the trailing page, and with no URLs the single
			// position 0 is that page too; both show the submit layout.
			if ((mUrls.length == 0) || (position == mUrls.length)) {
				view = LayoutInflater.from(context).inflate(R.layout.submit_picture, container, false);
				assert view != null;
				container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(@NotNull final View v) {
						// Forwards the tap to the ViewPager, whose click listener set in
						// updateLayout opens the gallery or the submit screen.
						container.performClick();
					}
				});
			} else {
				// Reuses a released image view when one is available, otherwise creates a new one.
				RequestFixedWidthImageView recycled = mRecycle.poll();
				if (recycled == null) {
					recycled = new RequestFixedWidthImageView(context);
				}
				final RequestFixedWidthImageView imageView = recycled;
				view = imageView;
				final ViewTreeObserver observer = imageView.getViewTreeObserver();
				assert observer != null;
				// Waits for the first pre-draw, when the recycled or new view has been measured,
				// before requesting the bitmap, then unregisters itself so the load runs once per
				// instantiation.
				observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						final ViewTreeObserver observer = imageView.getViewTreeObserver();
						assert observer != null;
						observer.removeOnPreDrawListener(this);
						// A null URL in the array falls back to the app's default image URL, so
						// every photo page shows something.
						imageView.setBitmapAsync((mUrls[position] == null) ? App.Images.DEFAULT.getUrl() : mUrls[position], true, container, null, 0L);
						return true;
					}
				});
				container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				imageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(@NotNull final View v) {
						container.performClick();
					}
				});
			}
			return view;
		}

		@Override
		public void destroyItem(@NotNull final ViewGroup container, final int position, @NotNull final Object object) {
			if (object instanceof RequestFixedWidthImageView) {
				final RequestFixedWidthImageView view = (RequestFixedWidthImageView) object;
				// Clearing the drawable before reuse keeps a recycled view from briefly showing
				// the previous photo.
				view.setImageDrawable(null);
				container.removeView(view);
				mRecycle.push(view);
			} else if (object instanceof View) {
				final View view = (View) object;
				container.removeView(view);
			}
		}
	}

	/**
	 * Span that draws and measures its text in the Roboto Bold typeface from the assets and in a
	 * fixed colour; price and period rows use it to bold their label and separator.
	 */
	private static class RobotoBoldSpan extends MetricAffectingSpan {
		/**
		 * The colour is static and shared by every instance of the span.
		 */
		static private int mColor = Color.parseColor("#FF444444");

		public RobotoBoldSpan() {
		}

		@Override
		public void updateDrawState(@NotNull TextPaint ds) {
			apply(ds);
		}

		@Override
		public void updateMeasureState(@NotNull TextPaint paint) {
			// Applying the typeface during measurement too makes the line's width follow the bold
			// glyphs, so the text is laid out for the font it is drawn in.
			apply(paint);
		}

		/**
		 * Shared by drawing and measuring: it sets the bold typeface and the fixed colour on
		 * whichever paint the text layout passes in.
		 */
		private static void apply(@NotNull final Paint paint) {
			final Typeface tf = AssetsTypeface.RobotoBold.INSTANCE.getTypeface();
			paint.setTypeface(tf);
			paint.setColor(mColor);
		}
	}
}
