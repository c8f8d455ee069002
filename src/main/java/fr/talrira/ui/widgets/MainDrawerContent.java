/*
 * A FrameLayout that swallows input while disabled. When isEnabled is false, each dispatch
 * override returns false without passing the event to its children; when enabled, it defers to
 * FrameLayout. The enabled flag is saved with the view's state and restored from it, so the flag
 * survives a state save and restore.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import fr.talrira.core.NotNull;

/**
 * Layout in which the main content is displayed. Its purpose is to prevent events from being propagated while it is disabled.
 */
public class MainDrawerContent extends FrameLayout
{

    public MainDrawerContent(@NotNull final Context context)
    {
        super(context);
    }

    public MainDrawerContent(@NotNull final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MainDrawerContent(@NotNull final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchDragEvent(@NotNull final DragEvent event)
    {
        // When disabled, the event is reported as not handled and never reaches the children;
        // every dispatch method below uses the same short-circuit.
        return isEnabled() && super.dispatchDragEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(@NotNull final KeyEvent event)
    {
        return isEnabled() && super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchKeyEventPreIme(@NotNull final KeyEvent event)
    {
        return isEnabled() && super.dispatchKeyEventPreIme(event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(@NotNull final KeyEvent event)
    {
        return isEnabled() && super.dispatchKeyShortcutEvent(event);
    }

    @Override
    public boolean dispatchTrackballEvent(@NotNull final MotionEvent event)
    {
        return isEnabled() && super.dispatchTrackballEvent(event);
    }

    @Override
    protected boolean dispatchHoverEvent(@NotNull final MotionEvent event)
    {
        return isEnabled() && super.dispatchHoverEvent(event);
    }

    @Override
    protected boolean dispatchGenericPointerEvent(@NotNull final MotionEvent event)
    {
        return isEnabled() && super.dispatchGenericPointerEvent(event);
    }

    @Override
    protected boolean dispatchGenericFocusedEvent(@NotNull final MotionEvent event)
    {
        return isEnabled() && super.dispatchGenericFocusedEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(@NotNull final MotionEvent ev)
    {
        // Blocking touch here also blocks every child's clicks and scrolls while disabled.
        return isEnabled() && super.dispatchTouchEvent(ev);
    }

    @Override
    protected Parcelable onSaveInstanceState()
    {
        final Parcelable superState = super.onSaveInstanceState();
        // The enabled flag is wrapped around the superclass state rather than replacing it.
        return new SavedState(superState, isEnabled());
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state)
    {
        // A state of any other type goes to the superclass unchanged and leaves the enabled flag
        // as it is.
        if (!(state instanceof SavedState))
        {
            super.onRestoreInstanceState(state);
        } else
        {
            @NotNull final SavedState ss = (SavedState) state;
            // The superclass must get its own wrapped state, not the SavedState, before the flag
            // is applied.
            super.onRestoreInstanceState(ss.getSuperState());
            setEnabled(ss.enabled);
        }
    }

    /**
     * Saved state
     */
    public static class SavedState extends View.BaseSavedState
    {

        /**
         * Creator for the class
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>()
        {

            // Parcel rebuilding goes through here, which calls the private reading constructor.
            @Override
            public SavedState createFromParcel(@NotNull final Parcel in)
            {
                return new SavedState(in);
            }

            @NotNull
            @Override
            public SavedState[] newArray(int size)
            {
                return new SavedState[size];
            }
        };

        private final boolean enabled;

        public SavedState(final Parcelable superState, final boolean enabled)
        {
            super(superState);
            this.enabled = enabled;
        }

        @Override
        public void writeToParcel(@NotNull final Parcel out, final int flags)
        {
            super.writeToParcel(out, flags);
            // One byte, 1 for enabled and 0 for disabled, written after the superclass data; the
            // reading constructor must read in the same order.
            out.writeByte(enabled ? (byte) 1 : (byte) 0);
        }

        private SavedState(@NotNull final Parcel in)
        {
            super(in);
            // Any non-zero byte reads as enabled.
            enabled = in.readByte() != 0;
        }
    }
}
