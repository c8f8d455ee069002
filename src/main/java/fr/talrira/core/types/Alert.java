/*
 * Declares an alert item, with a category enum keyed by strings and accessors for author, avatar,
 * category, key, message and time, plus detailed and overview variants.
 */
package fr.talrira.core.types;

import fr.talrira.core.NotNull;

public interface Alert extends Item {
    enum Category
    {
        SAFETY("safety"),
        SIGNAGE("signage"),
        POSITIONING("positioning"),
        /**
         * The key differs from the constant name, so fromKey("maintenance") returns null.
         */
        MAINTENANCE("roadwork");

        private final String mKey;

        Category(@NotNull String key)
        {
            mKey = key;
        }

        @NotNull
        public String getKey()
        {
            return mKey;
        }

        // Returns null when no category has the given key.
        public static Category fromKey(@NotNull String key)
        {
            // Calls equals on the argument, so a null key throws NullPointerException.
            for (Category category : values())
                if (key.equals(category.getKey()))
                    return category;

            return null;
        }

    }

    /**
     * Extends Picture and Item.Detailed but not Alert, so it lacks the accessors below.
     */
    interface Detailed extends Picture, Item.Detailed {
    }

    interface Overview extends Alert, Item.Overview {
    }

    @NotNull String getUsername();
    @NotNull String getAuthorAvatarUrl();
    @NotNull Category getCaterory();
    @NotNull String getKey();
    @NotNull String getMessage();
    long getTime();
}
