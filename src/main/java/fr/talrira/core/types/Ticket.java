/*
 * Declares a ticket item: ticket and provider ids, a backing File, a name, and event day and time
 * strings, all marked non-null. Overview and Detailed pair it with Item's matching sub-interfaces.
 */
package fr.talrira.core.types;

import fr.talrira.core.NotNull;

import java.io.File;

/**
 * Represents a ticket item.
 */
public interface Ticket extends Item {
	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Interface
	//////////////////////////////////////////////////////////////////////////////////////////////////////////

	@NotNull
	String getTicketId();
	@NotNull
	String getProviderId();
	@NotNull
	File getFile();

	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Sub-interface
	//////////////////////////////////////////////////////////////////////////////////////////////////////////

	interface Overview extends Ticket, Item.Overview {
	}

	interface Detailed extends Ticket, Item.Detailed {
	}

	@Override
	@NotNull
	String getName();

	@NotNull
	String getEventDay();

	@NotNull
	String getEventTime();
}
