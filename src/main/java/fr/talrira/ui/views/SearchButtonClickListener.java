/*
 * Routes a search button click through the search field's editor action with the search action id.
 * The click then takes the same path as pressing search on the keyboard.
 */
package fr.talrira.ui.views;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import fr.talrira.core.NotNull;

class SearchButtonClickListener implements View.OnClickListener {

	final ListingView listingView;
	final TextView searchField;

	SearchButtonClickListener(ListingView listingView, TextView searchField)
	{
		this.listingView = listingView;
		this.searchField = searchField;
	}

	@Override
	public void onClick(@NotNull View v) {
		searchField.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

}
