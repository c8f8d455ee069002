/*
 * Turns search request outcomes into refresh events and passes the done callback with both success
 * and failure. The callback therefore travels with either result.
 */
package fr.talrira.ui.views;

import fr.talrira.core.NotNull;
import fr.talrira.core.Requests;
import fr.talrira.core.types.Listing;

class SearchResultCreator implements Requests.ItemEventCreator<Listing.Detailed> {

	final Runnable callback;
	final SearchActionListener parent;

	SearchResultCreator(SearchActionListener sal, Runnable callback)
	{
		this.parent = sal;
		this.callback = callback;
	}

	@Override
	@NotNull
	public ListingView.RefreshEvent success(int requestId, @NotNull Listing.Detailed item) {
		return new ListingView.RefreshEvent(true, item, requestId, callback);
	}

	@Override
	@NotNull
	public ListingView.RefreshEvent failure(int requestId) {
		// A failed search still carries the callback, so whatever runs it on completion is not
		// skipped.
		return new ListingView.RefreshEvent(false, null, requestId, callback);
	}

}
