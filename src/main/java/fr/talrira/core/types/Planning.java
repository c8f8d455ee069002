/*
 * Declares plannings as listings that are also account features, with overviews reporting counts
 * per kind of entry and the number of travelers.
 */
package fr.talrira.core.types;

public interface Planning extends Listing, Account.Feature {

    interface Overview extends Planning, Listing.Overview {
        int getActivitiesCount();
        int getRouteCount();
        int getEventCount();
        int getDiningCount();
        int getLodgingCount();
        int getNumberOfTravelers();
    }

    interface Detailed extends Planning, Listing.Detailed {
    }
}
