package fr.talrira.core.types;

/**
 * Item used to display the result of a search.
 */

public interface Search extends Listing {

    /**
     * Both forms carry a string parameter through Item.WithStringParam.
     */
    interface Overview extends Search, Item.WithStringParam, Item.Overview {}

    interface Detailed extends Search, Item.WithStringParam, Item.Detailed {}

}
