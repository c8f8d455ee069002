/*
 * Declares the picture-gallery item type, whose detailed form carries an array of picture URLs.
 */
package fr.talrira.core.types;

import fr.talrira.core.NotNull;

public interface Pictures extends Item {

	interface Overview extends Pictures, Item.Overview {
	}

	interface Detailed extends Pictures, Item.Detailed {
		@NotNull
		String[] getPictureUrls();
	}
}
