/*
 * Defines the home-screen item type: a detailed home exposes sized content blocks, overview
 * content and postcard frame data on top of the shared Item contract.
 */
package fr.talrira.core.types;

import fr.talrira.core.NotNull;

import java.util.List;

public interface Home extends Item {

	interface Overview extends Home, Item.Overview { }

	interface Detailed extends Home, Item.Detailed {
		@NotNull
		List<Block> getBlocks();

		@NotNull
		List<? extends Item.Overview> getContent();

		@NotNull
		String getPostcardFramesUrl();

		boolean hasPostcard();

		interface Block {
			@NotNull
			 String getUrl();
			int getHeight();
		}
	}
}
