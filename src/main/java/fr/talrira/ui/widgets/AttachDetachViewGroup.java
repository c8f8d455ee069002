/*
 * Gives subclasses a pair of hooks, onAttached and onDetached, that always alternate, driven by
 * window attachment, instance-state saving and window focus. Attaching to the window fires
 * onAttached once. Saving instance state fires onDetached and registers a focus listener with the
 * hosting AbstractActivity, so onAttached runs again when the window next gains focus. Detaching
 * from the window unregisters that listener and fires onDetached if still attached. Edit mode
 * skips all of this.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.ViewGroup;

import fr.talrira.core.NotNull;
import fr.talrira.ui.activities.AbstractActivity;

public abstract class AttachDetachViewGroup extends ViewGroup {

    /**
     * True between an onAttached call and the next onDetached call; every transition checks it
     * first, so neither hook runs twice in a row.
     */
    private boolean                         mAttached = false;
    /**
     * Registered only by onSaveInstanceState; focus loss is ignored, and a focus gain re-arms the
     * view.
     */
    private AbstractActivity.WindowFocusListener mListener = new AbstractActivity.WindowFocusListener() {
        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            if (hasFocus) {
                // Unregistering first makes each registration fire at most once, so later focus
                // changes do nothing until the next save.
                getActivity().removeWindowFocusListener(this);
                if (!mAttached) {
                    mAttached = true;
                    onAttached();
                }
            }
        }
    };

    public AttachDetachViewGroup(@NotNull Context context) {
        super(context);
    }

    public AttachDetachViewGroup(@NotNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AttachDetachViewGroup(@NotNull Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!mAttached && !isInEditMode()) {
            // Attachment has already happened, so a pending focus registration from an earlier
            // save is no longer needed.
            getActivity().removeWindowFocusListener(mListener);
            mAttached = true;
            onAttached();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Leaves no listener registered with the activity once the view is off the window.
        // onDetached also runs here if the view is still attached.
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
        // Example: attached, then state saved, gives onDetached plus a listener; the next focus
        // gain gives onAttached.
        if (!isInEditMode() && mAttached) {
            // Detach until the window regains focus
            mAttached = false;
            onDetached();
            getActivity().addWindowFocusListener(mListener);
        }
        return parcelable;
    }

    /**
     * Empty by default; subclasses override to start work.
     */
    protected void onAttached() {

    }

    /**
     * Empty by default; subclasses override to stop what onAttached started.
     */
    protected void onDetached() {

    }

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
