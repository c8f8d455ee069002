/*
 * Base class for fragments bound to one Item.Detailed and an optional parent item, plus an
 * options-locked flag reported to a listener. mItem and mParent are declared final and null, then
 * written once through reflection. That happens either in setItem before the fragment is created,
 * or in onCreate from the ITEM and PARENT bundles saved by onSaveInstanceState. Once mItem is set,
 * later setItem calls and restores leave both fields unchanged. onCreate also restores the locked
 * flag and a redirect URI without notifying the listener.
 */
package fr.talrira.ui.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import fr.talrira.core.Bundleable;
import fr.talrira.core.NotNull;
import fr.talrira.core.types.Item;

import java.lang.reflect.Field;

/**
 * Fragments that uses items and need to talk to the parent.
 *
 * @param <T> Fragment's item.
 */
public abstract class ItemFragment<T extends Item.Detailed> extends Fragment {

    /**
     * Fragment item.
     */
    protected final T mItem = null;

    /**
     * Fragment parent item.
     */
    protected final Item.Detailed mParent = null;

    /**
     * Fragment options lock listener.
     */
    private OnOptionsLockedListener mListener = null;

    /**
     * Fragment options locked state.
     */
    private boolean mOptionsLocked = false;

    /**
     * Redirect fragment URI.
     */
    private Uri mUri = null;

    public interface OnOptionsLockedListener {
        public void onOptionsLocked();
        public void onOptionsUnlocked();
    }

    public void setOnOptionsLockedListener(final OnOptionsLockedListener listener) {
        mListener = listener;
    }

    private void onOptionsLocked() {
        final OnOptionsLockedListener listener = mListener;
        if(listener != null) {
            listener.onOptionsLocked();
        }
    }

    private void onOptionsUnlocked() {
        final OnOptionsLockedListener listener = mListener;
        if(listener != null) {
            listener.onOptionsUnlocked();
        }
    }

    /**
     * Stores the flag before notifying, so a listener calling areOptionsLocked sees the new value;
     * without a listener only the flag changes.
     */
    public void setOptionsLocked(final boolean locked) {
        mOptionsLocked = locked;
        if(locked) {
            onOptionsLocked();
        } else {
            onOptionsUnlocked();
        }
    }

    public boolean areOptionsLocked() {
        return mOptionsLocked;
    }

    /**
     * The parent is written first because both setters act only while mItem is null; setting the
     * item first would make the parent write skip. A call made after the item is set changes
     * nothing.
     */
    public final void setItem(@NotNull final T item, final Item.Detailed parent) {
        setParentFinalMember(parent);
        setItemFinalMember(item);
    }

    public T getItem() {
        return(mItem);
    }

    /**
     * mItem must already be set, since its bundle is always written; the URI and the parent are
     * stored only when non-null and are read back as optional.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        assert mItem != null;
        outState.putBundle("ITEM", mItem.toBundle());
        if(mUri != null) {
            outState.putParcelable("REDIRECT_URI", mUri);
        }
        if(mParent != null) {
            outState.putBundle("PARENT", mParent.toBundle());
        }
        outState.putBoolean("OPTIONS_LOCKED", mOptionsLocked);
    }

    /**
     * setFinalMembers runs before super.onCreate and reads savedInstanceState without a null
     * check, so a fragment created with no saved state must already have its item set through
     * setItem.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {

        // Recreate fragment from state
        setFinalMembers(savedInstanceState);

        if(savedInstanceState != null) {
            // Extract saved state data
            mOptionsLocked = savedInstanceState.getBoolean("OPTIONS_LOCKED", false);
            mUri = savedInstanceState.getParcelable("REDIRECT_URI");
        }

        super.onCreate(savedInstanceState);
    }

    @SuppressWarnings({"unchecked", "ConstantConditions"})
    private void setFinalMembers(final Bundle savedInstanceState) {

        // Restore item when it has not been set yet
        if(mItem == null) {

            // Extract item from saved state
            final Bundle itemBundle = savedInstanceState.getBundle("ITEM");
            assert itemBundle != null;
            // The cast is unchecked, so the type of the restored object is not verified here.
            final T i = (T)Bundleable.Extractor.fromBundle(itemBundle);

            // Set item member
            Field item;
            try {
                // Looked up on ItemFragment.class rather than getClass() because getDeclaredField
                // does not search superclasses and the field is declared here; any reflection
                // failure becomes a RuntimeException.
                item = ItemFragment.class.getDeclaredField("mItem");
                item.setAccessible(true);
                item.set(this, i);
            } catch(final Exception e) {
                throw new RuntimeException(e);
            }

            // Extract parent from saved state
            final Bundle parentBundle = savedInstanceState.getBundle("PARENT");
            // A missing PARENT bundle leaves mParent null, matching a fragment that was set
            // without a parent.
            if(parentBundle != null) {
                final Item.Detailed p = (Item.Detailed)Bundleable.Extractor.fromBundle(parentBundle);

                // Set parent member
                Field parent;
                try {
                    parent = ItemFragment.class.getDeclaredField("mParent");
                    parent.setAccessible(true);
                    parent.set(this, p);
                } catch(final Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void setItemFinalMember(final T item) {
        if(mItem == null) {
            try {
                final Field iItem = ItemFragment.class.getDeclaredField("mItem");
                iItem.setAccessible(true);
                iItem.set(this, item);
            } catch(final Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void setParentFinalMember(final Item.Detailed parent) {
        // Guarded by mItem rather than mParent, so the parent can only be written while the item
        // is still unset.
        if(mItem == null) {
            try {
                final Field iParent = ItemFragment.class.getDeclaredField("mParent");
                iParent.setAccessible(true);
                iParent.set(this, parent);
            } catch(final Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
}
