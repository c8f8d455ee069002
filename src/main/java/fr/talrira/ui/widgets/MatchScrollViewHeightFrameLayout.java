/*
 * Frame layout that sets its own height to that of its nearest ScrollView ancestor, once, just
 * before its first draw. A pre-draw listener does the resize and clears any restored state. The
 * layout-param height is saved with the instance state, and after a restore onMeasure forces that
 * height until the pre-draw resize replaces it.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import fr.talrira.core.NotNull;

public class MatchScrollViewHeightFrameLayout extends FrameLayout {

    /**
     * Restored state whose height overrides measurement until the first pre-draw clears it.
     */
    private SavedState mSavedState = null;

    public MatchScrollViewHeightFrameLayout(@NotNull final Context context) {
        super(context);
        init();
    }

    public MatchScrollViewHeightFrameLayout(@NotNull final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressWarnings("unused")
    public MatchScrollViewHeightFrameLayout(@NotNull final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        final ViewTreeObserver listener = getViewTreeObserver();
        assert listener != null;
        listener.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself first, so the resize happens only once.
                getViewTreeObserver().removeOnPreDrawListener(this);

                mSavedState = null;
                final ScrollView scrollView = getScrollViewParent();
                final ViewGroup.LayoutParams params = getLayoutParams();
                assert params != null;
                // Uses the ancestor's current laid-out height; getScrollViewParent throws when
                // there is no ScrollView above this view.
                params.height = scrollView.getHeight();
                setLayoutParams(params);

                // Returning false cancels this draw, so the frame is drawn again after the new
                // layout params take effect.
                return false;
            }
        });
    }

    @NotNull
    private ScrollView getScrollViewParent() {
        // Walks up the ancestors until it finds a ScrollView or the chain ends at null.
        for (View v = (View) getParent(); ; v = (View) v.getParent()) {
            if (v instanceof ScrollView)
                return (ScrollView) v;
            if (v == null)
                throw new RuntimeException("Could not find parent ScrollView");
        }
    }

    @Override
    @NotNull
    public Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        final ViewGroup.LayoutParams params = getLayoutParams();
        // Saves -1 when there are no params; onMeasure ignores any negative height, which also
        // covers MATCH_PARENT (-1) and WRAP_CONTENT (-2).
        final int paramsHeight = params == null ? -1 : params.height;
        return new SavedState(superState, paramsHeight);
    }

    @Override
    public void onRestoreInstanceState(final Parcelable state) {
        // States of any other type go to the superclass unchanged.
        if (!(state instanceof SavedState))
            super.onRestoreInstanceState(state);
        else {
            final SavedState ss = (SavedState) state;
            super.onRestoreInstanceState(ss.getSuperState());
            mSavedState = ss;
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Replaces only the height; the width stays as FrameLayout measured it.
        if (mSavedState != null && mSavedState.paramsHeight >= 0)
            setMeasuredDimension(getMeasuredWidth(), mSavedState.paramsHeight);
    }

    public static class SavedState
            extends BaseSavedState {

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(@NotNull final Parcel in) {
                return new SavedState(in);
            }

            @NotNull
            @Override
            public SavedState[] newArray(final int size) {
                return new SavedState[size];
            }
        };

        private final int paramsHeight;

        public SavedState(final Parcelable superState, final int paramsHeight) {
            super(superState);
            this.paramsHeight = paramsHeight;
        }

        /**
         * Reads the fields in the order writeToParcel writes them: superclass data first, then the
         * height.
         */
        private SavedState(@NotNull final Parcel in) {
            super(in);
            paramsHeight = in.readInt();
        }

        @Override
        public void writeToParcel(@NotNull final Parcel out, final int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(paramsHeight);
        }

    }

}
