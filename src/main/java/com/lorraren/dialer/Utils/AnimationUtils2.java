/*
 * Static helpers that fade or scale a view with its ViewPropertyAnimator and set visibility when
 * the animation finishes. Each helper first sets the starting alpha or scale, then cancels
 * whatever is running on the animator, then attaches a listener. Fade-outs and scale-outs end with
 * the view GONE, even when cancelled. Fade-ins and scale-ins make the view VISIBLE when the
 * animation starts. A duration of -1 keeps the animator's current duration.
 */
package com.lorraren.dialer.Utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.support.v4.view.animation.PathInterpolatorCompat;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.Interpolator;

public class AnimationUtils2 {
    /**
     * Cubic Bezier control points (x1, y1, x2, y2) for a curve from (0,0) to (1,1). Only this
     * curve is public; the other two are used by the scale helpers.
     */
    public static final Interpolator FAST_OUT_SLOW_IN = PathInterpolatorCompat.create(0.4F, 0.0F, 0.2F, 1.0F);
    private static final Interpolator LINEAR_OUT_SLOW_IN = PathInterpolatorCompat.create(0.0F, 0.0F, 0.2F, 1.0F);
    private static final Interpolator FAST_OUT_LINEAR_IN = PathInterpolatorCompat.create(0.4F, 0.0F, 1.0F, 1.0F);

    public static void fadeOut(final View view, final int duration) {
        fadeOutWithCallback(view, duration, null);
    }

    public static void fadeOutWithCallback(final View view, final int duration, final AnimationCallback callback) {
        // Forcing alpha to 1 makes every fade-out start fully opaque, even if the view was partly
        // faded.
        view.setAlpha(1.0F);
        ViewPropertyAnimator animator = view.animate();
        // Stops any animation already running on this view before the new target and listener are
        // set.
        animator.cancel();
        animator.alpha(0.0F).setListener(new AnimatorListenerAdapter() {
            // A cancelled fade-out ends hidden and at alpha 0, the same state a completed one
            // reaches.
            public void onAnimationCancel(Animator animation) {
                view.setVisibility(View.GONE);
                view.setAlpha(0.0F);
                if (callback != null) {
                    callback.onCancel();
                }

            }

            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
                if (callback != null) {
                    callback.onEnd();
                }

            }
        });
        if (duration != -1) {
            animator.setDuration(duration);
        }

        animator.start();
    }

    public static void fadeIn(final View view, final int duration) {
        fadeInWithCallback(view, duration, 0, null);
    }

    /**
     * Visibility is set only in onAnimationStart, after the delay. Until then the view keeps its
     * old visibility at alpha 0.
     */
    public static void fadeInWithCallback(final View view, final int duration, final int delay, final AnimationCallback callback) {
        view.setAlpha(0.0F);
        ViewPropertyAnimator animator = view.animate();
        animator.cancel();
        animator.setStartDelay(delay);
        animator.alpha(1.0F).setListener(new AnimatorListenerAdapter() {
            public void onAnimationStart(Animator animation) {
                view.setVisibility(View.VISIBLE);
            }

            public void onAnimationCancel(Animator animation) {
                view.setAlpha(1.0F);
                if (callback != null) {
                    callback.onCancel();
                }

            }

            public void onAnimationEnd(Animator animation) {
                if (callback != null) {
                    callback.onEnd();
                }

            }
        });
        if (duration != -1) {
            animator.setDuration(duration);
        }

        animator.start();
    }

    /**
     * Grows the view from scale 0 to 1 and shows it at start. A cancel snaps it to full size.
     */
    public static void scaleIn(final View view, int duration, int delay) {
        animateScale(view, 0, 1, duration, delay, new AnimatorListenerAdapter() {
            public void onAnimationStart(Animator animation) {
                view.setVisibility(View.VISIBLE);
            }

            public void onAnimationCancel(Animator animation) {
                view.setScaleX(1.0F);
                view.setScaleY(1.0F);
            }
        }, LINEAR_OUT_SLOW_IN);
    }

    /**
     * Shrinks the view from scale 1 to 0 and hides it on end or cancel.
     */
    public static void scaleOut(final View view, int duration) {
        animateScale(view, 1, 0, duration, 0, new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
            }

            public void onAnimationCancel(Animator animation) {
                view.setVisibility(View.GONE);
                view.setScaleX(0.0F);
                view.setScaleY(0.0F);
            }
        }, FAST_OUT_LINEAR_IN);
    }

    /**
     * The int scales are cast to float, so only whole-number scales are possible. The start delay
     * is set on every call, so scaleOut's 0 clears a delay left by an earlier scaleIn on the same
     * animator.
     */
    private static void animateScale(final View view, int scaleStart, int scaleEnd, int duration, int delay, AnimatorListenerAdapter listener, Interpolator interpolator) {
        view.setScaleX((float)scaleStart);
        view.setScaleY((float)scaleStart);
        ViewPropertyAnimator animator = view.animate();
        animator.cancel();
        animator.setInterpolator(interpolator).scaleX((float)scaleEnd).scaleY((float)scaleEnd).setListener(listener);
        if (duration != -1) {
            animator.setDuration(duration);
        }

        animator.setStartDelay(delay);
        animator.start();
    }

    /**
     * Both methods are empty, so callers override only the event they need.
     */
    public static class AnimationCallback {
        public void onEnd() {
        }

        public void onCancel() {
        }
    }

}
