/*
 * Handles taps on listing rows whose item is an Item.Overview. Items with a detailed view open in
 * the child pager, shown as the flipper's last child, with a back listener installed to undo it.
 * Other overviews are posted as an OverviewEvent while the list's click listener is removed, so no
 * further tap starts another until the callback restores it.
 */
package fr.talrira.ui.views;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.uncopt.android.widget.listadapterview.ListAdapterView;

import fr.talrira.core.Events;
import fr.talrira.core.NotNull;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Listing;
import fr.talrira.core.types.WithDetailedView;
import fr.talrira.ui.activities.MainActivity;
import fr.talrira.ui.fragments.ItemFragment;

class ListingItemClickListener implements ListAdapterView.OnItemClickListener
{

	public boolean onItemClick(@NotNull ListAdapterView parent, @NotNull View view, int position, long id)
	{
		// Returning false for any item that is not an overview leaves the click unhandled.
		final Object item = parent.getAdapter().getItem(position);
		if (item instanceof Item.Overview)
		{
			if (item instanceof WithDetailedView)
			{
				// Hidden while the detail pager shows; the back handler restores it.
				if (textView != null)
					textView.setVisibility(View.GONE);

				// The child shown before is kept both in the listing view and in the back
				// listener, which returns to it.
				final int previous = listingView.mPrevious = flipper.getDisplayedChild();
				// The result is clamped to 0 below, so a negative position from show still lands
				// on the first page.
				final int position1 = childAdapter.show(childPager, adapter, (Item.Overview) item);
				childPager.setCurrentItem(Math.max(0, position1));
				// The detail pager is expected to be the flipper's last child; the back handler
				// compares the current view against childPager.
				flipper.setDisplayedChild(flipper.getChildCount() - 1);
				listingView.onFlipperChildChanged(true);

				// Options stay locked until ItemBackPressedListener unlocks them.
				fragment.setOptionsLocked(true);

				MainActivity activity = (MainActivity)fragment.getActivity();
				assert activity != null;
				activity.setOnBackPressedListener(new ItemBackPressedListener(this, activity, previous));
			}
			else
			{
				final Item.Overview overview = (Item.Overview) item;
				Events.MAIN.post(ListingView.UpdateBarStartEvent.INSTANCE);
	
				// Puts this listener back once the overview has been handled
				final Runnable callback = new ItemClickRestoreRunnable(this, this);
				adapterView.setOnItemClickListener(null);
				Events.MAIN.post(new Item.OverviewEvent(overview, listing, callback, callback));
			}

			return true;
		}

		return false;
	}

	final ListingView.ChildPagerAdapter childAdapter;
	final ViewPager childPager;
	final ListingView.Adapter adapter;
	final ListingView listingView;
	final TextView textView;
	final ItemFragment fragment;
	final Listing.Detailed listing;
	final ListAdapterView adapterView;

	ListingItemClickListener(ListingView listingview, TextView text, ViewFlipper flipper, ListingView.ChildPagerAdapter childAdapter, ViewPager pager, ListingView.Adapter adapter, ItemFragment fragment, Listing.Detailed listing, ListAdapterView list)
	{
		listingView = listingview;
		textView = text;
		this.flipper = flipper;
		this.childAdapter = childAdapter;
		childPager = pager;
		this.adapter = adapter;
		this.fragment = fragment;
		this.listing = listing;
		adapterView = list;
	}

	final ViewFlipper flipper;
}
