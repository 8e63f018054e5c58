/*
 * Callback that receives the status bar's new height value when it changes.
 */
package com.ralleza.androidhost.base.ui.statusbar;

public interface StatusBarHeightChangeListener {

    void onStatusBarHeightChange(int height);
}
