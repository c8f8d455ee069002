/*
 * Shows a person entry. After the base binding fills the title, subtitle, location and image, it
 * adds chat controls, an unread count, an activity badge and an expert label. It then colours the
 * person container according to blacklisting, expert status and whether the entry is the current
 * user. inflate also tints the expert label with the main colour of the app's source. The subtitle
 * is the social status text, and the location line reports either the user's own sharing choice or
 * the distance to someone who shares a location.
 */
package fr.talrira.ui.views.adapterviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import fr.talrira.core.App;
import fr.talrira.core.NotNull;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Person;
import fr.talrira.ui.R;
import fr.talrira.ui.views.helpers.MapView;
import fr.talrira.ui.widgets.RequestFixedWidthImageView;

@SuppressLint("ViewConstructor")
public class PersonAdapterView extends ItemAdapterView<Person.Overview> {

    public PersonAdapterView(@NotNull Context context, boolean grid, boolean fixedRowHeight) {
        super(context, grid, fixedRowHeight);
    }

    @Override
    public PersonAdapterView inflate() {
        // The expert label's background is recoloured whether it is a gradient or a plain colour
        // drawable; any other background type keeps its layout colour. Both layouts must contain
        // the label, since it is used without a null check.
        inflate(getContext(), mGrid ? R.layout.listing_grid_person : R.layout.listing_list_person, this);
        int color = App.Colors.MAIN.getColor(App.get().getSource());

        View pro = findViewById(R.id.expert_label);
        if (pro.getBackground() instanceof GradientDrawable) {
            GradientDrawable proDrawable = (GradientDrawable) pro.getBackground();
            if (proDrawable != null) proDrawable.setColor(color);
        } else if (pro.getBackground() instanceof ColorDrawable) {
            ColorDrawable proDrawable = (ColorDrawable) pro.getBackground();
            if (proDrawable != null) proDrawable.setColor(color);
        }
        return this;
    }

    @Override
    protected String getSubtitle(@NotNull Person.Overview item) {
        // Null and empty statuses both become an empty string, so this never returns null and the
        // base binding always keeps the subtitle visible.
        String status = item.getSocialStatus().getStatus();
        if (status == null) {
            status = "";
        } else if (status.isEmpty()) {
            status = "";
        }
        return status;
    }

    @Override
    @NotNull
    protected Item.LabelRating[] getLabelRatings(@NotNull Person.Overview item) {
        return new Item.LabelRating[0];
    }

    @Override
    protected void doLink(@NotNull Person.Overview item, int position, boolean pager, boolean fixedRowHeight) {
        // The base binding runs first, so the container colours set below apply on top of the row
        // background the base chose.
        super.doLink(item, position, pager, fixedRowHeight);

        final View containerPerson = findViewById(R.id.container_person);
        final View pro = findViewById(R.id.expert_label);
        pro.setVisibility(item.getSocialStatus().isProAdvisor() ? View.VISIBLE : View.GONE);
        final View prefIcon = findViewById(R.id.prefs_icon);
        final ImageView chat = (ImageView) findViewById(R.id.chat);
        assert chat != null;
        final View chatLock = findViewById(R.id.chat_lock);
        assert chatLock != null;
        final TextView chatUnreadCount = (TextView) findViewById(R.id.chat_unread_count);
        assert chatUnreadCount != null;
        final ImageView activityIndicator = (ImageView) findViewById(R.id.activity_indicator);
        assert activityIndicator != null;

        activityIndicator.setVisibility(View.VISIBLE);
        final String source = App.get().getSource();
        // For the current user the chat controls are hidden and the preferences icon shows; the
        // badge is green or grey depending on visibility to others.
        if (item.isSelf()) {
            chat.setVisibility(View.GONE);
            chatLock.setVisibility(View.GONE);
            chatUnreadCount.setVisibility(View.GONE);

            prefIcon.setVisibility(View.VISIBLE);
            final boolean visibleToOthers = item.getSocialStatus().isVisibleToOthers();
            activityIndicator.setImageResource(visibleToOthers ? R.drawable.activity_green_badge : R.drawable.activity_gray_badge);
            if (pager) {
                containerPerson.setBackgroundResource(R.color.block_profile_chat);
            } else {
                containerPerson.setBackgroundColor(App.Colors.ALTERNATE.getColor(source));
            }
        } else {
            chat.setVisibility(View.VISIBLE);
            final boolean blackListed = item.isBlacklisted();
            chatLock.setVisibility(blackListed ? View.VISIBLE : View.GONE);
            final int unreadCount = item.getUnreadCount();
            // Blacklisted people never show an unread count, and counts above 99 are capped, so
            // 150 shows 99+.
            if (blackListed || unreadCount <= 0) {
                chatUnreadCount.setVisibility(View.GONE);
            } else {
                chatUnreadCount.setText(unreadCount > 99 ? "99+" : String.valueOf(unreadCount));
                chatUnreadCount.setVisibility(View.VISIBLE);
            }
            prefIcon.setVisibility(View.GONE);
            final long diff = System.currentTimeMillis() - item.getLastActivityTime();
            // Three days is 259200000 ms. Activity within the last hour gives green, within three
            // days orange, and older activity or blacklisting gives grey.
            if (!blackListed && diff <= 3 * 24 * 60 * 60 * 1000) {
                activityIndicator.setImageResource(diff > 60 * 60 * 1000 ? R.drawable.activity_orange_badge : R.drawable.activity_green_badge);
            } else {
                activityIndicator.setImageResource(R.drawable.activity_gray_badge);
            }
        }

        // Order matters: blacklisting wins over expert status, and a current user who is neither
        // keeps the background set in the self branch above.
        if (item.isBlacklisted()) {
            containerPerson.setBackgroundColor(0xffd9d9d9);
        } else if (item.getSocialStatus().isProAdvisor()) {
            int color = App.Colors.MAIN.getColor(App.get().getSource());
            // The main colour at alpha 15 out of 255 is passed to convertArgbWhiteToRgb to get the
            // expert background.
            int resultColor = MapView.Helper.INSTANCE.convertArgbWhiteToRgb(Color.argb(15, Color.red(color), Color.green(color), Color.blue(color)));
            containerPerson.setBackgroundColor(resultColor);
        } else if (!item.isSelf()) {
            containerPerson.setBackgroundResource(android.R.color.white);
        }
    }

    @Override
    protected String getLocation(@NotNull Person.Overview item, @NotNull Resources resources, @NotNull TextView locationView) {
        final boolean shareLocation = item.getSocialStatus().isShareLocation();
        // The current user always gets a sharing-status text. Others need location sharing on and
        // coordinates that are not both zero, otherwise null hides the line; even when they
        // qualify, the base method still returns null if no current location is known.
        return item.isSelf() || (shareLocation && (item.getLatitude() != 0 || item.getLongitude() != 0))
                ? (item.isSelf()
                ? resources.getString(shareLocation ? R.string.i_share_my_location : R.string.i_dont_share_my_location)
                : super.getLocation(item, resources, locationView))
                : null;
    }

    @Override
    protected void loadDefaultImage(@NotNull RequestFixedWidthImageView image) {
        // Uses a local account drawable instead of the shared default URL.
        image.setImageResource(R.drawable.ic_account);
    }
}
