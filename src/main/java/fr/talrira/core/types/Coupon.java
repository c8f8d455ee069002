/*
 * Coupon types: an item with a detailed view, whose overview adds its offer.
 */
package fr.talrira.core.types;

import fr.talrira.core.NotNull;

public interface Coupon extends Item, WithDetailedView
{
    public interface Overview extends Coupon, Item.Overview
    {
        public @NotNull String getOffer();
    }
}
