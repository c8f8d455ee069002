/*
 * Text view that draws its font from a subclass-supplied AssetsTypeface and greys out while
 * connectivity is lost. The assets font is applied once in each constructor. Later setTypeface
 * calls only record whether the style is italic. Event registration needs both online() and
 * attachment, in either order. Whichever comes second registers with Events.MAIN and syncs the
 * enabled state. The two handlers then toggle enabled as connection is lost or restored.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import fr.talrira.core.ConnectivityDependent;
import fr.talrira.core.ConnectivityReceiver;
import fr.talrira.core.Events;
import fr.talrira.core.NotNull;
import fr.talrira.ui.AssetsTypeface;

public abstract class AssetsTypefaceTextView extends AttachDetachTextView implements ConnectivityDependent {

    /**
     * This field has no initializer, so a value recorded by setTypeface during the superclass
     * constructor survives until initTypeface reads it. mOnline and mAttached do have
     * initializers, so both are reset to false after the superclass constructor returns.
     */
    private boolean mItalic;
    private boolean mOnline = false;

    private boolean mAttached = false;

    public AssetsTypefaceTextView(@NotNull final Context context) {
        super(context);

        initTypeface();
    }

    public AssetsTypefaceTextView(@NotNull final Context context, final AttributeSet attrs) {
        super(context, attrs);

        initTypeface();
    }

    public AssetsTypefaceTextView(@NotNull final Context context, final AttributeSet attrs, final int defStyleRes) {
        super(context, attrs, defStyleRes);

        initTypeface();
    }

    @Override
    public void online() {
        mOnline = true;

        // The isRegistered check stops repeated online() calls from registering twice. If the view
        // is not attached yet, onAttached does the registration later.
        if (mAttached && !Events.MAIN.isRegistered(this)) {
            Events.MAIN.register(this);
            // In edit mode the connectivity manager is not consulted and the view shows as
            // enabled.
            setEnabled(isInEditMode() || ConnectivityReceiver.Connectivity.MANAGER.isConnected());
        }
    }

    @Override
    protected void onAttached() {
        mAttached = true;

        if (mOnline) {
            Events.MAIN.register(this);
            setEnabled(isInEditMode() || ConnectivityReceiver.Connectivity.MANAGER.isConnected());
        }
    }

    @Override
    protected void onDetached() {
        // Unregisters only when online() has run, matching the condition under which onAttached
        // registered.
        if (mOnline) {
            Events.MAIN.unregister(this);
        }
        mAttached = false;
    }

    @Override
    public void setTypeface(final Typeface tf, final int style) {
        // Records only the italic flag and ignores the face argument, so framework or caller style
        // changes never replace the assets font.
        mItalic = (style == Typeface.ITALIC);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Disabled views are drawn at half opacity.
        setAlpha(enabled ? 1f : 0.5f);
    }

    /**
     * Called from the constructors, so an implementation runs before subclass fields are
     * initialized and must not depend on them.
     */
    @NotNull
    protected abstract AssetsTypeface getAssetsTypeface();

    private void initTypeface() {
        final Typeface typeface = getAssetsTypeface().getTypeface();
        // A null typeface leaves the superclass default font in place.
        if (typeface != null) {
            super.setTypeface(typeface, (mItalic ? Typeface.ITALIC : Typeface.NORMAL));
        }
    }

    @SuppressWarnings("UnusedDeclaration") // Event Handler
    public void onEventMainThread(@NotNull final ConnectivityReceiver.ConnectivityLostEvent event) {
        setEnabled(false);
    }

    @SuppressWarnings("UnusedDeclaration") // Event Handler
    public void onEventMainThread(@NotNull final ConnectivityReceiver.ConnectivityRestoredEvent evt) {
        setEnabled(true);
    }
}
