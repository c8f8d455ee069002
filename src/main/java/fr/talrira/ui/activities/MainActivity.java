/*
 * Runs the app's main screen: a startup chain loads the default source's root side menu, then
 * every zone's menu, an optional timed banner and a first item, and then flips a view flipper to
 * the main content with a left menu drawer and a right options drawer. Once started, it routes bus
 * events. Item overviews are sent by type to external viewers, dialogs, login prompts or item
 * requests, and detailed items are pushed as main/options fragment pairs through
 * ConnectFragmentManager. Incoming intents wait in mIntent until startup is done and the DATA bus
 * is registered. onCreate registers the buses and restores state, onResume re-registers and
 * continues startup, and onPause cancels requests and unregisters MAIN and DATA.
 */
package fr.talrira.ui.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import fr.talrira.BeaconService;
import fr.talrira.ConnectFragmentManager;
import fr.talrira.GeoLocationService;
import fr.talrira.Talrira;
import fr.talrira.NotificationService;
import fr.talrira.core.App;
import fr.talrira.core.Bundleable;
import fr.talrira.core.ConnectivityReceiver;
import fr.talrira.core.Events;
import fr.talrira.core.Locales;
import fr.talrira.core.Locations;
import fr.talrira.core.NotNull;
import fr.talrira.core.Requests;
import fr.talrira.core.Version;
import fr.talrira.core.json.builders.SideMenuBuilder;
import fr.talrira.core.json.requests.Facebook;
import fr.talrira.core.json.requests.Offline;
import fr.talrira.core.json.requests.Updater;
import fr.talrira.core.types.Account;
import fr.talrira.core.types.Alert;
import fr.talrira.core.types.Alerts;
import fr.talrira.core.types.Bookmarks;
import fr.talrira.core.types.Chat;
import fr.talrira.core.types.EventAnalytics;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Listing;
import fr.talrira.core.types.Pdf;
import fr.talrira.core.types.People;
import fr.talrira.core.types.Person;
import fr.talrira.core.types.Picture;
import fr.talrira.core.types.Pictures;
import fr.talrira.core.types.Plannings;
import fr.talrira.core.types.Postcard;
import fr.talrira.core.types.Profile;
import fr.talrira.core.types.Search;
import fr.talrira.core.types.SideMenu;
import fr.talrira.core.types.SocialStatus;
import fr.talrira.core.types.Ticket;
import fr.talrira.core.types.Tickets;
import fr.talrira.core.types.Video;
import fr.talrira.core.types.Web;
import fr.talrira.ui.R;
import fr.talrira.ui.animations.AnimationHelper;
import fr.talrira.ui.animations.ReversingRotationYAnimation;
import fr.talrira.ui.fragments.AccountLoginFragment;
import fr.talrira.ui.fragments.AlertFragment;
import fr.talrira.ui.fragments.BluetoothDialogFragment;
import fr.talrira.ui.fragments.ChatFragment;
import fr.talrira.ui.fragments.ChatVisibleFragment;
import fr.talrira.ui.fragments.DownloadFragment;
import fr.talrira.ui.fragments.EmptyFragment;
import fr.talrira.ui.fragments.EmptyMenuFragment;
import fr.talrira.ui.fragments.ExitFragment;
import fr.talrira.ui.fragments.FacebookLoginFragment;
import fr.talrira.ui.fragments.MainFragment;
import fr.talrira.ui.fragments.MenuFragment;
import fr.talrira.ui.fragments.MenusFragment;
import fr.talrira.ui.fragments.NotificationFragment;
import fr.talrira.ui.fragments.OptionsFragment;
import fr.talrira.ui.fragments.PolicyChangeFragment;
import fr.talrira.ui.fragments.RatingStoreFragment;
import fr.talrira.ui.fragments.UpdateFragment;
import fr.talrira.ui.fragments.ZoneChangeFragment;
import fr.talrira.ui.widgets.MainDrawerLayout;
import fr.talrira.ui.widgets.MenuEventTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Main activity.
 */
public class MainActivity extends AbstractActivity {

    /**
     * Intent waiting to be handled. onCreate sets it on a fresh start and onNewIntent sets it
     * later. handleNewIntent clears it before processing, so each intent is acted on at most once.
     */
    private Intent mIntent = null;

    /**
     * Hook consulted by onBackPressed after fullscreen is handled and before the drawers and back
     * stack; a true return consumes the press. Only one listener is kept, and setting null removes
     * it.
     */
    private OnBackPressedListener mOnBackPressedListener = null;

    /**
     * Startup flipper. Child 1 is the banner, possibly still a ViewStub, and the last child holds
     * the main content, which is displayed once the first item is ready or when saved fragments
     * are restored.
     */
    private ViewFlipper mStartupFlipper;

    /**
     * Root side menu of the default source. It stays null until the root request succeeds or it is
     * restored from the saved "ROOT" bundle, and onResume treats null as "startup must begin from
     * the root request".
     */
    private SideMenu.Detailed mRoot = null;

    /**
     * True until the first item has been displayed or a restore skipped startup. While true,
     * onResume replays the root event instead of handling intents, and onNewIntent only queues the
     * intent.
     */
    private boolean mNeedFirst = true;

    /**
     * Whether onCreate received saved state. It travels through every startup event so that the
     * update check and the menu hint are skipped when the activity is recreated.
     */
    private boolean mRecreated = false;

    /**
     * Menus gathered during startup: slot 0 holds the root menu and slot i holds the menu of zone
     * i, counting from 1. The RootItemEvent handler allocates it, and the FirstItemEvent handler
     * hands it to the menu fragment and sets the field back to null.
     */
    private SideMenu.Detailed[] mSideMenus = null;

    /**
     * Owns the fragment back stack and the child fragment manager that hosts every dialog here.
     * Its state is written under "FRAGMENT_MANAGER" in onSaveInstanceState and read back in
     * onCreate.
     */
    private ConnectFragmentManager mFragmentManager = null;

    /**
     * Always stores the intent. It is handled at once only when startup has finished and the DATA
     * bus is registered, which is the span from onResume to onPause; otherwise onResume or the end
     * of startup picks it up.
     */
    @Override
    protected void onNewIntent(@NotNull final Intent intent) {
        super.onNewIntent(intent);

        mIntent = intent;
        if (!mNeedFirst && Events.DATA.isRegistered(this)) {
            handleNewIntent();
        }
    }

    /**
     * Turns the queued intent's data URI into an event or an item request; an intent without data
     * does nothing. The URI is dispatched in this order: a host equal to the package name opens
     * the account login with the URI as redirect, the "chat" scheme opens a chat person, the
     * "http" scheme maps the path to an item, and any other scheme is taken as a full item id,
     * possibly from a notification.
     */
    private void handleNewIntent() {
        final Intent intent = mIntent;
        if (intent != null) {
            // Cleared before any work, so the call from the FirstItemEvent handler and a later one
            // from onResume cannot process the same intent twice.
            mIntent = null;
            final Uri uri = intent.getData();
            if (uri != null) {
                if (getPackageName().equals(uri.getHost())) {
                    // The account's detailed item is posted with the URI. The DetailedEvent
                    // handler then shows AccountLoginFragment with the URI as "REDIRECT_URI"
                    // instead of pushing a page.
                    final Account.Overview overview = Account.Connection.MANAGER.getOverview();
                    final Account.Detailed detailed = Account.Connection.MANAGER.getDetailed(overview);
                    Events.DATA.post(
                            new Item.DetailedEvent(detailed, null, null, uri, false));
                } else

                if ("chat".equals(uri.getScheme())) {
                    final String userId = uri.getAuthority();
                    final String avatar = uri.getQueryParameter("avatar");
                    final String firstName = uri.getQueryParameter("firstname");
                    final String lastName = uri.getQueryParameter("lastname");
                    final Person.Overview chat = People.Data.MANAGER.getPerson(userId, firstName, lastName, avatar);
                    Events.DATA.post(new Item.OverviewEvent(chat, null, false));
                } else

                if ("http".equals(uri.getScheme())) {
                    // The source depends on which component received the link. A class name ending
                    // in "UrlHandler" means the app's default source; otherwise the text after the
                    // last '-' is the source, so a component named "...Link-zoneA" gives "zoneA".
                    final String className = intent.getComponent().getClassName();
                    final String source;
                    if (className.endsWith("UrlHandler")) {
                        source = App.get().getSource();
                    } else {
                        final int pos = className.lastIndexOf('-');
                        assert pos != -1;
                        source = className.substring(pos + 1);
                    }
                    // A trailing slash is removed, and a path shorter than two characters ("" or
                    // "/") becomes "/home". For example, "/events/12/" becomes "/events/12",
                    // giving the full id "src:/events/12", while "/" gives "src:/home".
                    final String path = uri.getPath().replaceAll("/$", "");
                    final String fullId;
                    if (path.length() < 2) {
                        fullId = source + ':' + "/home";
                    } else {
                        fullId = source + ':' + path;
                    }
                    // The URI is carried into the DetailedEvent so that an account result can
                    // redirect to it. A failure only reaches the FailureEvent handler, which logs
                    // the id.
                    Version.CURRENT.requestItem(source, null, fullId, new Requests.ItemEventCreator<Item.Detailed>() {
                        @Override
                        @NotNull
                        public Item.DetailedEvent success(final int requestId, @NotNull final Item.Detailed item) {
                            return new Item.DetailedEvent(item, null, null, uri, false);
                        }

                        @Override
                        @NotNull
                        public Events.Event failure(final int requestId) {
                            return new FailureEvent(fullId);
                        }
                    });
                } else {
                    // For other schemes, an optional notification message is shown in a dialog
                    // first, and the item is then requested independently of that dialog.
                    final String notificationMessage = intent.getStringExtra("NOTIFICATION_MESSAGE");
                    if (notificationMessage != null && !notificationMessage.isEmpty()) {
                        final NotificationFragment dialog = new NotificationFragment();
                        final Bundle arguments = new Bundle();
                        arguments.putString("NOTIFICATION_MESSAGE", notificationMessage);
                        dialog.setArguments(arguments);
                        dialog.show(mFragmentManager.getChildFragmentManager(), "NOTIFICATION_DIALOG");
                    }
                    // The whole URI string is the full id, and the text before its first ':' is
                    // the source. For example, "zoneA:/news/3" has the source "zoneA".
                    final String fullId = uri.toString();
                    final boolean notification = intent.getBooleanExtra("NOTIFICATION", false);
                    if (notification) {
                        // Records the time this notification was opened, keyed by the id with '/'
                        // turned into '_'. For example, "zoneA:/news/3" is stored under
                        // "NOTIFICATION_zoneA:_news_3".
                        final String key = "NOTIFICATION_" + fullId.replaceAll("/", "_");
                        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                        assert prefs != null;
                        prefs.edit().putLong(key, System.currentTimeMillis()).apply();
                    }
                    final int pos = fullId.indexOf(':');
                    assert pos != -1;
                    final String source = fullId.substring(0, pos);
                    // Only ids whose source is the default source or one of the zone labels are
                    // requested; any other source is dropped without feedback.
                    boolean valid = source.equals(App.get().getSource());
                    if (!valid) {
                        for (final SideMenu.Zone zone : App.Sources.ZONES.get()) {
                            if (source.equals(zone.label)) {
                                valid = true;
                                break;
                            }
                        }
                    }
                    if (valid) {
                        // This request uses the two-argument DetailedEvent, so the redirect URI
                        // from the http branch is not passed here.
                        Version.CURRENT.requestItem(source, null, fullId,
                                new Requests.ItemEventCreator<Item.Detailed>() {
                                    @Override
                                    @NotNull
                                    public Item.DetailedEvent success(final int requestId, @NotNull final Item.Detailed item) {
                                        return new Item.DetailedEvent(item, null);
                                    }

                                    @Override
                                    @NotNull
                                    public Events.Event failure(final int requestId) {
                                        return new FailureEvent(fullId);
                                    }
                                });
                    }
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBundle("FRAGMENT_MANAGER", mFragmentManager.toBundle());

        if (mRoot != null) {
            outState.putBundle("ROOT", mRoot.toBundle());
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Sets the layout and splash logo, registers on the MAIN, DATA and BEACON buses, and
        // rebuilds the fragment manager. When the saved state contains fragments, the main content
        // is shown at once and the root is restored, and the launch intent is not queued;
        // otherwise the launch intent waits in mIntent until startup finishes.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);
        // Clears the window background drawable, so only the layout paints behind the content.
        getWindow().setBackgroundDrawable(null);

        try {
            final ImageView logoIV = (ImageView) findViewById(R.id.splash_logo);
            if (logoIV != null) {
                // The logo is looked up by name at run time. A missing drawable gives id 0 and
                // leaves the image as the layout declares it.
                final int id = getResources().getIdentifier("ic_app_512px", "drawable", getPackageName());
                if (id != 0) {
                    logoIV.setImageResource(id);
                }
            }
        } catch (final NoSuchFieldError e) {
            e.printStackTrace();
        }

        mStartupFlipper = (ViewFlipper) findViewById(R.id.startup_flipper);
        assert mStartupFlipper != null;

        Events.MAIN.register(this);
        Events.DATA.register(this);
        Events.BEACON.register(this);

        mRecreated = savedInstanceState != null;
        // Saved fragment state is passed only on recreation; a fresh start builds the manager from
        // null.
        mFragmentManager = new ConnectFragmentManager(
                this, mRecreated ? savedInstanceState.getBundle("FRAGMENT_MANAGER") : null);
        if (mRecreated) {
            final Collection<Fragment> fragments = mFragmentManager.getFragments();
            if (fragments != null && !fragments.isEmpty()) {
                // Shows the last flipper child, the same end state the FirstItemEvent handler
                // reaches after a normal startup.
                final int childId = mStartupFlipper.getChildCount() - 1;
                final View child = mStartupFlipper.getChildAt(childId);
                assert child != null;
                child.setVisibility(View.VISIBLE);
                mStartupFlipper.setDisplayedChild(childId);
                final Bundle root = savedInstanceState.getBundle("ROOT");
                assert root != null;
                // The saved ROOT bundle is expected here, because fragments only exist after
                // startup has set mRoot.
                mRoot = (SideMenu.Detailed) Bundleable.Extractor.fromBundle(root);
                mNeedFirst = false;
                return;
            }
        }

        // Reached on a fresh start and on a recreation with no saved fragments. Both run the full
        // startup from onResume, and this intent is handled when startup ends.
        mIntent = getIntent();
    }

    public void setOnBackPressedListener(final OnBackPressedListener listener) {
        mOnBackPressedListener = listener;
    }

    @Override
    public void onBackPressed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            final View view = getWindow().getDecorView();
            assert view != null;
            final int visibility = view.getSystemUiVisibility();
            // In fullscreen, back only clears the fullscreen flag. The system UI listener
            // installed by the NavigationEvent handler then shows the action bar again.
            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0) {
                view.setSystemUiVisibility(visibility & ~View.SYSTEM_UI_FLAG_FULLSCREEN);
                return;
            }
        }

        if (mOnBackPressedListener == null || !mOnBackPressedListener.onBackPressed()) {
            final MainDrawerLayout drawer = (MainDrawerLayout) findViewById(R.id.drawer);
            if (drawer != null) {
                if (drawer.isDrawerOpen(Gravity.RIGHT)) {
                    drawer.closeDrawer(Gravity.RIGHT);
                    return;
                }

                if (drawer.isDrawerOpen(Gravity.LEFT)) {
                    drawer.closeDrawer(Gravity.LEFT);
                    return;
                }
            }

            final int count = mFragmentManager.getStackEntryCount();
            if (count < 1) {
                if (count == -1) {
                    finish();
                } else {
                    final FragmentManager manager = mFragmentManager.getChildFragmentManager();
                    new ExitFragment().show(manager, "EXIT_DIALOG");
                }
            } else {
                mFragmentManager.popBackStack();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // MAIN and DATA are already unregistered in onPause, so only the BEACON registration from
        // onCreate is undone here.
        Events.BEACON.unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Schedules GeoLocationService every 10 minutes, with the first run 10 minutes from now;
        // the inexact RTC alarm does not wake the device. Cancelling the same PendingIntent first
        // drops any schedule left by an earlier onStart.
        final PendingIntent pending = PendingIntent.getService(
                this, 42, new Intent(this, GeoLocationService.class), 0);
        final AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
        assert alarm != null;
        final long now = System.currentTimeMillis();
        alarm.cancel(pending);
        alarm.setInexactRepeating(
                AlarmManager.RTC, now + DateUtils.MINUTE_IN_MILLIS * 10, DateUtils.MINUTE_IN_MILLIS * 10, pending);
    }

    @Override
    protected void onResume() {
        // Starts location listening and the analytics looper, and re-registers the buses dropped
        // in onPause. It then continues by state: no root means request the root; a root without a
        // first item means replay RootItemEvent, because onPause cancelled the zone requests; a
        // finished startup means handle any pending intent and perhaps ask for a rating.
        Locations.LISTENER.register();

        super.onResume();

        EventAnalytics.Instance.MANAGER.startLooper();

        if (!Events.MAIN.isRegistered(this)) {
            Events.MAIN.register(this);
        }
        if (!Events.DATA.isRegistered(this)) {
            Events.DATA.register(this);
        }

        // Offline with no offline data: posting NONE makes the DataSourceSelectionEvent handler
        // open NoDataActivity.
        if (!ConnectivityReceiver.Connectivity.MANAGER.isConnected() && !Offline.DATA.isAvailable()) {
            Events.MAIN.post(Events.Sticky.DataSourceSelectionEvent.NONE);
        }

        Events.MAIN.post(new Talrira.MainActivityRunningEvent(true));

        if (mRoot == null) {
            Events.MAIN.post(new ActivityStartedEvent(mRecreated));
        } else if (mNeedFirst) {
            // The replayed event uses request id 0 because it does not come from a request.
            Events.MAIN.post(new RootItemEvent(true, mRoot, 0, mRecreated));
        } else {
            handleNewIntent();

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            if (!prefs.getBoolean("RATING_ALREADY", false)) {
                // The rating dialog appears once the cooldown, which defaults to 20 and drops by
                // one for each faceted listing opened, reaches 0 or below. The tag lookup stops a
                // second dialog from stacking on each resume.
                final int cooldown = prefs.getInt("RATING_COOLDOWN", 20);
                final FragmentManager manager = mFragmentManager.getChildFragmentManager();
                if (cooldown <= 0 && manager.findFragmentByTag("RATING_STORE_FRAGMENT") == null) {
                    new RatingStoreFragment().show(manager, "RATING_STORE_FRAGMENT");
                }
            }
        }
    }

    @Override
    protected void onPause() {
        // Stops analytics, announces that the activity is no longer running, and cancels every
        // pending request. It then unregisters MAIN and DATA, so replies stop until onResume. An
        // interrupted startup resumes from mRoot and mNeedFirst.
        EventAnalytics.Instance.MANAGER.stopLooper();

        Events.MAIN.post(new Talrira.MainActivityRunningEvent(false));

        Version.CURRENT.cancelAllRequests();

        Events.MAIN.unregister(this);
        Events.DATA.unregister(this);

        Locations.LISTENER.unregister();

        super.onPause();
    }

    /**
     * The View argument is unused. The signature matches Android's click-handler form so a layout
     * can bind to it.
     */
    public void toggleOptionsDrawer(final View view) {
        toggleOptionsDrawer();
    }

    /**
     * Opening the right drawer first closes the left one, so at most one drawer is open. Closing
     * only happens when the right drawer is already open.
     */
    private void toggleOptionsDrawer() {
        final MainDrawerLayout drawer = (MainDrawerLayout) findViewById(R.id.drawer);
        if (drawer != null) {
            if (drawer.isDrawerOpen(Gravity.RIGHT)) {
                drawer.closeDrawer(Gravity.RIGHT);
            } else {
                if (drawer.isDrawerOpen(Gravity.LEFT)) {
                    drawer.closeDrawer(Gravity.LEFT);
                }
                drawer.openDrawer(Gravity.RIGHT);
                drawer.touchRight();
            }
        }
    }

    /**
     * Toggles the left menu drawer and closes the right one before opening the left. The
     * zone-change check runs only when opening, not when closing.
     */
    public void toggleMenuDrawer(@NotNull final View view) {
        final MainDrawerLayout drawer = (MainDrawerLayout) findViewById(R.id.drawer);
        if (drawer != null) {
            if (drawer.isDrawerOpen(Gravity.LEFT)) {
                drawer.closeDrawer(Gravity.LEFT);
            } else {
                if (drawer.isDrawerOpen(Gravity.RIGHT)) {
                    drawer.closeDrawer(Gravity.RIGHT);
                }
                // ask for a zone change instead of opening the menu when the location points to another zone
                final App.Sources.ZoneChange change = App.Sources.ZONES.getSourceChangeFromLocation();
                if (change != null) {
                    final ZoneChangeFragment fragment = new ZoneChangeFragment();
                    final Bundle arguments = new Bundle();
                    ZoneChangeFragment.saveToBundle(arguments, change.previousSource, change.currentSource);
                    fragment.setArguments(arguments);
                    fragment.show(mFragmentManager.getChildFragmentManager(), "ZONE_CHANGE_DIALOG");
                } else {
                    drawer.openDrawer(Gravity.LEFT);
                }
            }
        }
    }

    /**
     * Called at the end of a fresh startup, but not on recreation, to hint at the left drawer.
     */
    public void hintMenuDrawer() {
        final MainDrawerLayout drawer = (MainDrawerLayout) findViewById(R.id.drawer);
        if (drawer != null) {
            drawer.hintLeft();
        }
    }

    /**
     * Called each time a listing with facets is pushed, because that listing gets an options
     * drawer.
     */
    public void hintOptionDrawer() {
        final MainDrawerLayout drawer = (MainDrawerLayout) findViewById(R.id.drawer);
        if (drawer != null) {
            drawer.hintRight();
        }
    }

    /**
     * Recolours the action bar for the item's source. The bar and the count text use the
     * background colour, while the title, options icon and indicator use the foreground colour. A
     * listing's title shows its count, for example "Hotels (12)". On Jelly Bean and later it also
     * installs the system UI listener, replacing the previous one, which hides the bar in
     * fullscreen and posts FullScreenEvent.
     */
    public void onEventMainThread(@NotNull final Item.NavigationEvent event) {
        final Item item = event.item;
        final String source = item.getSource();
        final View actionBar = findViewById(R.id.action_bar);
        assert actionBar != null;

        actionBar.setBackgroundColor(App.Colors.NAVIGATION_BACKGROUND.getColor(source));

        final TextView title = (TextView) actionBar.findViewById(R.id.action_bar_title);
        assert title != null;
        title.setTextColor(App.Colors.NAVIGATION_FOREGROUND.getColor(source));

        if (item instanceof Listing.Detailed) {
            setTitle(item.getName() + " (" + ((Listing.Detailed) item).getCount() + ")");
        } else {
            setTitle(item.getName());
        }

        final ImageView options = (ImageView) actionBar.findViewById(R.id.options_icon);
        assert options != null;
        options.setColorFilter(App.Colors.NAVIGATION_FOREGROUND.getColor(source));

        final TextView count = (TextView) actionBar.findViewById(R.id.options_count);
        assert count != null;
        count.setTextColor(App.Colors.NAVIGATION_BACKGROUND.getColor(source));

        final ImageView indicator = (ImageView) actionBar.findViewById(R.id.action_bar_indicator);
        assert indicator != null;
        indicator.setColorFilter(App.Colors.NAVIGATION_FOREGROUND.getColor(source));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            final View view = actionBar.getRootView();
            assert view != null;
            view.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                @Override
                public void onSystemUiVisibilityChange(final int visibility) {
                    // The action bar is GONE while the fullscreen flag is set and VISIBLE
                    // otherwise; each change is announced on MAIN for other listeners.
                    final boolean hidden = (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0;
                    actionBar.setVisibility(hidden ? View.GONE : View.VISIBLE);
                    if (hidden) {
                        Events.MAIN.post(FullScreenEvent.ACTIVATED);
                    } else {
                        Events.MAIN.post(FullScreenEvent.RESTORED);
                    }
                }
            });
        }
    }

    /**
     * Lets any component set the action bar title through the MAIN bus, with the same width
     * fitting as navigation titles.
     */
    public void onEventMainThread(@NotNull final TitleEvent event) {
        setTitle(event.getTitle());
    }

    /**
     * Fits the title into the screen width minus 78dp. It starts at 18sp and shrinks
     * proportionally when too wide, but never below 80% of 18sp; the text is never ellipsized
     * here.
     */
    private void setTitle(final String title) {
        final View actionBar = findViewById(R.id.action_bar);
        assert actionBar != null;
        final TextView titleView = (TextView) actionBar.findViewById(R.id.action_bar_title);
        assert titleView != null;

        final float defaultTitleSize = 18f;
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, defaultTitleSize);

        final Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);

        final float actionBarWidth = size.x - TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 78f, getResources().getDisplayMetrics());
        final float titleWidth = titleView.getPaint().measureText(title);

        if (titleWidth > actionBarWidth) {
            // Example with scaled density 3: 18sp is 54px. On a 1080px screen the width is
            // 1080-234=846. A title 1000px wide gets 54*846/1000≈45.7px, which is about 85% and is
            // kept. A title 1200px wide would get about 38px, which is 70%, so it is raised to
            // 43.2px.
            float titleSize = (titleView.getTextSize() * actionBarWidth) / titleWidth;
            final int minTitlePercent = 80;
            if (titleSize * 100 / titleView.getTextSize() < minTitlePercent) {
                titleSize = titleView.getTextSize() * minTitlePercent / 100;
            }
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
        }

        titleView.setText(title);
    }

    /**
     * Runs a success or failure runnable that a request callback or the overview dispatcher posted
     * on MAIN, so it executes in this handler rather than where it was posted.
     */
    public void onEventMainThread(@NotNull final CallbackEvent event) {
        event.callback.run();
    }

    /**
     * First startup step: request the default source's root "/". Both outcomes become a
     * RootItemEvent that carries the recreated flag.
     */
    public void onEventMainThread(@NotNull final ActivityStartedEvent event) {
        Version.CURRENT.requestItem(App.get().getSource(), null, "/",
                new Requests.ItemEventCreator<SideMenu.Detailed>() {
                    @Override
                    @NotNull
                    public Requests.ItemEvent<SideMenu.Detailed> success(final int requestId, @NotNull final SideMenu.Detailed item) {
                        return new RootItemEvent(true, item, requestId, event.recreated);
                    }

                    @Override
                    @NotNull
                    public Requests.ItemEvent<SideMenu.Detailed> failure(final int requestId) {
                        return new RootItemEvent(false, null, requestId, event.recreated);
                    }
                });
    }

    /**
     * Second startup step. On success it stores the root, corrects an unsupported locale, starts
     * the beacon and notification services, and requests every zone's root. The root itself fills
     * slot 0. On failure it switches to offline data and restarts from the root request, or
     * reports that no data source is available.
     */
    public void onEventMainThread(@NotNull final RootItemEvent event) {
        if (event.success) {
            mRoot = event.item;

            // If the device locale's code is not in the supported list, the app locale is switched
            // to the default code.
            if (!App.Languages.SUPPORTED.contains(Locales.toCode(Locale.getDefault()))) {
                updateLocale(Locales.getDefaultCode());
            }

            final Intent beaconIntent = new Intent(this, BeaconService.class);
            startService(beaconIntent);

            final Intent notificationIntent = new Intent(this, NotificationService.class);
            startService(notificationIntent);

            final SideMenu.Zone[] zones = App.Sources.ZONES.get();
            final int n = zones.length;

            // One slot per zone plus slot 0 for the root; two zones give an array of length 3.
            mSideMenus = new SideMenu.Detailed[n + 1];

            if (n > 0) {
                int i = 0;
                for (final SideMenu.Zone zone : zones) {
                    // The counter is incremented before capture, so zone k of the list fills slot
                    // k, starting from 1.
                    i++;
                    final int index = i;
                    Version.CURRENT.requestItem(zone.label, null, "/",
                            new Requests.ItemEventCreator<SideMenu.Detailed>() {

                                @Override
                                @NotNull
                                public Requests.ItemEvent<SideMenu.Detailed> success(final int requestId, @NotNull final SideMenu.Detailed item) {
                                    return new ZoneRootEvent(true, item, requestId, event.recreated, index, n);
                                }

                                @Override
                                @NotNull
                                public Requests.ItemEvent<SideMenu.Detailed> failure(final int requestId) {
                                    // A failed zone still fills its slot with a placeholder menu,
                                    // so one failing zone cannot stall startup.
                                    final SideMenu.Detailed item = SideMenuBuilder.createMissingSideMenu(zone);
                                    return new ZoneRootEvent(false, item, requestId, event.recreated, index, n);
                                }
                            });
                }
            }

            // The root enters through the same handler as the zones. With no zones, the single
            // slot is filled at once and startup continues immediately.
            Events.MAIN.post(new ZoneRootEvent(true, event.item, event.requestId, event.recreated, 0, n));
        } else if (Offline.DATA.isAvailable()) {
            Events.MAIN.post(Events.Sticky.DataSourceSelectionEvent.OFFLINE);
            Events.MAIN.post(new ActivityStartedEvent(false));
        } else {
            Events.MAIN.post(Events.Sticky.DataSourceSelectionEvent.NONE);
        }
    }

    public void onEventMainThread(@NotNull final ZoneRootEvent event) {
        // Third startup step: each menu is stored in its slot, and work continues only when every
        // slot is filled. The array has zones+1 slots, so with 2 zones, n>2 first holds when the
        // third menu arrives. The arrival order does not matter.
        mSideMenus[event.index] = event.item;

        int n = 0;
        for (final SideMenu.Detailed item : mSideMenus) {
            if (item != null) {
                n++;
            }
        }
        if (n > event.zones) {
            final Resources resources = getResources();
            assert resources != null;
            final DisplayMetrics metrics = resources.getDisplayMetrics();
            final int width = metrics.widthPixels;
            final int height = metrics.heightPixels;
            final int duration = 750;

            // The flipper turns in 750ms steps. The outgoing child rotates 0→90 degrees, and the
            // incoming one waits 750ms and then rotates -90→0 about the screen centre, so the two
            // rotations run back to back.
            final Animation in = new ReversingRotationYAnimation(
                    -90f, 0f, width / 2, height / 2, true);
            in.setStartOffset(duration);
            in.setDuration(duration);
            in.setInterpolator(new LinearInterpolator());
            mStartupFlipper.setInAnimation(in);

            final Animation out = new ReversingRotationYAnimation(
                    0f, 90f, width / 2, height / 2, true);
            out.setDuration(duration);
            out.setInterpolator(new LinearInterpolator());
            mStartupFlipper.setOutAnimation(out);

            // The first item is the first entry of the menu of the zone matching the current
            // location. The zone index is shifted by one because slot 0 is the root.
            final String zoneSource = App.Sources.ZONES.getSourceFromLocation();
            final int zoneIndex = App.Sources.ZONES.indexOf(zoneSource);
            final Item.Overview overview = mSideMenus[zoneIndex + 1].getContent().get(0);
            final String fullId = overview.getFullId();
            // The source is the text before the first ':' of the item's full id.
            final int pos = fullId.indexOf(':');
            assert pos != -1;
            final String source = fullId.substring(0, pos);

            final Object bannerLinkTarget = App.Banner.STARTUP.getLinkTarget();
            final String bannerImageUrl = App.Banner.STARTUP.getImageUrl();
            // With no banner link or image configured, startup goes straight to the first item.
            if (bannerLinkTarget == null || bannerImageUrl == null) {
                postFirst(source, fullId, event.recreated, null);
            } else {
                final View child = mStartupFlipper.getChildAt(1);
                assert child != null;
                final View banner;
                // The banner layout is inflated on first use; afterwards the child is already the
                // inflated view.
                if (child instanceof ViewStub) {
                    banner = ((ViewStub) child).inflate();
                } else {
                    banner = child;
                }
                final ImageView image = (ImageView) banner.findViewById(R.id.startup_banner_image);
                assert image != null;
                // Continues startup. The banner's link target is forwarded only when the image tag
                // is TRUE, which a tap on a non-Uri banner sets, so a timeout or the close button
                // continue without it.
                final Runnable callback = new Runnable() {
                    @Override
                    public void run() {
                        postFirst(source, fullId, event.recreated,
                                Boolean.TRUE.equals(image.getTag()) ? (String) bannerLinkTarget : null);
                    }
                };
                final View close = banner.findViewById(R.id.startup_banner_close);
                assert close != null;

                // Without interaction, the banner closes after the configured duration plus 2000
                // ms.
                final long duration1 = App.Banner.STARTUP.getDuration();
                final long duration2 = 2000L;

                // The listener registers on the IMAGE bus in its constructor, before
                // requestWebBitmap is issued. Its requestId is then set from that call, so only
                // this bitmap's result is matched. The bitmap is sized to the flipper.
                new BannerImageLoadListener() {
                    @Override
                    public void success(@NotNull final Bitmap bitmap) {
                        image.setImageBitmap(bitmap);
                        // A string target ending in ":/" disables tapping, so such a banner can
                        // only time out or be closed.
                        if (bannerLinkTarget instanceof String && ((String) bannerLinkTarget).endsWith(":/")) {
                            image.setEnabled(false);
                        } else {
                            image.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(@NotNull final View v) {
                                    // A Uri target opens outside the app and leaves the timer
                                    // running. Any other target marks the tag, cancels the timer
                                    // and continues now, so postFirst runs only once.
                                    if (bannerLinkTarget instanceof Uri) {
                                        final Intent intent = new Intent(Intent.ACTION_VIEW, (Uri) bannerLinkTarget);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                                                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                                                | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                                        startActivity(intent);
                                    } else {
                                        image.setTag(true);
                                        image.removeCallbacks(callback);
                                        callback.run();
                                    }
                                }
                            });
                        }
                        image.postDelayed(callback, duration1 + duration2);
                        close.setVisibility(View.VISIBLE);
                        close.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(@NotNull final View v) {
                                image.removeCallbacks(callback);
                                callback.run();
                            }
                        });
                        // The banner child is displayed only after its bitmap arrives; a failed
                        // bitmap skips the banner entirely.
                        mStartupFlipper.setDisplayedChild(1);
                    }

                    @Override
                    public void failure() {
                        postFirst(source, fullId, event.recreated, null);
                    }
                }.requestId = Version.CURRENT.requestWebBitmap(App.Banner.STARTUP.getImageUrl(),
                        mStartupFlipper.getWidth(), mStartupFlipper.getHeight(), false);
            }
        }
    }

    /**
     * Fourth startup step: requests the chosen first item. Both outcomes become a FirstItemEvent
     * that carries the recreated flag and the banner's full id, or null.
     */
    private void postFirst(@NotNull final String source, @NotNull final String fullId, final boolean recreated,
            final String bannerFullId) {
        Version.CURRENT.requestItem(source, null, fullId, new Requests.ItemEventCreator<Item.Detailed>() {
            @Override
            @NotNull
            public Requests.ItemEvent<Item.Detailed> success(final int requestId, @NotNull final Item.Detailed item) {
                return new FirstItemEvent(true, item, requestId, recreated, bannerFullId);
            }

            @Override
            @NotNull
            public Requests.ItemEvent<Item.Detailed> failure(final int requestId) {
                return new FirstItemEvent(false, null, requestId, recreated, bannerFullId);
            }
        });
    }

    /**
     * Final startup step. On success it builds the menu and options drawers, pushes the first
     * item, shows the main content and marks startup done. It then opens the banner item and shows
     * the policy or rating dialogs. The queued intent, the delayed chat menu event and the
     * Bluetooth check run whether or not the item loaded.
     */
    public void onEventMainThread(@NotNull final FirstItemEvent event) {
        if (event.success) {
            final Resources resources = getResources();
            assert resources != null;

            // The menus are taken over and the field is cleared, ending the gathering phase.
            SideMenu.Detailed[] sideMenus = mSideMenus;
            mSideMenus = null;
            assert sideMenus.length > 0;

            final MainFragment mainFragment = new MainFragment();
            mainFragment.setItem(event.item, null);

            final String uid = App.Transactions.UID.next();

            final FragmentTransaction transaction = mFragmentManager.beginTransaction();

            // A root menu with a single entry gets an empty menu drawer. With no zones only the
            // root menu is shown, and otherwise all menus are shown together. The root check comes
            // first, so it wins even when zones exist.
            if (sideMenus[0].getContent().size() == 1) {
                transaction.add(R.id.menu_fragment,
                        new EmptyMenuFragment(), "FRAGMENT_MENU" + uid)
                        .commit();
            } else if (sideMenus.length == 1) {
                final MenuFragment menuFragment = new MenuFragment();
                menuFragment.setItem(sideMenus[0], null);
                transaction.add(R.id.menu_fragment,
                        menuFragment, "FRAGMENT_MENU" + uid)
                        .commit();
            } else {
                final MenusFragment menusFragment = new MenusFragment();
                menusFragment.setItems(sideMenus);
                transaction.add(R.id.menu_fragment,
                        menusFragment, "FRAGMENT_MENUS" + uid)
                        .commit();
            }

            final Fragment optionsFragment;
            // The options drawer has content only for a listing that has facets.
            if (event.item instanceof Listing.Detailed) {
                final Listing.Detailed listing = (Listing.Detailed) event.item;
                if (listing.getFacets().size() > 0) {
                    optionsFragment = new OptionsFragment();
                } else {
                    optionsFragment = new EmptyFragment();
                }
            } else {
                optionsFragment = new EmptyFragment();
            }
            mFragmentManager.push(mainFragment, optionsFragment);

            // The startup update check runs only when connected and not recreated.
            if (ConnectivityReceiver.Connectivity.MANAGER.isConnected() && !event.recreated) {
                Events.MAIN.post(Updater.CheckForUpdateEvent.STARTUP);
            }

            // Shows the last flipper child, replacing the splash or banner.
            final int removeId = mStartupFlipper.getChildCount() - 1;
            final View remove = mStartupFlipper.getChildAt(removeId);
            assert remove != null;
            remove.setVisibility(View.VISIBLE);
            mStartupFlipper.setDisplayedChild(removeId);

            mNeedFirst = false;

            if (!event.recreated) {
                hintMenuDrawer();
            }

            // The tapped banner's item is requested after the first item has been pushed, so it
            // opens after the first page.
            if (event.bannerFullId != null) {
                final int pos = event.bannerFullId.indexOf(':');
                assert pos != -1;
                final String source = event.bannerFullId.substring(0, pos);
                Version.CURRENT.requestItem(source, null, event.bannerFullId,
                        new Requests.ItemEventCreator<Item.Detailed>() {
                            @Override
                            @NotNull
                            public Item.DetailedEvent success(final int requestId, @NotNull final Item.Detailed item) {
                                return new Item.DetailedEvent(item, null, null, null, false);
                            }

                            @Override
                            @NotNull
                            public FailureEvent failure(final int requestId) {
                                return new FailureEvent(event.bannerFullId);
                            }
                        });
            }

            try {
                // The policy dialog appears when the server's user-terms date for the default
                // source differs from the date last viewed. Any exception here is printed and
                // ignored.
                final String dateUserTerms = App.API.DATE_USER_TERMS.get(App.get().getSource());
                if (dateUserTerms != null && !dateUserTerms.equals(App.get().getViewDateUserTerms())) {
                    final FragmentManager manager = mFragmentManager.getChildFragmentManager();
                    new PolicyChangeFragment().show(manager, "POLICY_CHANGE_DIALOG");
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Same rating rule as onResume, but without the duplicate-tag check.
            if (!prefs.getBoolean("RATING_ALREADY", false)) {
                final int cooldown = prefs.getInt("RATING_COOLDOWN", 20);
                if (cooldown <= 0) {
                    final FragmentManager manager = mFragmentManager.getChildFragmentManager();
                    new RatingStoreFragment().show(manager, "RATING_STORE_FRAGMENT");
                }
            }

        } else if (Offline.DATA.isAvailable()) {
            Events.MAIN.post(Events.Sticky.DataSourceSelectionEvent.OFFLINE);
        } else {
            Events.MAIN.post(Events.Sticky.DataSourceSelectionEvent.NONE);
        }

        // An intent received during startup is handled now, on success or failure alike.
        if (mIntent != null) {
            handleNewIntent();
        }

        final Handler handler = new Handler(Looper.getMainLooper());
        // Four seconds after startup, the chat menu event is posted with the same -1 value used
        // after user info arrives.
        handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Events.DATA.post(new MenuEventTextView.Event(
                                            "MENU_CHAT_EVENT_KEY", (short) -1));
                                }
                            }, 4000
        );

        // Carries the child fragment manager, so the Bluetooth dialog is hosted where the other
        // dialogs are.
        Events.BEACON.post(new BeaconStartEvent(mFragmentManager.getChildFragmentManager()));
    }

    /**
     * Runs only when the device has a Bluetooth adapter; a null adapter means no dialog. The
     * dialog also needs the "BLUETOOTH_ALREADY" preference to still be false.
     */
    public void onEventMainThread(@NotNull final BeaconStartEvent event) {
        // Beacons need Bluetooth: while it is off, the user is asked once to turn it on.
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (adapter != null && !adapter.isEnabled() && !prefs.getBoolean("BLUETOOTH_ALREADY", false)) {
            new BluetoothDialogFragment().show(event.manager, BluetoothDialogFragment.TAG);
        }
    }

    /**
     * Dispatches a tapped overview by its type. The chain is ordered, so an item matching several
     * types takes the first branch. Some types open external viewers or dialogs, some need a
     * logged-in user, and some types fall through to the generic item request at the end when
     * launching fails. success and failure are optional runnables; some branches run them directly
     * and others defer them through CallbackEvent.
     */
    public void onEventMainThread(@NotNull final Item.OverviewEvent event) {
        final Item.Overview item = event.item;
        // A missing item only triggers the failure runnable.
        if (item instanceof Item.Missing) {
            if (event.failure != null) {
                event.failure.run();
            }
            return;
        } else if (item instanceof Web.Prebuilt) {
            final Web.Prebuilt prebuilt = (Web.Prebuilt) item;
            // A prebuilt page that needs no account, or has a logged-in user, is posted directly
            // as detailed; otherwise the login dialog opens.
            if (!prebuilt.needsAccount() || Account.Connection.MANAGER.getUser() != null) {
                if (event.success != null) {
                    event.success.run();
                }
                Events.DATA.post(new Item.DetailedEvent((Web.Prebuilt) item, event.parent, event.clear));
                return;
            } else {
                if (event.success != null) {
                    event.success.run();
                }
                Events.MAIN.post(new LoginRequiredEvent(prebuilt));
                return;
            }
        } else if (item instanceof Web.Overview) {
            final String url = ((Web.Overview) item).getUrl();
            // A null intent or a failed launch leaves this branch, and the URL is then requested
            // as a regular item.
            final Intent intent = Web.Utils.getIntent(url);
            if (intent != null) {
                try {
                    if (event.success != null) {
                        event.success.run();
                    }
                    startActivity(intent);
                    return;
                } catch (final Exception e) {
                    // falls back to requesting the item
                }
            }
        } else if (item instanceof Pdf.Overview) {
            final String url = ((Pdf.Overview) item).getPdfUrl();
            final Intent intent = Pdf.Utils.getIntent(url);
            // When no viewer can be started, the exception is swallowed and the generic item
            // request below runs instead.
            try {
                if (event.success != null) {
                    event.success.run();
                }
                startActivity(intent);
                return;
            } catch (final Exception e) {
                // falls back to requesting the item
            }
        } else if (item instanceof Postcard.Overview) {
            final Postcard.Overview postcard = (Postcard.Overview) item;
            // The postcard viewer receives the frames URL; if it fails to start, the generic
            // request runs.
            final Intent intent = new Intent(this, PostcardActivity.class);
            intent.putExtra("url", postcard.getPostcardFramesUrl());
            try {
                if (event.success != null) {
                    event.success.run();
                }
                startActivity(intent);
                return;
            } catch (final Exception e) {
                // falls back to requesting the item
            }
        } else if (item instanceof Picture.Overview) {
            final String[] urls;
            final String[] names;
            // Inside a listing, the viewer gets every picture from all pages in page order;
            // otherwise it gets only the tapped picture.
            if (event.parent instanceof Listing.Detailed) {
                List<String> list1 = new ArrayList<String>();
                List<String> list2 = new ArrayList<String>();
                for (final Listing.Detailed.Page page : ((Listing.Detailed) event.parent).getPages()) {
                    for (final Item.Overview overview : page.getContent()) {
                        if (overview instanceof Picture.Overview) {
                            final Picture.Overview picture = (Picture.Overview) overview;
                            list1.add(picture.getPictureUrl());
                            list2.add(picture.getName());
                        }
                    }
                }
                urls = list1.toArray(new String[list1.size()]);
                names = list2.toArray(new String[list2.size()]);
            } else {
                final Picture.Overview picture = (Picture.Overview) item;
                urls = new String[1];
                urls[0] = picture.getPictureUrl();
                names = new String[1];
                names[0] = picture.getName();
            }
            final Intent intent = new Intent(this, PicturesActivity.class);
            intent.putExtra("URLS", urls);
            intent.putExtra("NAMES", names);
            if (event.success != null) {
                event.success.run();
            }
            startActivity(intent);
            return;
        } else if (item instanceof Account.Logout.Overview) {
            // Logout disconnects and defers the success runnable. The chat menu event is posted
            // with 0, unlike the -1 used elsewhere.
            Account.Connection.MANAGER.disconnect();
            if (event.success != null) {
                Events.MAIN.post(new CallbackEvent(event.success));
            }
            Events.DATA.post(new MenuEventTextView.Event("MENU_CHAT_EVENT_KEY", (short) 0));
            return;
        } else if (item instanceof Bookmarks.Overview) {
            // Bookmarks need a user. Logged in, they are requested. Logged out but online, the
            // success runnable runs and the login dialog opens. Offline, a toast appears and the
            // failure runnable runs. Tickets and both plannings branches below follow the same
            // three-way rule.
            if (Account.Connection.MANAGER.getUser() != null) {
                Bookmarks.Data.MANAGER.request(
                        item.getSource(), item.getFullId(), item.getName(), true,
                        new Requests.ItemEventCreator<Listing.Detailed>() {
                            @Override
                            @NotNull
                            public Item.DetailedEvent success(final int requestId, @NotNull final Listing.Detailed item) {
                                if (event.success != null) {
                                    Events.MAIN.post(new CallbackEvent(event.success));
                                }
                                return new Item.DetailedEvent(item, event.parent, event.clear);
                            }

                            @Override
                            @NotNull
                            public Events.Event failure(final int requestId) {
                                if (event.failure != null) {
                                    Events.MAIN.post(new CallbackEvent(event.failure));
                                }
                                return new FailureEvent(item.getFullId());
                            }
                        });
            } else if (ConnectivityReceiver.Connectivity.MANAGER.isConnected()) {
                if (event.success != null) {
                    event.success.run();
                }
                Events.MAIN.post(new LoginRequiredEvent(item));
            } else {
                Toast.makeText(this, R.string.login_required, Toast.LENGTH_SHORT).show();
                if (event.failure != null) {
                    Events.MAIN.post(new CallbackEvent(event.failure));
                }
            }
            return;
        } else if (item instanceof Tickets.Overview) {
            if (Account.Connection.MANAGER.getUser() != null) {
                // Tickets are requested by the overview's name only. The callbacks mirror the
                // bookmarks branch.
                Tickets.Data.MANAGER.request(
                        item.getName(), true,
                        new Requests.ItemEventCreator<Listing.Detailed>() {
                            @Override
                            @NotNull
                            public Item.DetailedEvent success(final int requestId, @NotNull final Listing.Detailed item) {
                                if (event.success != null) {
                                    Events.MAIN.post(new CallbackEvent(event.success));
                                }
                                return new Item.DetailedEvent(item, event.parent, event.clear);
                            }

                            @Override
                            @NotNull
                            public Events.Event failure(final int requestId) {
                                if (event.failure != null) {
                                    Events.MAIN.post(new CallbackEvent(event.failure));
                                }
                                return new FailureEvent(item.getFullId());
                            }
                        });
            } else if (ConnectivityReceiver.Connectivity.MANAGER.isConnected()) {
                if (event.success != null) {
                    event.success.run();
                }
                Events.MAIN.post(new LoginRequiredEvent(item));
            } else {
                Toast.makeText(this, R.string.login_required, Toast.LENGTH_SHORT).show();
                if (event.failure != null) {
                    Events.MAIN.post(new CallbackEvent(event.failure));
                }
            }
            return;
        } else if (item instanceof Plannings.Overview) {
            if (Account.Connection.MANAGER.getUser() != null) {
                // requestAll loads the full plannings listing, while the PlanningOverview branch
                // below requests one planning.
                Plannings.Data.MANAGER.requestAll(
                        item.getName(), true,
                        new Requests.ItemEventCreator<Listing.Detailed>() {
                            @Override
                            @NotNull
                            public Item.DetailedEvent success(final int requestId, @NotNull final Listing.Detailed item) {
                                if (event.success != null) {
                                    Events.MAIN.post(new CallbackEvent(event.success));
                                }
                                return new Item.DetailedEvent(item, event.parent, event.clear);
                            }

                            @Override
                            @NotNull
                            public Events.Event failure(final int requestId) {
                                if (event.failure != null) {
                                    Events.MAIN.post(new CallbackEvent(event.failure));
                                }
                                return new FailureEvent(item.getFullId());
                            }
                        });
            } else if (ConnectivityReceiver.Connectivity.MANAGER.isConnected()) {
                if (event.success != null) {
                    event.success.run();
                }
                Events.MAIN.post(new LoginRequiredEvent(item));
            } else {
                Toast.makeText(this, R.string.login_required, Toast.LENGTH_SHORT).show();
                if (event.failure != null) {
                    Events.MAIN.post(new CallbackEvent(event.failure));
                }
            }
            return;
        } else if (item instanceof Plannings.PlanningOverview) {
            if (Account.Connection.MANAGER.getUser() != null) {
                Plannings.Data.MANAGER.request((Plannings.PlanningOverview) item,
                        new Requests.ItemEventCreator<Listing.Detailed>() {
                            @Override
                            @NotNull
                            public Item.DetailedEvent success(final int requestId, @NotNull final Listing.Detailed item) {
                                if (event.success != null) {
                                    Events.MAIN.post(new CallbackEvent(event.success));
                                }
                                return new Item.DetailedEvent(item, event.parent, event.clear);
                            }

                            @Override
                            @NotNull
                            public Events.Event failure(final int requestId) {
                                if (event.failure != null) {
                                    Events.MAIN.post(new CallbackEvent(event.failure));
                                }
                                return new FailureEvent(item.getFullId());
                            }
                        });
            } else if (ConnectivityReceiver.Connectivity.MANAGER.isConnected()) {
                if (event.success != null) {
                    event.success.run();
                }
                Events.MAIN.post(new LoginRequiredEvent(item));
            } else {
                Toast.makeText(this, R.string.login_required, Toast.LENGTH_SHORT).show();
                if (event.failure != null) {
                    Events.MAIN.post(new CallbackEvent(event.failure));
                }
            }
            return;
        } else if (item instanceof Alerts.Overview) {
            // Alerts need no login and no connectivity check; the request is issued as is.
            Alerts.Data.MANAGER.request(
                    item.getName(), true,
                    new Requests.ItemEventCreator<Listing.Detailed>() {
                        @Override
                        @NotNull
                        public Item.DetailedEvent success(final int requestId, @NotNull final Listing.Detailed item) {
                            if (event.success != null) {
                                Events.MAIN.post(new CallbackEvent(event.success));
                            }
                            return new Item.DetailedEvent(item, event.parent, event.clear);
                        }

                        @Override
                        @NotNull
                        public Events.Event failure(final int requestId) {
                            if (event.failure != null) {
                                Events.MAIN.post(new CallbackEvent(event.failure));
                            }
                            return new FailureEvent(item.getFullId());
                        }
                    });
            return;
        } else if (item instanceof People.Overview) {
            // People need a user and a connection. A logged-in user who is offline gets the
            // internet toast, and a logged-out user who is offline gets the login toast.
            if (Account.Connection.MANAGER.getUser() != null) {
                if (ConnectivityReceiver.Connectivity.MANAGER.isConnected()) {
                    People.Data.MANAGER.request(
                            item.getName(), true,
                            new Requests.ItemEventCreator<Listing.Detailed>() {
                                @Override
                                @NotNull
                                public Item.DetailedEvent success(final int requestId, @NotNull final Listing.Detailed item) {
                                    if (event.success != null) {
                                        Events.MAIN.post(new CallbackEvent(event.success));
                                    }
                                    return new Item.DetailedEvent(item, event.parent, event.clear);
                                }

                                @Override
                                @NotNull
                                public Events.Event failure(final int requestId) {
                                    if (event.failure != null) {
                                        Events.MAIN.post(new CallbackEvent(event.failure));
                                    }
                                    return new FailureEvent(item.getFullId());
                                }
                            });
                } else {
                    Toast.makeText(this, R.string.internet_required, Toast.LENGTH_SHORT).show();
                    if (event.failure != null) {
                        Events.MAIN.post(new CallbackEvent(event.failure));
                    }
                }
                return;
            } else if (ConnectivityReceiver.Connectivity.MANAGER.isConnected()) {
                // Logged out but online: web-backed lists and lists that cannot be followed ask
                // for login. Any other list leaves the chain and is requested generically at the
                // end.
                if (item instanceof Item.FromWeb) {
                    if (event.success != null) {
                        Events.MAIN.post(new CallbackEvent(event.success));
                    }
                    Events.MAIN.post(new LoginRequiredEvent(item));
                    return;
                } else {
                    if (!((People.Overview) item).canFollow()) {
                        if (event.success != null) {
                            Events.MAIN.post(new CallbackEvent(event.success));
                        }
                        Events.MAIN.post(new LoginRequiredEvent(item));
                        return;
                    }
                }
            } else {
                Toast.makeText(this, R.string.login_required, Toast.LENGTH_SHORT).show();
                if (event.failure != null) {
                    Events.MAIN.post(new CallbackEvent(event.failure));
                }
                return;
            }
        } else if (item instanceof Profile.Overview) {
            // Profile and account overviews turn into detailed items locally through getDetails,
            // without a request.
            final Profile.Overview overview = (Profile.Overview) item;
            if (event.success != null) {
                Events.MAIN.post(new CallbackEvent(event.success));
            }
            final Profile.Detailed profile = overview.getDetails();
            Events.DATA.post(new Item.DetailedEvent(profile, event.parent, event.clear));
            return;
        } else if (item instanceof Account.Overview) {
            final Account.Overview overview = (Account.Overview) item;
            if (event.success != null) {
                Events.MAIN.post(new CallbackEvent(event.success));
            }
            final Account.Detailed account = overview.getDetails();
            Events.DATA.post(new Item.DetailedEvent(account, event.parent, event.clear));
            return;
        } else if (item instanceof Ticket.Overview) {
            // Ticket files are opened by the TicketEvent handler, which may wait for downloads.
            Events.DATA.post(new TicketEvent((Ticket.Overview) event.item, event.success, event.failure));
            return;
        } else if (item instanceof Alert.Overview) {
            // Alerts open in a dialog that receives the overview bundled under "ALERT".
            final AlertFragment fragment = new AlertFragment();
            final Bundle arguments = new Bundle();
            arguments.putBundle("ALERT", item.toBundle());
            fragment.setArguments(arguments);
            if (event.success != null) {
                Events.MAIN.post(new CallbackEvent(event.success));
            }
            fragment.show(mFragmentManager.getChildFragmentManager(), "ALERT_DIALOG");
            return;
        } else

        if (item instanceof Person.Overview) {
            final Person.Overview person = (Person.Overview) item;
            // A person who is the user is reposted as the user's own profile overview, without a
            // parent, if someone is logged in.
            if (person.isSelf()) {
                if (Account.Connection.MANAGER.getUser() != null) {
                    Events.DATA.post(new Item.OverviewEvent(new Account.ProfileImpl(), null, event.success, event.failure));
                } else {
                    Toast.makeText(this, R.string.login_required, Toast.LENGTH_SHORT).show();
                    if (event.failure != null) {
                        Events.MAIN.post(new CallbackEvent(event.failure));
                    }
                }
            } else {
                final SocialStatus socialStatus = SocialStatus.Data.MANAGER.get();
                // If the user is hidden from others, the visibility dialog replaces the chat. The
                // success runnable still runs afterwards.
                if (!socialStatus.isVisibleToOthers()) {
                    final FragmentManager manager = mFragmentManager.getChildFragmentManager();
                    new ChatVisibleFragment().show(manager, "CHAT_VISIBLE_DIALOG");
                } else if (ConnectivityReceiver.Connectivity.MANAGER.isConnected()) {
                    final FragmentManager manager = mFragmentManager.getChildFragmentManager();
                    // An open chat with the same person is refreshed instead of reopened, which
                    // needs the chat manager on the DATA bus; a chat with someone else is
                    // dismissed and replaced.
                    final ChatFragment chat = (ChatFragment) manager.findFragmentByTag("CHAT_DIALOG");
                    if (chat != null) {
                        if (person.getUserId().equals(chat.getPersonUserId())) {
                            final Account.User user = Account.Connection.MANAGER.getUser();
                            if (user != null) {
                                if (!Events.DATA.isRegistered(Chat.Data.MANAGER)) {
                                    Events.DATA.register(Chat.Data.MANAGER);
                                }
                                Events.DATA.post(new Chat.UpdateEvent(user, person));
                            }
                        } else {
                            chat.dismiss();
                            final ChatFragment fragment = new ChatFragment();
                            final Bundle arguments = new Bundle();
                            arguments.putBundle("PERSON", person.toBundle());
                            fragment.setArguments(arguments);
                            fragment.show(manager, "CHAT_DIALOG");
                        }
                    } else {
                        final ChatFragment fragment = new ChatFragment();
                        final Bundle arguments = new Bundle();
                        arguments.putBundle("PERSON", person.toBundle());
                        fragment.setArguments(arguments);
                        fragment.show(manager, "CHAT_DIALOG");
                    }
                } else {
                    Toast.makeText(this, R.string.internet_required, Toast.LENGTH_SHORT).show();
                    if (event.failure != null) {
                        Events.MAIN.post(new CallbackEvent(event.failure));
                    }
                    return;
                }
                // The success runnable is reached after the visibility dialog or an opened or
                // refreshed chat; the offline case returns earlier with failure instead.
                if (event.success != null) {
                    Events.MAIN.post(new CallbackEvent(event.success));
                }
            }
            return;

        } else if (item instanceof Search.Overview) {
            final Search.Overview overview = (Search.Overview) item;
            // Searches are requested as listings with the overview's parameter. Their callbacks
            // follow the generic pattern.
            Version.CURRENT.requestSearchListing(
                    item.getSource(), item.getParentId(), item.getFullId(), overview.getParam(),
                    new Requests.ItemEventCreator<Listing.Detailed>() {
                        @Override
                        @NotNull
                        public Item.DetailedEvent success(final int requestId, @NotNull final Listing.Detailed item) {
                            if (event.success != null) {
                                Events.MAIN.post(new CallbackEvent(event.success));
                            }
                            return new Item.DetailedEvent(item, event.parent, event.clear);
                        }

                        @Override
                        @NotNull
                        public Events.Event failure(final int requestId) {
                            if (event.failure != null) {
                                Events.MAIN.post(new CallbackEvent(event.failure));
                            }
                            return new FailureEvent(item.getFullId());
                        }
                    });
            return;
        }
        // The generic path for every type not returned above, including fallbacks from failed
        // viewer launches and logged-out follow-able people.
        Version.CURRENT.requestItem(
                item.getSource(), item.getParentId(), item.getFullId(),
                new Requests.ItemEventCreator<Item.Detailed>() {
                    @Override
                    @NotNull
                    public Item.DetailedEvent success(final int requestId, @NotNull final Item.Detailed item) {
                        if (event.success != null) {
                            Events.MAIN.post(new CallbackEvent(event.success));
                        }
                        return new Item.DetailedEvent(item, event.parent, event.clear);
                    }

                    @Override
                    @NotNull
                    public Events.Event failure(final int requestId) {
                        if (event.failure != null) {
                            Events.MAIN.post(new CallbackEvent(event.failure));
                        }
                        return new FailureEvent(item.getFullId());
                    }
                });
    }

    /**
     * Waits in 500 ms steps while tickets are still downloading, and an interrupt ends the wait
     * early. It then opens the ticket's PDF file if it exists. A missing file or a failed launch
     * posts the failure runnable, and success is posted before the viewer starts.
     */
    public void onEventAsync(@NotNull final TicketEvent event) {
        try {
            while (Tickets.Data.MANAGER.isDownloadingTickets()) {
                Thread.sleep(500);
            }
        } catch (final InterruptedException ignore) {
        }

        final File file = event.ticket.getFile();
        if (file.exists()) {
            final Intent intent = Pdf.Utils.getIntent(file);
            try {
                if (event.success != null) {
                    Events.MAIN.post(new CallbackEvent(event.success));
                }
                startActivity(intent);
            } catch (final Exception ignore) {
                if (event.failure != null) {
                    Events.MAIN.post(new CallbackEvent(event.failure));
                }
            }
        } else {
            if (event.failure != null) {
                Events.MAIN.post(new CallbackEvent(event.failure));
            }
        }
    }

    /**
     * Two items count as the same page when both their full id and their type match.
     */
    private boolean isSameItem(@NotNull final Item.Detailed item1, @NotNull final Item.Detailed item2) {
        return item1.getFullId().equals(item2.getFullId()) && item1.getType().equals(item2.getType());
    }

    /**
     * Shows a detailed item. If the current main fragment already shows it, only an
     * Account.Feature item is refreshed. Otherwise the item decides the outcome: an account opens
     * the login dialog, a listing is pushed with options or an empty drawer, pictures and videos
     * open outside, and anything else is pushed with an empty drawer. Finally the callback runs
     * and the left drawer closes.
     */
    public void onEventMainThread(@NotNull final Item.DetailedEvent event) {
        final Item.Detailed item = event.item;
        // The tag uses the current transaction id, which is the one advanced before the latest
        // push.
        final String tag = "FRAGMENT_MAIN" + App.Transactions.UID.get();
        // Pending transactions run first, so a fragment committed just before this event can be
        // found by tag.
        mFragmentManager.executePendingTransactions();
        final MainFragment previousFragment = (MainFragment) mFragmentManager.findFragmentByTag(tag);
        if (previousFragment != null && isSameItem(previousFragment.getItem(), item)) {
            final Item.Detailed previousItem = previousFragment.getItem();
            if (previousItem instanceof Account.Feature) {
                ((Account.Feature) previousItem).update();
            }
        } else {
            final MainFragment mainFragment = new MainFragment();
            mainFragment.setItem(item, event.parent);
            // The transaction id is advanced for the page about to be pushed; an account item also
            // advances it without pushing.
            App.Transactions.UID.next();
            if (item instanceof Account.Detailed) {
                final AccountLoginFragment fragment = new AccountLoginFragment();
                final Bundle arguments = new Bundle();
                if (event.redirect != null) {
                    arguments.putString("REDIRECT_URI", event.redirect.toString());
                }
                fragment.setArguments(arguments);
                fragment.show(mFragmentManager.getChildFragmentManager(), "ACCOUNT_LOGIN_DIALOG");
            } else

            if (item instanceof Listing.Detailed) {
                final Listing.Detailed listing = (Listing.Detailed) item;
                if (listing.getFacets().size() > 0) {
                    // The options fragment targets the new main fragment, so facet choices apply
                    // to that page.
                    final OptionsFragment optionsFragment = new OptionsFragment();
                    optionsFragment.setTargetFragment(mainFragment, 0);
                    mFragmentManager.push(mainFragment, optionsFragment);
                    hintOptionDrawer();

                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                    if (!prefs.getBoolean("RATING_ALREADY", false)) {
                        final int cooldown = prefs.getInt("RATING_COOLDOWN", 20);
                        // Each faceted listing opened lowers the rating cooldown by one, until the
                        // user has rated.
                        prefs.edit().putInt("RATING_COOLDOWN", cooldown - 1).apply();
                    }

                } else {
                    mFragmentManager.push(mainFragment, new EmptyFragment());
                }
            }

            else if (item instanceof Pictures.Detailed) {
                final Pictures.Detailed pictures = (Pictures.Detailed) item;
                final String[] urls = pictures.getPictureUrls();
                // The names array is as long as the URLs but holds only nulls.
                final String[] names = new String[urls.length];
                final Intent intent = new Intent(this, PicturesActivity.class);
                intent.putExtra("URLS", urls);
                intent.putExtra("NAMES", names);
                if (event.callback != null) {
                    event.callback.run();
                }
                startActivity(intent);
                return;
            }

            else if (item instanceof Video.Detailed) {
                final Video.Detailed video = (Video.Detailed) item;
                final String url = video.getUrl();
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                // A video opens its URL with ACTION_VIEW outside the app. The callback runs before
                // that, and the drawer is left as it is.
                intent.setData(Uri.parse(url));
                if (event.callback != null) {
                    event.callback.run();
                }
                startActivity(intent);
                return;
            }

            else {
                mFragmentManager.push(mainFragment, new EmptyFragment());
            }
        }
        // Reached for the same-item refresh, accounts, listings and other pushed pages; pictures
        // and videos returned earlier.
        if (event.callback != null) {
            event.callback.run();
        }
        final MainDrawerLayout drawer = (MainDrawerLayout) findViewById(R.id.drawer);
        if (drawer != null && drawer.isDrawerOpen(Gravity.LEFT)) {
            drawer.closeDrawer(Gravity.LEFT);
        }
    }

    /**
     * Failed item requests are only logged, with their full id.
     */
    public void onEventMainThread(@NotNull final FailureEvent event) {
        Log.e("TALRIRA", "Failed to get item: \"" + event.fullId + "\".");
    }

    /**
     * Handles only the startup check. An update shows UpdateFragment. Otherwise, when offline data
     * is missing and the user has not declined, DownloadFragment offers it. Both dialogs get
     * flattened URL and size arrays plus per-source index keys.
     */
    public void onEventMainThread(@NotNull final Updater.UpdateAvailableEvent event) {
        if (event.startup) {
            final DialogFragment fragment;
            final String tag;
            if (event.update) {
                fragment = new UpdateFragment();
                tag = "UPDATE_DIALOG";
            } else if (Offline.DATA.isAvailable()) {
                return;
            } else {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.get());
                if (prefs.getBoolean("DOWNLOAD_USER_DISCARD", false)) {
                    return;
                }
                fragment = new DownloadFragment();
                tag = "DOWNLOAD_DIALOG";
            }

            final Bundle args = new Bundle();

            int size = 0;
            // Per-source URL lists are flattened into one array. START_src and END_src mark each
            // source's range; for example, A with 2 URLs and B with 3 give A 0..2, B 2..5 and
            // arrays of length 5, in the map's iteration order.
            for (final String[] urls : event.urls.values()) {
                size += urls.length;
            }

            String[] urls = new String[size];
            long[] sizes = new long[size];

            int i = 0;
            for (final Map.Entry<String, String[]> entry : event.urls.entrySet()) {
                final String source = entry.getKey();
                final String[] sourceUrls = entry.getValue();
                final long[] sourceSizes = event.sizes.get(source);
                // Each source's size array must match its URL list in length.
                assert sourceUrls.length == sourceSizes.length;
                final int n = sourceUrls.length;
                args.putInt("START_" + source, i);
                args.putInt("END_" + source, i + n);
                System.arraycopy(sourceUrls, 0, urls, i, n);
                System.arraycopy(sourceSizes, 0, sizes, i, n);
                i += n;
            }

            size = event.mapUrls.size();

            String[] mapUrls = new String[size];
            long[] mapSizes = new long[size];
            int[] mapVersions = new int[size];

            i = 0;
            // Each source has one map entry. MAP_src stores its index into the parallel URL, size
            // and version arrays.
            for (final Map.Entry<String, String> entry : event.mapUrls.entrySet()) {
                final String source = entry.getKey();
                final String sourceUrl = entry.getValue();
                final long sourceSize = event.mapSizes.get(source);
                final int sourceVersion = event.mapVersions.get(source);
                args.putInt("MAP_" + source, i);
                mapUrls[i] = sourceUrl;
                mapSizes[i] = sourceSize;
                mapVersions[i] = sourceVersion;
                i++;
            }

            args.putStringArray("URLS", urls);
            args.putLongArray("SIZES", sizes);
            args.putStringArray("MAP_URLS", mapUrls);
            args.putLongArray("MAP_SIZES", mapSizes);
            args.putIntArray("MAP_VERSIONS", mapVersions);

            fragment.setArguments(args);
            fragment.show(mFragmentManager.getChildFragmentManager(), tag);
        }
    }

    public void onEventMainThread(@NotNull final Events.Sticky.DataSourceSelectionEvent source) {
        // Only NONE is acted on. When connected it opens BrokenDataSourceActivity, and otherwise
        // NoDataActivity; other values are ignored here.
        switch (source) {
            case NONE:
                if (ConnectivityReceiver.Connectivity.MANAGER.isConnected()) {
                    final Intent intent = new Intent(this, BrokenDataSourceActivity.class);
                    startActivity(intent);
                } else {
                    final Intent intent = new Intent(this, NoDataActivity.class);
                    startActivity(intent);
                }
                break;
        }
    }

    public void onEventMainThread(@NotNull final ConnectivityReceiver.ConnectivityLostEvent event) {
        // Each banner view is inflated from its stub when the stub is still present, and otherwise
        // used as found. The restored banner is faded out and the lost banner faded in, and then
        // the data source falls back to OFFLINE if offline data exists, or NONE.
        final View lost = findViewById(R.id.connection_lost);
        final View connectionLost;
        if (lost instanceof ViewStub) {
            connectionLost = ((ViewStub) lost).inflate();
        } else {
            connectionLost = lost;
        }

        final View restored = findViewById(R.id.connection_restored);
        final View connectionRestored;
        if (restored instanceof ViewStub) {
            connectionRestored = ((ViewStub) restored).inflate();
        } else {
            connectionRestored = restored;
        }

        AnimationHelper.fadeOutThenFadeIn(connectionRestored, connectionLost);
        if (Offline.DATA.isAvailable()) {
            Events.MAIN.post(Events.Sticky.DataSourceSelectionEvent.OFFLINE);
        } else {
            Events.MAIN.post(Events.Sticky.DataSourceSelectionEvent.NONE);
        }
    }

    public void onEventMainThread(@NotNull final ConnectivityReceiver.ConnectivityRestoredEvent evt) {
        // Mirror of the lost handler: the lost banner fades out, the restored banner fades in, and
        // the source returns to ONLINE.
        final View lost = findViewById(R.id.connection_lost);
        final View connectionLost;
        if (lost instanceof ViewStub) {
            connectionLost = ((ViewStub) lost).inflate();
        } else {
            connectionLost = lost;
        }

        final View restored = findViewById(R.id.connection_restored);
        final View connectionRestored;
        if (restored instanceof ViewStub) {
            connectionRestored = ((ViewStub) restored).inflate();
        } else {
            connectionRestored = restored;
        }

        AnimationHelper.fadeOutThenFadeIn(connectionLost, connectionRestored);
        Events.MAIN.post(Events.Sticky.DataSourceSelectionEvent.ONLINE);
    }

    /**
     * Click-handler form: the view passed in is hidden with GONE.
     */
    public void hideView(@NotNull final View view) {
        view.setVisibility(View.GONE);
    }

    /**
     * Handles an unusable Google Play services state. Disabled opens its app settings page, and
     * out-of-date or missing open its market page. A toast then explains the state, and in every
     * case the activity finishes.
     */
    public void onEventMainThread(@NotNull final Events.Sticky.GooglePlayServicesErrorEvent event) {
        final int text;
        switch (event) {
            case DISABLED:
                final Intent disabled = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", "com.google.android.gms", null));
                disabled.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(disabled);
                } catch (final ActivityNotFoundException ignore) {
                    Log.e("TALRIRA", "Google Play Services are disabled.");
                } catch (final SecurityException e) {
                    Log.e("TALRIRA", "Missing permission", e);
                }
                text = R.string.gms_disabled;
                break;
            case OUT_OF_DATE:
                final Intent outOfDate = new Intent(Intent.ACTION_VIEW,
                        new Uri.Builder()
                                .scheme("market")
                                .authority("details")
                                .appendQueryParameter("id",
                                        "com.google.android.gms")
                                .build());
                try {
                    startActivity(outOfDate);
                } catch (final ActivityNotFoundException ignore) {
                    Log.e("TALRIRA", "Google Play Services need to be updated.");
                }
                text = R.string.gms_out_of_date;
                break;
            case MISSING:
                final Intent missing = new Intent(Intent.ACTION_VIEW,
                        new Uri.Builder()
                                .scheme("market")
                                .authority("details")
                                .appendQueryParameter("id",
                                        "com.google.android.gms")
                                .build());
                try {
                    startActivity(missing);
                } catch (final ActivityNotFoundException ignore) {
                    Log.e("TALRIRA", "Google Play Services are missing.");
                }
                text = R.string.gms_missing;
                break;
            default:
                text = R.string.gms_invalid;
        }
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Changing the view mode closes the options drawer, since it is open when chosen, and leaves
     * fullscreen. The list and grid handlers below do the same.
     */
    public void onEventMainThread(@NotNull final OptionsFragment.MapViewModeEvent event) {
        toggleOptionsDrawer();
        restoreIfFullscreen();
    }

    public void onEventMainThread(@NotNull final OptionsFragment.ListViewModeEvent event) {
        toggleOptionsDrawer();
        restoreIfFullscreen();
    }

    public void onEventMainThread(@NotNull final OptionsFragment.GridViewModeEvent event) {
        toggleOptionsDrawer();
        restoreIfFullscreen();
    }

    /**
     * Clears only the fullscreen flag and keeps the other system UI flags; the NavigationEvent
     * listener then shows the action bar.
     */
    private void restoreIfFullscreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            final View view = getWindow().getDecorView();
            assert view != null;
            final int visibility = view.getSystemUiVisibility();
            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0) {
                view.setSystemUiVisibility(visibility & ~View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
        }
    }

    public void onEventMainThread(@NotNull final Requests.SubmitEvent event) {
        // The toast text depends on whether a picture or a comment was submitted, and on the
        // outcome.
        if (event.success) {
            Log.e("TALRIRA", "Comment sent successfuly");
            Toast.makeText(this, event.isPicture ?
                            R.string.success_to_submit_picture : R.string.success_to_submit_comment,
                    Toast.LENGTH_SHORT)
                    .show();
        } else {
            Toast.makeText(this, event.isPicture ?
                            R.string.failed_to_submit_picture : R.string.failed_to_submit_comment,
                    Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * The login dialog is hosted by the requesting fragment's child manager when one is given, and
     * by the activity's otherwise. The request id is passed along.
     */
    public void onEventMainThread(@NotNull final Facebook.NeedCredentialEvent event) {
        final Fragment parent = event.fragment;
        final FragmentManager manager = parent == null ? mFragmentManager.getChildFragmentManager() : parent.getChildFragmentManager();
        final FacebookLoginFragment fragment = new FacebookLoginFragment();
        final Bundle arguments = new Bundle();
        arguments.putInt("REQUEST_ID", event.requestId);
        fragment.setArguments(arguments);
        fragment.show(manager, "FACEBOOK_LOGIN_DIALOG");
    }

    /**
     * The login dialog receives the overview that required login, bundled under "OVERVIEW".
     */
    public void onEventMainThread(@NotNull final LoginRequiredEvent event) {
        final AccountLoginFragment fragment = new AccountLoginFragment();
        final Bundle arguments = new Bundle();
        arguments.putBundle("OVERVIEW", event.item.toBundle());
        fragment.setArguments(arguments);
        fragment.show(mFragmentManager.getChildFragmentManager(), "ACCOUNT_LOGIN_DIALOG");
    }

    public void onEventMainThread(@NotNull final Facebook.PostEvent event) {
        switch (event) {
            case SUCCESS:
                Toast.makeText(this, R.string.facebook_post_success, Toast.LENGTH_SHORT).show();
                break;
            case FAILURE:
                Toast.makeText(this, R.string.facebook_post_failure, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * After user info arrives, the chat menu event is posted with -1, as at the end of startup.
     */
    public void onEvent(final Account.GetUserInfoEvent event) {
        Events.DATA.post(new MenuEventTextView.Event("MENU_CHAT_EVENT_KEY", (short) -1));
    }

    /**
     * Posted by the system UI listener when fullscreen starts or ends.
     */
    public static enum FullScreenEvent implements Events.Event {
        ACTIVATED, RESTORED
    }

    /**
     * Result of the root request or of a replay from onResume, whose request id is 0. The
     * recreated flag is carried forward to the zone events.
     */
    private static class RootItemEvent extends Requests.ItemEvent<SideMenu.Detailed> {

        public boolean recreated;

        protected RootItemEvent(final boolean success, final SideMenu.Detailed item,
                final int requestId, final boolean recreated) {
            super(success, item, requestId);
            this.recreated = recreated;
        }
    }

    /**
     * Result of the first-item request, plus the banner's full id to open afterwards, or null.
     */
    private static class FirstItemEvent extends Requests.ItemEvent<Item.Detailed> {

        public final boolean recreated;
        public final String bannerFullId;

        protected FirstItemEvent(final boolean success, final Item.Detailed item, final int requestId,
                final boolean recreated, final String bannerFullId) {
            super(success, item, requestId);
            this.recreated = recreated;
            this.bannerFullId = bannerFullId;
        }
    }

    /**
     * Carries the fragment manager that should host the Bluetooth dialog.
     */
    public static class BeaconStartEvent implements Events.Event {

        public final FragmentManager manager;

        public BeaconStartEvent(final FragmentManager manager) {
            this.manager = manager;
        }
    }

    /**
     * Requests an action bar title change, handled with the same width fitting as navigation
     * titles.
     */
    public static class TitleEvent implements Events.Event {

        private final String title;

        public TitleEvent(final String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }
    }

    /**
     * One menu for slot index, with 0 for the root and 1 to zones for zones. zones is the zone
     * count, used to detect when every slot is filled.
     */
    private static class ZoneRootEvent extends Requests.ItemEvent<SideMenu.Detailed> {

        public final int zones;
        public final int index;
        public final boolean recreated;

        protected ZoneRootEvent(final boolean success, final SideMenu.Detailed item,
                final int requestId, final boolean recreated,
                final int index, final int zones) {
            super(success, item, requestId);
            this.zones = zones;
            this.index = index;
            this.recreated = recreated;
        }
    }

    /**
     * Starts the root request. recreated is false when restarting after an offline switch.
     */
    private static class ActivityStartedEvent implements Events.Event {

        public final boolean recreated;

        public ActivityStartedEvent(final boolean recreated) {
            this.recreated = recreated;
        }
    }

    /**
     * Defers a success or failure runnable to the MAIN bus handler.
     */
    private static class CallbackEvent implements Events.Event {

        public final Runnable callback;

        public CallbackEvent(@NotNull final Runnable callback) {
            this.callback = callback;
        }
    }

    /**
     * Full id of an item that failed to load, used only for logging.
     */
    private static class FailureEvent implements Events.Event {

        public final String fullId;

        public FailureEvent(@NotNull final String fullId) {
            this.fullId = fullId;
        }
    }

    /**
     * Overview whose opening needs a logged-in user; it is given to the login dialog.
     */
    private static class LoginRequiredEvent implements Events.Event {

        public final Item.Overview item;

        private LoginRequiredEvent(@NotNull final Item.Overview item) {
            this.item = item;
        }
    }

    /**
     * Ticket to open from its file, plus the optional runnables from the originating overview
     * event.
     */
    private static class TicketEvent implements Events.Event {

        public final Ticket.Overview ticket;
        public final Runnable success;
        public final Runnable failure;

        public TicketEvent(@NotNull final Ticket.Overview ticket, final Runnable success, final Runnable failure) {
            this.ticket = ticket;
            this.success = success;
            this.failure = failure;
        }
    }

    /**
     * One-shot listener for a single bitmap request on the IMAGE bus; it unregisters after its
     * result.
     */
    public static abstract class BannerImageLoadListener {

        /**
         * 0 means the request id is not yet assigned, and events are ignored until it is set.
         */
        public int requestId = 0;

        /**
         * The private constructor limits subclasses to code inside MainActivity. Registration
         * happens here, before the request is issued.
         */
        private BannerImageLoadListener() {
            Events.IMAGE.register(this);
        }

        public abstract void success(@NotNull final Bitmap bitmap);

        public abstract void failure();

        public void onEventMainThread(@NotNull final Requests.BitmapEvent event) {
            // Only the matching result is handled. success or failure runs, and then the listener
            // unregisters itself.
            if (requestId != 0 && requestId == event.requestId) {
                if (event.success) {
                    success(event.bitmap);
                } else {
                    failure();
                }
                dispose();
            }
        }

        /**
         * Unregisters only if still registered, so a second call does nothing.
         */
        public void dispose() {
            if (Events.IMAGE.isRegistered(this)) {
                Events.IMAGE.unregister(this);
            }
        }
    }

    /**
     * Returns true when it consumed the back press; false lets the activity continue with the
     * drawers and back stack.
     */
    public static interface OnBackPressedListener {

        boolean onBackPressed();
    }
}
