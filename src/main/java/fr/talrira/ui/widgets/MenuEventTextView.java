package fr.talrira.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

import fr.talrira.core.Events;
import fr.talrira.core.NotNull;
import fr.talrira.ui.AssetsTypeface;

/**
 * Text view in the menu font that listens for data events whose key matches mKey. It stays
 * registered only while both attached and keyed.
 */
public final class MenuEventTextView extends AssetsTypefaceTextView {
    public MenuEventTextView(final @NotNull Context context) {
        super(context);
    }

    public MenuEventTextView(final @NotNull Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public MenuEventTextView(final @NotNull Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * mKey null means the view has never been registered for events.
     */
    private boolean mAttached = false;
    private String  mKey = null;

    @Override
    @NotNull
    protected final AssetsTypeface getAssetsTypeface() {
        return AssetsTypeface.Menu.INSTANCE;
    }

    private EventTextView.EventListener mListener = null;

    public void setEventListener(final EventTextView.EventListener<?> listener) {
        mListener = listener;
    }

    /**
     * Registers only on the first key; replacing one key with another keeps the existing
     * registration.
     */
    public void setKey(final @NotNull String key){
        final String prev = mKey;
        mKey = key;
        if ((prev == null) && mAttached){
            Events.DATA.register(this);
        }
    }

    /***************************************************************************************************/
    /* ATTACHED / DETACHED                                                                             */
    /***************************************************************************************************/

    @Override
    protected void onAttached() {
        super.onAttached();

        mAttached = true;
        if (mKey != null){
            Events.DATA.register(this);
        }
    }

    @Override
    protected void onDetached() {
        // Unregisters only when onAttached could have registered, which requires a key.
        if (mKey != null){
            Events.DATA.unregister(this);
        }

        mAttached = false;
        super.onDetached();
    }

    /***************************************************************************************************/
    /* EVENTS                                                                                          */
    /***************************************************************************************************/

    public void onEventMainThread(final @NotNull Event event) {
        if (event.getKey().equals(mKey)) {
            mAttached = false;
            Events.DATA.unregister(this);
            if (mListener != null) {
                mListener.onEvent(event);
            }
            mAttached = true;
            Events.DATA.register(this);
        }
    }

    public static class Event implements EventTextView.Event {
        private final String   mKey;
        private final short   mUnreadCount;

        public Event(final String key, final short unreadCount) {
            mKey         = key;
            mUnreadCount = unreadCount;
        }

        @Override
        public @NotNull String getKey() {
            return mKey;
        }

        public short getUnreadCount() {
            return mUnreadCount;
        }
    }
}
