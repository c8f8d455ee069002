/*
 * Turns the outcome of a detailed-listing request into a refresh event. Success carries the
 * fetched listing, failure carries none, and neither carries a completion callback.
 */
package fr.talrira.ui.views;

import fr.talrira.core.NotNull;
import fr.talrira.core.Requests;
import fr.talrira.core.types.Listing;

class DetailedRefreshCreator implements Requests.ItemEventCreator<Listing.Detailed> {

	final Object parent;

	DetailedRefreshCreator(Object parent)
	{
		this.parent = parent;
	}

	@Override
	@NotNull
	public ListingView.RefreshEvent success(int requestId, @NotNull Listing.Detailed item) {
		// The callback is null, so unlike search results nothing extra runs when this refresh
		// completes.
		return new ListingView.RefreshEvent(true, item, requestId, null);
	}

	@Override
	@NotNull
	public ListingView.RefreshEvent failure(int requestId) {
		return new ListingView.RefreshEvent(false, null, requestId, null);
	}

}
