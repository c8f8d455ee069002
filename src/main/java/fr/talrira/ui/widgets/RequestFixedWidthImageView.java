/*
 * Shows an animated loading drawable, then requests a bitmap sized to the view's inner area (size
 * minus padding) through Version.CURRENT.requestWebBitmap and displays it when a BitmapEvent with
 * the matching id arrives. The size comes from fixed layout params, from a delegate view, or, when
 * neither gives a positive size yet, from onSizeChanged or onAttached later. mRequestId is 0 when
 * nothing is pending, and a non-null mUrl with a zero id marks a load still waiting for a size.
 * Results are reported to an optional Callback through a delayed Runnable that a new load or a
 * detach removes.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import fr.talrira.core.Events;
import fr.talrira.core.NotNull;
import fr.talrira.core.Requests;
import fr.talrira.core.Version;
import fr.talrira.ui.R;

import java.lang.reflect.Method;

public class RequestFixedWidthImageView extends AttachDetachImageView {

    /**
     * Receives the outcome of one load, on the UI thread after the configured delay: true once the
     * bitmap is set, false when the request failed.
     */
    public interface Callback {

        public void onAsyncBitmapDone(boolean success);
    }

    /**
     * URL to load from.
     */
    private String mUrl = null;

    /**
     * Crop (or not) ?
     */
    private boolean mCrop = false;

    /**
     * The id of the currently active bitmap request.
     */
    private int mRequestId = 0;

    /**
     * The callback (if any).
     */
    private Callback mCallback = null;

    /**
     * The Runnable lined up to notify the Callback of either success or failure.
     */
    private Runnable mPosted = null;

    /**
     * Delay to post the success/failure information to, in ms.
     */
    private long mDelay = 0;

    /**
     * Size to fetch the image at.
     */
    private int mW = 0;

    /**
     * Inner height paired with mW; both are compared with the delivered bitmap's size to choose
     * the scale type.
     */
    private int mH = 0;

    public RequestFixedWidthImageView(@NotNull final Context context) {
        super(context);
    }

    public RequestFixedWidthImageView(@NotNull final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public RequestFixedWidthImageView(@NotNull final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setLayoutParams(final ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        // Layout params are only validated while a request is pending, so WRAP_CONTENT is rejected
        // at that point.
        if (mRequestId != 0) {
            checkLayoutParams(params);
        }
    }

    /**
     * With no delegate view, fixed non-null layout params are required: null params throw below,
     * and a width or height that is zero after padding leaves the load waiting for a size change.
     */
    public void setBitmapAsync(@NotNull final String url, final boolean crop) {
        setBitmapAsync(url, crop, null, null, 0);
    }


    public void setBitmapAsync(@NotNull final String url, final boolean crop, final View view, final Callback callback, final long delay) {
        final ViewGroup.LayoutParams params = getLayoutParams();
        checkLayoutParams(params);
        // Drops the previous request and its event registration so a late result for the old URL
        // cannot replace this one.
        if (mRequestId != 0) {
            Version.CURRENT.cancelRequest(mRequestId);
            mRequestId = 0;
            Events.IMAGE.unregister(this);
        }
        final Drawable loading = getResources().getDrawable(R.drawable.ic_loading_anim);
        assert loading != null;
        try {
            // Tries to set the loading animation's frame duration by reflection; when the drawable
            // class has no such method, the exception is ignored and the default timing stays.
            final Method method = loading.getClass().getDeclaredMethod("setFramesDuration", int.class);
            method.invoke(loading, 60);
        }
        catch (final Exception e) {
            // Can't do anything about
        }
        // CENTER keeps the loading animation at its own size instead of stretching it to the view.
        setScaleType(ImageView.ScaleType.CENTER);
        setImageDrawable(loading);
        // The second argument restarts the animation from its first frame.
        loading.setVisible(true, true);
        mUrl = url;
        mCrop = crop;
        // A notification still queued from an earlier load is removed so it is not reported
        // against this new load.
        if (mPosted != null) {
            removeCallbacks(mPosted);
        }
        mPosted = null;
        mCallback = callback;
        mDelay = delay;
        if (params != null) {
            // A MATCH_PARENT dimension has no fixed number to size the request with, so a delegate
            // view must provide the size.
            if (((params.width == ViewGroup.LayoutParams.MATCH_PARENT) || (params.height == ViewGroup.LayoutParams.MATCH_PARENT)) && (view == null)) {
                throw new IllegalStateException("RequestFixedWidthImageView with MATCH_PARENT layout params requires a delegate view.");
            }
            if (view == null) {
                // Example: width 120 with 8 px padding on each side gives 104. A width of 0 (for
                // instance with layout weights) gives a negative value, so no request is made and
                // mUrl is kept for onSizeChanged or onAttached.
                final int w = params.width - getPaddingLeft() - getPaddingRight();
                final int h = params.height - getPaddingTop() - getPaddingBottom();
                if ((w > 0) && (h > 0)) {
                    Events.IMAGE.register(this);
                    mW = w;
                    mH = h;
                    mRequestId = Version.CURRENT.requestWebBitmap(url, w, h, crop);
                }
            }
            else if ((view.getWidth() == 0) || (view.getHeight() == 0)) {
                final int w = view.getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
                final int h = view.getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
                if ((w > 0) && (h > 0)) {
                    Events.IMAGE.register(this);
                    mW = w;
                    mH = h;
                    mRequestId = Version.CURRENT.requestWebBitmap(url, w, h, crop);
                }
            }
            else {
                final int w = view.getWidth() - getPaddingLeft() - getPaddingRight();
                final int h = view.getHeight() - getPaddingTop() - getPaddingBottom();
                if ((w > 0) && (h > 0)) {
                    Events.IMAGE.register(this);
                    mW = w;
                    mH = h;
                    mRequestId = Version.CURRENT.requestWebBitmap(url, w, h, crop);
                }
            }
        }
        else {
            // Without layout params the size can only come from the delegate, so a missing
            // delegate throws.
            if (view == null) {
                throw new IllegalStateException("RequestFixedWidthImageView with MATCH_PARENT layout params requires a delegate view.");
            }
            if ((view.getWidth() == 0) || (view.getHeight() == 0)) {
                final int w = view.getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
                final int h = view.getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
                if ((w > 0) && (h > 0)) {
                    Events.IMAGE.register(this);
                    mW = w;
                    mH = h;
                    mRequestId = Version.CURRENT.requestWebBitmap(url, w, h, crop);
                }
            }
            else {
                final int w = view.getWidth() - getPaddingLeft() - getPaddingRight();
                final int h = view.getHeight() - getPaddingTop() - getPaddingBottom();
                if ((w > 0) && (h > 0)) {
                    Events.IMAGE.register(this);
                    mW = w;
                    mH = h;
                    mRequestId = Version.CURRENT.requestWebBitmap(url, w, h, crop);
                }
            }
        }
    }

    /**
     * Check the provided params to be fixed-dimensions.
     *
     * @param params
     */
    private void checkLayoutParams(final ViewGroup.LayoutParams params) {
        // Null params pass; only WRAP_CONTENT on either axis is rejected, since the view cannot
        // size the request from its content before the content is loaded.
        if ((params != null) && ((params.width == ViewGroup.LayoutParams.WRAP_CONTENT) || (params.height == ViewGroup.LayoutParams.WRAP_CONTENT))) {
            throw new IllegalStateException("RequestFixedWidthImageView requires fixed layout width and height dimensions.");
        }
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Acts only on the first transition from an empty size to a positive one, and only when a
        // URL is waiting with no request. Example: 0x0 to 200x100 with 10 px padding on each side
        // requests 180x80.
        if (((oldw == 0) || (oldh == 0)) && (w > 0) && (h > 0)) {
            if ((mRequestId == 0) && (mUrl != null)) {
                final int iw = w - getPaddingLeft() - getPaddingRight();
                final int ih = h - getPaddingTop() - getPaddingBottom();
                if ((iw > 0) && (ih > 0)) {
                    Events.IMAGE.register(this);
                    mW = iw;
                    mH = ih;
                    mRequestId = Version.CURRENT.requestWebBitmap(mUrl, iw, ih, mCrop);
                }
            }
        }
    }

    @Override
    protected void onAttached() {
        // Restarts a load that a detach cancelled, or one still waiting for a size; if the view
        // has no positive inner size yet, onSizeChanged picks it up later.
        if ((mRequestId == 0) && (mUrl != null)) {
            final int w = getWidth() - getPaddingLeft() - getPaddingRight();
            final int h = getHeight() - getPaddingTop() - getPaddingBottom();
            if ((w > 0) && (h > 0)) {
                Events.IMAGE.register(this);
                mW = w;
                mH = h;
                mRequestId = Version.CURRENT.requestWebBitmap(mUrl, w, h, mCrop);
            }
        }
    }

    @Override
    protected void onDetached() {
        // mUrl is left as it is, so a later attach can issue the request again if no result was
        // delivered before the detach.
        Version.CURRENT.cancelRequest(mRequestId);
        mRequestId = 0;
        Events.IMAGE.unregister(this);
        if (mPosted != null) {
            final Runnable posted = mPosted;
            mPosted = null;
            removeCallbacks(posted);
        }
    }

    public void onEventMainThread(@NotNull final Requests.BitmapEvent event) {
        // Events for any other id are stale results of replaced or cancelled requests and are
        // ignored.
        if (event.requestId == mRequestId) {
            // Clearing mUrl stops onAttached and onSizeChanged from fetching again once a result
            // has been delivered.
            mUrl = null;
            mRequestId = 0;
            Events.IMAGE.unregister(this);
            if (event.success) {
                if (mCallback != null) {
                    // The callback is copied into a local so the posted Runnable reports to the
                    // caller of this load even if mCallback is replaced later; mPosted keeps the
                    // Runnable so it can be removed.
                    final Callback callback = mCallback;
                    mPosted = new Runnable() {
                        @Override
                        public void run() {
                            callback.onAsyncBitmapDone(true);
                        }
                    };
                    postDelayed(mPosted, mDelay);
                }
                // Example: a 50x40 bitmap in a 104x80 inner area without crop is smaller on both
                // axes, so FIT_CENTER scales it up; a 200x40 bitmap is not, so CENTER_INSIDE is
                // used.
                if (!mCrop && (event.bitmap != null) && (event.bitmap.getWidth() < mW) && (event.bitmap.getHeight() < mH)) {
                    // Bitmaps smaller than the view are scaled to fit it
                    setScaleType(ScaleType.FIT_CENTER);
                }
                else {
                    setScaleType(mCrop ? ScaleType.CENTER_CROP : ScaleType.CENTER_INSIDE);
                }
                setImageBitmap(event.bitmap);
            }
            else {
                if (mCallback != null) {
                    final Callback callback = mCallback;
                    mPosted = new Runnable() {
                        @Override
                        public void run() {
                            callback.onAsyncBitmapDone(false);
                        }
                    };
                    postDelayed(mPosted, mDelay);
                }
                // On failure the loading animation is removed and only a fixed background color
                // remains.
                setScaleType(ScaleType.CENTER);
                setBackgroundColor(0x10808080);
                setImageDrawable(null);
            }
        }
    }
}
