package com.ralleza.androidhost.base.ui.statusbar;

import android.app.Activity;
import android.os.Build;
import android.view.View;

import com.ralleza.androidhost.base.CBaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Knows the status bar height and tells it to the registered listeners, which are held weakly so
 * that a closed window or a finished activity is not kept alive.
 */
public class StatusBarManager {

    private static int statusBarHeight = 0;

    private static final Set<StatusBarHeightChangeListener> listeners =
            Collections.newSetFromMap(new WeakHashMap<StatusBarHeightChangeListener, Boolean>());

    public static void init(Activity activity) {
        int resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int height = resId > 0 ? activity.getResources().getDimensionPixelSize(resId) : 0;
        if (height != statusBarHeight) {
            statusBarHeight = height;
            for (StatusBarHeightChangeListener listener : new ArrayList<>(listeners)) {
                listener.onStatusBarHeightChange(height);
            }
        }
    }

    /**
     * The listener gets the height known so far at once, then every later change.
     */
    public static void registerStatusBarHeightChangeListener(StatusBarHeightChangeListener listener) {
        listeners.add(listener);
        listener.onStatusBarHeightChange(statusBarHeight);
    }

    public static void unregisterStatusBarHeightChangeListener(StatusBarHeightChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Dark mode means dark status bar icons, for a light page behind them.
     */
    public static void setStatusBarDarkMode(boolean dark, Activity activity) {
        if (activity instanceof CBaseActivity) {
            ((CBaseActivity) activity).currentIsDarkMode = dark;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = activity.getWindow().getDecorView();
            int flags = decorView.getSystemUiVisibility();
            if (dark) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decorView.setSystemUiVisibility(flags);
        }
    }
}
