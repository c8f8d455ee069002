/*
 * Runs when a search completes: it posts the update-bar done event and reattaches the stored
 * editor-action listener to the search field, so a new search can be submitted.
 */
package fr.talrira.ui.views;

import android.widget.TextView;

import fr.talrira.core.Events;

class SearchDoneRunnable implements Runnable {

	final SearchActionListener parent;
	final TextView.OnEditorActionListener listener;

	SearchDoneRunnable(SearchActionListener sal, TextView.OnEditorActionListener listener)
	{
		this.parent = sal;
		this.listener = listener;
	}

	@Override
	public void run() {
		Events.MAIN.post(ListingView.UpdateBarDoneEvent.INSTANCE);
		parent.searchField.setOnEditorActionListener(listener);
	}

}
