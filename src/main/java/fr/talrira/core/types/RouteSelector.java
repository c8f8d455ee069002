package fr.talrira.core.types;

/**
 * Item representing a region, with its own content.
 */
public interface RouteSelector extends Item {

    /**
     * A region item in its short form, with no extra members of its own.
     */
    interface Overview extends RouteSelector, Item.Overview {}
    interface Detailed extends RouteSelector, Item.Detailed, Item.Selector {
        /**
         * Routes of the region. Not marked non-null, so callers should allow for null.
         */
        Route.Detailed[] getRoutes();
    }

}
