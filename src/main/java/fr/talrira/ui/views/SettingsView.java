/*
 * Builds the settings screen from a Settings.Detailed item and shows or hides each row depending
 * on the item's listed elements, the app's supported languages and which web pages the item
 * carries. Row clicks either open a dialog fragment through the owning ItemFragment's child
 * fragment manager or post an Item.DetailedEvent on the data bus. The GPS switch keeps its state
 * in the default shared preferences: no stored longitude means the device location is used. While
 * attached, a preference listener keeps the switch drawn to match the stored values, and a
 * main-bus subscription handles update-check replies that reveal a download row.
 */
package fr.talrira.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.Locations;
import fr.talrira.core.NotNull;
import fr.talrira.core.formatters.Sizes;
import fr.talrira.core.json.requests.NetworkRequests;
import fr.talrira.core.json.requests.OfflineMap;
import fr.talrira.core.json.requests.Updater;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Settings;
import fr.talrira.core.types.Web;
import fr.talrira.ui.R;
import fr.talrira.ui.fragments.DeleteFragment;
import fr.talrira.ui.fragments.DownloadSelectionFragment;
import fr.talrira.ui.fragments.DownloadingFragment;
import fr.talrira.ui.fragments.ItemFragment;
import fr.talrira.ui.fragments.LanguageFragment;
import fr.talrira.ui.fragments.LocateMeFragment;
import fr.talrira.ui.widgets.AttachDetachFrameLayout;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * The view is only built through its three-argument constructor, which is why the lint check for a
 * standard view constructor is suppressed.
 */
@SuppressLint("ViewConstructor")
public class SettingsView extends AttachDetachFrameLayout {

    /**
     * Owning fragment; its child fragment manager hosts every dialog this view opens, including
     * the download dialogs opened from the data_state row after construction.
     */
    private final ItemFragment<Settings.Detailed> mFragment;

    /**
     * Source of the settings item, kept so that onAttached can look up the same main color the
     * constructor used.
     */
    private final String mSource;

    /**
     * True when no fixed longitude is stored, meaning the switch is selected and the device
     * location is used. The constructor reads it from preferences, the click handler flips it, and
     * the preference listener recomputes it.
     */
    private boolean mGps = true;

    /**
     * Set in onAttached only when the locate-me row is visible and unregistered in onDetached;
     * null before the first attach.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mGpsPrefsListener = null;

    /**
     * Each optional row is shown or hidden only here. onAttached and onDetached later test the
     * same rows' visibility to decide what to register, so the visibility set here drives both.
     */
    public SettingsView(@NotNull final Context context, @NotNull final Settings.Detailed settings, @NotNull final ItemFragment<Settings.Detailed> fragment) {
        super(context);

        setOverScrollMode(View.OVER_SCROLL_NEVER);
        setSaveEnabled(true);
        setId(R.id.settings);

        mFragment = fragment;

        final String source = settings.getSource();

        mSource = source;

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without attaching so that addView can give it an explicit match-parent size.
        final ViewGroup container = (ViewGroup) inflater.inflate(R.layout.settings, this, false);
        assert container != null;
        addView(container, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        assert prefs != null;

        // Float.NaN as the default lets a missing key be told apart from any stored coordinate,
        // including 0.
        mGps = Float.isNaN(prefs.getFloat("longitude", Float.NaN));

        Collection<Settings.Elements> items = settings.getContent();

        final View locateMe = container.findViewById(R.id.locate_me);
        assert locateMe != null;

        if (items.contains(Settings.Elements.LOCATE_ME)) {
            locateMe.setVisibility(VISIBLE);

            final FrameLayout gpsSwitch = (FrameLayout) locateMe.findViewById(R.id.gps_switch);
            assert gpsSwitch != null;

            final int mainColor = App.Colors.MAIN.getColor(source);

            final View gpsParent = (View) gpsSwitch.getParent();
            assert gpsParent != null;
            gpsParent.setOnClickListener(new OnClickListener() {

                @Override
                @SuppressLint("RtlHardcoded")
                public void onClick(@NotNull final View v) {
                    // Flips the field and uses the new value. A selected switch means the device
                    // location is used again, so the stored coordinates are removed; otherwise the
                    // current location from Locations.LISTENER is pinned as fixed coordinates.
                    final boolean selected = mGps = !mGps;

                    if (selected) {
                        prefs
                                .edit()
                                .remove("latitude")
                                .remove("longitude")
                                .apply();
                    } else {
                        final Location location = Locations.LISTENER.getLocation();

                        prefs
                                .edit()
                                .putFloat("latitude", (float) location.getLatitude())
                                .putFloat("longitude", (float) location.getLongitude())
                                .apply();
                    }

                    // Same redraw as the preference listener in onAttached: when selected, the
                    // switch background is tinted with the main color and its content sits on the
                    // right; when unselected, the filter is cleared and the content sits on the
                    // left. While attached, the preference write also notifies that listener,
                    // which rereads mGps from the stored values.
                    gpsParent.setSelected(selected);

                    final Drawable img = gpsSwitch.getBackground();
                    assert img != null;

                    img.setColorFilter(selected ? new PorterDuffColorFilter(mainColor, PorterDuff.Mode.SRC_ATOP) : null);
                    gpsSwitch.setForegroundGravity(selected ? Gravity.RIGHT : Gravity.LEFT);
                }

            });

            locateMe.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(@NotNull final View v) {
                    // This is the constructor's ItemFragment parameter; the local declared below
                    // shadows that name only from its own line on.
                    FragmentManager manager = fragment.getChildFragmentManager();

                    DialogFragment fragment = new LocateMeFragment();

                    fragment.show(manager, "LOCATE_ME_DIALOG");
                }

            });
        } else {
            locateMe.setVisibility(GONE);
        }

        View offlineMode = container.findViewById(R.id.offline_mode);
        assert offlineMode != null;

        if (items.contains(Settings.Elements.OFFLINE)) {
            offlineMode.setVisibility(VISIBLE);

            offlineMode.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(@NotNull final View v) {
                    DeleteFragment fragmentDialog = new DeleteFragment();
                    fragmentDialog.show(fragment.getChildFragmentManager(), "DELETE_DIALOG");
                }

            });
        } else {
            offlineMode.setVisibility(GONE);
        }

        View lang = container.findViewById(R.id.language);
        assert lang != null;

        // This row depends only on the app-wide list of supported languages, not on the settings
        // content, so it is hidden when there is one language or none.
        if (App.Languages.SUPPORTED.size() > 1) {
            lang.setVisibility(VISIBLE);

            ImageView spinnerIcon = (ImageView) lang.findViewById(R.id.spinner_icon);
            assert spinnerIcon != null;

            Resources resources = getResources();
            assert resources != null;

            TypedValue value = new TypedValue();

            // Resolves the framework spinner drawable by name; the layout's own icon is replaced
            // only when the check below passes.
            resources.getValue("android:drawable/spinner_ab_holo_light", value, true);
            if (value.data > 1)
                spinnerIcon.setImageResource(value.resourceId);

            TextView langLabel = (TextView) lang.findViewById(R.id.language_label);
            assert langLabel != null;

            // Shows the default locale's language name in that language, with the first letter
            // uppercased by capitalize.
            langLabel.setText(capitalize(Locale.getDefault().getDisplayLanguage()));

            langLabel.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(@NotNull final View v) {
                    LanguageFragment fragmentDialog = new LanguageFragment();
                    fragmentDialog.show(fragment.getChildFragmentManager(), "LANGUAGE_DIALOG");
                }

            });
        } else {
            lang.setVisibility(GONE);
        }

        final View cache = container.findViewById(R.id.cache);
        assert cache != null;

        if (items.contains(Settings.Elements.ADVANCED)) {
            cache.setVisibility(VISIBLE);

            final TextView sizeLabel = (TextView) cache.findViewById(R.id.cache_size);
            assert sizeLabel != null;
            final View sizeParent = (View) sizeLabel.getParent();
            assert sizeParent != null;

            sizeParent.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(@NotNull final View v) {
                    // Clears both the disk cache and the memory cache, then writes zero straight
                    // into the label instead of reading the size again.
                    NetworkRequests.CACHED_ON_DISK.clearCache();
                    NetworkRequests.CACHED_IN_MEMORY.clearCache();

                    sizeLabel.setText(Sizes.format(getResources(), 0L));
                }

            });
        } else {
            cache.setVisibility(GONE);
        }

        View termsOfUse = container.findViewById(R.id.terms_of_use);
        assert termsOfUse != null;

        // This row and the two rows after it appear only when the item provides the matching page.
        // A click posts an Item.DetailedEvent carrying that page and the settings item.
        final Web.Detailed userTerms = settings.getUserTerms();
        if (userTerms == null) {
            termsOfUse.setVisibility(GONE);
        } else {
            termsOfUse.setVisibility(VISIBLE);

            termsOfUse.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Events.DATA.post(new Item.DetailedEvent(userTerms, settings));
                }

            });
        }

        View privacyPolicy = container.findViewById(R.id.privacy_policy);
        assert privacyPolicy != null;

        final Web.Detailed policy = settings.getPrivacyPolicy();
        if (policy == null) {
            privacyPolicy.setVisibility(GONE);
        } else {
            privacyPolicy.setVisibility(VISIBLE);

            privacyPolicy.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Events.DATA.post(new Item.DetailedEvent(policy, settings));
                }

            });
        }

        View eula = container.findViewById(R.id.eula);
        assert eula != null;

        final Web.Detailed credits = settings.getCredits();
        if (credits == null) {
            eula.setVisibility(GONE);
        } else {
            eula.setVisibility(VISIBLE);

            eula.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(@NotNull final View v) {
                    Events.DATA.post(new Item.DetailedEvent(credits, settings));
                }

            });
        }
    }

    @Override
    protected void onAttached() {
        // Rows are looked up again by id, because the constructor kept them only in locals.
        final View locateMe = findViewById(R.id.locate_me);
        assert locateMe != null;

        if (locateMe.getVisibility() == VISIBLE) {
            final FrameLayout gpsSwitch = (FrameLayout) locateMe.findViewById(R.id.gps_switch);
            assert gpsSwitch != null;

            final View gpsParent = (View) gpsSwitch.getParent();
            assert gpsParent != null;

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.get());
            assert prefs != null;

            final int mainColor = App.Colors.MAIN.getColor(mSource);

            // A new listener is created on each attach and stored so that onDetached can
            // unregister that exact instance. It ignores the key and rereads the longitude on any
            // preference change.
            prefs.registerOnSharedPreferenceChangeListener(mGpsPrefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

                @Override
                @SuppressLint("RtlHardcoded")
                public void onSharedPreferenceChanged(@NotNull final SharedPreferences sharedPreferences, @NotNull final String key) {
                    final boolean selected = mGps = Float.isNaN(sharedPreferences.getFloat("longitude", Float.NaN));

                    gpsParent.setSelected(selected);

                    final Drawable img = gpsSwitch.getBackground();
                    assert img != null;

                    img.setColorFilter(selected ? new PorterDuffColorFilter(mainColor, PorterDuff.Mode.SRC_ATOP) : null);
                    gpsSwitch.setForegroundGravity(selected ? Gravity.RIGHT : Gravity.LEFT);
                }

            });
            // Called once by hand so that the switch matches the preferences now, including
            // changes made while the view was detached.
            mGpsPrefsListener.onSharedPreferenceChanged(prefs, "longitude");
        }

        final View cache = findViewById(R.id.cache);
        assert cache != null;

        if (cache.getVisibility() == VISIBLE) {
            TextView sizeLabel = (TextView) cache.findViewById(R.id.cache_size);
            Resources resources = getResources();
            assert resources != null;
            // Only the disk cache size is shown, formatted by Sizes.
            sizeLabel.setText(Sizes.format(resources, NetworkRequests.CACHED_ON_DISK.getCacheSize()));
        }

        // Hidden on every attach; it is shown again only when an UpdateAvailableEvent arrives.
        View stateView = findViewById(R.id.data_state);
        if (stateView != null)
            stateView.setVisibility(GONE);

        // Registration comes before the update-check post so that this view is already subscribed
        // when a reply arrives. The subscription lasts until onDetached.
        Events.MAIN.register(this);
        Events.MAIN.post(Updater.CheckForUpdateEvent.SETTINGS);
    }

    @Override
    protected void onDetached() {
        // Unregisters first so that no update events reach the view after it is detached.
        Events.MAIN.unregister(this);

        final View locateMe = findViewById(R.id.locate_me);
        assert locateMe != null;

        // The listener exists only when this row is visible; the null check covers a detach with
        // no prior attach.
        if (locateMe.getVisibility() == VISIBLE) {
            final SharedPreferences.OnSharedPreferenceChangeListener listener = mGpsPrefsListener;
            if (listener != null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.get());
                assert prefs != null;
                prefs.unregisterOnSharedPreferenceChangeListener(listener);
            }
        }
    }

    @NotNull
    private static String capitalize(@NotNull final String str) {
        // Empty input is returned as it is, because substring(0, 1) would throw on it. Uppercasing
        // uses the default locale, for example "français" becomes "Français".
        if (str.length() == 0)
            return str;

        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }

    /**
     * Handles replies to update checks. Events flagged as startup are ignored; otherwise the row
     * shows state_update when event.update is true and state_download when it is false.
     */
    public void onEventMainThread(@NotNull final Updater.UpdateAvailableEvent event) {
        if (event.startup)
            return;

        final TextView stateView = (TextView) findViewById(R.id.data_state);
        if (stateView == null)
            return;

        stateView.setText(event.update ? R.string.state_update : R.string.state_download);

        // Read once when the event arrives, not on click; it decides which dialog the click opens.
        final boolean zonesAvailable = App.Sources.ZONES.get().length > 0;

        stateView.setVisibility(VISIBLE);

        stateView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(@NotNull final View v) {
                DialogFragment fragment;
                String tag;
                Bundle bundle = new Bundle();

                // Flattens each source's URL and size arrays into URLS and SIZES and records each
                // source's half-open range. For example, urls {a:[u1,u2], b:[u3]}, in that
                // iteration order, gives URLS [u1,u2,u3], START_a 0, END_a 2, START_b 2 and END_b
                // 3.
                int n = 0;
                for (String[] urls : event.urls.values())
                    n += urls.length;
                String[] urls = new String[n];
                long[] sizes = new long[n];

                int i = 0;
                for (Map.Entry<String, String[]> entry : event.urls.entrySet()) {
                    String source = entry.getKey();
                    String[] sourceUrls = entry.getValue();
                    long[] sourceSizes = event.sizes.get(source);
                    // Requires a sizes array for every source in urls, of the same length as that
                    // source's URL array.
                    assert sourceUrls.length == sourceSizes.length;

                    int m = sourceUrls.length;
                    bundle.putInt("START_" + source, i);
                    bundle.putInt("END_" + source, i+m);
                    System.arraycopy(sourceUrls, 0, urls, i, m);
                    System.arraycopy(sourceSizes, 0, sizes, i, m);
                    i += m;
                }

                bundle.putStringArray("URLS", urls);
                bundle.putLongArray("SIZES", sizes);

                // Map data is one entry per source in parallel arrays, with MAP_<source> holding
                // the index. mapSizes and mapVersions need an entry for every key, since unboxing
                // a missing value throws.
                n = event.mapUrls.size();
                String[] mapUrls = new String[n];
                long[] mapSizes = new long[n];
                int[] mapVersions = new int[n];

                i = 0;
                for (Map.Entry<String, String> entry : event.mapUrls.entrySet()) {
                    String source = entry.getKey();
                    String url = entry.getValue();
                    long size = event.mapSizes.get(source);
                    int version = event.mapVersions.get(source);

                    mapUrls[i] = url;
                    mapSizes[i] = size;
                    mapVersions[i] = version;
                    bundle.putInt("MAP_" + source, i);

                    i++;
                }

                bundle.putStringArray("MAP_URLS", mapUrls);
                bundle.putLongArray("MAP_SIZES", mapSizes);
                bundle.putIntArray("MAP_VERSIONS", mapVersions);

                // With zones available the user first picks what to download; otherwise
                // downloading starts directly. Both dialogs receive the same bundle.
                if (zonesAvailable) {
                    fragment = new DownloadSelectionFragment();
                    tag = "DOWNLOAD_SELECTION_DIALOG";
                } else {
                    fragment = new DownloadingFragment();
                    tag = "DOWNLOADING_DIALOG";
                }

                fragment.setArguments(bundle);
                fragment.show(mFragment.getChildFragmentManager(), tag);
            }

        });
    }

    /**
     * Hides the download row once a map download has finished.
     */
    public void onEventMainThread(@NotNull final OfflineMap.DownloadMapDoneEvent event) {
        final TextView stateView = (TextView) findViewById(R.id.data_state);
        if (stateView != null)
            stateView.setVisibility(GONE);
    }

}
