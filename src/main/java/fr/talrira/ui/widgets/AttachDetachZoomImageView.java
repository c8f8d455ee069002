/*
 * Adds the same alternating onAttached/onDetached hooks as AttachDetachViewGroup to a
 * ZoomImageView. Window attachment fires onAttached. A state save fires onDetached and waits on
 * the activity's window focus to fire onAttached again. Window detachment clears the pending focus
 * registration and fires onDetached if needed. The mAttached flag keeps the hooks in strict
 * alternation, and edit mode bypasses everything, including the activity lookup.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Parcelable;
import android.util.AttributeSet;

import com.uncopt.android.widget.zoomable.image.ZoomImageView;

import fr.talrira.core.NotNull;
import fr.talrira.ui.activities.AbstractActivity;

public class AttachDetachZoomImageView extends ZoomImageView {

    /**
     * Set by onAttached transitions and cleared by onDetached ones, so a subclass never sees two
     * of the same hook in a row.
     */
    private boolean                         mAttached = false;
    private AbstractActivity.WindowFocusListener mListener = new AbstractActivity.WindowFocusListener() {
        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            if (hasFocus) {
                // Self-removal on the first focus gain: one re-attachment per save, whatever focus
                // changes follow.
                getActivity().removeWindowFocusListener(this);
                if (!mAttached) {
                    mAttached = true;
                    onAttached();
                }

            }
        }
    };

    public AttachDetachZoomImageView(@NotNull Context context) {
        super(context);
    }

    public AttachDetachZoomImageView(@NotNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AttachDetachZoomImageView(@NotNull Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!mAttached && !isInEditMode()) {
            // Drops any listener left by an earlier save, since attachment has now happened
            // directly.
            getActivity().removeWindowFocusListener(mListener);
            mAttached = true;
            onAttached();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregisters from the activity, and runs onDetached if the view is still attached.
        if (!isInEditMode()) {
            getActivity().removeWindowFocusListener(mListener);
            if (mAttached) {
                mAttached = false;
                onDetached();
            }
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable parcelable = super.onSaveInstanceState();
        // Forces a detach on save so subclasses release work while the window is backgrounded; the
        // focus listener restores it.
        if (!isInEditMode() && mAttached) {
            // Detach until the window regains focus
            mAttached = false;
            onDetached();
            getActivity().addWindowFocusListener(mListener);
        }
        return parcelable;
    }

    protected void onAttached() {

    }

    protected void onDetached() {

    }

    /**
     * Final so the flag read by callers always matches the hooks actually delivered.
     */
    protected final boolean isAttached() {
        return mAttached;
    }

    @NotNull
    private AbstractActivity getActivity() {
        Object activity = getContext();
        if (activity instanceof AbstractActivity) {
            return (AbstractActivity) activity;
        }
        if (activity instanceof ContextWrapper) {
            activity = ((ContextWrapper) activity).getBaseContext();
            return (AbstractActivity) activity;
        }

        throw new RuntimeException();
    }

}
