/*
 * A runnable that stops the load bar carried by a load-bar start event when it runs. The parent is
 * only stored.
 */
package fr.talrira.ui.views;

import fr.talrira.ui.widgets.ListingLoadBar;

class LoadBarStopFirst implements Runnable {

	final Object parent;
	final ListingLoadBar.StartEvent event;

	LoadBarStopFirst(Object parent, ListingLoadBar.StartEvent event)
	{
		this.parent = parent;
		this.event = event;
	}

	@Override
	public void run() {
		event.loadBar.stop();
	}

}
