/*
 * Declares the single-picture item type, whose overview carries the picture URL.
 */
package fr.talrira.core.types;

import fr.talrira.core.NotNull;

public interface Picture extends Item {

	interface Overview extends Picture, Item.Overview {
		@NotNull
		String getPictureUrl();
	}

	interface Detailed extends Picture, Item.Detailed {
	}
}
