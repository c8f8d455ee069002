/*
 * Back handler installed while an item's detail pager is shown: it returns the flipper to the
 * child shown before, unlocks the fragment's options, clears itself from the activity and posts a
 * navigation event for the listing.
 */
package fr.talrira.ui.views;

import android.view.View;

import fr.talrira.core.Events;
import fr.talrira.core.types.Item;
import fr.talrira.ui.activities.MainActivity;

class ItemBackPressedListener implements MainActivity.OnBackPressedListener
{
	ItemBackPressedListener(ListingItemClickListener listingview$5, MainActivity activity, int index)
	{
		itemClickListener = listingview$5;
		this.activity = activity;
		previous = index;
	}

	public boolean onBackPressed()
	{
		// Back is consumed only when the pager is the current flipper child; otherwise false lets
		// the activity handle it.
		final boolean returns = itemClickListener.flipper.getCurrentView() == itemClickListener.childPager;

		if (returns)
		{
			if (itemClickListener.textView != null && itemClickListener.textView.getText().length() > 0)
				itemClickListener.textView.setVisibility(View.VISIBLE);

			activity.setOnBackPressedListener(null);
			itemClickListener.flipper.setDisplayedChild(previous);
			itemClickListener.listingView.onFlipperChildChanged(false);
			itemClickListener.childAdapter.hide(itemClickListener.childPager);
			itemClickListener.fragment.setOptionsLocked(false);
			Events.MAIN.post(new Item.NavigationEvent(itemClickListener.listing));
		}

		return returns;
	}

	final MainActivity activity;
	final int previous;
	final ListingItemClickListener itemClickListener;
}
