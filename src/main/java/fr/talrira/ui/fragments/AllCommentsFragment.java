/*
 * Lists every comment of one item in a dialog. The comments, the item name and its source are
 * flattened into a Bundle by saveToBundle under numbered keys. The three bundleTo methods read
 * them back on each onCreateView, from saved state when there is any, else from the arguments.
 * Each comment becomes a view from CommentView.createCommentView, coloured with the source's main
 * and navigation colours, and the header shows the count. onSaveInstanceState writes the same keys
 * again, so a rebuilt fragment sees only the fields the bundle carries.
 */
package fr.talrira.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.talrira.core.App;
import fr.talrira.core.NotNull;
import fr.talrira.core.types.Item;
import fr.talrira.ui.R;
import fr.talrira.ui.views.helpers.CommentView;

import java.util.Date;

/**
 * All comments of an item as a dialog
 */
public class AllCommentsFragment extends DialogFragment {

    /*
    Fields
     */

    // State
    private Item.Comment[] mComments = null;
    /**
     * Set in onCreateView together with mComments and mSource, and read back by
     * onSaveInstanceState.
     */
    private String mItemName = null;
    private String mSource = null;

    @NotNull public static final String TAG = "ALL_COMMENTS_DIALOG";

    /*
    Construction
     */

    public AllCommentsFragment() {
        // No title bar, because the layout has its own header.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Dialog_AllComments);
    }

    /*
    Android view construction
     */

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @NotNull ViewGroup container, Bundle savedInstanceState) {
        // Restore info
        final Bundle b = savedInstanceState == null ? this.getArguments() : savedInstanceState;
        // All three reads expect the keys that saveToBundle writes, so callers must build the
        // arguments with it before showing the dialog.
        mComments = bundleToComments(b);
        mItemName = bundleToItemName(b);
        mSource = bundleToItemSource(b);

        // Local resources
        LayoutInflater layoutInflater;
        final Context context = inflater.getContext();
        if(context instanceof Activity) {
            layoutInflater = inflater;
        } else if (context instanceof ContextWrapper) {
            // For a wrapped context, the base context becomes the inflater's source; a base that
            // is not an Activity fails the cast. The comment rows below still use the original
            // inflater.
            final Activity activity = (Activity) ((ContextWrapper) context).getBaseContext();
            layoutInflater = LayoutInflater.from(activity);
        } else {
            throw new RuntimeException("Could not get activity context.");
        }

        // Global resources
        final Resources res = getResources(); assert res != null;

        final String source = mSource;

        final int backColor = App.Colors.MAIN.getColor(source);
        final int ratingColor = App.Colors.NAVIGATION_FOREGROUND.getColor(source);

        // Load layout
        final View v = layoutInflater.inflate(R.layout.fragment_all_comments, container, false);
        assert v != null;

        // Header

        final TextView vDialogTitle = (TextView) v.findViewById(R.id.dialog_bar_title); assert vDialogTitle != null;
        vDialogTitle.setTextColor(ratingColor);
        // The comments string with the count in parentheses appended, for example " (3)" for three
        // comments.
        vDialogTitle.setText(res.getText(R.string.comments) + " (" + mComments.length + ")");

        // Content

        final ViewGroup vComments = (ViewGroup) v.findViewById(R.id.comments); assert vComments != null;
        // Rows are added in array order, which is the order of the numbered keys.
        for (final Item.Comment comment : mComments) {
            final View view = CommentView.createCommentView(mItemName, comment, inflater, vComments, res, backColor, ratingColor);
            vComments.addView(view);
        }

        // Footer

        final View vOk = v.findViewById(R.id.ok);
        // Both the OK and back buttons are optional in the layout and only dismiss.
        if (vOk != null) {
            vOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(@NotNull View v) {
                    AllCommentsFragment.this.dismiss();
                }
            });
        }

        final View vBackButton = v.findViewById(R.id.back_button);
        if (vBackButton != null) {
            vBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(@NotNull View v) {
                    AllCommentsFragment.this.dismiss();
                }
            });
        }

        // Return the layout
        return v;
    }

    /*
    Android view construction
     */

    @NotNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Preferences
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        // Result
        return dialog;
    }

    /*
    Persistence
     */

    @Override
    public void onSaveInstanceState(@NotNull Bundle out) {
        super.onSaveInstanceState(out);
        final Item.Comment[] comments = mComments;
        final String itemName = mItemName, itemSource = mSource;
        // All three fields must be set; before the first onCreateView nothing is saved.
        if (comments != null && itemName != null && itemSource != null)
            saveToBundle(out, itemName, itemSource, comments);
    }

    /**
     * Keys are numbered from 1, so comment i lands at array index i - 1. A missing COMMENT_COUNT
     * reads as 0 and gives an empty array; missing numbers read as 0 and missing strings as null.
     */
    @NotNull // Parse the mandatory extra argument
    private static Item.Comment[] bundleToComments(@NotNull Bundle in) {

        final int count = in.getInt("COMMENT_COUNT");
        final Item.Comment[] comments = new Item.Comment[count];

        for (int i = 1; i <= count; ++i) {
            final int score = in.getInt("COMMENT_" + i + "_SCORE");
            final long time = in.getLong("COMMENT_" + i + "_TIME");
            final String title = in.getString("COMMENT_" + i + "_TITLE"); assert title != null;
            final String authorName = in.getString("COMMENT_" + i + "_AUTHOR"); assert authorName != null;
            final String text = in.getString("COMMENT_" + i + "_TEXT");
            final String audioUrl = in.getString("COMMENT_" + i + "_AUDIO");
            final long replyTime = in.getLong("COMMENT_" + i + "_REPLY_TIME");
            final String replyText = in.getString("COMMENT_" + i + "_REPLY_TEXT");
            // Restored comments carry only the bundled fields. The author email, profile and
            // email-permission getters throw UnsupportedOperationException, and getReplyDate
            // returns null even when a reply time exists, so code showing these comments must not
            // rely on them.
            comments[i - 1] = new Item.Comment() {
                @Override public int getRating() {return score;}
                @Override @NotNull public Date getDate() {return new Date(time);}
                @Override public long getTime() {return time;}
                @Override @NotNull public String getAuthorName() {return authorName;}
                @Override public String getAuthorEmail() {throw new UnsupportedOperationException();}
                @Override @NotNull public UserProfile getAuthorUserProfile() {throw new UnsupportedOperationException();}
                @Override public boolean allowItemEmails() {throw new UnsupportedOperationException();}
                @Override public boolean allowClientEmails() {throw new UnsupportedOperationException();}
                @Override @NotNull public String getTitle() {return title;}
                @Override public String getTextMessage() {return text;}
                @Override public String getAudioUrl() {return audioUrl;}
                @Override public Date getReplyDate() {return null;}
                @Override public long getReplyTime() {return replyTime;}
                @Override public String getReplyTextMessage() {return replyText;}
            };
        }

        // Result
        return comments;
    }


    @NotNull // Parse the mandatory extra argument
    private static String bundleToItemName(@NotNull Bundle in) {
        final String result = in.getString("COMMENT_ITEM_NAME"); assert result != null;
        return result;
    }
    @NotNull // Parse the mandatory extra argument
    private static String bundleToItemSource(@NotNull Bundle in) {
        final String result = in.getString("COMMENT_ITEM_SOURCE"); assert result != null;
        return result;
    }

    /**
     * For two comments this writes COMMENT_COUNT = 2, then COMMENT_1_SCORE through
     * COMMENT_1_REPLY_TEXT, then the same keys with 2; the names must match bundleToComments.
     */
    public static void saveToBundle(@NotNull Bundle out, @NotNull String itemName, @NotNull String itemSource, @NotNull Item.Comment[] comments) {
        out.putString("COMMENT_ITEM_NAME", itemName);
        out.putString("COMMENT_ITEM_SOURCE", itemSource);

        final int count = comments.length;
        out.putInt("COMMENT_COUNT", count);

        for (int i = 1; i <= count; ++i) {
            final Item.Comment comment = comments[i - 1];
            assert comment != null;
            out.putInt("COMMENT_" + i + "_SCORE", comment.getRating());
            out.putLong("COMMENT_" + i + "_TIME", comment.getTime());
            out.putString("COMMENT_" + i + "_TITLE", comment.getTitle());
            out.putString("COMMENT_" + i + "_AUTHOR", comment.getAuthorName());
            final String text = comment.getTextMessage();
            // A comment stores either its text or, when the text is null or empty, its audio URL,
            // never both; on reading, the key that was not written comes back null.
            if(text == null || text.length() <= 0) out.putString("COMMENT_" + i + "_AUDIO", comment.getAudioUrl());
            else out.putString("COMMENT_" + i + "_TEXT", text);
            out.putLong("COMMENT_" + i + "_REPLY_TIME", comment.getReplyTime());
            final String replyText = comment.getReplyTextMessage();
            // The reply time is always written, while the reply text is written only when present.
            if(replyText != null) out.putString("COMMENT_" + i + "_REPLY_TEXT", replyText);
        }
    }
}
