/*
 * Image button that can be shifted down by a vertical offset and is shown only while online. The
 * offset is applied in setFrame on every layout. It is saved as the view's top minus its top
 * margin and restored into mOffsetY across instance-state saves. Connectivity tracking happens
 * only for buttons that have a click listener when attached, and the hasOnClickListeners result
 * should be the same at detach so registration and unregistration pair up.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import fr.talrira.core.ConnectivityReceiver;
import fr.talrira.core.Events;
import fr.talrira.core.NotNull;

public class PostcardButton extends AttachDetachImageView {

    /**
     * Extra downward shift in pixels added to both the top and bottom of the frame, so the height
     * is unchanged.
     */
    private int mOffsetY = 0;

    public PostcardButton(final @NotNull Context context) {
        super(context);
        // Enabling state saving lets onSaveInstanceState/onRestoreInstanceState carry the offset
        // across recreation.
        setSaveEnabled(true);
    }

    public PostcardButton(final @NotNull Context context, final AttributeSet attrs) {
        super(context, attrs);
        setSaveEnabled(true);
    }

    public PostcardButton(final @NotNull Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        setSaveEnabled(true);
    }

    /**
     * Writes the base view state followed by the offset int, and the Parcel constructor reads them
     * back in that same order.
     */
    public static class SavedState extends View.BaseSavedState {
        private final int offsetY;

        public SavedState(Parcelable superState, int offsetY) {
            super(superState);
            this.offsetY = offsetY;
        }

        @Override
        public void writeToParcel(final @NotNull Parcel out, final int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(offsetY);
        }

        /**
         * Parcelable requires this creator so the framework can rebuild the saved state from a
         * Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(final @NotNull Parcel in) {
                return new SavedState(in);
            }

            @Override
            public @NotNull SavedState[] newArray(final int size) {
                return new SavedState[size];
            }
        };

        private SavedState(final @NotNull Parcel in) {
            super(in);
            offsetY = in.readInt();
        }
    }

    @Override
    public @NotNull Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();

        final ViewGroup.LayoutParams lp = getLayoutParams();
        // The offset is measured from the current position, e.g. top 130 with top margin 100 saves
        // 30; layouts without margin params save 0.
        final int offsetY = (lp instanceof ViewGroup.MarginLayoutParams
                ? getTop() - ((ViewGroup.MarginLayoutParams) lp).topMargin
                : 0);

        return new SavedState(superState, offsetY);
    }

    @Override
    public void onRestoreInstanceState(final Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
        } else {
            final SavedState ss = (SavedState) state;
            super.onRestoreInstanceState(ss.getSuperState());

            // Only the field is restored; it takes effect at the next setFrame.
            mOffsetY = ss.offsetY;
        }
    }

    /**
     * Does not request a layout by itself, so the new offset applies on the next layout pass.
     */
    public void setOffsetY(final int offsetY) {
        mOffsetY = offsetY;
    }

    @Override
    protected boolean setFrame(final int l, final int t, final int r, final int b) {
        // Both edges get the same shift, e.g. offset 30 with t 100, b 150 gives a frame from 130
        // to 180.
        return super.setFrame(l, mOffsetY + t, r, mOffsetY + b);
    }

    /***************************************************************************************************/
    /* ATTACHED / DETACHED                                                                             */
    /***************************************************************************************************/

    @Override
    protected void onAttached() {
        super.onAttached();

        // Buttons without a click listener, and the editor preview, skip connectivity tracking and
        // keep their current visibility.
        if (isInEditMode() || !hasOnClickListeners()) {
            return;
        }
        Events.MAIN.register(this);
        if (ConnectivityReceiver.Connectivity.MANAGER.isConnected()) {
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDetached() {
        // Unregisters under the same click-listener condition used when registering.
        if (hasOnClickListeners()) {
            Events.MAIN.unregister(this);
        }

        super.onDetached();
    }

    /***************************************************************************************************/
    /* CONNECTIVITY                                                                                    */
    /***************************************************************************************************/

    public void onEventMainThread(final @NotNull ConnectivityReceiver.ConnectivityLostEvent event) {
        setVisibility(View.GONE);
    }

    public void onEventMainThread(final @NotNull ConnectivityReceiver.ConnectivityRestoredEvent evt) {
        setVisibility(View.VISIBLE);
    }
}
