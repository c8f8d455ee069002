/*
 * Undoes the child page opened by a map marker tap. On a back press while the flipper shows the
 * child pager, it restores the earlier flipper child, hides the child pager, unlocks the fragment
 * options and posts a navigation event for the listing.
 */
package fr.talrira.ui.views;

import fr.talrira.core.Events;
import fr.talrira.core.types.Item;
import fr.talrira.ui.activities.MainActivity;

class ChildBackPressedListener implements MainActivity.OnBackPressedListener {

	final MapMarkerClickListener parent;
	final MainActivity activity;
	final int previous;

	ChildBackPressedListener(MapMarkerClickListener parent, MainActivity activity, int previous)
	{
		this.parent = parent;
		this.activity = activity;
		this.previous = previous;
	}

	@Override
	public boolean onBackPressed() {
		boolean isChild = parent.flipper.getCurrentView() == parent.childPager;
		if (isChild) {
			// Clears itself from the activity first, so later back presses no longer reach this
			// listener.
			activity.setOnBackPressedListener(null);
			parent.flipper.setDisplayedChild(previous);
			parent.listingView.onFlipperChildChanged(false);

			// Reset
			parent.childAdapter.hide(parent.childPager);
			parent.fragment.setOptionsLocked(false);

			Events.MAIN.post(new Item.NavigationEvent(parent.listing));
		}
		return isChild;
	}

}
