/*
 * Builds one side menu page from a SideMenu.Detailed and keeps it in step with app events. The
 * constructor inflates the shell once, and updateLayout rebuilds every row inside it; it runs
 * again on MenuZoneUpdateEvent. Rows come from addEntry, which paints them with one of the colour
 * tables and records them in mRows, and fill adds sub-entries the same way under an entry.
 * NavigationEvent then marks as selected the rows whose tag matches the shown item. A sub-menu
 * listing loads asynchronously and comes back as a SubMenuEvent, which names the requesting view
 * and entry so the result lands in the right place.
 */
package fr.talrira.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.ImageViewCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.NotNull;
import fr.talrira.core.Requests;
import fr.talrira.core.Version;
import fr.talrira.core.json.builders.ZonesBuilder;
import fr.talrira.core.types.Account;
import fr.talrira.core.types.Bookmarks;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Listing;
import fr.talrira.core.types.People;
import fr.talrira.core.types.Person;
import fr.talrira.core.types.Plannings;
import fr.talrira.core.types.Profile;
import fr.talrira.core.types.Search;
import fr.talrira.core.types.SideMenu;
import fr.talrira.core.types.Tickets;
import fr.talrira.ui.R;
import fr.talrira.ui.fragments.ItemFragment;
import fr.talrira.ui.fragments.MenusFragment;
import fr.talrira.ui.widgets.AttachDetachFrameLayout;
import fr.talrira.ui.widgets.EventTextView;
import fr.talrira.ui.widgets.MenuEventTextView;
import fr.talrira.ui.widgets.RequestFixedWidthImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * One zone page of the side menu: the account entry, the zones, then the menu's own entries. A tap
 * on an entry posts an OverviewEvent for it. An entry that can display as a menu also unfolds its
 * sub-entries below it.
 */
@SuppressLint("ViewConstructor")
public class SideMenuView extends AttachDetachFrameLayout implements UpdatableView<SideMenu.Detailed> {

    /**
     * Colours of a kind of entry, in this order: background, selected background, pressed
     * background, text, selected text, separator, icon, selected icon.
     */
    private static final App.Colors[] MENU = {App.Colors.MENU_BACKGROUND, App.Colors.MENU_SELECTION_BACKGROUND,
            App.Colors.MENU_SELECTOR, App.Colors.MENU_FOREGROUND, App.Colors.MENU_SELECTION_FOREGROUND,
            App.Colors.MENU_SEPARATOR, App.Colors.MENU_ICON, App.Colors.MENU_SELECTION_ICON};
    /**
     * Same slot order as MENU, but the two icon slots reuse the submenu text colours, so sub-entry
     * icons tint like their text.
     */
    private static final App.Colors[] SUBMENU = {App.Colors.SUBMENU_BACKGROUND, App.Colors.SUBMENU_SELECTION_BACKGROUND,
            App.Colors.SUBMENU_SELECTOR, App.Colors.SUBMENU_FOREGROUND, App.Colors.SUBMENU_SELECTION_FOREGROUND,
            App.Colors.SUBMENU_SEPARATOR, App.Colors.SUBMENU_FOREGROUND, App.Colors.SUBMENU_SELECTION_FOREGROUND};
    /**
     * Slots 0 and 1, 3 and 4, and 6 and 7 hold the same colours, so selection does not change the
     * account row's look; only the pressed colour in slot 2 differs.
     */
    private static final App.Colors[] ACCOUNT = {App.Colors.ACCOUNT_MENU_BACKGROUND, App.Colors.ACCOUNT_MENU_BACKGROUND,
            App.Colors.MENU_SELECTOR, App.Colors.ACCOUNT_MENU_FOREGROUND, App.Colors.ACCOUNT_MENU_FOREGROUND,
            App.Colors.ACCOUNT_SUBMENU_SEPARATOR, App.Colors.ACCOUNT_MENU_FOREGROUND, App.Colors.ACCOUNT_MENU_FOREGROUND};
    /**
     * Account sub-entries follow the same pattern: only the pressed state changes their colours.
     */
    private static final App.Colors[] ACCOUNT_SUBMENU = {App.Colors.ACCOUNT_SUBMENU_BACKGROUND, App.Colors.ACCOUNT_SUBMENU_BACKGROUND,
            App.Colors.SUBMENU_SELECTOR, App.Colors.ACCOUNT_SUBMENU_FOREGROUND, App.Colors.ACCOUNT_SUBMENU_FOREGROUND,
            App.Colors.ACCOUNT_SUBMENU_SEPARATOR, App.Colors.ACCOUNT_SUBMENU_FOREGROUND, App.Colors.ACCOUNT_SUBMENU_FOREGROUND};
    /**
     * The zones header also looks the same whether or not it is selected.
     */
    private static final App.Colors[] ZONES = {App.Colors.ZONES_BACKGROUND, App.Colors.ZONES_BACKGROUND,
            App.Colors.MENU_SELECTOR, App.Colors.MENU_FOREGROUND, App.Colors.MENU_FOREGROUND,
            App.Colors.ZONES_SEPARATOR, App.Colors.MENU_FOREGROUND, App.Colors.MENU_FOREGROUND};
    /**
     * Zone sub-entries take their selection colours from the submenu set but keep their own
     * background and the zones separator.
     */
    private static final App.Colors[] ZONE = {App.Colors.ZONE_BACKGROUND, App.Colors.SUBMENU_SELECTION_BACKGROUND,
            App.Colors.SUBMENU_SELECTOR, App.Colors.SUBMENU_FOREGROUND, App.Colors.SUBMENU_SELECTION_FOREGROUND,
            App.Colors.ZONES_SEPARATOR, App.Colors.SUBMENU_FOREGROUND, App.Colors.SUBMENU_SELECTION_FOREGROUND};

    /**
     * Links the chat badge with the events that carry its unread count. The badge's setKey call
     * and both events built by the count request use this same key.
     */
    private static final String CHAT_KEY = "MENU_CHAT_EVENT_KEY";

    /**
     * The first spec matches selected views, and the empty second spec matches any state, so it
     * must stay last to act as the default.
     */
    private static final int[][] SELECTED = {{android.R.attr.state_selected}, {}};

    /**
     * Read when the handlers run, not when they are created, so after a rebuild they post the
     * current menu as parent; paint and addEntry also read its source.
     */
    private SideMenu.Detailed mMenu;
    /**
     * Kept so MenuZoneUpdateEvent can run updateLayout again with the same fragment.
     */
    private ItemFragment<?> mFragment;

    /**
     * The account entry, or null when the app has no login.
     */
    private View mAccount = null;

    /**
     * Rows of the entries; each is tagged with its entry's full id and selected while that item
     * is shown.
     */
    private final List<View> mRows = new ArrayList<>();

    public SideMenuView(@NotNull final Context context, @NotNull final SideMenu.Detailed menu, @NotNull final ItemFragment<SideMenu.Detailed> fragment) {
        super(context);

        // Attached at once, so menu_container exists before updateLayout looks it up; rebuilds
        // reuse this inflated shell.
        LayoutInflater.from(context).inflate(R.layout.side_menu, this, true);
        updateLayout(context, menu, fragment);
    }

    @Override
    public void updateLayout(@NotNull final Context context, @NotNull final SideMenu.Detailed menu, @NotNull final ItemFragment<?> fragment) {
        // mMenu must be set before any paint or addEntry call below, since both read its source.
        mMenu = menu;
        mFragment = fragment;
        // addEntry registers rows again during the rebuild; clearing first keeps the rows of
        // removed views out of selection.
        mRows.clear();

        setBackgroundColor(App.Colors.MENU_BACKGROUND.getColor(menu.getSource()));

        final ViewGroup container = (ViewGroup) findViewById(R.id.menu_container);
        assert container != null;
        // Every row is rebuilt from nothing, so updateLayout can run any number of times.
        container.removeAllViews();

        final LayoutInflater inflater = LayoutInflater.from(context);

        // Account: a tap asks for a login, or once logged in folds the account entries in or out.
        mAccount = null;
        // mAccount is reset just above, so a rebuild without login leaves no old account view for
        // DisconnectionEvent to fold.
        if (App.AccountFeatures.LOGIN.enabled) {
            // One overview per rebuild serves both click branches: it is posted as the login
            // target and provides the details listing.
            final Account.AccountOverview account = new Account.AccountOverview();
            final View entry = inflater.inflate(R.layout.side_menu_account, container, false);
            assert entry != null;
            container.addView(entry);
            // The click listener below goes on the row, the entry's first child, so taps inside
            // the unfolded sub-entries do not reach it.
            paint(entry, ACCOUNT);
            ((ViewGroup) entry).getChildAt(0).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(@NotNull final View v) {
                    if (Account.Connection.MANAGER.getUser() == null) {
                        Events.DATA.post(new Item.OverviewEvent(account, mMenu));
                    } else {
                        // An empty submenus group means the sub-entries were never built. They are
                        // built only on the first unfold, and later taps just toggle them.
                        if (((ViewGroup) entry.findViewById(R.id.submenus)).getChildCount() == 0) {
                            fill(entry, account.getDetails(), ACCOUNT_SUBMENU);
                        }
                        toggle(entry);
                    }
                }
            });
            mAccount = entry;
        }

        // Zones: only a page of the zones pager lists them. Each one opens the first entry of its
        // zone's menu.
        final Fragment parent = fragment.getParentFragment();
        // With no zones, or a parent that is not a MenusFragment, no zones entry is added.
        final SideMenu.Zone[] zones = App.Sources.ZONES.get();
        if (parent instanceof MenusFragment && zones.length > 0) {
            // The list is read during the build; the click handler uses it, and a
            // MenuZoneUpdateEvent rebuild reads it again.
            final List<SideMenu.Detailed> menus = ((MenusFragment) parent).getItems();
            final View entry = inflater.inflate(R.layout.side_menu_item, container, false);
            assert entry != null;
            container.addView(entry);
            paint(entry, ZONES);
            final Item.Overview title = ZonesBuilder.createZonesOverview(menu, zones);
            ((TextView) entry.findViewById(R.id.text)).setText(title.getName());
            entry.findViewById(R.id.image).setVisibility(GONE);
            // The zones header always shows its fold button and no image. It is inflated directly
            // rather than through addEntry, so it is not in mRows and never gets selected.
            entry.findViewById(R.id.button).setVisibility(VISIBLE);
            ((ViewGroup) entry).getChildAt(0).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(@NotNull final View v) {
                    if (((ViewGroup) entry.findViewById(R.id.submenus)).getChildCount() == 0) {
                        // The zones listing is built from mMenu as it stands at click time.
                        fill(entry, ZonesBuilder.createZonesDetailed(mMenu, menus), ZONE);
                    }
                    toggle(entry);
                }
            });
        }

        // Entries.
        for (final Item.Overview item : menu.getContent()) {
            if (item instanceof Search.Overview) {
                final View entry = addEntry(container, R.layout.side_menu_search, item, menu, MENU);
                final TextView edit = (TextView) entry.findViewById(R.id.text);
                assert edit != null;
                // Any old query is cleared on each rebuild, and the entry's name becomes the hint.
                edit.setText(null);
                edit.setHint(item.getName());
                edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(@NotNull final TextView v, final int actionId, final KeyEvent event) {
                        // 0 is the unspecified action, for example Enter on a field with no IME
                        // action; the search action is accepted as well.
                        if (actionId == 0 || actionId == EditorInfo.IME_ACTION_SEARCH) {
                            // Null text becomes an empty query. The trimmed query is stored on the
                            // overview before posting, so the event carries it.
                            final CharSequence q = v.getText();
                            ((Search.Overview) item).setParam((q == null ? "" : q.toString()).trim());
                            Events.DATA.post(new Item.OverviewEvent(item, mMenu));
                        }
                        // The action is reported as not consumed, even after a search is posted.
                        return false;
                    }
                });
                // A tap beside the field searches too.
                ((ViewGroup) entry).getChildAt(0).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(@NotNull final View v) {
                        // TextView.onEditorAction passes the search action to the listener above,
                        // so both ways of searching share one code path.
                        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
                    }
                });
            } else if (item instanceof People.Overview) {
                final View entry = addEntry(container, R.layout.side_menu_item_chat, item, menu, MENU);
                final MenuEventTextView badge = (MenuEventTextView) entry.findViewById(R.id.menu_chat_unread_count);
                assert badge != null;
                badge.setEventListener(new EventTextView.EventListener<MenuEventTextView.Event>() {
                    @Override
                    public void onEvent(@NotNull final MenuEventTextView.Event event) {
                        final short count = event.getUnreadCount();
                        if (count < 0) {
                            // -1 asks for a new count: the sum over the people listing.
                            People.Data.MANAGER.request(item.getName(), true, new Requests.ItemEventCreator<Listing.Detailed>() {
                                @Override
                                @NotNull
                                public Events.Event success(final int requestId, @NotNull final Listing.Detailed listing) {
                                    // The unread counts of every person on every page are added
                                    // up; each overview is cast to Person.Overview. For example,
                                    // 30 and 75 unread give 105.
                                    int n = 0;
                                    for (final Listing.Detailed.Page page : listing.getPages()) {
                                        for (final Item.Overview overview : page.getContent()) {
                                            n += ((Person.Overview) overview).getUnreadCount();
                                        }
                                    }
                                    // The sum is returned under CHAT_KEY, the badge's key, and its
                                    // non-negative count then goes to the display branch below.
                                    return new MenuEventTextView.Event(CHAT_KEY, (short) n);
                                }

                                @Override
                                @NotNull
                                public Events.Event failure(final int requestId) {
                                    // On failure the count becomes 0, which hides the badge.
                                    return new MenuEventTextView.Event(CHAT_KEY, (short) 0);
                                }
                            });
                        } else {
                            // For example, 105 shows as 99+, 7 shows as 7, and 0 hides the badge.
                            badge.setText(count > 99 ? "99+" : String.valueOf(count));
                            badge.setVisibility(count == 0 ? GONE : VISIBLE);
                        }
                    }
                });
                // The key is set after the listener, so any event for this key finds the listener
                // already in place.
                badge.setKey(CHAT_KEY);
            } else {
                final View entry = addEntry(container, R.layout.side_menu_item, item, menu, MENU);
                // Only listings that can display as a menu get a fold button; the other entries
                // just open when tapped.
                if (item instanceof Listing.Overview && item.canDisplayAsMenu()) {
                    final View button = entry.findViewById(R.id.button);
                    assert button != null;
                    button.setVisibility(VISIBLE);
                    button.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(@NotNull final View v) {
                            // The listing is requested on the first unfold; SubMenuEvent fills it.
                            if (((ViewGroup) entry.findViewById(R.id.submenus)).getChildCount() == 0) {
                                // The entry view goes into SubMenuEvent, so the result fills the
                                // entry that asked for it.
                                Version.CURRENT.requestItem(item.getSource(), item.getParentId(), item.getFullId(), new Requests.ItemEventCreator<Listing.Detailed>() {
                                    @Override
                                    @NotNull
                                    public Requests.ItemEvent<Listing.Detailed> success(final int requestId, @NotNull final Listing.Detailed listing) {
                                        return new SubMenuEvent(true, listing, requestId, SideMenuView.this, entry);
                                    }

                                    @Override
                                    @NotNull
                                    public Requests.ItemEvent<Listing.Detailed> failure(final int requestId) {
                                        return new SubMenuEvent(false, null, requestId, SideMenuView.this, entry);
                                    }
                                });
                            }
                            // Toggling happens at once, so the area opens empty and is filled when
                            // SubMenuEvent arrives.
                            toggle(entry);
                        }
                    });
                }
            }
        }
    }

    /**
     * Inflates layout for item at the end of container. A tap on its row posts an OverviewEvent
     * for item with parent as the event's parent.
     */
    @NotNull
    private View addEntry(@NotNull final ViewGroup container, final int layout, @NotNull final Item.Overview item, final Item.Detailed parent, @NotNull final App.Colors[] colors) {
        // Inflating without attaching and then calling addView keeps the layout params that come
        // from container.
        final View entry = LayoutInflater.from(getContext()).inflate(layout, container, false);
        assert entry != null;
        container.addView(entry);
        paint(entry, colors);

        final View row = ((ViewGroup) entry).getChildAt(0);
        ((TextView) row.findViewById(R.id.text)).setText(item.getName());
        // NavigationEvent compares this tag with the shown item's full id.
        row.setTag(item.getFullId());
        // Sub-entries built by fill are recorded too, so they take part in selection.
        mRows.add(row);
        row.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(@NotNull final View v) {
                // The tap is posted on the DATA bus, together with the parent passed in.
                Events.DATA.post(new Item.OverviewEvent(item, parent));
            }
        });

        final ImageView image = (ImageView) row.findViewById(R.id.image);
        if (image != null) {
            final String source = mMenu.getSource();
            // Selected icons get slot 7 and all others slot 6, following the SELECTED order.
            ImageViewCompat.setImageTintList(image, new ColorStateList(SELECTED,
                    new int[]{colors[7].getColor(source), colors[6].getColor(source)}));
            final String url = item.getImageUrl();
            // Only RequestFixedWidthImageView loads the URL or hides when it has none; other image
            // views keep whatever their layout gives them.
            if (image instanceof RequestFixedWidthImageView) {
                if (url == null) {
                    image.setVisibility(GONE);
                } else {
                    ((RequestFixedWidthImageView) image).setBitmapAsync(url, false);
                }
            }
        }
        return entry;
    }

    /**
     * Colours the row (the first child of entry), its text, its fold button and its separator.
     */
    private void paint(@NotNull final View entry, @NotNull final App.Colors[] colors) {
        // Relies on mMenu, so this may only run after updateLayout has set it.
        final String source = mMenu.getSource();
        final View row = ((ViewGroup) entry).getChildAt(0);

        // The pressed state is added first, so a pressed row shows the pressed colour even when it
        // is also selected.
        final StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(colors[2].getColor(source)));
        background.addState(SELECTED[0], new ColorDrawable(colors[1].getColor(source)));
        // The empty default spec is added last so the earlier states can match first.
        background.addState(SELECTED[1], new ColorDrawable(colors[0].getColor(source)));
        row.setBackgroundDrawable(background);

        // Selected text uses slot 4 and all other text slot 3.
        final ColorStateList text = new ColorStateList(SELECTED,
                new int[]{colors[4].getColor(source), colors[3].getColor(source)});
        ((TextView) row.findViewById(R.id.text)).setTextColor(text);
        final ImageView button = (ImageView) row.findViewById(R.id.button);
        if (button != null) {
            // The fold button shares the text tint, so it turns with the text when the row is
            // selected.
            ImageViewCompat.setImageTintList(button, text);
        }

        // The separator is looked up on the entry, not on the row.
        entry.findViewById(R.id.separator).setBackgroundColor(colors[5].getColor(source));
    }

    /**
     * Lists the entries of the listing's pages under entry, each posting an OverviewEvent with the
     * listing as parent. Account entries get their feature's icon.
     */
    private void fill(@NotNull final View entry, @NotNull final Listing.Detailed listing, @NotNull final App.Colors[] colors) {
        final ViewGroup submenus = (ViewGroup) entry.findViewById(R.id.submenus);
        assert submenus != null;
        // Any earlier sub-entries are removed first, so filling again does not duplicate them.
        // Rows of removed views remain in mRows until the next updateLayout.
        submenus.removeAllViews();
        for (final Listing.Detailed.Page page : listing.getPages()) {
            for (final Item.Overview item : page.getContent()) {
                final View sub = addEntry(submenus, R.layout.side_submenu_item, item, listing, colors);
                // Types are checked in order, and 0 means that no icon applies.
                final int icon = item instanceof Profile.Overview ? R.drawable.ic_profile
                        : item instanceof Plannings.Overview ? R.drawable.ic_plannings
                        : item instanceof Bookmarks.Overview ? R.drawable.ic_bookmark
                        : item instanceof Tickets.Overview ? R.drawable.ic_tickets
                        : item instanceof Account.Logout ? R.drawable.ic_logout : 0;
                // An icon makes the image visible, even where addEntry hid it for having no URL.
                if (icon != 0) {
                    final ImageView image = (ImageView) sub.findViewById(R.id.image);
                    image.setImageResource(icon);
                    image.setVisibility(VISIBLE);
                }
            }
        }
    }

    /**
     * Shows or hides the sub-entries of entry and flips its fold button.
     */
    private static void toggle(@NotNull final View entry) {
        final View submenus = entry.findViewById(R.id.submenus);
        // Both GONE and INVISIBLE count as closed, so the next toggle opens the area.
        final boolean open = submenus.getVisibility() != VISIBLE;
        submenus.setVisibility(open ? VISIBLE : GONE);
        ((ImageView) entry.findViewById(R.id.button)).setImageResource(open ? R.drawable.ic_collapse : R.drawable.ic_expand);
    }

    @Override
    protected void onAttached() {
        // The DATA registration lets this view hear SubMenuEvent, and MAIN carries the navigation,
        // zone and disconnection events; onDetached undoes both.
        Events.MAIN.register(this);
        Events.DATA.register(this);
    }

    @Override
    protected void onDetached() {
        Events.MAIN.unregister(this);
        Events.DATA.unregister(this);
    }

    /**
     * Selects the rows of the item now shown.
     */
    public void onEventMainThread(@NotNull final Item.NavigationEvent event) {
        // Every row is set, so the rows of the previous item are unselected, and all rows sharing
        // the id are selected.
        final String fullId = event.item.getFullId();
        for (final View row : mRows) {
            row.setSelected(fullId.equals(row.getTag()));
        }
    }

    /**
     * A placeholder menu was replaced, so the zones it blocked can be opened now.
     */
    public void onEventMainThread(@NotNull final MenusFragment.MenuZoneUpdateEvent event) {
        // Rebuilds with the stored menu and fragment, so the zones entry reads the parent's
        // updated menus.
        updateLayout(getContext(), mMenu, mFragment);
    }

    public void onEventMainThread(@NotNull final Account.DisconnectionEvent event) {
        final View account = mAccount;
        // Only an open account area is folded; its sub-entries stay built for the next unfold.
        if (account != null && account.findViewById(R.id.submenus).getVisibility() == VISIBLE) {
            toggle(account);
        }
    }

    public void onEventMainThread(@NotNull final SubMenuEvent event) {
        // Every page of the pager hears this; only the one that asked fills its entry.
        if (event.owner == this && event.success) {
            fill(event.entry, event.item, SUBMENU);
        }
    }

    /**
     * Carries the requesting view and entry so the handler can tell which page and which entry the
     * listing belongs to.
     */
    private static class SubMenuEvent extends Requests.ItemEvent<Listing.Detailed> {
        private final SideMenuView owner;
        private final View entry;

        public SubMenuEvent(final boolean success, final Listing.Detailed item, final int requestId, @NotNull final SideMenuView owner, @NotNull final View entry) {
            super(success, item, requestId);
            this.owner = owner;
            this.entry = entry;
        }
    }
}
