/*
 * Runs one 300 ms ObjectAnimator on a view's absolute y position. When the run ends, it passes the
 * same view, typed as the caller gave it, to an optional callback.
 */
package com.ralleza.androidhost.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;

public class AnimUtils {

    private static final long DURATION = 300;

    public interface CompleteListener<T> {
        void onComplete(T t);
    }

    /**
     * Moves the view's y from fromY to toY, then hands the view to the listener.
     */
    public static <T extends View> void animY(final T view, int fromY, int toY, final CompleteListener<T> listener) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.Y, fromY, toY);
        animator.setDuration(DURATION);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener != null) {
                    listener.onComplete(view);
                }
            }
        });
        animator.start();
    }
}
