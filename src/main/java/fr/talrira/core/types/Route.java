/*
 * Defines the contract for a suggested walk and the pieces it is built from: transport options
 * with a difficulty, tracks, sections, points of interest, stages and observation points.
 * POIOverview wraps a single point of interest so it can be listed as an Item.Overview. It also
 * turns that point into a flat Android Bundle and back. Rebuilding it creates anonymous
 * PointOfInterest or Stage objects from the stored values. Its route is not stored. It is read
 * from the shared Selection.MANAGER each time it is asked for, so the answer depends on whatever
 * selection is current.
 */
package fr.talrira.core.types;

import android.os.Bundle;

import fr.talrira.core.Bundleable;
import fr.talrira.core.Locations;
import fr.talrira.core.NotNull;
import fr.talrira.core.Selection;

/**
 * Item representing a suggested walk.
 */
public interface Route extends Item, WithDetailedView {
    float getLength();
    @NotNull String getCatchphrase();
    Transportation[] getTransportations();

    enum Difficulty {
        EASY, MEDIUM, HARD;
        /**
         * The match is exact and case-sensitive, so "medium" gives MEDIUM while "MEDIUM", "Easy",
         * an unknown code or null all give null; callers must handle a null result. This differs
         * from the enum-name lookup used when rebuilding from a Bundle.
         */
        public static Difficulty parse(String code) {
            Difficulty difficulty = null;

            if(code != null) {
                if ("easy".equals(code)) {
                    difficulty = EASY;
                } else if ("medium".equals(code)) {
                    difficulty = MEDIUM;
                } else if ("hard".equals(code)) {
                    difficulty = HARD;
                }
            }

            return difficulty;
        }
    };

    interface Transportation {
        int getDuration();
        @NotNull String getImageUrl();
        @NotNull Difficulty getDifficulty();
    }

    interface Overview extends Route, Item.Overview {}

    /**
     * simplify turns the detailed form back into the lighter Route.Overview, so a route can be
     * listed again after its full data has been loaded.
     */
    interface Detailed extends Route, Item.Simplifiable {
        int getRatingCount();
        int getRating();
        String getLongDescription();
        @NotNull Route.Overview simplify();
        @NotNull Route.Track[] getTracks();
        int getTotalQuizQuestionCount();
        int getTotalQuizQuestionPoints();
    }

    interface Track {
        @NotNull int getColor();
        @NotNull Locations.Coordinates[] getCoordinates();
        @NotNull ObservationPoint[] getObservationPoints();
        @NotNull PointOfInterest[] getPointsOfInterest();

        @NotNull Route.Section section(@NotNull String sectionName,
                                                 @NotNull Route.Detailed parentRoute,
                                                 @NotNull String source,
                                                 @NotNull String parentPath);
    }

    /**
     * A section is itself a detailed route and also a selector end point, so it can be shown like
     * a full route while still giving access to the route it belongs to.
     */
    interface Section extends Detailed, Item.SelectorEndPoint {
        @NotNull Route.Detailed getParentRoute();
    }

    interface PointOfInterest {
        @NotNull String getId();
        @NotNull String getName();
        float getLatitude();
        float getLongitude();
        @NotNull Item[] getItems();
        int getTriggerDistance();

        /**
         * Turns one point of interest into a list item. Nearly every Item property is a fixed
         * default, and only the name, coordinates and ids come from the wrapped point.
         */
        class POIOverview implements PointOfInterestItem {
            private final String mSource;
            private final String mId;
            /**
             * Stored and bundled as given, and may be null.
             */
            private final String mParentId;
            public final PointOfInterest poi;
            /**
             * Decides which current selection getRoute reads: the route section or the whole
             * route.
             */
            private final boolean mIsSection;

            /**
             * All values are kept as references, so later changes inside poi show through the
             * getters and through any Bundle made afterwards.
             */
            public POIOverview(@NotNull String source, @NotNull String id, String parentId, @NotNull PointOfInterest poi, boolean isSection) {
                this.poi = poi;
                mSource = source;
                mId = id;
                mParentId = parentId;
                mIsSection = isSection;
            }

            /**
             * The following overrides return fixed values for every wrapped point: no image, no
             * menu display, always available offline, zero ratings and times, no deals, no
             * location name and no sticker.
             */
            @Override
            public String getImageUrl() {
                return null;
            }

            @Override
            public boolean canDisplayAsMenu() {
                return false;
            }

            @Override
            public boolean isAvailableOffline() {
                return true;
            }

            @Override
            public int getRatingCount() {
                return 0;
            }

            @Override
            public int getRating() {
                return 0;
            }

            @Override
            @NotNull
            public Item.LabelRating[] getLabelRatings() {
                return new LabelRating[0];
            }

            @Override
            public boolean hasDeals() {
                return false;
            }

            @Override
            public String getLocationName() {
                return null;
            }

            @Override
            public float getLatitude() {
                return poi.getLatitude();
            }

            @Override
            public float getLongitude() {
                return poi.getLongitude();
            }

            @Override
            public long getStartTime() {
                return 0;
            }

            @Override
            public long getEndTime() {
                return 0;
            }

            @Override
            public int getStickerImageResourceId() {
                return 0;
            }

            @Override
            @NotNull
            public String getType() {
                return "poi";
            }

            @Override
            @NotNull
            public String getName() {
                return poi.getName();
            }

            @Override
            @NotNull
            public String getFullId() {
                // Joins the stored id and the point's own id with a slash, for example id "r1" and
                // point id "p7" give "r1/p7". Only mId goes into the Bundle under FULLID, so a
                // rebuilt overview forms the same full id again.
                return mId + "/" + poi.getId();
            }

            @Override
            @NotNull
            public String getSource() {
                return mSource;
            }

            @Override
            public Route.Detailed getRoute() {
                // Reads the shared selection when called instead of a stored route. The result
                // therefore follows later selection changes and can differ from the route that was
                // active when this overview was created or bundled.
                return mIsSection ? Selection.MANAGER.getRouteSection() : Selection.MANAGER.getRoute();
            }

            @Override
            public String getParentId() {
                return mParentId;
            }

            @Override
            @NotNull
            public PointOfInterest getPointOfInterest() {
                return poi;
            }

            @Override
            @NotNull
            public Bundle toBundle() {
                // Stores every field under a fixed flat key, together with the class name under
                // CLASSNAME. fromBundle reads the same keys, so the key names on both sides must
                // stay in step.
                Bundle bundle  = new Bundle();
                bundle.putString("CLASSNAME", POIOverview.class.getName());
                bundle.putString("SOURCE", mSource);
                bundle.putString("FULLID", mId);
                bundle.putString("PARENTID", mParentId);
                bundle.putBoolean("IS_SECTION", mIsSection);

                bundle.putString("POI_ID", poi.getId());
                bundle.putString("POI_NAME", poi.getName());
                bundle.putFloat("POI_LAT", poi.getLatitude());
                bundle.putFloat("POI_LNG", poi.getLongitude());

                // When the point is not a Stage, these keys get fallback values: a null label,
                // coordinate index -1, zeros and false. fromBundle uses the null label to decide
                // to rebuild a plain point of interest.
                bundle.putString("STAGE_LABEL", (poi instanceof Stage) ? ((Stage) poi).getLabel() : null);
                bundle.putInt("STAGE_COORDINDEX", (poi instanceof Stage) ? ((Stage) poi).getCoordinateIndex() : -1);
                bundle.putInt("STAGE_LENGTH", (poi instanceof Stage) ? ((Stage) poi).getLength() : 0);
                bundle.putInt("STAGE_ASCENT", (poi instanceof Stage) ? ((Stage) poi).getAscent() : 0);
                bundle.putInt("STAGE_DESCENT", (poi instanceof Stage) ? ((Stage) poi).getDescent() : 0);
                bundle.putBoolean("STAGE_SPECIAL", (poi instanceof Stage) && ((Stage) poi).isSpecial());

                // Each item is nested as a child Bundle under a 1-based key, after the count is
                // written. For example, two items give POI_ITEM_1 and POI_ITEM_2 with
                // POI_ITEM_COUNT set to 2. An item whose own toBundle throws makes this whole call
                // throw.
                Item[] poiItems = poi.getItems();
                bundle.putInt("POI_ITEM_COUNT", poiItems.length);
                for(int i = 0; i < poiItems.length; ++i) {
                    Item item = poiItems[i];
                    bundle.putBundle("POI_ITEM_" + (i + 1), item.toBundle());
                }

                // Only a Stage has transport options; any other point gets an empty array, so the
                // count is 0 and the loop is skipped.
                Transportation[] transportations = poi instanceof Stage ? ((Stage) poi).getTransportations() : new Transportation[0];
                bundle.putInt("STAGE_TRANSPORTATION_COUNT", transportations.length);
                for(int i = 0; i < transportations.length; ++i) {
                    Transportation transportation = transportations[i];
                    bundle.putInt("STAGE_TRANSPORTATION_" + (i + 1) + "_DURATION", transportation.getDuration());
                    bundle.putString("STAGE_TRANSPORTATION_" + (i + 1) + "_IMG", transportation.getImageUrl());
                    // Stores the enum constant name, such as "HARD", which fromBundle reads back
                    // with valueOf. It depends on getDifficulty being non-null, as the annotation
                    // states.
                    bundle.putString("STAGE_TRANSPORTATION_" + (i + 1) + "_DIFFICULTY", transportation.getDifficulty().name());
                }

                return bundle;
            }

            @NotNull
            public static POIOverview fromBundle(@NotNull Bundle bundle) {
                String source = bundle.getString("SOURCE");
                String id = bundle.getString("FULLID");
                String parentId = bundle.getString("PARENTID");
                String poiName = bundle.getString("POI_NAME");
                String poiId = bundle.getString("POI_ID");
                boolean isSection = bundle.getBoolean("IS_SECTION");
                final float lat = bundle.getFloat("POI_LAT");
                final float lng = bundle.getFloat("POI_LNG");

                final String label = bundle.getString("STAGE_LABEL", null);
                final int coordIndex = bundle.getInt("STAGE_COORDINDEX", -1);
                final int length = bundle.getInt("STAGE_LENGTH", 0);
                final int ascent = bundle.getInt("STAGE_ASCENT", 0);
                final int descent = bundle.getInt("STAGE_DESCENT", 0);
                final boolean special = bundle.getBoolean("STAGE_SPECIAL", false);

                // A missing count reads as 0. Each child Bundle is rebuilt through
                // Bundleable.Extractor and cast to Item, so a child that rebuilds into a non-Item
                // type throws ClassCastException.
                int itemCount = bundle.getInt("POI_ITEM_COUNT");
                final Item[] items = new Item[itemCount];
                for(int i = 0; i < itemCount; ++i) {
                    items[i] = (Item) Bundleable.Extractor.fromBundle(bundle.getBundle("POI_ITEM_" + (i + 1)));
                }

                int transportationCount = bundle.getInt("STAGE_TRANSPORTATION_COUNT");
                final Transportation[] transportations = new Transportation[transportationCount];
                for(int i = 0; i < transportationCount; ++i) {
                    final int duration = bundle.getInt("STAGE_TRANSPORTATION_" + (i + 1) + "_DURATION", 0);
                    final String url = bundle.getString("STAGE_TRANSPORTATION_" + (i + 1) + "_IMG");
                    final String strDifficulty = bundle.getString("STAGE_TRANSPORTATION_" + (i + 1) + "_DIFFICULTY");
                    // valueOf expects the exact constant name written by toBundle. A null string
                    // keeps the difficulty null, and any other unknown name throws
                    // IllegalArgumentException.
                    final Difficulty difficulty = strDifficulty == null ? null : Difficulty.valueOf(strDifficulty);

                    // Each anonymous Transportation captures its own final locals, so every
                    // element keeps the values read in its own loop pass.
                    transportations[i] = new Transportation() {
                        @Override
                        public Difficulty getDifficulty() {
                            return difficulty;
                        }

                        @Override
                        public int getDuration() {
                            return duration;
                        }

                        @Override
                        public String getImageUrl() {
                            return url;
                        }
                    };
                }

                // These final copies are what the anonymous PointOfInterest and Stage below
                // capture.
                final String poiFName = poiName;
                final String poiFId = poiId;
                // A null label selects a plain point of interest; any other label selects a Stage.
                // A Stage whose label was null when bundled therefore comes back as a plain point
                // without its stage data.
                return label == null ?
                        new POIOverview(source, id, parentId, new PointOfInterest() {
                            @NotNull
                            @Override
                            public String getId() {
                                return poiFId;
                            }

                            @NotNull
                            @Override
                            public String getName() {
                                return poiFName;
                            }

                            @Override
                            public float getLatitude() {
                                return lat;
                            }

                            @Override
                            public float getLongitude() {
                                return lng;
                            }

                            @NotNull
                            @Override
                            public Item[] getItems() {
                                return items;
                            }

                            @Override
                            public int getTriggerDistance() {
                                // The trigger distance is not written to the Bundle, so every
                                // rebuilt point reports this fixed 30 whatever the original point
                                // returned.
                                return 30;
                            }
                        }, isSection) :
                        new POIOverview(source, id, parentId, new Stage() {
                            @Override
                            @NotNull
                            public String getId() {
                                return poiFId;
                            }

                            @NotNull
                            @Override
                            public String getName() {
                                return poiFName;
                            }

                            @Override
                            public float getLatitude() {
                                return lat;
                            }

                            @Override
                            public float getLongitude() {
                                return lng;
                            }

                            @NotNull
                            @Override
                            public Item[] getItems() {
                                return items;
                            }

                            @Override
                            public int getCoordinateIndex() {
                                return coordIndex;
                            }

                            @Override
                            public int getLength() {
                                return length;
                            }

                            @NotNull
                            @Override
                            public Transportation[] getTransportations() {
                                return transportations;
                            }

                            @Override
                            public int getAscent() {
                                return ascent;
                            }

                            @Override
                            public int getDescent() {
                                return descent;
                            }

                            @NotNull
                            @Override
                            public String getLabel() {
                                return label;
                            }

                            @Override
                            public boolean isSpecial() {
                                return special;
                            }

                            @Override
                            public int getTriggerDistance() {
                                return 30;
                            }
                        }, isSection);
            }
        }
    }

    /**
     * A point of interest that also carries stage data: a coordinate index, length, ascent,
     * descent, a label, a special flag and its own transport options. All of these are copied into
     * the Bundle by POIOverview.
     */
    interface Stage extends PointOfInterest {
        int getCoordinateIndex();
        int getLength();
        @NotNull Transportation[] getTransportations();
        int getAscent();
        int getDescent();
        @NotNull String getLabel();
        boolean isSpecial();
    }

    /**
     * A list item that gives access to the point of interest it wraps and to the detailed route it
     * is shown under.
     */
    interface PointOfInterestItem extends Item.Overview {
        @NotNull PointOfInterest getPointOfInterest();
        Route.Detailed getRoute();
    }

    interface ObservationPoint {
        @NotNull String getId();
        float getLatitude();
        float getLongitude();
        @NotNull PointOfInterest[] getPointsOfInterest();
    }
}
