/*
 * An abstract view that stands in for an Activity screen. Constructing it stores any args, makes
 * it clickable, routes a finished drag to ViewWindowManager.closeViewWindow, and runs doOnCreate.
 * ViewWindowManager calls the show, pause, resume, close and activity-lifecycle do* methods. Each
 * of these updates isResumed where needed and then forwards to an empty public hook that
 * subclasses override, and show and close also notify the optional ViewStatusListener.
 */
package com.ralleza.androidhost.base.ui.viewwindow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

/**
 * 用一个View代替一个Activity
 *
 * <p>ViewWindow会针对Activity的生命周期做出一些事件分发，分发对象是全部的ViewWindow</p>
 * <p>现在ViewWindow里派发了doPause,doResume这个两个周期，在显示隐藏的时候会分别执行</p>
 */
public abstract class ViewWindow extends ViewWindowDragRightLayout {

    private Object[] mArgs = null;

    /**
     * The args are stored before init runs, so onCreate can already read them through getArgs.
     */
    public ViewWindow(@NonNull Context context, Object... args) {
        super(context);
        setArgs(args);
        init();
    }

    /**
     * This constructor leaves mArgs null, so onCreate sees null args unless setArgs was called
     * earlier.
     */
    public ViewWindow(@NonNull final Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setArgs(Object... args) {
        this.mArgs = args;
    }

    public Object[] getArgs() {
        return mArgs;
    }

    private void init() {
        // Being clickable makes the window consume touches instead of letting them fall through to
        // views beneath it in the container.
        setClickable(true);
        setChangeListener(new OnDragListener() {
            @Override
            public void onScrollFinish(boolean fromDrag) {
                // The fromDrag flag is ignored. Closing goes through the manager so that pause,
                // removal, close and the resume of the next top window all happen.
                ViewWindowManager.closeViewWindow(ViewWindow.this);
            }
        });
        // Because this runs inside the superclass constructor, a subclass's own field initializers
        // and constructor body have not run yet when onCreate is called.
        doOnCreate();
    }

    /**
     * 生命周期是最开始开始执行，优先级最高
     */
    protected void doOnCreate() {
        onCreate();
    }

    public void onCreate() {

    }

    protected void doOnShow() {
        onShow();
        // This guard stops a window that is already resumed from getting onViewResume a second
        // time when it is shown again.
        if (!isResumed) {
            doResume();
        }
        if (mViewStatusListener != null) {
            mViewStatusListener.onShow();
        }
    }

    public void onShow() {
    }

    /**
     * ViewWindowManager reads this flag to decide whether pause or resume still has to be
     * dispatched.
     */
    public boolean isResumed = false;

    protected void doPause() {
        isResumed = false;
        onViewPause();
    }

    public void onViewPause() {
    }


    protected void doResume() {
        isResumed = true;
        onViewResume();
    }

    public void onViewResume() {
    }


    protected void doClose() {
        // Drag handling is torn down before the onClose hook and the listener run.
        destroyDrag();
        onClose();
        if (mViewStatusListener != null) {
            mViewStatusListener.onClose();
        }
    }

    public interface ViewStatusListener {
        void onShow();

        void onClose();
    }


    public void onClose() {
    }

    protected void doOnActivityResume() {
        onActivityResume();
    }

    public void onActivityResume() {
    }

    protected void doOnActivityPause() {
        onActivityPause();
    }

    public void onActivityPause() {
    }

    protected void doOnActivityDestroy() {
        // The window is closed first, which fires onClose and the listener, but it is neither
        // paused nor removed from its container here.
        doClose();
        onActivityDestroy();
    }

    public void onActivityDestroy() {
    }

    /**
     * 是否支持点击返回键
     * @return 返回true，表示已经执行完返回操作了
     */
    public boolean onBackPressed() {
        // Returning false by default lets the caller fall back to the Activity's own back
        // handling.
        return false;
    }

    public void onThemeModeChanged(boolean isNightMode, int themeMode, String from) {

    }

    private ViewStatusListener mViewStatusListener;

    public void setViewStatusListener(ViewStatusListener mViewStatusListener) {
        this.mViewStatusListener = mViewStatusListener;
    }

    public Intent getIntent(){
        if(getContext() instanceof Activity){
            return ((Activity) getContext()).getIntent();
        }
        // A context that is not an Activity yields null instead of throwing.
        return null;
    }

    public Activity getActivity(){
        // This cast throws ClassCastException when the context is not an Activity, and
        // closeViewWindow depends on it.
        return ((Activity) getContext());
    }

    public void close() {
        ViewWindowManager.closeViewWindow(this);
    }

}
