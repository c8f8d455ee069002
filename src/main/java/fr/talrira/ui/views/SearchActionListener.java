/*
 * Starts a filtered search when the search field's editor action fires. It detaches itself so
 * repeat submissions are ignored, posts the update-bar start event, and stores the trimmed query
 * on the listing view. It then writes every facet's value into one JSON filter object and requests
 * the listing. A done runnable, passed through the result creator, reattaches the listener
 * afterward.
 */
package fr.talrira.ui.views;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import fr.talrira.core.Events;
import fr.talrira.core.NotNull;
import fr.talrira.core.Version;
import fr.talrira.core.types.Listing;

import org.json.JSONObject;

class SearchActionListener implements TextView.OnEditorActionListener {

	final ListingView listingView;
	final TextView searchField;
	final Listing.Detailed listing;

	SearchActionListener(ListingView lv, TextView v, Listing.Detailed list)
	{
		this.listingView = lv;
		this.searchField = v;
		this.listing = list;
	}

	@Override
	public boolean onEditorAction(@NotNull TextView v, int actionId, KeyEvent event) {
		if (actionId == 0
				|| actionId == EditorInfo.IME_ACTION_SEARCH) {

			v.setOnEditorActionListener(null);
			Events.MAIN.post(ListingView.UpdateBarStartEvent.INSTANCE);
			Runnable callback = new SearchDoneRunnable(this, this);

			CharSequence q = searchField.getText();
			// Null text becomes an empty query, and surrounding spaces are dropped, so "  rome "
			// is stored as "rome".
			listingView.mQuery = (q == null ? "" : q.toString()).trim();

			JSONObject filters = new JSONObject();
			// Each facet writes its own value into the shared object, so later facets add to it
			// rather than replace it.
			for (Listing.Detailed.Facet facet : listing.getFacets())
				facet.writeValue(filters);

			Version.CURRENT.requestFilteredSearchListing(
					listing.getSource(), listing.getParentId(), listing.getFullId(),
					listingView.mQuery, filters, new SearchResultCreator(this, callback));
		}
		// It returns false in every case, so the framework treats the action as not consumed.
		return false;
	}

}
