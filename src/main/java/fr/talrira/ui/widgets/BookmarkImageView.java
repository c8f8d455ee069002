/*
 * Shows a bookmark toggle for one item, dimmed when the item is not bookmarked, and turns clicks
 * into bookmark add or remove events. The view starts INVISIBLE and is made VISIBLE or GONE from
 * the login feature flag once it is both attached and given an item. While both hold, it is
 * registered on the MAIN and DATA buses to refresh on bookmark and account events. A click
 * disables the view until a BookmarksEvent re-enables it, and without a known user it posts an
 * overview event instead.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.NotNull;
import fr.talrira.core.types.Account;
import fr.talrira.core.types.Bookmarks;
import fr.talrira.core.types.Item;

public class BookmarkImageView extends AttachDetachImageView {


    /**
     * Kept separately from the superclass state and set from the onAttached and onDetached hooks;
     * setItem needs it to know whether to register now or leave it to onAttached.
     */
    private boolean             mAttached = false;
    private Item.Overview           mItem = null;
    /**
     * Current user from the connection manager or account events; null means a click takes the
     * no-user path.
     */
    private Account.User mUser = null;
    /**
     * Bookmark state found by the last update call; performClick uses it to choose add or remove.
     */
    private boolean             mBookmarked = false;


    public BookmarkImageView(@NotNull Context context) {
        super(context);
        setVisibility(INVISIBLE);
        setClickable(true);
        setFocusable(true);
        // Focusable by keyboard or directional navigation, but a touch does not move focus here.
        setFocusableInTouchMode(false);
    }

    public BookmarkImageView(@NotNull Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(INVISIBLE);
        setClickable(true);
        setFocusable(true);
        setFocusableInTouchMode(false);
    }

    public BookmarkImageView(@NotNull Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        setVisibility(INVISIBLE);
        setClickable(true);
        setFocusable(true);
        setFocusableInTouchMode(false);
    }

    public void setItem(Item.Overview item) {
        // Before attachment the item is only stored, and onAttached does the work; a null item
        // while attached is stored without touching the buses or visibility.
        if (mAttached && item != null) {
            update(item);
            boolean login = App.AccountFeatures.LOGIN.enabled;
            mUser = login ? Account.Connection.MANAGER.getUser() : null;
            setVisibility(login ? VISIBLE : GONE);
            // Registers only on the first non-null item; a previous item means the view is already
            // registered.
            if (mItem == null) {
                Events.MAIN.register(this);
                Events.DATA.register(this);
            }
        }
        mItem = item;
    }

    @Override
    protected void onAttached() {
        mAttached = true;
        if (mItem != null) {
            update(mItem);
            boolean login = App.AccountFeatures.LOGIN.enabled;
            mUser = login ? Account.Connection.MANAGER.getUser() : null;
            setVisibility(login ? VISIBLE : GONE);
            // Registers only when an item exists, so a view attached without an item stays off
            // both buses until setItem.
            Events.MAIN.register(this);
            Events.DATA.register(this);
        }
    }

    @Override
    protected void onDetached() {
        mAttached = false;
        // Guarded because registration happens only when an item was set while attached.
        if (Events.MAIN.isRegistered(this)) {
            Events.MAIN.unregister(this);
        }
        if (Events.DATA.isRegistered(this)) {
            Events.DATA.unregister(this);
        }
    }

    private void update(Item.Overview sheet) {
        // A null item counts as not bookmarked, since the account event handlers may call this
        // before any item is set.
        if (sheet != null && Bookmarks.Data.MANAGER.isBookmarked(sheet.getFullId())) {
            setColorFilter(0xffffffff);
            setAlpha(1f);
            mBookmarked = true;
        } else {
            setColorFilter(0xffffffff);
            // Half alpha marks the not-bookmarked state; the color filter is the same in both
            // branches.
            setAlpha(0.5f);
            mBookmarked = false;
        }
    }

    public void onEventMainThread(@NotNull Bookmarks.BookmarksEvent event) {
        // Re-enables the click that performClick disabled while the bookmark change was pending.
        setEnabled(true);
        if (mItem != null) {
            update(mItem);
        }
    }

    public void onEventMainThread(@NotNull Account.GetUserInfoEvent event) {
        mUser = event.user;
        update(mItem);
    }

    public void onEventMainThread(@NotNull Account.DisconnectionEvent event) {
        mUser = null;
        update(mItem);
    }

    public void onEventMainThread(@NotNull Account.NeedLoginEvent event) {
        mUser = null;
        update(mItem);
    }

    @Override
    public boolean performClick() {
        Account.User user = mUser;
        // Disabled while a change is pending, or hidden because login is off: the click falls back
        // to the default behaviour.
        boolean sendForReal = isEnabled() && getVisibility() == VISIBLE;
        if (sendForReal) {
            if (user == null) {
                // No user known: the click asks for the connection overview on DATA instead of
                // changing bookmarks.
                Events.DATA.post(new Item.OverviewEvent(Account.Connection.MANAGER.getOverview(), null));
            } else {
                // Blocks repeat clicks until a BookmarksEvent arrives.
                setEnabled(false);
                Item.Overview item = mItem;
                // mBookmarked reflects the last update call, so the action matches the alpha
                // currently shown.
                if (mBookmarked) {
                    App.Analytics.Tracker.postEvent(item.getFullId(), item.getName(), App.Analytics.Action.UNBOOKMARK);
                    Events.MAIN.post(new Bookmarks.RemoveBookmarkEvent(user, item.getFullId()));
                } else {
                    App.Analytics.Tracker.postEvent(item.getFullId(), item.getName(), App.Analytics.Action.BOOKMARK);
                    Events.MAIN.post(new Bookmarks.AddBookmarkEvent(user, item));
                }
            }
        } else {
            return super.performClick();
        }
        return true;
    }


}
