/*
 * List adapter view with the same attach and detach hooks as the other AttachDetach widgets, plus
 * a collapsible header height driven by scrolling. onPreLayout receives each scroll offset and
 * keeps mSize, the visible header height, between 0 and mMaxSize by sliding the reference offset
 * mScrollRef. The header therefore shrinks as content scrolls down and grows back as soon as it
 * scrolls up. Callers read the height through getHeaderSize, whose first call also sets the cap.
 * Every constructor turns on child clipping.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Parcelable;
import android.util.AttributeSet;

import com.uncopt.android.widget.listadapterview.ListAdapterView;

import fr.talrira.core.NotNull;
import fr.talrira.ui.activities.AbstractActivity;

public abstract class AttachDetachListAdapterView extends ListAdapterView {

    /**
     * -1 means no cap has been set yet; the first getHeaderSize call replaces it.
     */
    private int mMaxSize = -1;
    /**
     * Scroll offset at which the visible header height reaches zero. The height is this value
     * minus the current scroll.
     */
    private int mScrollRef = 0;
    private int mSize = 0;
    /**
     * Last offset passed to onPreLayout, read by setHeaderSizeZero.
     */
    private int mScroll = 0;

    private boolean mAttached = false;

    /**
     * One-shot re-attach armed by onSaveInstanceState. It ignores focus loss, removes itself on
     * focus gain, and calls onAttached only if still detached.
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

    public AttachDetachListAdapterView(@NotNull final Context context) {
        super(context);

        setClipChildren(true);
    }

    public AttachDetachListAdapterView(@NotNull final Context context,
                                       final int rowLayout,
                                       final int cellLayout,
                                       final int topBarLayout,
                                       final int bottomBarLayout) {
        super(context, rowLayout, cellLayout, topBarLayout, bottomBarLayout);

        setClipChildren(true);
    }

    public AttachDetachListAdapterView(@NotNull final Context context,
                                       final int rowLayout,
                                       final int cellLayout,
                                       final int topBarLayout,
                                       final int bottomBarLayout,
                                       final boolean smallerHeadersInList,
                                       final int headerHeight) {
        // Forwards ten times headerHeight and 0 as the two extra superclass arguments; a header
        // height of 48, for example, passes 480.
        super(context, rowLayout, cellLayout, topBarLayout, bottomBarLayout, smallerHeadersInList, headerHeight, 10 * headerHeight, 0);

        setClipChildren(true);
    }

    public AttachDetachListAdapterView(@NotNull final Context context, final AttributeSet attrs) {
        super(context, attrs);

        setClipChildren(true);
    }

    public AttachDetachListAdapterView(@NotNull final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        setClipChildren(true);
    }

    @Override
    protected void onPreLayout(int scroll) {
        super.onPreLayout(scroll);

        mScroll = scroll;

        // Example with mMaxSize 100 and mScrollRef 100: scroll 30 gives 70. Scroll 150 gives -50,
        // so the reference moves to 150 and the height to 0. Back at 120 the height is 30. From
        // reference 150, scroll 20 gives 130, which is clamped to 100 with the reference moved to
        // 120.
        int size = mScrollRef - scroll;
        if (size < 0) {
            mScrollRef = scroll;
            mSize = 0;
        } else if (size > mMaxSize) {
            // While mMaxSize is still -1, every non-negative difference lands here, giving mSize
            // -1 and mScrollRef one below scroll.
            mScrollRef = scroll + mMaxSize;
            mSize = mMaxSize;
        } else {
            mSize = size;
        }
    }

    public void setHeaderSizeZero() {
        setScrollAmount(mMaxSize);

        // With mMaxSize 100 and mScroll 30, both mScrollRef and mSize become 70. With mScroll 250,
        // mSize becomes 0 and mScrollRef drops by 100.
        if (mScroll < mMaxSize) {
            mScrollRef = mSize = mMaxSize - mScroll;
        } else {
            mSize = 0;
            mScrollRef -= mMaxSize;
        }

        setScrollAmount(0);
    }

    public int getHeaderSize(final int maxSize) {

        // An unchanged maxSize leaves all state alone, including a call with -1 before any cap
        // exists.
        if (mMaxSize != maxSize) {
            if (mMaxSize == -1) {
                // First call only: the header starts fully shown. Later calls just move the cap,
                // which onPreLayout applies on its next pass.
                mSize = mScrollRef = maxSize;
            }
            mMaxSize = maxSize;
        }
        return mSize;
    }

    public int getHeaderMaxSize() {
        return mMaxSize;
    }

    public void setHeaderHeight(final int height) {
        // Writes the mTopMargin field inherited from ListAdapterView.
        mTopMargin = height;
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
            // Activity is also a ContextWrapper, so the AbstractActivity check must come first.
            // One wrapper level is unwrapped, and any other base throws ClassCastException on the
            // cast.
            return (AbstractActivity) ((ContextWrapper) context).getBaseContext();
        } else {
            throw new RuntimeException();
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable parcelable = super.onSaveInstanceState();

        // After the superclass saves its state, the view counts as detached until the window
        // regains focus.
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

        // Both the listener removal and the onDetached call are skipped in edit mode, where
        // mAttached is never set.
        if (!isInEditMode()) {
            //noinspection ConstantConditions
            getActivity().removeWindowFocusListener(mListener);
            if (mAttached) {
                mAttached = false;
                onDetached();
            }
        }

        // onDetached runs before the superclass detach, while the view is still attached.
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // A real attach cancels any re-attach pending from onSaveInstanceState.
        if (!mAttached && !isInEditMode()) {
            //noinspection ConstantConditions
            getActivity().removeWindowFocusListener(mListener);
            mAttached = true;
            onAttached();
        }
    }

}
