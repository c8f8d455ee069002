/*
 * Declares the postcard item type, whose overview exposes the postcard frames URL.
 */
package fr.talrira.core.types;

import fr.talrira.core.NotNull;

public interface Postcard extends Item {

    interface Overview extends Postcard, Item.Overview {
        @NotNull
        String getPostcardFramesUrl();
    }
}
