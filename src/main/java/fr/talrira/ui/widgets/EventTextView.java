/*
 * Waits for one MAIN-bus event whose key matches a stored key, then forwards it to a listener. The
 * view is registered only while it is attached and holds a key. A match unregisters it and clears
 * the key before the listener runs, so each key is delivered at most once. Text is drawn in the
 * Roboto Regular asset typeface.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

import fr.talrira.core.Events;
import fr.talrira.core.NotNull;
import fr.talrira.ui.AssetsTypeface;

public class EventTextView extends AssetsTypefaceTextView {

    public interface Event extends Events.Event {

        @NotNull String getKey();

    }

    public interface EventListener<T extends Event> {

        void onEvent(@NotNull T event);

    }

    /**
     * Null means not waiting; a non-null value while attached means registered on the MAIN bus.
     */
    private String mKey = null;
    private boolean mAttached = false;
    private EventListener mListener = null;

    public EventTextView(@NotNull Context context) {
        super(context);
    }

    public EventTextView(@NotNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EventTextView(@NotNull Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
    }

    @NotNull
    @Override
    protected AssetsTypeface getAssetsTypeface() {
        return AssetsTypeface.RobotoRegular.INSTANCE;
    }

    public void setEventListener(EventListener<?> l) {
        mListener = l;
    }

    public void setKey(@NotNull String key) {
        String k = mKey;
        mKey = key;
        // Registers only when going from no key to a key while attached; replacing an existing key
        // keeps the registration it already has.
        if (k == null && mAttached) {
            Events.MAIN.register(this);
        }
    }

    @Override
    protected void onAttached() {
        super.onAttached();
        mAttached = true;
        if (mKey != null) {
            Events.MAIN.register(this);
        }
    }

    @Override
    protected void onDetached() {
        if (mKey != null) {
            Events.MAIN.unregister(this);
        }
        mAttached = false;
        super.onDetached();
    }

    public void onEventMainThread(@NotNull Event e) {
        // Events with other keys are ignored, and the view stays registered for its own.
        if (e.getKey().equals(mKey)) {
            Events.MAIN.unregister(this);
            // Cleared before the listener runs, so a setKey called from the listener registers the
            // view again.
            mKey = null;
            if (mListener != null) {
                mListener.onEvent(e);
            }
        }
    }

}
