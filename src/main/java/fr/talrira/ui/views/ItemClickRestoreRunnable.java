/*
 * Callback run once an overview event is handled: it stops the top update bar through
 * UpdateBarDoneEvent and puts back the item click listener that was removed while the request ran.
 */
package fr.talrira.ui.views;

import com.uncopt.android.widget.listadapterview.ListAdapterView;

import fr.talrira.core.Events;

class ItemClickRestoreRunnable implements Runnable
{
	ItemClickRestoreRunnable(ListingItemClickListener listingview$5, ListAdapterView.OnItemClickListener listener)
	{
		itemClickListener = listingview$5;
		this.listener = listener;
	}

	public void run()
	{
		Events.MAIN.post(ListingView.UpdateBarDoneEvent.INSTANCE);
		itemClickListener.adapterView.setOnItemClickListener(listener);
	}

	final ListAdapterView.OnItemClickListener listener;
	final ListingItemClickListener itemClickListener;
}
