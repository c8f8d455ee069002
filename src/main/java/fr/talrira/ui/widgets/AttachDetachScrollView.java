/*
 * Scroll view that maps window attach and detach to the overridable hooks onAttached and
 * onDetached, with mAttached keeping each to one call per transition. onSaveInstanceState also
 * detaches logically: it calls onDetached and arms a one-shot focus listener on the
 * AbstractActivity. That listener calls onAttached when focus comes back. Real attach and detach
 * remove the listener, and the hooks never run in edit mode.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.ScrollView;

import fr.talrira.core.NotNull;
import fr.talrira.ui.activities.AbstractActivity;

public class AttachDetachScrollView extends ScrollView {

    private boolean mAttached = false;

    /**
     * Acts on focus gain only. It unregisters itself, then calls onAttached unless a real attach
     * got there first.
     */
    private AbstractActivity.WindowFocusListener mListener = new AbstractActivity.WindowFocusListener() {
        @Override
        public void onWindowFocusChanged(final boolean hasFocus) {
            if (hasFocus) {
                getActivity().removeWindowFocusListener(this);
                if (!mAttached) {
                    mAttached = true;
                    onAttached();
                }
            }
        }
    };

    public AttachDetachScrollView(@NotNull final Context context) {
        super(context);
    }

    public AttachDetachScrollView(@NotNull final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public AttachDetachScrollView(@NotNull final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    protected void onAttached() {
    }

    protected void onDetached() {
    }

    protected final boolean isAttached() {
        return mAttached;
    }

    @NotNull
    private AbstractActivity getActivity() {
        final Context context = getContext();

        if (context instanceof AbstractActivity) {
            return (AbstractActivity) context;
        } else if (context instanceof ContextWrapper) {
            // Since Activity extends ContextWrapper, the AbstractActivity branch must be tested
            // first. Exactly one wrapper level is unwrapped, and a base that is not an
            // AbstractActivity throws ClassCastException.
            return (AbstractActivity) ((ContextWrapper) context).getBaseContext();
        } else {
            throw new RuntimeException();
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable parcelable = super.onSaveInstanceState();

        // From here until the window's next focus gain, the view counts as detached.
        if (!isInEditMode() && mAttached) {
            mAttached = false;
            onDetached();

            //noinspection ConstantConditions
            getActivity().addWindowFocusListener(mListener);
        }

        return parcelable;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Edit mode skips both the listener removal and onDetached; mAttached cannot be true
        // there, because every path that sets it is excluded in edit mode.
        if (!isInEditMode()) {
            //noinspection ConstantConditions
            getActivity().removeWindowFocusListener(mListener);
            if (mAttached) {
                mAttached = false;
                onDetached();
            }
        }

        // Subclass cleanup in onDetached runs before the superclass detach.
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Drops a re-attach still pending from onSaveInstanceState, since this attach restores the
        // state itself.
        if (!mAttached && !isInEditMode()) {
            //noinspection ConstantConditions
            getActivity().removeWindowFocusListener(mListener);
            mAttached = true;
            onAttached();
        }
    }
}
