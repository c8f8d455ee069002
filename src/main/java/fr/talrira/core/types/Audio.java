/*
 * Declares audio items, whose detailed form adds a playback URL and a duration.
 */
package fr.talrira.core.types;

import fr.talrira.core.NotNull;

public interface Audio extends Item {
    interface Overview extends Audio, Item.Overview { }
    interface Detailed extends Audio, Item.Detailed {
        @NotNull String getUrl();
        int getDuration();
    }

}
