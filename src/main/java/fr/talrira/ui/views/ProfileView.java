/*
 * Builds the account profile screen inside a scroll view: it inflates one layout, fills it from
 * the current user and social status, and wires up editing of the names, the avatar, the status
 * and two switches. Edits leave through manager calls or as status change events on Events.MAIN;
 * switch and free-text changes are debounced on one main-thread handler. While attached, the view
 * listens on the bus: user and status events re-run updateView on the inflated child, and a
 * picture event uploads the avatar. The disableUnregister flag keeps the view registered while the
 * picture picker is in front, so that activity's result event still arrives here.
 */
package fr.talrira.ui.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.NotNull;
import fr.talrira.core.types.Account;
import fr.talrira.core.types.People;
import fr.talrira.core.types.Profile;
import fr.talrira.core.types.SocialStatus;
import fr.talrira.ui.R;
import fr.talrira.ui.activities.SelectPictureActivity;
import fr.talrira.ui.fragments.DeleteAvatarFragment;
import fr.talrira.ui.fragments.ItemFragment;
import fr.talrira.ui.widgets.AttachDetachScrollView;
import fr.talrira.ui.widgets.RequestFixedWidthImageView;

/**
 * The lint check expects the standard View constructors, but the only constructor here also needs
 * a profile and an owning fragment.
 */
@SuppressLint("ViewConstructor")
public class ProfileView extends AttachDetachScrollView {

    /**
     * Pending debounced post shared by both switch listeners; each click cancels it and schedules
     * a new one, so toggles less than 500 ms apart yield a single event.
     */
    private Runnable updateSwitchsRunnable;
    /**
     * Pending debounced post for the free-text status; each keystroke replaces it, so only the
     * text after a 2000 ms pause is sent.
     */
    private Runnable updateTextRunnable;
    /**
     * Main-looper handler used for every debounced post, so the events are built and posted on the
     * UI thread.
     */
    private final Handler updateHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept across updateView calls so that the previous watcher can be removed before a new one is
     * added; otherwise each refresh would stack another watcher and post the same edit several
     * times.
     */
    private TextWatcher statusWatcher;
    /**
     * Set just before the picture picker starts, so the detach that leaving causes keeps the bus
     * registration; cleared once the picture event has been handled.
     */
    private boolean disableUnregister = false;

    public ProfileView(@NotNull final Context context, @NotNull Profile.Detailed profile, @NotNull final ItemFragment<Profile.Detailed> fragment) {
        super(context);
        setOverScrollMode(OVER_SCROLL_NEVER);
        setFillViewport(true);
        setSaveEnabled(true);
        setId(R.id.profile);

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with attachToRoot false so it can be filled before being added as the single
        // child at the end; the event handlers later reach it again through getChildAt(0).
        ViewGroup container = (ViewGroup) inflater.inflate(R.layout.profile, this, false);
        assert container != null;
        Account.Connection.MANAGER.check();
        // Either argument may be null; updateView shows empty fields and switched-off states in
        // that case.
        updateView(Account.Connection.MANAGER.getUser(), SocialStatus.Data.MANAGER.get(), container);

        final TextView firstname = (TextView) container.findViewById(R.id.account_firstname);
        assert firstname != null;
        final TextView lastname = (TextView) container.findViewById(R.id.account_lastname);
        assert lastname != null;
        // One listener serves both name fields. Losing focus saves the first and last names
        // together, and gaining focus asks for the soft keyboard.
        OnFocusChangeListener focusListener = new OnFocusChangeListener() {
            @Override
            public void onFocusChange(@NotNull View v, boolean hasFocus) {
                if (!hasFocus) {
                    CharSequence l = lastname.getText();
                    CharSequence f = firstname.getText();
                    // Null text becomes "" and whitespace is trimmed, so "  Ann " compares equal
                    // to a stored "Ann" and triggers no save.
                    String last = l == null ? "" : l.toString().trim();
                    String first = f == null ? "" : f.toString().trim();
                    Account.User user = Account.Connection.MANAGER.getUser();
                    // Sends only when either name differs from the cached user, so moving focus
                    // between unedited fields makes no call; note that setUserName takes the last
                    // name first.
                    if (user != null && (!user.firstname.equals(first) || !user.lastname.equals(last)))
                        Account.Connection.MANAGER.setUserName(last, first);
                }
                else {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        };
        firstname.setOnFocusChangeListener(focusListener);
        lastname.setOnFocusChangeListener(focusListener);

        final ImageView accountAvatar = (ImageView) container.findViewById(R.id.account_avatar);
        accountAvatar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // updateView tags the view "noImg" when it shows the placeholder. A real avatar
                // opens a dialog offering edit or removal; otherwise the picker opens directly.
                if (accountAvatar.getDrawable() != null && !"noImg".equals(accountAvatar.getTag())) {
                    DeleteAvatarFragment df = new DeleteAvatarFragment();
                    df.setAvatarListener(new DeleteAvatarFragment.AvatarListener() {
                        @Override
                        public void edit() {
                            // Must be set before the activity starts, because starting it detaches
                            // this view and onDetached checks the flag.
                            disableUnregister = true;
                            Intent intent = new Intent(context, SelectPictureActivity.class);
                            context.startActivity(intent);
                        }

                        @Override
                        public void remove() {
                            SocialStatus.Data.MANAGER.removeAvatar();
                        }
                    });
                    // Shown through the owning fragment's child fragment manager, so the dialog
                    // belongs to that fragment.
                    df.show(fragment.getChildFragmentManager(), "DELETE_AVATAR_DIALOG");
                }
                else {
                    disableUnregister = true;
                    Intent intent = new Intent(context, SelectPictureActivity.class);
                    context.startActivity(intent);
                }
            }
        });

        // -1 for width and height is MATCH_PARENT, so with setFillViewport the content fills the
        // scroll view.
        addView(container, -1, -1);
    }

    /**
     * Fills the container and binds every listener; it runs from the constructor and again on each
     * user or status event. setOnClickListener replaces earlier listeners, and the text watcher is
     * removed explicitly, so repeated calls don't stack handlers.
     */
    private void updateView(Account.User user, SocialStatus socialStatus, @NotNull View container) {
        container.getContext();
        final RequestFixedWidthImageView avatar = (RequestFixedWidthImageView) container.findViewById(R.id.account_avatar);
        assert avatar != null;
        // A null user counts as an empty URL. An empty URL shows the placeholder tagged "noImg";
        // any other URL loads asynchronously and clears the tag, which makes a tap open the
        // edit/remove dialog.
        String avatarUrl = user == null ? "" : user.avatar;
        if (avatarUrl.length() > 0) {
            avatar.setBitmapAsync(avatarUrl, true);
            avatar.setTag(null);
        }
        else {
            avatar.setImageResource(R.drawable.ic_account_big);
            avatar.setTag("noImg");
        }

        final TextView firstname = (TextView) container.findViewById(R.id.account_firstname);
        assert firstname != null;
        firstname.setText(user == null ? "" : user.firstname);
        final TextView lastname = (TextView) container.findViewById(R.id.account_lastname);
        assert lastname != null;
        lastname.setText(user == null ? "" : user.lastname);
        TextView email = (TextView) container.findViewById(R.id.account_email);
        assert email != null;
        email.setText(user == null ? "" : user.email);
        ImageView credentials = (ImageView) container.findViewById(R.id.account_credentials);
        assert credentials != null;
        // A null user maps to EMAIL, which has no case of its own, so the icon already set stays
        // unchanged.
        switch (user == null ? Account.Type.EMAIL : user.credentials) {
            case FACEBOOK:
                credentials.setImageResource(R.drawable.ic_facebook_small);
                break;
            case TWITTER:
                credentials.setImageResource(R.drawable.ic_twitter_small);
                break;
            case GOOGLE_PLUS:
                credentials.setImageResource(R.drawable.ic_google_plus_small);
                break;
            default:
                break;
        }

        final ImageView activityIndicator = (ImageView) container.findViewById(R.id.activity_indicator);
        final FrameLayout visibilitySwitch = (FrameLayout) container.findViewById(R.id.account_visibility_switch);
        assert visibilitySwitch != null;
        final FrameLayout sharePositionSwitch = (FrameLayout) container.findViewById(R.id.account_share_position_switch);
        assert sharePositionSwitch != null;
        final EditText state = (EditText) container.findViewById(R.id.account_status);
        assert state != null;
        final TextView labelShareLocation = (TextView) container.findViewById(R.id.account_share_position_label);
        assert labelShareLocation != null;
        labelShareLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NotNull View v) {
                // The label forwards a tap only while the switch is enabled, which is only while
                // visibility is on.
                if (sharePositionSwitch.isEnabled())
                    sharePositionSwitch.performClick();
            }
        });

        final Handler handler = updateHandler;
        final int mainColor = App.Colors.MAIN.getColor(App.get().getSource());
        visibilitySwitch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(@NotNull View v) {
                // The share-location switch is enabled only while visibility is on. Turning
                // visibility off greys its background and dims its knob to alpha 100 of 255, but
                // keeps its selected state.
                final boolean selected = !visibilitySwitch.isSelected();
                activityIndicator.setImageResource(selected ? R.drawable.activity_green_badge : R.drawable.activity_gray_badge);
                visibilitySwitch.setSelected(selected);
                Drawable img = visibilitySwitch.getBackground();
                assert img != null;
                img.setColorFilter(selected ? new PorterDuffColorFilter(mainColor, PorterDuff.Mode.SRC_ATOP) : null);
                visibilitySwitch.setForegroundGravity(selected ? Gravity.RIGHT : Gravity.LEFT);
                labelShareLocation.setTextColor(selected ? Color.parseColor("#ff333333") : Color.LTGRAY);
                sharePositionSwitch.setEnabled(selected);
                // Three-way tint: visible and sharing gives the main color, visible and not
                // sharing gives no filter, and not visible gives light grey whatever the sharing
                // state.
                sharePositionSwitch.getBackground().setColorFilter(selected ?
                        (sharePositionSwitch.isSelected() ? new PorterDuffColorFilter(mainColor, PorterDuff.Mode.SRC_ATOP) : null):
                        new PorterDuffColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_ATOP));
                sharePositionSwitch.getForeground().setAlpha(selected ? 255 : 100);

                // Debounce the status update while the user toggles switches
                handler.removeCallbacks(updateSwitchsRunnable);
                updateSwitchsRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Switch states and text are read when the runnable fires, not at click
                        // time, so after fast toggling the event carries the final state.
                        String choice = state.getText().toString();
                        Events.MAIN.post(new SocialStatus.SocialStatusChangeEvent(visibilitySwitch.isSelected(), sharePositionSwitch.isSelected(), choice));
                    }
                };
                handler.postDelayed(updateSwitchsRunnable, 500);
            }
        });

        sharePositionSwitch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // v is sharePositionSwitch itself, so its selection is flipped without touching
                // the visibility switch.
                final boolean selected = !v.isSelected();
                v.setSelected(selected);
                Drawable img = v.getBackground();
                assert img != null;
                img.setColorFilter(selected ? new PorterDuffColorFilter(mainColor, PorterDuff.Mode.SRC_ATOP) : null);
                sharePositionSwitch.setForegroundGravity(selected ? Gravity.RIGHT : Gravity.LEFT);

                // Cancels the same runnable the visibility switch uses; toggling both switches
                // within 500 ms therefore posts one combined event.
                handler.removeCallbacks(updateSwitchsRunnable);
                updateSwitchsRunnable = new Runnable() {
                    @Override
                    public void run() {
                        String choice = state.getText().toString();
                        Events.MAIN.post(new SocialStatus.SocialStatusChangeEvent(visibilitySwitch.isSelected(), sharePositionSwitch.isSelected(), choice));
                    }
                };
                handler.postDelayed(updateSwitchsRunnable, 500);
            }
        });

        final TextView desactivateAccount = (TextView) container.findViewById(R.id.desactivate_account);
        Drawable background = desactivateAccount.getBackground();
        assert background != null;
        background.setColorFilter(new PorterDuffColorFilter(mainColor, PorterDuff.Mode.SRC_ATOP));
        // The button gets its tint, but it is then hidden in every case.
        desactivateAccount.setVisibility(View.GONE);

        // True only when a status exists and is visible to others; a null status gives false,
        // which shows a grey badge and a disabled share switch.
        final boolean selected = !(socialStatus == null || !socialStatus.isVisibleToOthers());
        activityIndicator.setImageResource(selected ? R.drawable.activity_green_badge : R.drawable.activity_gray_badge);
        labelShareLocation.setTextColor(selected ? Color.parseColor("#ff333333") : Color.LTGRAY);
        sharePositionSwitch.setEnabled(selected);
        visibilitySwitch.setSelected(selected);
        Drawable img = visibilitySwitch.getBackground();
        assert img != null;
        img.setColorFilter(selected ? new PorterDuffColorFilter(mainColor, PorterDuff.Mode.SRC_ATOP) : null);
        visibilitySwitch.setForegroundGravity(selected ? Gravity.RIGHT : Gravity.LEFT);
        // Same rule for sharing location: a null status or isShareLocation() false leaves the
        // switch off.
        final boolean selectedShareLocation = !(socialStatus == null || !socialStatus.isShareLocation());
        sharePositionSwitch.setSelected(selectedShareLocation);
        sharePositionSwitch.setForegroundGravity(selectedShareLocation ? Gravity.RIGHT : Gravity.LEFT);
        PorterDuffColorFilter filter = new PorterDuffColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_ATOP);
        // The same three-way tint as the click handler, applied to the stored state so the view
        // matches a fresh status event.
        sharePositionSwitch.getBackground().setColorFilter(selected ?
                (selectedShareLocation ? new PorterDuffColorFilter(mainColor, PorterDuff.Mode.SRC_ATOP) : null) : filter);
        sharePositionSwitch.getForeground().setAlpha(selected ? 255 : 100);

        // A resource flag chooses between picking the status from a fixed list in a dialog and
        // typing it freely.
        if (getResources().getBoolean(R.bool.chat_status_multiple)) {
            final CharSequence[] choices = getResources().getStringArray(R.array.account_states);
            // The stored status is shown only if it equals one of the choices. A null status
            // compares against null and never matches, and the field keeps its previous text.
            for (CharSequence choice : choices) {
                if (choice.toString().equals(socialStatus == null ? null : socialStatus.getStatus()))
                    state.setText(choice);
            }
            // Not focusable by touch, so a tap reaches the click listener and opens the list
            // instead of the keyboard.
            state.setFocusableInTouchMode(false);
            state.setClickable(true);
            state.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(@NotNull View v) {
                    new AlertDialog.Builder(getContext(), AlertDialog.THEME_HOLO_LIGHT)
                            .setItems(choices, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(@NotNull DialogInterface dialog, int which) {
                                    // Guards against the invalid-position sentinel before indexing
                                    // into choices.
                                    if (which != ListView.INVALID_POSITION) {
                                        String choice = choices[which].toString();
                                        state.setText(choice);
                                        // A list choice is posted at once, without the debounce
                                        // used for switches and typing.
                                        Events.MAIN.post(new SocialStatus.SocialStatusChangeEvent(visibilitySwitch.isSelected(), sharePositionSwitch.isSelected(), choice));
                                    }
                                }
                            })
                            .setCancelable(true)
                            .create()
                            .show();
                }
            });
        }
        else {
            // The old watcher is removed before setText, so a refresh that rewrites the field
            // doesn't post the text back as a user edit.
            if (statusWatcher != null)
                state.removeTextChangedListener(statusWatcher);
            if (socialStatus != null && socialStatus.getStatus() != null)
                state.setText(socialStatus.getStatus());

            statusWatcher = new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(final CharSequence s, int start, int before, int count) {
                    handler.removeCallbacks(updateTextRunnable);
                    // The switch states are captured when the key is typed, unlike the switch
                    // runnables, which read them when they fire.
                    final boolean visible = visibilitySwitch.isSelected();
                    final boolean shareLoc = sharePositionSwitch.isSelected();
                    updateTextRunnable = new Runnable() {
                        @Override
                        public void run() {
                            Events.MAIN.post(new SocialStatus.SocialStatusChangeEvent(visible, shareLoc, s.toString()));
                        }
                    };
                    // Typing "abc" quickly posts one event, 2000 ms after the last key.
                    handler.postDelayed(updateTextRunnable, 2000);
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            };
            state.addTextChangedListener(statusWatcher);
            // In free-text mode the field gets a transparent background.
            state.setBackgroundResource(android.R.color.transparent);
        }

        View firstnameLabel = container.findViewById(R.id.account_firstname_label);
        assert firstnameLabel != null;
        firstnameLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NotNull View v) {
                firstname.requestFocus();
            }
        });
        View lastnameLabel = container.findViewById(R.id.account_lastname_label);
        assert lastnameLabel != null;
        lastnameLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NotNull View v) {
                lastname.requestFocus();
            }
        });
        View stateLabel = container.findViewById(R.id.account_status_label);
        assert stateLabel != null;
        stateLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NotNull View v) {
                // In the dialog mode this opens the list of choices.
                state.performClick();
            }
        });
        View visibilityLabel = container.findViewById(R.id.account_visibility_label);
        assert visibilityLabel != null;
        visibilityLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NotNull View v) {
                visibilitySwitch.performClick();
            }
        });
    }

    @Override
    protected void onAttached() {
        // isInEditMode skips the bus in layout previews. The isRegistered check avoids a second
        // registration when the view comes back from the picker, which kept it registered.
        if (!isInEditMode() && !Events.MAIN.isRegistered(this))
            Events.MAIN.register(this);
    }

    @Override
    protected void onDetached() {
        // While a picture selection is pending, stay registered so the SelectPictureEvent can
        // still be handled.
        if (!isInEditMode() && !disableUnregister){
            Events.MAIN.unregister(this);
        }

    }

    /**
     * Uploads the picked bytes and clears the flag, so the next detach unregisters normally.
     */
    public void onEventMainThread(@NotNull SelectPictureActivity.SelectPictureEvent event) {
        SocialStatus.Data.MANAGER.uploadAvatar(event.bytes);
        disableUnregister = false;
    }

    public void onEventMainThread(@NotNull Account.UserUpdateEvent event) {
        // getChildAt(0) is the container added in the constructor; the status is re-read from its
        // manager.
        updateView(event.user, SocialStatus.Data.MANAGER.get(), getChildAt(0));
    }

    public void onEventMainThread(@NotNull SocialStatus.SocialStatusEvent event) {
        // The event's contents are not used; both the user and the status are re-read from their
        // managers.
        updateView(Account.Connection.MANAGER.getUser(), SocialStatus.Data.MANAGER.get(), getChildAt(0));
    }
    
    @Override
    protected void onDetachedFromWindow() {
        // A forced people update is posted on the main looper 1000 ms after the view leaves its
        // window.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Events.MAIN.post(People.PeopleEvent.FORCE_UPDATE);
            }
        }, 1000);
        super.onDetachedFromWindow();
    }
}
