/*
 * Turns JSON item descriptions into typed item objects. Each builder enum names the class for one
 * variant. Helper reads the JSON "type" field and maps it to a class, preferring an extension
 * class found by name under this package, then a built-in builder. It then calls that class's
 * constructor reflectively with the source, parent id, JSON and, for detailed items, a location.
 * Extension lookups are cached per type in two static maps, misses included. Unknown overview
 * types fall back to the generic builder, while unknown detailed types raise RuntimeException.
 */
package fr.talrira.core.json.builders;

import android.location.Location;

import fr.talrira.core.NotNull;
import fr.talrira.core.types.Account;
import fr.talrira.core.types.Item;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implemented by per-type enums such as AudioBuilder and CouponBuilder, whose constants each name
 * the concrete item class for one variant.
 */
public interface Builder<T extends Item> {

    @NotNull
    Class<? extends T> getItemClass();

    class Helper {

        /**
         * Type name to extension class; a key mapped to null records that no such class exists, so
         * later calls for that type skip Class.forName.
         */
        private static Map<String, Class<? extends Item>> mOverviewExtensions = new HashMap<>(0);
        private static Map<String, Class<? extends Item>> mDetailedExtensions = new HashMap<>(0);

        /**
         * A missing "type" gives null, which selects the generic overview. The cast to Class<?
         * extends T> is unchecked, so a mismatch between T and the mapped class shows only where
         * the caller uses the result.
         */
        public static <T extends Item.Overview> T buildOverview(@NotNull String source, String parentId, @NotNull JSONObject json) {

            String type = json.optString("type", null);
            Class<? extends T> clazz = (Class<? extends T>) selectOverviewItemBuilder(type);

            return build(clazz, source, parentId, json);
        }

        public static <T extends Item.Detailed> T buildDetailed(@NotNull String source, String parentId, @NotNull JSONObject json, Location location) {

            String type = json.optString("type", null);
            Class<? extends T> clazz;
            // A "list" with a non-empty "search" field is built as a search item instead of a
            // listing.
            if ("list".equals(type) && json.optString("search", "").length() > 0) {
                clazz = (Class<? extends T>) selectDetailedItemBuilder("search");
            }
            else {
                clazz = (Class<? extends T>) selectDetailedItemBuilder(type);
            }
            T detailed = build(clazz, source, parentId, json, location);

            // A selector resolves to the item it selects
            if (detailed instanceof Item.Selector) {
                detailed = (T) ((Item.Selector) detailed).getSelection();
            }

            return detailed;
        }

        /**
         * Constructors are matched by exact parameter types and made accessible because item
         * constructors, as in AudioBuilder, are package-private. A missing signature, a throwing
         * constructor or any other reflection failure is rethrown wrapped in RuntimeException.
         */
        @NotNull
        private static <T extends Item> T build(@NotNull Class<? extends T> clazz, @NotNull String source, String parentId, @NotNull JSONObject json) {

            try {
                Constructor<? extends T> constructor = clazz.getDeclaredConstructor(String.class, String.class, JSONObject.class);
                constructor.setAccessible(true);
                return constructor.newInstance(source, parentId, json);
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Same as above with the four-argument signature ending in Location, used for detailed
         * items.
         */
        @NotNull
        private static <T extends Item> T build(@NotNull Class<? extends T> clazz, @NotNull String source, String parentId, @NotNull JSONObject json, Location location) {

            try {
                Constructor<? extends T> constructor = clazz.getDeclaredConstructor(String.class, String.class, JSONObject.class, Location.class);
                constructor.setAccessible(true);
                return constructor.newInstance(source, parentId, json, location);
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        private static Class<? extends Item> lookupOverviewExtension(@NotNull String type) {

            Class<? extends Item> result = null;

            // Tests the key set rather than calling get, because a cached miss is stored as null
            // and must still count as known.
            if (mOverviewExtensions.keySet().contains(type)) {

                result = mOverviewExtensions.get(type);
            }
            else {

                // Extension overviews live at fr.talrira.core.json.builders.<type>.Overview.
                String builderClassPath =  "fr.talrira.core.json.builders." + type + ".Overview";

                try {

                    Class<? extends Item> clazz = (Class<? extends Item>) Class.forName(builderClassPath);
                    mOverviewExtensions.put(type, clazz);
                    result = clazz;
                }
                catch (Exception e) {

                    mOverviewExtensions.put(type, null);
                }
            }

            return result;
        }

        private static Class<? extends Item> lookupDetailedExtension(@NotNull String type) {

            Class<? extends Item> result = null;

            if (mDetailedExtensions.keySet().contains(type)) {

                result = mDetailedExtensions.get(type);
            }
            else {

                // Detailed extensions are classes named Detailed nested in a class named Builder
                // in package <type>, hence the $ in the binary class name.
                String builderClassPath =  "fr.talrira.core.json.builders." + type + ".Builder$Detailed";

                try {

                    Class<? extends Item> clazz = (Class<? extends Item>) Class.forName(builderClassPath);
                    mDetailedExtensions.put(type, clazz);
                    result = clazz;
                }
                catch (Exception e) {

                    mDetailedExtensions.put(type, null);
                }
            }

            return result;
        }

        @NotNull
        private static Class<? extends Item> selectOverviewItemBuilder(String type) {

            Class<? extends Item> clazz;

            if (type != null) {

                if ("home".equals(type)) {

                    clazz = lookupOverviewExtension(type);
                    if (clazz == null) {

                        clazz = HomeBuilder.OVERVIEW.getItemClass();
                    }

                } else if ("list".equals(type) || "list_highlighted".equals(type)) {

                    clazz = lookupOverviewExtension("listing");
                    if (clazz == null) {

                        clazz = ListingBuilder.OVERVIEW.getItemClass();
                    }

                } else if ("search".equals(type)) {

                    clazz = lookupOverviewExtension(type);
                    if (clazz == null) {

                        clazz = SearchBuilder.OVERVIEW.getItemClass();
                    }

                } else if ("web".equals(type) || "webcam".equals(type)) {

                    clazz = lookupOverviewExtension(type);
                    if (clazz == null) {

                        clazz = WebBuilder.OVERVIEW.getItemClass();
                    }

                } else if ("sheet".equals(type) || "linked_sheet".equals(type)) {

                    clazz = lookupOverviewExtension(type);
                    if (clazz == null) {

                        clazz = SheetBuilder.OVERVIEW.getItemClass();
                    }

                } else if ("route".equals(type)) {

                    clazz = lookupOverviewExtension(type);
                    if (clazz == null) {

                        clazz = RouteBuilder.OVERVIEW.getItemClass();
                    }

                } else if ("sheet_with_coupon".equals(type)) {

                    clazz = lookupOverviewExtension("coupon");
                    if (clazz == null) {

                        clazz = CouponBuilder.OVERVIEW.getItemClass();
                    }

                } else if ("picture".equals(type)) {

                    clazz = lookupOverviewExtension(type);
                    if (clazz == null) {

                        clazz = PictureBuilder.OVERVIEW.getItemClass();
                    }

                } else if ("pdf".equals(type)) {

                    clazz = lookupOverviewExtension(type);
                    if (clazz == null) {

                        clazz = PdfBuilder.OVERVIEW.getItemClass();
                    }

                } else if ("postcard".equals(type)) {

                    clazz = lookupOverviewExtension(type);
                    if (clazz == null) {

                        clazz = PostcardBuilder.OVERVIEW.getItemClass();
                    }

                } else if ("alerts".equals(type)) {

                    clazz = lookupOverviewExtension(type);
                    if (clazz == null) {

                        clazz = Account.AlertsOverview.class;
                    }

                } else if ("people".equals(type)) {

                    clazz = lookupOverviewExtension(type);
                    if (clazz == null) {

                        clazz = Account.PeopleOverview.class;
                    }

                } else {

                    // For types not listed above, settings has its own default; any other type is
                    // loaded directly by class name without the cache, and anything still
                    // unresolved becomes generic.
                    clazz = null;

                    if ("settings".equals(type)) {

                        clazz = lookupOverviewExtension(type);
                        if (clazz == null) {

                            clazz = SettingsBuilder.OVERVIEW.getItemClass();
                        }
                    }
                    else {

                        String builderClassPath =  "fr.talrira.core.json.builders." + type + ".Overview";

                        try {

                            clazz = (Class<? extends Item>) Class.forName(builderClassPath);
                        }
                        catch (Exception e) {

                            // Unknown type, falls back to the generic builder
                        }
                    }

                    if (clazz == null) {

                        clazz = GenericBuilder.OVERVIEW.getItemClass();
                    }
                }
            }
            else {

                clazz = GenericBuilder.OVERVIEW.getItemClass();
            }

            return clazz;
        }

        @NotNull
        private static Class<? extends Item> selectDetailedItemBuilder(String type) {

            Class<? extends Item> clazz;

            if (type != null) {

                if ("sidebar".equals(type)) {

                    clazz = lookupDetailedExtension("sidemenu");
                    if (clazz == null) {

                        clazz = SideMenuBuilder.DETAILED.getItemClass();
                    }

                } else if ("home".equals(type)) {

                    clazz = lookupDetailedExtension(type);
                    if (clazz == null) {

                        clazz = HomeBuilder.DETAILED.getItemClass();
                    }

                } else if ("aroundme".equals(type)) {

                    clazz = lookupDetailedExtension("aroundme");
                    if (clazz == null) {

                        clazz = ListingBuilder.DETAILED.getItemClass();
                    }

                } else if ("list".equals(type) || "closable_list".equals(type)) {

                    clazz = lookupDetailedExtension("listing");
                    if (clazz == null) {

                        clazz = ListingBuilder.DETAILED.getItemClass();
                    }

                } else if ("search".equals(type)) {

                    clazz = lookupDetailedExtension("search");
                    if (clazz == null) {

                        clazz = SearchBuilder.DETAILED.getItemClass();
                    }

                } else if ("web".equals(type)) {

                    clazz = lookupDetailedExtension(type);
                    if (clazz == null) {

                        clazz = WebBuilder.DETAILED.getItemClass();
                    }

                } else if ("sheet".equals(type) || "sheet_with_coupon".equals(type)) {

                    clazz = lookupDetailedExtension("sheet");
                    if (clazz == null) {

                        clazz = SheetBuilder.DETAILED.getItemClass();
                    }

                } else if ("route".equals(type)) {

                    clazz = lookupDetailedExtension(type);
                    if (clazz == null) {

                        clazz = RouteBuilder.DETAILED.getItemClass();
                    }

                } else if ("pictures".equals(type)) {

                    clazz = lookupDetailedExtension(type);
                    if (clazz == null) {

                        clazz = PicturesBuilder.DETAILED.getItemClass();
                    }

                } else if ("message".equals(type)) {

                    clazz = lookupDetailedExtension(type);
                    if (clazz == null) {

                        clazz = MessageBuilder.DETAILED.getItemClass();
                    }

                } else if ("audio".equals(type)) {

                    clazz = lookupDetailedExtension(type);
                    if (clazz == null) {

                        clazz = AudioBuilder.DETAILED.getItemClass();
                    }

                } else if ("video".equals(type)) {

                    clazz = lookupDetailedExtension(type);
                    if (clazz == null) {

                        clazz = VideoBuilder.DETAILED.getItemClass();
                    }

                } else if ("quiz".equals(type)) {

                    clazz = lookupDetailedExtension(type);
                    if (clazz == null) {

                        clazz = QuizBuilder.DETAILED.getItemClass();
                    }

                } else if ("settings".equals(type)) {

                    clazz = lookupDetailedExtension(type);
                    if (clazz == null) {

                        clazz = SettingsBuilder.DETAILED.getItemClass();
                    }

                } else {

                    // Unlisted types load the class by name on each call without using the
                    // detailed cache.
                    String builderClassPath = "fr.talrira.core.json.builders." + type + ".Builder$Detailed";

                    try {
                        clazz = (Class<? extends Item>) Class.forName(builderClassPath);
                    } catch (Exception e) {

                        throw new RuntimeException("Unknown item type: \"" + type + "\".");
                    }
                }
            }
            else {

                throw new RuntimeException("Unknown item type: \"" + type + "\".");
            }

            return clazz;
        }
    }
}
