/*
 * Base activity that draws the window behind a transparent or translucent status bar and overlays
 * a full-size FrameLayout on the content to host view windows. The container is built in onCreate
 * but attached and registered with ViewWindowManager only when setContentView runs, so
 * setContentView must follow super.onCreate. Resume, pause, destroy and back presses are forwarded
 * to ViewWindowManager.
 */
package com.ralleza.androidhost.base;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.ralleza.androidhost.base.log.LogX;
import com.ralleza.androidhost.base.ui.statusbar.StatusBarManager;
import com.ralleza.androidhost.base.ui.viewwindow.ViewWindowManager;

/**
 * Activity 基类
 * <p>
 * 容纳 view window，见 {@link com.ralleza.androidhost.base.ui.viewwindow.ViewWindowManager}
 */

public class CBaseActivity extends Activity {


    /**
     * True from onResume until the next onPause.
     */
    public boolean isResume = false;
    /**
     * Still true while onFirstResume runs during the first onResume, and false from then on.
     */
    public boolean isFirstResume = true;

    /**
     * 当前暗黑模式
     */
    public boolean currentIsDarkMode;
    public View darkModeStatusBarBg;

    /**
     * Created in onCreate and attached on the first setContentView.
     */
    private ViewGroup viewWindowContainer;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarManager.init(this);
        processWindowOptions();
        initViewWindowContainer();
    }

    private void initViewWindowContainer() {
        viewWindowContainer = new FrameLayout(this);
    }

    public void processWindowOptions() {
        // From Lollipop the status bar becomes transparent and the layout extends under it; on
        // KitKat the translucent flag does this; below KitKat nothing changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(Color.TRANSPARENT);
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        addViewWindowContainer();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        addViewWindowContainer();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        addViewWindowContainer();
    }

    private void addViewWindowContainer() {
        // The parent check keeps the container from being added and registered twice.
        if (viewWindowContainer.getParent() == null) {
            addContentView(viewWindowContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ViewWindowManager.regAsViewWindowContainer(this, viewWindowContainer);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        isResume = true;
        // This is called on every resume; overrides can check isFirstResume, which is cleared only
        // afterwards.
        onFirstResume();
        isFirstResume = false;
        ViewWindowManager.dispatchOnResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResume = false;
        ViewWindowManager.dispatchOnPause(this);
    }

    @Override
    public void onBackPressed() {
        if (!onBackPress()) {
            super.onBackPressed();
        }
    }

    public boolean onBackPress() {
        try {
            // View windows get the first chance to consume back; true skips the system handling.
            if (ViewWindowManager.onBackPressed(this)) {
                return true;
            }
        } catch (IllegalStateException e) {
            // The exception is logged and back is treated as unhandled.
            LogX.printStacktrace(e);
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy so view windows are notified before the base teardown.
        ViewWindowManager.dispatchOnDestroy(this);
        super.onDestroy();
    }

    public void onFirstResume() {

    }


}
