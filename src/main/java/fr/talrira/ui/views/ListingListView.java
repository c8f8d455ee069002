/*
 * List widget for one detailed listing that sets focus and bars from its adapter and answers the
 * update and load bars' events, registered on the MAIN and DATA buses only while attached. A
 * load-bar start requests the next page from an offset equal to the items already loaded, with the
 * current facet filters. An update-bar start refreshes the listing through account-based update
 * events for user lists, dedicated events for alerts and people, or a filtered re-request
 * otherwise.
 */
package fr.talrira.ui.views;

import android.content.Context;
import android.widget.ListAdapter;

import fr.talrira.core.Events;
import fr.talrira.core.NotNull;
import fr.talrira.core.Version;
import fr.talrira.core.types.Account;
import fr.talrira.core.types.Alerts;
import fr.talrira.core.types.Bookmarks;
import fr.talrira.core.types.Listing;
import fr.talrira.core.types.People;
import fr.talrira.core.types.Planning;
import fr.talrira.core.types.Plannings;
import fr.talrira.core.types.Search;
import fr.talrira.core.types.Tickets;
import fr.talrira.ui.widgets.AttachDetachListAdapterView;
import fr.talrira.ui.widgets.ListingLoadBar;
import fr.talrira.ui.widgets.ListingUpdateBar;

import java.util.List;

import org.json.JSONObject;

class ListingListView extends AttachDetachListAdapterView
{
	final ListingView listingView;

	final ListingView.Adapter adapter;

	final boolean routes;
	final boolean grid;

	final Listing.Detailed listing;

	ListingListView(ListingView listingview, Context context, int rowLayoutRes, int cellLayoutRes, int topBarLayoutRes, int bottomBarLayoutRes, boolean smallerHeadersInList, int headerHeight, ListingView.Adapter adapter, boolean routes, boolean grid, Listing.Detailed listing)
	{
		super(context, rowLayoutRes, cellLayoutRes, topBarLayoutRes, bottomBarLayoutRes, smallerHeadersInList, headerHeight);
		listingView = listingview;

		this.adapter = adapter;
		this.routes = routes;
		this.grid = grid;
		this.listing = listing;

		// Focusable as a whole while blocking descendants, so row children do not take focus; not
		// focusable in touch mode.
		setFocusable(true);
		setFocusableInTouchMode(false);
		setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
		// Row height is limited for every listing except routes.
		adapter.setLimitedHeight(!routes);
		listingView.setListAdapter(this, adapter);
	}

	protected boolean canCheck(int position)
	{
		// Rows are never checkable.
		return false;
	}

	protected boolean isGrid(@NotNull ListAdapter adapter)
	{
		return grid;
	}

	protected boolean isMixed(@NotNull ListAdapter adapter)
	{
		return listingView.isListAdapterMixed();
	}

	protected boolean disableOverscrollGlowWhenHasBar()
	{
		return true;
	}

	protected List<Integer> getFullWidthCellPositions(@NotNull ListAdapter adapter)
	{
		return listingView.getFullWidthCellPositions(adapter);
	}

	protected boolean hasTopBar(@NotNull ListAdapter adapter)
	{
		return true;
	}

	protected boolean hasBottomBar(@NotNull ListAdapter adapter)
	{
		// A bottom bar is shown only while the adapter reports more to load.
		return this.adapter.hasMore();
	}

	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
	}

	protected void onAttached()
	{
		// Registration follows attachment so a detached view receives no bus events; onDetached
		// undoes both.
		Events.MAIN.register(this);
		Events.DATA.register(this);
	}

	protected void onDetached()
	{
		Events.MAIN.unregister(this);
		Events.DATA.unregister(this);
	}

	/*
	 ******** Events *******
	 */

	public void onEventMainThread(@NotNull ListingView.UpdateBarStartEvent event)
	{
		// mTopBar may be null; with no bar there is nothing to animate.
		ListingUpdateBar bar = (ListingUpdateBar) mTopBar;
		if (bar != null)
			bar.start();
	}

	public void onEventMainThread(@NotNull ListingView.UpdateBarDoneEvent event)
	{
		ListingUpdateBar bar = (ListingUpdateBar) mTopBar;
		if (bar != null)
			bar.stop();
	}

	public void onEventBackgroundThread(@NotNull ListingLoadBar.StartEvent event)
	{
		// Every registered list receives the event, so only the one holding the bar that fired
		// reacts.
		if (event.loadBar.getParent() == this)
		{
			// The offset is the sum of counts over loaded pages, e.g. pages of 20 and 15 items
			// give 35 as the start of the next request.
			int count = 0;
			for (Listing.Detailed.Page page : listing.getPages())
				count += page.getCount();

			// Each facet writes its current value into one JSON object sent as the filter set.
			final JSONObject filters = new JSONObject();
			for (Listing.Detailed.Facet facet : listing.getFacets())
				facet.writeValue(filters);

			// Searches also pass the listing view's current query; both requests end through a
			// LoadBarStopFirst built from this view and the event.
			if (listing instanceof Search)
				Version.CURRENT.requestSearchPage(listing.getSource(), listing.getParentId(), listing.getFullId(), listingView.mQuery, count, filters, listing.getRequestLocation(), new LoadBarStopFirst(this, event));
			else
				Version.CURRENT.requestPage(listing.getSource(), listing.getParentId(), listing.getFullId(), count, filters, listing.getRequestLocation(), new LoadBarStopFirst(this, event));
		}
	}

	public void onEventBackgroundThread(@NotNull ListingUpdateBar.StartEvent event)
	{
		// Same parent check as for the load bar.
		if (event.updateBar.getParent() == this)
		{
			if (listing instanceof Bookmarks.Detailed)
			{
				// User-bound listings need a signed-in user; without one, a RefreshEvent with
				// success false, no item, request id 0 and no callback is posted instead.
				final Account.User user = Account.Connection.MANAGER.getUser();
				if (user != null)
					Events.MAIN.post(new Bookmarks.UpdateEvent(user));
				else
					Events.MAIN.post(new ListingView.RefreshEvent(false, null, 0, null));
			}
			else if (listing instanceof Tickets.Detailed)
			{
				final Account.User user = Account.Connection.MANAGER.getUser();
				if (user != null)
					Events.MAIN.post(new Tickets.UpdateEvent(user));
				else
					Events.MAIN.post(new ListingView.RefreshEvent(false, null, 0, null));
			}
			else if (listing instanceof Plannings.Detailed)
			{
				final Account.User user = Account.Connection.MANAGER.getUser();
				if (user != null)
					Events.MAIN.post(new Plannings.UpdateEvent(user));
				else
					Events.MAIN.post(new ListingView.RefreshEvent(false, null, 0, null));
			}
			else if (listing instanceof Planning.Detailed)
			{
				final Account.User user = Account.Connection.MANAGER.getUser();
				if (user != null)
					Events.MAIN.post(new Plannings.UpdateEvent(user));
				else
					Events.MAIN.post(new ListingView.RefreshEvent(false, null, 0, null));
			}
			else if (listing instanceof Alerts.Detailed)
			{
				Events.MAIN.post(Alerts.UpdateEvent.INSTANCE);
			}
			else if (listing instanceof People.Detailed)
			{
				Events.MAIN.post(People.UpdateEvent.INSTANCE);
			}
			else
			{
				// Other listings are re-requested with the current facet filters, and a
				// DetailedRefreshCreator turns the result into refresh events.
				final JSONObject filters = new JSONObject();
				for (Listing.Detailed.Facet facet : listing.getFacets())
					facet.writeValue(filters);
	
				if (listing instanceof Search)
					Version.CURRENT.requestFilteredSearchListing(listing.getSource(), listing.getParentId(), listing.getFullId(), listingView.mQuery, filters, new DetailedRefreshCreator(this));
				else
					Version.CURRENT.requestFilteredListing(listing.getSource(), listing.getParentId(), listing.getFullId(), filters, new DetailedRefreshCreator(this));
			}
		}
	}

}
