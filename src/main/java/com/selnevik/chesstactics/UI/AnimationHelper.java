/*
 * Static helpers that animate a view in two styles. translate and the fadeSlide methods use
 * property animators on translationX/Y and alpha, which leave layout untouched. The slide methods
 * use a view Animation whose applyTransformation rewrites a RelativeLayout margin each frame, so
 * the view really moves in layout. Each slide method needs RelativeLayout.LayoutParams and makes
 * the view visible first. It moves by the absolute distance between the current margin and offset,
 * with the direction set by the method name. Null views return at once.
 */
package com.selnevik.chesstactics.UI;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

public class AnimationHelper {

    /**
     * Only the differences to-from are used: each animator runs from the view's current
     * translation to that delta, so from 100 to 160 ends with translationX 60 whatever the view
     * started at.
     */
    public static void translate(View animatedView, int translateXFrom, int translateYFrom, int translateXTo, int translateYTo, Animator.AnimatorListener animatorListener, int duration) {

        if(animatedView == null)
            return;

        final AnimatorSet set = new AnimatorSet();
        // The listener is registered before start so it also receives onAnimationStart.
        set.addListener(animatorListener);


        ObjectAnimator transXObj = ObjectAnimator.ofFloat(animatedView, "translationX", translateXTo-translateXFrom);

        ObjectAnimator transYObj = ObjectAnimator.ofFloat(animatedView, "translationY", translateYTo-translateYFrom);
        // Both axes share one set, so they start, run and end together and the listener sees a
        // single end.
        set.playTogether(transXObj,transYObj);
        set.setInterpolator(new LinearInterpolator());
        set.setDuration(duration);

        set.start();
    }

    /**
     * Grows topMargin by the distance each frame and never shrinks it. Example: topMargin 40,
     * offset 200 gives distance 160; at interpolated time 0.5 the margin is 40 + 80 = 120, ending
     * at 200.
     */
    public static void slideDown(final View v, int offset, long duration, final Animation.AnimationListener animationListener) {
        if(v == null)
            return;

        // Made visible before animating so a hidden view is seen for the whole slide.
        v.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
        final int initialMargin = lp.topMargin;
        final int targetMargin = offset;
        final float distance = Math.abs(targetMargin - initialMargin);



        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if(v != null) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
                    // The int cast truncates, so the margin moves in whole pixels and reaches the
                    // full distance only at interpolatedTime 1.
                    int changeParam = (int) (distance * interpolatedTime);
                    lp.topMargin = initialMargin + changeParam;
                    v.setLayoutParams(lp);
                    // Setting the params alone doesn't re-run layout each frame; requestLayout
                    // makes the new margin take effect.
                    v.requestLayout();
                } else {
                    return;
                }

            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(duration);
        if(animationListener != null)
            a.setAnimationListener(animationListener);
        v.startAnimation(a);
    }

    /**
     * Subtracts the distance from leftMargin, moving the view left. Example: leftMargin 300,
     * offset 100 gives distance 200, and the margin ends at 100.
     */
    public static void slideLeft(final View v, int offset, long duration, Animation.AnimationListener animationListener) {
        if(v == null)
            return;

        v.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
        final int initialMargin = lp.leftMargin;
        final int targetMargin = offset;
        final float distance = Math.abs(targetMargin - initialMargin);



        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if(v != null) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
                int changeParam = (int) (distance * interpolatedTime);
                lp.leftMargin = initialMargin - changeParam;
                v.setLayoutParams(lp);
                v.requestLayout();
                } else {
                    return;
                }

            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(duration);
        // Unlike the other slides, the listener is set even when it is null.
        a.setAnimationListener(animationListener);
        v.startAnimation(a);
    }

    /**
     * Adds the distance to leftMargin, moving the view right. Example: leftMargin 0, offset 250
     * ends at 250.
     */
    public static void slideRight(final View v, int offset, long duration, final Animation.AnimationListener animationListener) {
        if(v == null)
            return;

        v.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
        final int initialMargin = lp.leftMargin;
        final int targetMargin = offset;
        final float distance = Math.abs(initialMargin - targetMargin);



        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if(v != null) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
                    int changeParam = (int) (distance * interpolatedTime);
                    lp.leftMargin = initialMargin + changeParam;
                    v.setLayoutParams(lp);
                    v.requestLayout();
                } else {
                    return;
                }

            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(duration);
        if(animationListener != null)
            a.setAnimationListener(animationListener);
        v.startAnimation(a);
    }


    /**
     * Fades alpha from 1 to 0 while shifting translationX by toX-fromX; the view keeps alpha 0
     * after the end, so any reset or hiding happens in the listener.
     */
    public static void fadeSlideX(View layout, int fromX, int toX, Animator.AnimatorListener listener, int duration) {
        if(layout == null)
            return;

        final AnimatorSet set = new AnimatorSet();
        if(listener != null) {
            set.addListener(listener);
        }

        ObjectAnimator alphaObj = ObjectAnimator.ofFloat(layout, "alpha", 1, 0);
        ObjectAnimator transXObj = ObjectAnimator.ofFloat(layout, "translationX", toX-fromX);
        set.playTogether(alphaObj,transXObj);
        set.setInterpolator(new LinearInterpolator());
        set.setDuration(duration);
        set.start();
    }

    /**
     * Same as fadeSlideX on the vertical axis.
     */
    public static void fadeSlideY(View layout, int fromY, int toY, Animator.AnimatorListener listener, int duration) {
        if(layout == null)
            return;

        final AnimatorSet set = new AnimatorSet();
        if(listener != null) {
            set.addListener(listener);
        }

        ObjectAnimator alphaObj = ObjectAnimator.ofFloat(layout, "alpha", 1, 0);
        ObjectAnimator transYObj = ObjectAnimator.ofFloat(layout, "translationY", toY-fromY);
        set.playTogether(alphaObj,transYObj);
        set.setInterpolator(new LinearInterpolator());
        set.setDuration(duration);
        set.start();
    }

    /**
     * Subtracts the distance from topMargin, moving the view up. Example: topMargin 500, offset
     * 300 gives distance 200, ending at 300.
     */
    public static void slideUp(final View v, int offset, long duration, final Animation.AnimationListener animationListener) {
        if(v == null)
            return;

        v.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
        final int initialMargin = lp.topMargin;
        final int targetMargin = offset;
        final float distance = Math.abs(targetMargin - initialMargin);



        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if(v != null) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
                    int changeParam = (int) (distance * interpolatedTime);
                    lp.topMargin = initialMargin - changeParam;
                    v.setLayoutParams(lp);
                    v.requestLayout();
                } else {
                    return;
                }

            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(duration);
        if(animationListener != null)
            a.setAnimationListener(animationListener);
        v.startAnimation(a);
    }
}
