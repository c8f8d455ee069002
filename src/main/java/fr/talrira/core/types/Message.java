/*
 * Declares the message item type, whose detailed form adds the message text to the shared Item
 * contract.
 */
package fr.talrira.core.types;

import fr.talrira.core.NotNull;

public interface Message extends Item {

    interface Overview extends Message, Item.Overview {
    }

    interface Detailed extends Message, Item.Detailed {

        @NotNull
        String getText();
    }
}
