/*
 * Animates views in three ways: it grows or shrinks the height of an AnimatedFrameLayout, and it
 * fades a view in or out while changing its vertical scale. Each public method builds an
 * AnimatorSet with a private factory. The factory returns null for a null view. The method starts
 * the set directly, or wraps it in an outer set when a start delay is given. While an animation is
 * active, its set is stored as a view tag under its own id (grow, shrink, fade_out, fade_in). Its
 * listener clears that tag on end or cancel, and the is... queries read those tags.
 */
package fr.talrira.ui.animations;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.ScrollView;

import fr.talrira.core.NotNull;
import fr.talrira.ui.R;
import fr.talrira.ui.widgets.AnimatedFrameLayout;

import java.util.ArrayList;
import java.util.Collection;

public class AnimationHelper {

    /**
     * Grows a view in height.
     * @param toGrow the view to grow
     * @param scroll the containing scroll (if any) that might be scrolled to show the item when growing
     */
    public static void grow(final AnimatedFrameLayout toGrow, final ScrollView scroll) {
        Animator animator = growAnimator(toGrow, scroll);
        if (animator != null) {
            animator.start();
        }
    }

    /**
     * Grows a view in height.
     * @param toGrow the view to grow
     * @param scroll the containing scroll (if any) that might be scrolled to show the item when growing
     * @param delay the delay before the animation is started
     */
    public static void grow(final AnimatedFrameLayout toGrow, final ScrollView scroll, long delay) {
        // With no delay this takes the direct path, which handles a null view itself; with a
        // delay, a null view does nothing.
        if (delay == 0L) {
            grow(toGrow, scroll);
        } else if (toGrow != null) {
            AnimatorSet set = new AnimatorSet();
            // The factory runs now, not after the delay, so the view is made VISIBLE at zero
            // height and tagged as growing for the whole wait.
            Animator grow = growAnimator(toGrow, scroll);
            // The grow set is wrapped in an outer set only so that setStartDelay can hold it back.
            set.playSequentially(grow);
            set.setStartDelay(delay);
            set.start();
        }
    }

    private static Animator growAnimator(final AnimatedFrameLayout toGrow, final ScrollView scroll) {
        if (toGrow == null) {
            return null;
        }

        // The reset comes before the height is read, so the end value captured below is read after
        // any earlier height change has been cleared.
        toGrow.resetLayoutHeightChanges();
        toGrow.setVisibility(View.VISIBLE);
        // The target height is kept final because the end listener reuses it to work out where the
        // grown view's bottom lands.
        final int height = toGrow.getLayoutHeight();
        // The view collapses as soon as the animator is built, so it never shows at full height
        // before the first frame.
        toGrow.setLayoutHeight(0);

        AnimatorSet animatorSet = new AnimatorSet();
        // ObjectAnimator drives the "layoutHeight" property through setLayoutHeight, from 0 up to
        // the captured height.
        animatorSet.playTogether(ObjectAnimator.ofInt(toGrow, "layoutHeight", 0, height));
        animatorSet.setDuration(500).setInterpolator(new DecelerateInterpolator());

        // mark as active
        toGrow.setTag(R.id.grow, animatorSet);

        animatorSet.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(@NotNull Animator animation) {
                // Visibility is set again when the run really starts, after any start delay.
                toGrow.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(@NotNull Animator animation) {
                toGrow.resetLayoutHeightChanges();

                // The scroll offset is only changed after the height has settled, so the final
                // size is known.
                if (scroll != null) {
                    // scroll to show
                    // NB: detect the top position in the parent in case there are nested layouts
                    View root = scroll.getChildAt(0);
                    int contentTop = 0;
                    View child = toGrow;
                    // Sums each view's top from toGrow up to the scroll's first child, excluding
                    // that child. For example, toGrow at top 40 inside a layout at top 300 gives
                    // contentTop 340. If a non-View parent is reached first, child becomes null
                    // and no scroll happens.
                    while (child != null && child != root) {
                        contentTop += child.getTop();
                        ViewParent parent = child.getParent();
                        if (parent instanceof View) {
                            child = (View)parent;
                        }
                        else {
                            child = null;
                        }
                    }
                    if (child != null) {
                        // This is the content root's top relative to the visible area of the
                        // scroll.
                        int top = child.getTop() - scroll.getScrollY();
                        // Example: root top 0, scrollY 100, contentTop 340 and height 200 give top
                        // -100 and bottom 440. With a scroll height of 400, bottomSpace is -40 and
                        // scrollY becomes 140. The cap min(140, 340) keeps it at 140.
                        int bottom = top + height + contentTop;
                        int bottomSpace = scroll.getHeight() - bottom;
                        int scrollY = scroll.getScrollY();
                        if (bottomSpace < 0) {
                            scrollY -= bottomSpace;
                        }
                        // child's top plus contentTop is toGrow's own top inside the scroll. This
                        // cap keeps the scroll from passing toGrow's top, even when the
                        // bottom then stays hidden.
                        scrollY = Math.min(scrollY, child.getTop() + contentTop);
                        // The scroll is only started when the target differs from the current
                        // position.
                        if (scrollY != scroll.getScrollY()) {
                            scroll.smoothScrollTo(0, scrollY);
                        }
                    }
                }

                // The grow tag is cleared last, so isShrinkingOrGrowing stays true until the
                // scroll decision has been made.
                toGrow.setTag(R.id.grow, null);
            }

            @Override
            public void onAnimationCancel(@NotNull Animator animation) {
                // A cancelled grow resets its height changes but never scrolls.
                toGrow.resetLayoutHeightChanges();
                toGrow.setTag(R.id.grow, null);
            }

            @Override
            public void onAnimationRepeat(@NotNull Animator animation) {
            }
        });

        return animatorSet;
    }

    /**
     * Shrinks views in height.
     * @param toShrink the views to shrink
     */
    public static void shrink(@NotNull final AnimatedFrameLayout... toShrink) {
        // Builds one animator per non-null view and plays them all together. An empty or all-null
        // argument list starts nothing.
        Collection<Animator> animators = new ArrayList<>(toShrink.length);

        for (AnimatedFrameLayout one : toShrink) {
            Animator animator = shrinkAnimator(one);
            if (animator != null) {
                animators.add(animator);
            }
        }

        if (animators.size() > 0) {
            AnimatorSet set = new AnimatorSet();
            set.playTogether(animators);
            set.start();
        }
    }

    /**
     * Like the plain varargs shrink, but onDone runs from the combined set's onAnimationEnd, or at
     * once when there is nothing to animate. It is called without a null check, so it must not be
     * null.
     */
    public static void shrink(final Runnable onDone, @NotNull final AnimatedFrameLayout... toShrink) {
        Collection<Animator> animators = new ArrayList<>(toShrink.length);

        for (AnimatedFrameLayout one : toShrink) {
            Animator animator = shrinkAnimator(one);
            if (animator != null) {
                animators.add(animator);
            }
        }

        if (animators.size() > 0) {
            AnimatorSet set = new AnimatorSet();
            set.playTogether(animators);
            set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(@NotNull Animator animation) {
                }

                @Override
                public void onAnimationEnd(@NotNull Animator animation) {
                    onDone.run();
                }

                @Override
                public void onAnimationCancel(@NotNull Animator animation) {
                }

                @Override
                public void onAnimationRepeat(@NotNull Animator animation) {
                }
            });
            set.start();
        }
        else {
            onDone.run();
        }
    }

    /**
     * Shrinks a view in height.
     * @param toShrink the view to shrink
     */
    public static void shrink(final AnimatedFrameLayout toShrink) {
        // A null view starts nothing.
        Animator animator = shrinkAnimator(toShrink);
        if (animator != null) {
            animator.start();
        }
    }

    private static Animator shrinkAnimator(final AnimatedFrameLayout toShrink) {
        if (toShrink == null) {
            return null;
        }

        // Shrinking starts from the current height after a reset; visibility is left alone until
        // the end.
        toShrink.resetLayoutHeightChanges();
        final int height = toShrink.getLayoutHeight();

        AnimatorSet animatorSet = new AnimatorSet();
        // The height is animated from the captured value down to 0.
        animatorSet.playTogether(ObjectAnimator.ofInt(toShrink, "layoutHeight", height, 0));
        animatorSet.setDuration(500).setInterpolator(new DecelerateInterpolator());

        // mark as active
        toShrink.setTag(R.id.shrink, animatorSet);

        animatorSet.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(@NotNull Animator animation) {
            }

            @Override
            public void onAnimationEnd(@NotNull Animator animation) {
                // End and cancel run the same cleanup, so even an interrupted shrink leaves the
                // view GONE and untagged.
                toShrink.setVisibility(View.GONE);
                toShrink.resetLayoutHeightChanges();
                toShrink.setTag(R.id.shrink, null);
            }

            @Override
            public void onAnimationCancel(@NotNull Animator animation) {
                toShrink.setVisibility(View.GONE);
                toShrink.resetLayoutHeightChanges();
                toShrink.setTag(R.id.shrink, null);
            }

            @Override
            public void onAnimationRepeat(@NotNull Animator animation) {
            }
        });

        return animatorSet;
    }

    /**
     * Fades out a view.
     * @param toHide the view to hide and resize
     */
    public static void fadeOut(final View toHide) {
        // A null view starts nothing.
        Animator animator = fadeOutAnimator(toHide);
        if (animator != null) {
            animator.start();
        }
    }

    /**
     * Fades out a view.
     * @param toHide the view to hide and resize
     * @param delay the delay before the animation is started
     */
    public static void fadeOut(final View toHide, long delay) {
        // With no delay this takes the direct path; with a delay, a null view does nothing.
        if (delay == 0L) {
            fadeOut(toHide);
        } else if (toHide != null) {
            AnimatorSet set = new AnimatorSet();
            // The fade-out tag is set here, before the delay, so isGoneOrFadingOut is already true
            // while the fade waits to start.
            Animator fade = fadeOutAnimator(toHide);
            set.playSequentially(fade);
            set.setStartDelay(delay);
            set.start();
        }
    }

    private static Animator fadeOutAnimator(final View toHide) {
        if (toHide == null) {
            return null;
        }

        AnimatorSet animatorSet = new AnimatorSet();
        // The start values are fixed, so a view that is partly faded jumps back to full alpha and
        // scale when the animation starts.
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(toHide, "alpha", 1f, 0f),
                ObjectAnimator.ofFloat(toHide, "scaleY", 1f, 0.9f)
        );
        animatorSet.setDuration(1000).setInterpolator(new DecelerateInterpolator());

        // mark as active
        toHide.setTag(R.id.fade_out, animatorSet);

        animatorSet.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(@NotNull Animator animation) {
            }

            @Override
            public void onAnimationEnd(@NotNull Animator animation) {
                // The view stays at alpha 0 and scaleY 0.9 after it is hidden. fadeIn starts from
                // exactly those values, so the two animations chain without a jump.
                toHide.setVisibility(View.GONE);
                toHide.setTag(R.id.fade_out, null);
            }

            @Override
            public void onAnimationCancel(@NotNull Animator animation) {
                toHide.setVisibility(View.GONE);
                toHide.setTag(R.id.fade_out, null);
            }

            @Override
            public void onAnimationRepeat(@NotNull Animator animation) {
            }
        });

        return animatorSet;
    }

    /**
     * Fades in a view.
     * @param toShow the view to show and resize
     */
    public static void fadeIn(final View toShow) {
        // A null view starts nothing.
        Animator animator = fadeInAnimator(toShow);
        if (animator != null) {
            animator.start();
        }
    }

    /**
     * Fades in a view.
     * @param toShow the view to show and resize
     * @param delay the delay before the animation is started
     */
    public static void fadeIn(final View toShow, long delay) {
        // With no delay this takes the direct path; with a delay, a null view does nothing.
        if (delay == 0L) {
            fadeIn(toShow);
        } else if (toShow != null) {
            AnimatorSet set = new AnimatorSet();
            Animator fade = fadeInAnimator(toShow);
            set.playSequentially(fade);
            set.setStartDelay(delay);
            set.start();
        }
    }

    private static Animator fadeInAnimator(final View toShow) {
        if (toShow == null) {
            return null;
        }

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(toShow, "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(toShow, "scaleY", 0.9f, 1f)
        );
        animatorSet.setDuration(1000).setInterpolator(new DecelerateInterpolator());

        // mark as active
        toShow.setTag(R.id.fade_in, animatorSet);

        animatorSet.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(@NotNull Animator animation) {
                // The view becomes VISIBLE only when the fade starts, so on the delayed path it
                // keeps its current visibility during the wait.
                toShow.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(@NotNull Animator animation) {
                // End and cancel only clear the tag; the view stays VISIBLE at whatever alpha it
                // reached.
                toShow.setTag(R.id.fade_in, null);
            }

            @Override
            public void onAnimationCancel(@NotNull Animator animation) {
                toShow.setTag(R.id.fade_in, null);
            }

            @Override
            public void onAnimationRepeat(@NotNull Animator animator) {
            }
        });

        return animatorSet;
    }

    /**
     * Hide a view and show another.
     *
     * @param fadeOutView the view to hide and resize
     * @param fadeInView the view to show and resize
     */
    public static void fadeOutThenFadeIn(final View fadeOutView, final View fadeInView) {
        // Example: a visible fadeOutView starts its 1000 ms fade now, and fadeInView starts 1250
        // ms later, 250 ms after that fade ends. If fadeOutView is already gone or fading, the
        // wait is a flat 1000 ms.
        int delay;
        if (isGoneOrFadingOut(fadeOutView)) {
            delay = 1000;
        }
        else {
            fadeOut(fadeOutView);
            delay = 1250;
        }

        // The fade-in is skipped when fadeInView already counts as visible.
        if (!isVisibleOrFadingIn(fadeInView)) {
            fadeIn(fadeInView, delay);
        }
    }

    /**
     * A fade-in counts once it has started, because its start listener sets VISIBLE; a view that
     * is visible but fading out does not count.
     */
    public static boolean isVisibleOrFadingIn(View fadeView) {
        return fadeView != null && fadeView.getVisibility() == View.VISIBLE && fadeView.getTag(R.id.fade_out) == null;
    }

    /**
     * A null view counts as gone.
     */
    public static boolean isGoneOrFadingOut(View fadeView) {
        return fadeView == null || fadeView.getVisibility() == View.GONE || fadeView.getTag(R.id.fade_out) != null;
    }

    /**
     * Both tags are set when the animator is built, so a grow that is waiting out its delay
     * already counts.
     */
    public static boolean isShrinkingOrGrowing(AnimatedFrameLayout view) {
        return view != null && (view.getTag(R.id.shrink) != null || view.getTag(R.id.grow) != null);
    }
}
