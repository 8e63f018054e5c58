/*
 * Picks up a horizontal drag by two paths: onInterceptTouchEvent catches it when a child took the
 * touch, and onTouchEvent catches it when none did. Both paths share checkDragStart and the stored
 * down point. Once mDragging is set, the layout follows the finger through translationX. On
 * release, release() animates it to the edge or back and keeps the animator in mAnimator so
 * destroyDrag can cancel it silently.
 */
package com.ralleza.androidhost.base.ui.viewwindow;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A layout that follows a finger dragging it to the right. Let go past a third of its width, it
 * slides out and reports onScrollFinish(true); otherwise it slides back. Taps still reach the
 * children, since the drag is taken over only once the finger has moved right past the touch slop.
 */
public class ViewWindowDragRightLayout extends FrameLayout {

    public interface OnDragListener {
        void onScrollFinish(boolean fromDrag);
    }

    private OnDragListener mChangeListener;
    private final int mTouchSlop;
    /**
     * Raw screen coordinates are stored because the layout's own coordinates shift as its
     * translationX changes during the drag.
     */
    private float mDownX;
    private float mDownY;
    private boolean mDragging = false;
    private ObjectAnimator mAnimator;

    public ViewWindowDragRightLayout(Context context) {
        this(context, null);
    }

    public ViewWindowDragRightLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setChangeListener(OnDragListener listener) {
        mChangeListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getRawX();
                mDownY = ev.getRawY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                checkDragStart(ev);
                break;
        }
        // Returning true once the drag has begun takes the rest of the gesture away from the child
        // that received the down.
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                super.onTouchEvent(ev);
                // Claiming the down when no child did is what lets the following moves arrive
                // here.
                return true;
            case MotionEvent.ACTION_MOVE:
                checkDragStart(ev);
                if (mDragging) {
                    // The value is clamped at zero, so dragging back past the start never moves
                    // the layout left. A down at 10 and a move to 250 give 240.
                    setTranslationX(Math.max(0, ev.getRawX() - mDownX));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    release();
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void checkDragStart(MotionEvent ev) {
        float dx = ev.getRawX() - mDownX;
        // A drag starts only for a rightward move past the slop that is also larger than the
        // vertical move, so vertical swipes are left alone.
        if (!mDragging && dx > mTouchSlop && dx > Math.abs(ev.getRawY() - mDownY)) {
            mDragging = true;
            // Keeps ancestors from intercepting the rest of the gesture.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    private void release() {
        // With a width of 600 the threshold is 200, so a release at 240 slides out and one at 150
        // slides back to 0.
        final boolean close = getTranslationX() > getWidth() / 3f;
        mAnimator = ObjectAnimator.ofFloat(this, View.TRANSLATION_X, getTranslationX(), close ? getWidth() : 0);
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mAnimator = null;
                if (close && mChangeListener != null) {
                    mChangeListener.onScrollFinish(true);
                }
            }
        });
        mAnimator.start();
    }

    /**
     * Ends a slide that a drag left running, without reporting it.
     */
    public void destroyDrag() {
        mDragging = false;
        if (mAnimator != null) {
            // Listeners are removed first because cancel() also ends the animation, and the end
            // callback would otherwise report onScrollFinish.
            mAnimator.removeAllListeners();
            mAnimator.cancel();
            mAnimator = null;
        }
    }
}
