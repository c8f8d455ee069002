/*
 * Collects a comment on one item as a dialog: a 1 to 5 rating, a profile choice, a title, either
 * typed text or recorded audio, a month and year, an author name and email, and three toggles.
 * onCreateView reads the starting values from the saved bundle or the arguments, builds the form,
 * and wires listeners that write every edit back to member fields. Those fields are the shared
 * state: onSaveInstanceState writes them out, and the Item.Comment passed to
 * Version.CURRENT.submitComment reads them once OK validates. The record button starts and stops
 * recording through Audio.INSTANCE. A finished capture comes back as an AudioCaptureEvent through
 * Events.MAIN between onStart and onStop, which fills mBytes and sets up the playback bar.
 */
package fr.talrira.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.uncopt.android.ports.datetimepicker.date.MonthPickerDialog;

import fr.talrira.core.App;
import fr.talrira.core.B64;
import fr.talrira.core.ConnectivityReceiver;
import fr.talrira.core.Events;
import fr.talrira.core.NotNull;
import fr.talrira.core.Version;
import fr.talrira.core.formatters.Dates;
import fr.talrira.core.types.Item;
import fr.talrira.ui.R;
import fr.talrira.ui.activities.SubmitPictureActivity;
import fr.talrira.ui.io.Audio;
import fr.talrira.ui.widgets.MediaSeekBar;

import java.util.Calendar;
import java.util.Date;

/**
 * Must carry an arguments bundle with at least FULLID, text containing a colon, and REFERENCE,
 * because onCreateView reads them whenever there is no saved state.
 */
public class NewCommentFragment extends DialogFragment {

    /**
     * Tag that callers can use when showing this dialog through a fragment manager; nothing in
     * this class reads it.
     */
    public static final String TAG = "NEW_COMMENT_DIALOG";

    /**
     * The part before the first colon picks the colors and the client name; the whole value goes
     * to submission, analytics and the picture activity.
     */
    private String mItemFullId = null;
    private String mItemName = null;

    /**
     * Rating from 1 to 5, with 4 when nothing is restored; a value outside that range leaves every
     * rating icon unselected but is still submitted.
     */
    private int mScore = 4;
    private String mTitle = null;
    private String mText = null;

    /**
     * Index of the chosen child in the profile row, mapped to a UserProfile on submit; it must be
     * below the row's child count, or indexing profileViews in onCreateView fails.
     */
    private int mProfile = 0;
    private String mName = null;
    private String mEmail = null;
    /**
     * Defaults to the current date and is replaced through the month picker or on restore.
     */
    private String mPeriod = Dates.format(new Date());

    /**
     * True shows the typed-text page (flipper child 0) and makes OK require text; false shows the
     * audio page and makes OK require recorded bytes.
     */
    private boolean mWrite = true;
    /**
     * Each switch's click listener flips its own flag here; mSheet and mClient become
     * allowItemEmails and allowClientEmails of the submitted comment.
     */
    private boolean mFacebook = false;
    private boolean mSheet = false;
    private boolean mClient = false;

    /**
     * Last audio captured without error; it stays null until such an AudioCaptureEvent arrives,
     * and talk mode needs it to submit.
     */
    private byte[] mBytes = null;

    /**
     * The style is set in the constructor so it is already in place when the base class builds the
     * dialog; STYLE_NO_TITLE drops the window title, and the layout supplies its own
     * dialog_bar_title.
     */
    public NewCommentFragment() {
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Dialog_Comment);
    }

    /**
     * Registration covers only the started span, so capture events reach the fragment only while
     * it is started; onStop undoes it.
     */
    @Override public void onStart() {
        super.onStart();
        Events.MAIN.register(this);
    }

    @Override public void onStop() {
        // Recording and playback are both stopped whenever the fragment stops, so neither keeps
        // running after the dialog leaves the screen.
        Audio.INSTANCE.stopRecording();
        Audio.INSTANCE.stopPlaying();
        Events.MAIN.unregister(this);
        super.onStop();
    }

    /**
     * Events with the error flag set are ignored, and mBytes keeps its earlier value. For a good
     * event, mBytes is updated even when the view is already gone; only the bar setup needs the
     * view.
     */
    public void onEventMainThread(@NotNull final Audio.AudioCaptureEvent event) {
        if (!event.error) {
            mBytes = event.bytes;
            // Integer division truncates: 40000 bytes give 2, and 15999 give 0.
            final int secs = event.bytes.length / 16000;
            final View view = getView();
            if (view != null) {
                final View bar = view.findViewById(R.id.audio_bar);
                assert bar != null;
                final MediaSeekBar slider = (MediaSeekBar) bar.findViewById(R.id.audio_seek_bar);
                assert slider != null;
                final View button = bar.findViewById(R.id.audio_bar_button);
                assert button != null;
                final TextView indicator = (TextView) bar.findViewById(R.id.audio_bar_time);
                assert indicator != null;
                // The slider runs this when playback ends, putting the toggle back to its
                // not-playing state.
                final Runnable runnable = new Runnable() {
                    @Override public void run() {
                        button.setSelected(false);
                        slider.stop();
                    }
                };
                slider.setDuration(secs, indicator, runnable);
                // Each new capture resets the toggle to not-playing.
                button.setSelected(false);
                // Plays event.bytes, not mBytes, so each capture replaces the listener with one
                // bound to its own audio. The button and slider change only when Audio reports
                // that the start or stop succeeded.
                button.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(@NotNull final View v) {
                        if (button.isSelected()) {
                            if (Audio.INSTANCE.stopPlaying()) {
                                button.setSelected(false);
                                slider.stop();
                            }
                        } else {
                            if (Audio.INSTANCE.startPlaying(event.bytes)) {
                                button.setSelected(true);
                                slider.start();
                            }
                        }
                    }
                });
                // The record handler hides the bar as INVISIBLE when a new recording starts, and
                // this shows it again.
                bar.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override public View onCreateView(
            @NotNull final LayoutInflater inflater, @NotNull final ViewGroup container, final Bundle savedInstanceState) {
        // Takes the Activity from the inflater's context, or from the base context when that
        // context is a wrapper. The Activity is needed for the inflater and for preferences; any
        // other kind of context aborts with a RuntimeException.
        final Context context = inflater.getContext();
        final Activity activity;
        final LayoutInflater activityInflater;
        if (context instanceof Activity) {
            activityInflater = inflater;
            activity = (Activity)context;
        } else if (context instanceof ContextWrapper) {
            activity = (Activity)((ContextWrapper)context).getBaseContext();
            activityInflater = LayoutInflater.from(activity);
        } else {
            throw new RuntimeException("Could not get activity context.");
        }
        final View view = activityInflater.inflate(R.layout.fragment_new_comment, container, false);
        assert view != null;

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        // Saved state comes before arguments so edits survive recreation, and the keys match those
        // written in onSaveInstanceState. Name and email fall back to the stored preferences,
        // which each valid OK refreshes.
        final Bundle bundle = (savedInstanceState == null ? getArguments() : savedInstanceState);
        mItemFullId = bundle.getString("FULLID");
        mItemName = bundle.getString("REFERENCE");
        mScore = bundle.getInt("SCORE", 4);
        mProfile = bundle.getInt("PROFILE", 0);
        mTitle = bundle.getString("TITLE", "");
        mText = bundle.getString("TEXT", "");
        mName = bundle.getString("NAME", prefs.getString("USER_NAME", ""));
        mEmail = bundle.getString("EMAIL", prefs.getString("USER_EMAIL", ""));
        mWrite = bundle.getBoolean("WRITE", true);
        mFacebook = bundle.getBoolean("FACEBOOK", false);
        mSheet = bundle.getBoolean("ALLOW_SHEET", false);
        mClient = bundle.getBoolean("ALLOW_CLIENT", false);
        // The fallback is the field's current value, so a missing PERIOD keeps what the
        // initializer set.
        mPeriod = bundle.getString("PERIOD", mPeriod);

        // FULLID must contain a colon: otherwise indexOf returns -1 and substring throws. For
        // "abc:42", source is "abc".
        final int i = mItemFullId.indexOf(':');
        final String source = mItemFullId.substring(0, i);

        final View score1 = view.findViewById(R.id.comment_rating_1);
        assert score1 != null;
        final ImageView score1Icon = (ImageView) score1.findViewById(R.id.comment_rating_icon_1);
        assert score1Icon != null;
        final View score2 = view.findViewById(R.id.comment_rating_2);
        assert score2 != null;
        final ImageView score2Icon = (ImageView) score2.findViewById(R.id.comment_rating_icon_2);
        assert score2Icon != null;
        final View score3 = view.findViewById(R.id.comment_rating_3);
        assert score3 != null;
        final ImageView score3Icon = (ImageView) score3.findViewById(R.id.comment_rating_icon_3);
        assert score3Icon != null;
        final View score4 = view.findViewById(R.id.comment_rating_4);
        assert score4 != null;
        final ImageView score4Icon = (ImageView) score4.findViewById(R.id.comment_rating_icon_4);
        assert score4Icon != null;
        final View score5 = view.findViewById(R.id.comment_rating_5);
        assert score5 != null;
        final ImageView score5Icon = (ImageView) score5.findViewById(R.id.comment_rating_icon_5);
        assert score5Icon != null;
        // Parallel arrays: index i holds the view for rating i + 1 and its icon.
        final View[] scoreViews = { score1, score2, score3, score4, score5 };
        final ImageView[] scoreIcons = { score1Icon, score2Icon, score3Icon, score4Icon, score5Icon };
        // Selects only the icon of the clicked view and records its one-based position. Clicking
        // the third view sets mScore to 3 and deselects the other four.
        final View.OnClickListener scoreListener = new View.OnClickListener() {
            @Override public void onClick(@NotNull final View v) {
                for (int i = 0, n = scoreViews.length; i < n; i ++) {
                    final View scoreView = scoreViews[i];
                    final ImageView scoreIcon = scoreIcons[i];
                    scoreIcon.setSelected(scoreView == v);
                    if (scoreView == v) {
                        mScore = i + 1;
                    }
                }
            }
        };
        final View scoreView;
        switch (mScore) {
            case 1: scoreView = score1; break;
            case 2: scoreView = score2; break;
            case 3: scoreView = score3; break;
            case 4: scoreView = score4; break;
            case 5: scoreView = score5; break;
            default:
                scoreView = null;
                break;
        }
        // A direct listener call applies the restored rating; for a score outside 1..5 no call is
        // made, so every icon stays unselected.
        for (final View view1 : scoreViews) {
            view1.setOnClickListener(scoreListener);
        }
        if (scoreView != null) {
            scoreListener.onClick(scoreView);
        }

        // Both colors depend on the item's source and tint the selected controls throughout the
        // form.
        final int mainColor = App.Colors.MAIN.getColor(source);
        final int titleColor = App.Colors.NAVIGATION_FOREGROUND.getColor(source);

        final View picture = view.findViewById(R.id.submit_picture);
        assert picture != null;
        // Opens the picture activity for this item only while connectivity is reported; otherwise
        // a short toast says internet is required.
        picture.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View v) {
                if (ConnectivityReceiver.Connectivity.MANAGER.isConnected()) {
                    final Intent intent = new Intent(context, SubmitPictureActivity.class);
                    intent.putExtra("FULLID", mItemFullId);
                    intent.putExtra("REFERENCE", mItemName);
                    context.startActivity(intent);
                } else {
                    Toast.makeText(context, R.string.internet_required, Toast.LENGTH_SHORT).show();
                }
            }
        });

        final TextView title = (TextView) view.findViewById(R.id.dialog_bar_title);
        assert title != null;
        title.setTextColor(titleColor);
        title.setText(R.string.my_comment);

        // Text color for unselected profile entries.
        final int defaultColor = Color.parseColor("#ff666666");

        final MediaSeekBar slider = (MediaSeekBar) view.findViewById(R.id.audio_seek_bar);
        assert slider != null;
        slider.setColor(mainColor);

        // Every child of the profile row must be a group of exactly three views, in the order
        // icon, label, indicator. The arrays are filled by index, so entry k matches child k.
        final ViewGroup userProfileGroup = (ViewGroup) view.findViewById(R.id.comment_user_profile);
        assert userProfileGroup != null;
        final int n = userProfileGroup.getChildCount();
        final ViewGroup[] profileViews = new ViewGroup[n];
        final ImageView[] profileIcons = new ImageView[n];
        final TextView[] profileTexts = new TextView[n];
        final View[] profileIndicators = new View[n];
        for (int k = 0; k < n; k ++) {
            final ViewGroup viewGroup = (ViewGroup) userProfileGroup.getChildAt(k);
            assert viewGroup != null;
            assert viewGroup.getChildCount() == 3;
            profileViews[k] = viewGroup;
            profileIcons[k] = (ImageView) viewGroup.getChildAt(0);
            profileTexts[k] = (TextView) viewGroup.getChildAt(1);
            profileIndicators[k] = viewGroup.getChildAt(2);
        }
        // Highlights the clicked entry with the source colors, clears the rest, and sets mProfile
        // to the clicked index.
        final View.OnClickListener profileListener = new View.OnClickListener() {
            @Override public void onClick(@NotNull final View v) {
                for (int i = 0; i < n; i ++) {
                    if (v == profileViews[i]) {
                        profileIcons[i].setColorFilter(mainColor);
                        profileTexts[i].setTextColor(titleColor);
                        profileIndicators[i].setBackgroundColor(mainColor);
                        mProfile = i;
                    } else {
                        profileIcons[i].setColorFilter(null);
                        profileTexts[i].setTextColor(defaultColor);
                        profileIndicators[i].setBackgroundResource(0);
                    }
                }
            }
        };
        for (final ViewGroup userProfileView : profileViews) {
            userProfileView.setOnClickListener(profileListener);
        }
        // Applies the restored choice, so mProfile must be a valid child index at this point.
        profileListener.onClick(profileViews[mProfile]);

        final TextView titleView = (TextView) view.findViewById(R.id.comment_title);
        assert titleView != null;
        titleView.setText(mTitle);
        // The watchers keep the field current on every edit, which is why the OK handler and
        // onSaveInstanceState read fields rather than views.
        titleView.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }
            @Override public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }
            @Override public void afterTextChanged(@NotNull final Editable s) {
                mTitle = s.toString();
            }
        });
        // Gaining focus removes the required_but_missing background that a failed OK sets; the
        // other text fields follow the same pattern.
        titleView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(@NotNull final View v, final boolean hasFocus) {
                if (hasFocus) {
                    titleView.setBackgroundResource(0);
                }
            }
        });

        final TextView messageView = (TextView) view.findViewById(R.id.comment_text);
        assert messageView != null;
        messageView.setText(mText);
        messageView.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }
            @Override public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }
            @Override public void afterTextChanged(@NotNull final Editable s) {
                mText = s.toString();
            }
        });
        messageView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(@NotNull final View v, final boolean hasFocus) {
                if (hasFocus) {
                    messageView.setBackgroundResource(0);
                }
            }
        });

        final TextView dateView = (TextView) view.findViewById(R.id.comment_date);
        assert dateView != null;
        // mPeriod holds Dates.format output and is parsed back with Dates.dateValue for display.
        dateView.setText(Dates.formatMonthAndYear(Dates.dateValue(mPeriod)));
        dateView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(@NotNull final View v) {
                // The picker opens at the current year and month.
                final Calendar cal = Calendar.getInstance();
                final MonthPickerDialog dialog = MonthPickerDialog.newInstance(
                        new MonthPickerDialog.OnDateSetListener() {
                            @Override public void onDateSet(
                                    @NotNull final MonthPickerDialog datePickerDialog, final int year, final int month) {
                                // The selection becomes the first day of the chosen month and
                                // keeps the current time of day.
                                final Calendar cal = Calendar.getInstance();
                                cal.set(Calendar.YEAR, year);
                                cal.set(Calendar.MONTH, month);
                                cal.set(Calendar.DAY_OF_MONTH, 1);
                                // Calendar.compareTo returns 1 only when this date is after now,
                                // so future months are rejected silently. Picking next month
                                // leaves mPeriod and the label unchanged. The current month is
                                // accepted, because its first day at the present time is not later
                                // than now.
                                if (cal.compareTo(Calendar.getInstance()) != 1) {
                                    mPeriod = Dates.format(cal.getTime());
                                    dateView.setText(Dates.formatMonthAndYear(cal.getTime()));
                                }
                            }
                        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), -1, cal.get(Calendar.YEAR));
                dialog.show(getFragmentManager(), "MONTH_AND_YEAR_PICKER");
            }
        });

        final TextView nameView = (TextView) view.findViewById(R.id.comment_author);
        assert nameView != null;
        nameView.setText(mName);
        nameView.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }
            @Override public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }
            @Override public void afterTextChanged(@NotNull final Editable s) {
                mName = s.toString();
            }
        });
        nameView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(@NotNull final View v, final boolean hasFocus) {
                if (hasFocus) {
                    nameView.setBackgroundResource(0);
                }
            }
        });

        final TextView emailView = (TextView) view.findViewById(R.id.comment_email);
        assert emailView != null;
        emailView.setText(mEmail);
        emailView.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }
            @Override public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }
            @Override public void afterTextChanged(@NotNull final Editable s) {
                mEmail = s.toString();
            }
        });
        emailView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(@NotNull final View v, final boolean hasFocus) {
                if (hasFocus) {
                    emailView.setBackgroundResource(0);
                }
            }
        });

        final FrameLayout facebookSwitch = (FrameLayout) view.findViewById(R.id.facebook_switch);
        assert facebookSwitch != null;
        // Each click flips the flag and redraws the switch. When selected, the background takes
        // the main-color tint and the foreground moves right; when deselected, the tint is cleared
        // and it moves left. The sheet and client switches work the same way.
        facebookSwitch.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(@NotNull final View v) {
                final boolean selected = (mFacebook = !mFacebook);
                facebookSwitch.setSelected(selected);
                final Drawable img = facebookSwitch.getBackground();
                assert img != null;
                img.setColorFilter(selected ? new PorterDuffColorFilter(mainColor, PorterDuff.Mode.SRC_ATOP) : null);
                facebookSwitch.setForegroundGravity(selected ? Gravity.RIGHT : Gravity.LEFT);
            }
        });
        // the click toggles the flag back and applies the initial state
        mFacebook = !mFacebook;
        facebookSwitch.performClick();

        final TextView sheetNameView = (TextView) view.findViewById(R.id.comment_sheet_name);
        assert sheetNameView != null;
        sheetNameView.setText(mItemName);
        final FrameLayout sheetSwitch = (FrameLayout) view.findViewById(R.id.sheet_switch);
        assert sheetSwitch != null;
        sheetSwitch.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(@NotNull final View v) {
                final boolean selected = (mSheet = !mSheet);
                sheetSwitch.setSelected(selected);
                final Drawable img = sheetSwitch.getBackground();
                assert img != null;
                img.setColorFilter(selected ? new PorterDuffColorFilter(mainColor, PorterDuff.Mode.SRC_ATOP) : null);
                sheetSwitch.setForegroundGravity(selected ? Gravity.RIGHT : Gravity.LEFT);
            }
        });
        // Same pre-flip as for the Facebook switch: a restored true becomes false, and the click
        // turns it back to true while drawing the selected look.
        mSheet = !mSheet;
        sheetSwitch.performClick();
        // When this resource flag is set, the whole row holding the sheet switch is hidden, but
        // mSheet is still submitted with its current value.
        if (getResources().getBoolean(R.bool.disable_comment_sociopro_news)) {
            ((View)sheetSwitch.getParent()).setVisibility(View.GONE);
        }

        final TextView clientNameView = (TextView) view.findViewById(R.id.comment_client_name);
        assert clientNameView != null;
        // The label shows the client name configured for the item's source.
        clientNameView.setText(App.Names.CLIENT_NAME.get(source));
        final FrameLayout clientSwitch = (FrameLayout) view.findViewById(R.id.client_switch);
        assert clientSwitch != null;
        clientSwitch.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(@NotNull final View v) {
                final boolean selected = (mClient = !mClient);
                clientSwitch.setSelected(selected);
                final Drawable img = clientSwitch.getBackground();
                assert img != null;
                img.setColorFilter(selected ? new PorterDuffColorFilter(mainColor, PorterDuff.Mode.SRC_ATOP) : null);
                clientSwitch.setForegroundGravity(selected ? Gravity.RIGHT : Gravity.LEFT);
            }
        });
        mClient = !mClient;
        clientSwitch.performClick();

        final TextView recordTimeView = (TextView) view.findViewById(R.id.comment_record_time);
        assert recordTimeView != null;
        recordTimeView.setText(R.string.record_audio);

        final TextView writeView = (TextView) view.findViewById(R.id.comment_write);
        assert writeView != null;
        final TextView talkView = (TextView) view.findViewById(R.id.comment_talk);
        assert talkView != null;
        final ViewFlipper flipper = (ViewFlipper) view.findViewById(R.id.comment_flipper);
        assert flipper != null;
        final TextView talkLabel = talkView;
        // Tints both mode backgrounds with the main color. The clicked side becomes selected,
        // unfocusable and white-texted; the other side gets the title color. Any view other than
        // writeView counts as talk.
        final View.OnClickListener modeListener = new View.OnClickListener() {
            @Override public void onClick(@NotNull final View v) {
                final Drawable leftDrawable = writeView.getBackground();
                assert leftDrawable != null;
                final Drawable rightDrawable = talkLabel.getBackground();
                assert rightDrawable != null;
                leftDrawable.setColorFilter(new PorterDuffColorFilter(mainColor, PorterDuff.Mode.SRC_ATOP));
                rightDrawable.setColorFilter(new PorterDuffColorFilter(mainColor, PorterDuff.Mode.SRC_ATOP));
                if (v == writeView) {
                    writeView.setSelected(true);
                    writeView.setFocusable(false);
                    talkLabel.setSelected(false);
                    talkLabel.setFocusable(true);
                    writeView.setTextColor(Color.WHITE);
                    talkLabel.setTextColor(titleColor);
                    mWrite = true;
                    flipper.setDisplayedChild(0);
                } else {
                    writeView.setSelected(false);
                    writeView.setFocusable(true);
                    talkLabel.setSelected(true);
                    talkLabel.setFocusable(false);
                    writeView.setTextColor(titleColor);
                    talkLabel.setTextColor(Color.WHITE);
                    mWrite = false;
                    flipper.setDisplayedChild(1);
                }
            }
        };
        writeView.setOnClickListener(modeListener);
        talkView.setOnClickListener(modeListener);
        // Applies the restored mode, which also sets the flipper page.
        modeListener.onClick(mWrite ? writeView : talkView);

        final View recordButton = flipper.findViewById(R.id.comment_record_audio);
        assert recordButton != null;
        final View bar = flipper.findViewById(R.id.audio_bar);
        assert bar != null;
        // Toggles recording through Audio.INSTANCE. On stop, the button resets when stopping
        // succeeds or when Audio no longer reports recording, so it is not left selected with no
        // recording active.
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(@NotNull final View v) {
                if (recordButton.isSelected()) {
                    if (Audio.INSTANCE.stopRecording()) {
                        recordButton.setSelected(false);
                        recordTimeView.setText(R.string.record_audio);
                    } else if (!Audio.INSTANCE.isRecording()) {
                        recordButton.setSelected(false);
                        recordTimeView.setText(R.string.record_audio);
                    }
                } else {
                    if (Audio.INSTANCE.startRecording()) {
                        recordButton.setSelected(true);
                        // The previous playback bar stays hidden while recording; a successful
                        // capture event shows it again.
                        bar.setVisibility(View.INVISIBLE);
                        recordTimeView.setText("0:00");
                        // Ticks once a second from the start time taken here. The cast applies
                        // before the division, so elapsed milliseconds become whole seconds: 75000
                        // ms gives 75, shown as 1:15.
                        final Runnable updateRecordTime = new Runnable() {
                            private long mStartTime = System.currentTimeMillis();
                            @Override public void run() {
                                final int dt = (int)(System.currentTimeMillis() - mStartTime) / 1000;
                                final int mins = dt / 60;
                                final int secs = dt % 60;
                                final CharSequence text = recordTimeView.getText();
                                // The task reschedules itself only while the label keeps the m:ss
                                // shape, so replacing the label text, as a stop does, ends the
                                // loop.
                                if (text != null && text.toString().matches("^[0-9]+:[0-9]{2}$")) {
                                    recordTimeView.setText(mins + ":" + (secs < 10 ? "0" + secs : secs));
                                    recordTimeView.postDelayed(this, 1000);
                                }
                            }
                        };
                        recordTimeView.postDelayed(updateRecordTime, 1000);
                    }
                }
            }
        });

        // Cancel and back buttons are optional in the layout; either one just dismisses, and
        // nothing is saved.
        final View cancel = view.findViewById(R.id.cancel);
        if (cancel != null) {
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(final View v) {
                    dismiss();
                }
            });
        }

        final View back = view.findViewById(R.id.back_button);
        if (back != null) {
            back.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(final View v) {
                    dismiss();
                }
            });
        }

        final View ok = view.findViewById(R.id.ok);
        assert ok != null;
        final Drawable okDrawable = ok.getBackground();
        assert okDrawable != null;
        // OK is tinted with the source's main color.
        okDrawable.setColorFilter(new PorterDuffColorFilter(mainColor, PorterDuff.Mode.SRC_ATOP));
        ok.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(@NotNull final View v) {
                // Every check runs even after one fails, so all missing fields are marked at once.
                boolean valid = true;
                final int r = R.drawable.required_but_missing;
                if (mTitle == null || mTitle.trim().isEmpty()) {
                    valid = false;
                    titleView.setBackgroundResource(r);
                }
                if (mName == null || mName.trim().isEmpty()) {
                    valid = false;
                    nameView.setBackgroundResource(r);
                }
                // Email needs at least three characters and an '@': "a@b" passes, while "ab" and
                // "abc" fail.
                if (mEmail == null || mEmail.length() < 3 || !mEmail.contains("@")) {
                    valid = false;
                    emailView.setBackgroundResource(r);
                }
                // Reads the mode from the write button's selection; the mode listener sets it
                // together with mWrite.
                final boolean text = writeView.isSelected();
                if (text && (mText == null || mText.trim().isEmpty())) {
                    valid = false;
                    messageView.setBackgroundResource(r);
                }
                // In talk mode, missing audio blocks submission but marks no field.
                if (!text && (mBytes == null || mBytes.length == 0)) {
                    valid = false;
                }

                if (valid) {
                    // Name and email are stored so the next form starts with them.
                    prefs.edit().putString("USER_EMAIL", mEmail).putString("USER_NAME", mName).apply();
                    App.Analytics.Tracker.postEvent(mItemFullId, mItemName, App.Analytics.Action.ADD_COMMENT);
                    // The comment's getters read the member fields when they are called, not when
                    // the object is built. The one exception is text, which is the mode captured
                    // at this click.
                    Version.CURRENT.submitComment(mItemFullId, new Item.Comment() {
                        @Override @NotNull public Date getDate() {
                            return Dates.dateValue(mPeriod);
                        }
                        @Override public long getTime() {
                            return Dates.longValue(mPeriod);
                        }
                        @Override public int getRating() {
                            return mScore;
                        }
                        @Override @NotNull public String getAuthorName() {
                            return mName;
                        }
                        @Override public String getAuthorEmail() {
                            return mEmail;
                        }
                        // Maps the profile row index to UserProfile in row order; any index beyond
                        // 4 yields null.
                        @Override public UserProfile getAuthorUserProfile() {
                            final UserProfile profile;
                            switch (mProfile) {
                                case 0: profile = UserProfile.ALONE; break;
                                case 1: profile = UserProfile.WITH_PARTNER; break;
                                case 2: profile = UserProfile.WITH_FAMILY; break;
                                case 3: profile = UserProfile.AS_A_GROUP; break;
                                case 4: profile = UserProfile.ON_BUSINESS; break;
                                default: profile = null; break;
                            }
                            return profile;
                        }
                        @Override public boolean allowItemEmails() {
                            return mSheet;
                        }
                        @Override public boolean allowClientEmails() {
                            return mClient;
                        }
                        @Override @NotNull public String getTitle() {
                            return mTitle;
                        }
                        @Override public String getTextMessage() {
                            return (text ? mText : null);
                        }
                        @Override public String getAudioUrl() {
                            // Audio is sent inline as a base64 data URL with an AIFF media type.
                            // Text and audio exclude each other according to the mode.
                            return (text ? null : "data:audio/x-aiff;base64," + B64.NORMAL.encode(mBytes));
                        }
                        // A new comment carries no reply: the date is null and the time 0.
                        @Override public Date getReplyDate() {
                            return null;
                        }
                        @Override public long getReplyTime() {
                            return 0;
                        }
                        @Override public String getReplyTextMessage() {
                            return null;
                        }
                    });
                    // The dialog closes only after a valid submit; an invalid form stays open with
                    // its missing fields marked.
                    dismiss();
                }
            }
        });

        return view;
    }

    /**
     * Lets the dialog be dismissed by the back key and by touching outside it.
     */
    @NotNull @Override public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        return dialog;
    }

    /**
     * Writes the keys that onCreateView reads. Null strings are skipped, so after a restore
     * onCreateView falls back to its defaults: empty title and text, or the stored name and email.
     */
    @Override public void onSaveInstanceState(@NotNull final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("FULLID", mItemFullId);
        outState.putString("REFERENCE", mItemName);
        outState.putInt("SCORE", mScore);
        outState.putInt("PROFILE", mProfile);
        outState.putBoolean("WRITE", mWrite);
        if (mTitle != null) {
            outState.putString("TITLE", mTitle);
        }
        if (mText != null) {
            outState.putString("TEXT", mText);
        }
        if (mName != null) {
            outState.putString("NAME", mName);
        }
        if (mEmail != null) {
            outState.putString("EMAIL", mEmail);
        }
        outState.putBoolean("FACEBOOK", mFacebook);
        outState.putBoolean("ALLOW_SHEET", mSheet);
        outState.putBoolean("ALLOW_CLIENT", mClient);
        outState.putString("PERIOD", mPeriod);
    }
}
