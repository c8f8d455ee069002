/*
 * Declares profiles as account features rather than items, where an overview, typed by its
 * content, returns the matching detailed profile.
 */
package fr.talrira.core.types;

import fr.talrira.core.NotNull;

public interface Profile extends Account.Feature {

    interface Overview<T extends Item.Overview> extends Profile, Item.Overview {
        @NotNull
        Profile.Detailed<T> getDetails();
    }

    interface Detailed<T extends Item.Overview> extends Profile, Item.Detailed {
    }
}
