/*
 * Drawer layout that adds left and right drawer shadows and a grey scrim, intercepts touches
 * starting within the edge slop of either side, and schedules delayed openings of the drawers as
 * hints. hintLeft queues a left opening after 15 s, which opening a drawer view cancels; hintRight
 * counts calls in mCounter and queues a right opening at milestone counts, while touchRight pushes
 * the counter past the next milestone. onAttached restores the counter from default shared
 * preferences, wires a listener that moves the action-bar indicator and toggles the main content,
 * and reposts pending hints; onDetached removes the posts and saves the counter.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import fr.talrira.core.NotNull;
import fr.talrira.ui.R;

public class MainDrawerLayout extends SupportDrawerLayout {

    /**
     * Counter values at which hintRight triggers a right hint; they must stay ascending, since
     * touchRight's loop depends on the order and both methods use the last entry as the switch to
     * every-50 mode.
     */
    private static final int STEPS[] = {2, 5, 15, 25};

    /**
     * Edge width in pixels from ViewConfiguration; a down event this close to either side is
     * intercepted.
     */
    private final float mEdgeSlop;

    /**
     * Pending hint runnables: non-null means posted, or waiting to be reposted on reattach, and
     * each clears its own field after it runs.
     */
    private Runnable mLeftCallback = null;

    private Runnable mRightCallback = null;

    /**
     * Number of hintRight calls, kept across detach and attach under DRAWER_HINT_COUNTER.
     */
    private int mCounter = 0;

    public MainDrawerLayout(@NotNull final Context context) {
        super(context);
        final ViewConfiguration config = ViewConfiguration.get(context);
        mEdgeSlop = config.getScaledEdgeSlop();
        init();
    }

    public MainDrawerLayout(@NotNull final Context context, final AttributeSet attrs) {
        super(context, attrs);
        final ViewConfiguration config = ViewConfiguration.get(context);
        mEdgeSlop = config.getScaledEdgeSlop();
        init();
    }

    @SuppressWarnings("unused")
    public MainDrawerLayout(@NotNull final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        final ViewConfiguration config = ViewConfiguration.get(context);
        mEdgeSlop = config.getScaledEdgeSlop();
        init();
    }

    private void init() {
        setDrawerShadow(R.drawable.left_drawer_shadow, Gravity.LEFT);
        setDrawerShadow(R.drawable.right_drawer_shadow, Gravity.RIGHT);
        // The scrim is half-opaque mid grey, with alpha, red, green and blue all at 127.
        setScrimColor(Color.argb(127, 127, 127, 127));
    }

    private Runnable createLeftCallback() {
        return new Runnable() {
            @Override
            public void run() {
                openDrawer(Gravity.LEFT);
                mLeftCallback = null;
            }
        };
    }

    private Runnable createRightCallback() {
        return new Runnable() {
            @Override
            public void run() {
                // 0: drawer is unlocked
                if (getDrawerLockMode(Gravity.RIGHT) == 0)
                    openDrawer(Gravity.RIGHT);
                mRightCallback = null;
            }
        };
    }

    public void hintLeft() {
        // Keeping the runnable lets openDrawer(View) and onDetached remove it and onAttached
        // repost it.
        postDelayed(mLeftCallback = createLeftCallback(), 15000);
    }

    /**
     * Moves the counter just past the next milestone, so hintRight waits for the one after. At or
     * below 25 the loop raises it step by step to 26 whatever its start, for example 3 becomes 6,
     * then 16, then 26; above 25 it jumps to the next value of the form 25 + 50k beyond it, so 30
     * gives diff 5 and becomes 75.
     */
    public void touchRight() {
        final int len = STEPS.length, last = STEPS[len - 1];
        if (mCounter > last) {
            final int diff = mCounter - last;
            mCounter = (diff / 50 + 1) * 50 + last;
        } else {
            for (final int step : STEPS) {
                if (mCounter <= step)
                    mCounter = step + 1;
            }
        }
    }

    /**
     * Counts one more event and posts a right hint when the new count is 2, 5, 15 or 25, and after
     * that whenever it is a multiple of 50; for example, after touchRight left 26, the next hint
     * comes when the counter reaches 50.
     */
    public void hintRight() {
        mCounter++;
        final int len = STEPS.length, last = STEPS[len - 1];
        if (mCounter > last) {
            if (mCounter % 50 == 0) {
                doHintRight();
            }
        } else {
            for (final int step : STEPS) {
                if (mCounter == step) {
                    doHintRight();
                }
            }
        }
    }

    private void doHintRight() {
        postDelayed(mRightCallback = createRightCallback(), 3000);
    }

    /**
     * Opening any drawer view removes a pending left hint, so the timer cannot reopen the drawer
     * later.
     */
    @Override
    public void openDrawer(@NotNull final View drawerView) {
        if (mLeftCallback != null) {
            removeCallbacks(mLeftCallback);
            mLeftCallback = null;
        }
        super.openDrawer(drawerView);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onAttached() {
        // Restores the counter saved by onDetached, or 0 when nothing was saved.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        mCounter = prefs.getInt("DRAWER_HINT_COUNTER", 0);
        // The indicator is looked up in the parent view, so this layout must already have a parent
        // that contains action_bar_indicator.
        final View indicator = ((View) getParent()).findViewById(R.id.action_bar_indicator);
        final float travel = getResources().getDimension(R.dimen.actionbar_indicator_travel);
        final View leftDrawer = findViewById(R.id.menu_fragment);
        final View rigthDrawer = findViewById(R.id.options_fragment);
        final View mainContent = findViewById(R.id.main_fragment);
        setDrawerListener(new SimpleDrawerListener() {
            @Override
            public void onDrawerSlide(@NotNull final View drawerView, final float slideOffset) {
                // Slides the indicator left by up to the travel dimension as the left drawer
                // opens: offset 0.5 with a travel of 20 px gives -10 px.
                if (drawerView == leftDrawer)
                    indicator.setTranslationX(-slideOffset * travel);
                // Any non-zero offset disables the main content while a drawer is partly or fully
                // open.
                if (slideOffset != 0)
                    mainContent.setEnabled(slideOffset == 0);
            }

            @Override
            public void onDrawerClosed(@NotNull final View drawerView) {
                // Re-enables the main content only if the opposite drawer is not still open.
                final View other = drawerView == leftDrawer ? rigthDrawer : leftDrawer;
                if (!isDrawerOpen(other))
                    mainContent.setEnabled(true);
            }

            @Override
            public void onDrawerStateChanged(final int newState) {
                // For state 0 the enabled flag is recomputed from both drawers together rather
                // than from a single event.
                if (newState == 0)
                    mainContent.setEnabled(!isDrawerOpen(leftDrawer) && !isDrawerOpen(rigthDrawer));
            }
        });

        // Hints still pending from before a detach are reposted, the left one with a shorter 5 s
        // delay; when both are pending, only the left one is reposted.
        if (mLeftCallback != null)
            postDelayed(mLeftCallback, 5000);
        else if (mRightCallback != null)
            postDelayed(mRightCallback, 3000);
    }

    @Override
    protected void onDetached() {
        // The posts are removed but the references are kept, so a later onAttached can repost
        // them.
        if (mLeftCallback != null)
            removeCallbacks(mLeftCallback);
        if (mRightCallback != null)
            removeCallbacks(mRightCallback);
        setDrawerListener(null);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // apply() stores the counter without blocking the caller.
        prefs.edit().putInt("DRAWER_HINT_COUNTER", mCounter).apply();
    }

    @Override
    public boolean onInterceptTouchEvent(@NotNull final MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                final float x = ev.getX();
                final int width = getWidth();
                // Claims a down event within the slop of the left or right edge, so that gesture
                // goes to this layout and not to the children.
                if (x < mEdgeSlop || width - x < mEdgeSlop)
                    return true;
        }
        // Other actions, and downs away from the edges, fall through the switch to the superclass.
        return super.onInterceptTouchEvent(ev);
    }

}
