/*
 * Describes a place item, mostly a place to visit, in two forms. The overview form carries a
 * category, a description and a sticker image. The detailed form adds contact data, prices,
 * pictures, media, services, accessibility, payments and opening hours. The detailed form can be
 * turned back into the overview with simplify. Opening hours come in three separate shapes, and
 * the contract does not say which of them a given sheet fills, so consumers may have to check each
 * one.
 */
package fr.talrira.core.types;

import fr.talrira.core.Locales;
import fr.talrira.core.NotNull;

import java.util.Map;

/**
 * Item describing mainly a place to visit.
 */
public interface Sheet extends Item, WithDetailedView {

    enum Category {
        /**
         * NONE gives a category value for sheets that fit none of the other kinds.
         */
        ACTIVITY, EVENT, DINING, ACCOMMODATION, SERVICES, NONE
    }

    enum SocialMedia {
        FACEBOOK, TWITTER, GOOGLE_PLUS, INSTAGRAM, PINTEREST, TRIP_ADVISOR
    }

    interface Overview extends Sheet, Item.Overview {
        @NotNull Category getCategory();
        String getDescription();
        String getStickerUrl();
    }

    interface Detailed extends Sheet, Item.Simplifiable {
        int getRatingCount();
        int getRating();
        @NotNull Item.LabelRating[] getLabelRatings();
        @NotNull Price[] getPrices();
        String getPhoneNumber();
        String getWebsiteUrl();
        String getEmailAddress();
        String getAddress();
        String getBookingUrl();
        @NotNull Locales.Languages[] getSpokenLanguages();
        @NotNull Accessibility[] getAccessibilities();
        @NotNull Picture[] getPictures();
        String getSubtitle();
        @NotNull Service[] getServices();
        /**
         * Links are keyed by SocialMedia, so a sheet holds at most one link for each network.
         */
        @NotNull Map<SocialMedia, String> getSocialMediaLinks();
        @NotNull String[] getAudioUrls();
        @NotNull Video[] getVideos();
        @NotNull Sheet.Overview simplify();
        @NotNull Logo[] getLogos();
        boolean canLinkToMuseums();
        String getAvailabilityCalendarUrl();
        @NotNull AcceptedPayment[] getAcceptedPayments();
        String getShareUrl();
        BusinessHours[] getBusinessHours();
        BusinessHours70[] getBusinessHours70();
        BusinessHours2[] getBusinessHours2();
        long getStartTime();
        long getEndTime();
        float getLatitude();
        float getLongitude();
        String getDescription();
    }

    interface Picture {
        @NotNull String getUrl();
        String getCopyright();
        String getAuthor();
    }

    interface Accessibility {
        @NotNull String getCategory();
        String getValue();
    }

    interface Service {
        @NotNull String getCategory();
        @NotNull String[] getValues();
    }

    interface Price {
        @NotNull String getDescription();
        @NotNull String getValue();
    }

    interface Logo {
        @NotNull String getImageUrl();
    }

    /**
     * One labelled time range with a description and start and end times.
     */
    interface BusinessHours {
        String getLabel();
        String getDescription();
        long getStartTime();
        long getEndTime();
    }

    /**
     * Weekly hours given as plain strings for each weekday, plus an everyday list and a free text,
     * all bounded by start and end times.
     */
    interface BusinessHours70 {
        long getEndTime();
        String[] getMondayPeriods();
        String[] getTuesdayPeriods();
        String[] getWednesdayPeriods();
        String[] getThursdayPeriods();
        String[] getFridayPeriods();
        String[] getSaturdayPeriods();
        String[] getSundayPeriods();
        String[] getEverydayPeriods();
        long getStartTime();
        String getText();
    }

    /**
     * Like BusinessHours70, except each period is a structured start and end pair instead of a
     * single string.
     */
    interface BusinessHours2 {
        long getEndTime();
        Period[] getMondayPeriods();
        Period[] getTuesdayPeriods();
        Period[] getWednesdayPeriods();
        Period[] getThursdayPeriods();
        Period[] getFridayPeriods();
        Period[] getSaturdayPeriods();
        Period[] getSundayPeriods();
        Period[] getEverydayPeriods();
        long getStartTime();
        interface Period {
            @NotNull String getStart();
            @NotNull String getEnd();
        }
        String getText();
    }

    interface  AcceptedPayment {
        @NotNull String getName();
    }

    /**
     * A video with a URL and a name. Its origin is limited to the three services listed, and it
     * can carry an id from that origin.
     */
    interface Video {
        @NotNull String getUrl();
        String getOriginId();
        enum Origin {
            YOUTUBE, VIMEO, DAILYMOTION
        }
        Origin getOrigin();
        @NotNull String getName();
    }
}
