/*
 * Keeps a static registry that maps each Activity to the container ViewGroup hosting its
 * ViewWindows, with both held through weak references. The ViewWindow children of that container,
 * in child order, form a stack, and the last one is the top. Showing adds the window or brings it
 * to the front, pauses the previous top and runs the new window's show. Closing pauses, removes
 * and closes a window, then resumes whatever is left on top. The dispatch methods forward Activity
 * pause, resume and destroy to every window, and only the top one also gets a view-level pause or
 * resume.
 */
package com.ralleza.androidhost.base.ui.viewwindow;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.ralleza.androidhost.base.log.LogX;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 使用注册的容器来添加ViewWindow，关闭就是从父布局移除
 */
public class ViewWindowManager {

    private static final String TAG = "ViewWindowManager";

    /**
     * 注册正在显示的视图窗口的容器
     *
     * @param container view的容器
     * @param activity  此容器所在的activity
     */
    public static void regAsViewWindowContainer(Activity activity, ViewGroup container) {
        // A missing argument raises an Error rather than an exception.
        if (container == null || activity == null) {
            throw new Error("container and activity must be not null");
        }
        // WeakReference compares by identity, so registering the same Activity again adds a second
        // entry. getContainer returns whichever matching entry the map iterates to first.
        viewWindowContainerMap.put(new WeakReference<Activity>(activity), new WeakReference<>(container));
    }

    //key是Activity必须是弱引用包起来，value是一个容器，也必须是弱引用，否则会内存泄露
    private static HashMap<WeakReference<Activity>, WeakReference<ViewGroup>> viewWindowContainerMap = new HashMap<>();

    /**
     * Lookup is a linear scan that matches by identity. References whose Activity has been cleared
     * are skipped, and a context that is not an Activity returns null.
     */
    private static ViewGroup getContainer(Context context) {
        if (context instanceof Activity) {
            for (WeakReference<Activity> activityRef : viewWindowContainerMap.keySet()) {
                if (activityRef != null) {
                    Activity activity = activityRef.get();
                    if (activity != null && context == activity) {
                        WeakReference<ViewGroup> viewGroupRef = viewWindowContainerMap.get(activityRef);
                        if (viewGroupRef != null) {
                            return viewGroupRef.get();
                        }
                    }
                }
            }
        }
        return null;
    }


    public static boolean containsView(Context context, ViewWindow viewToAdd) {
        ViewGroup container = getContainer(context);
        // With no registered container this compares the parent with null, so an unattached view
        // reports true.
        return viewToAdd.getParent() == container;
    }

    public static boolean containsViewWithTag(Context context, String tag) {
        ViewGroup container = getContainer(context);
        // findViewWithTag also matches the container itself and any nested descendant, not only
        // direct ViewWindow children.
        return container != null && container.findViewWithTag(tag) != null;
    }

    public static ArrayList<ViewWindow> getAllViewWindows(Activity activity) {
        ArrayList<ViewWindow> allViewWindows = new ArrayList<>();
        ViewGroup container = getContainer(activity);
        if (container != null) {
            // The result follows child order, so the last element is the top. It is an empty list
            // when no container is registered.
            allViewWindows = getViewWindows(container);
        }
        return allViewWindows;
    }

    public static ViewWindow getTopView(Context context) {
        ViewGroup container = getContainer(context);
        ViewWindow topView = null;
        if (container != null) {
            ArrayList<ViewWindow> viewWindows = getViewWindows(container);
            if (viewWindows.size() > 0) {
                topView = viewWindows.get(viewWindows.size() - 1);
            }
        }
        return topView;
    }

    public static void showViewWindow(Context context, ViewWindow viewToAdd) {
        if (viewToAdd == null) {
            LogX.e(TAG, "showing an null ViewWindow....");
            return;
        }
        ViewWindow topView = getTopView(context);
        ViewGroup container = getContainer(context);
        // Showing the current top again does nothing, so doOnShow and the pause of another window
        // are not triggered.
        if (viewToAdd == topView) {
            LogX.w(TAG, "already on top",viewToAdd);
            return;
        }

        if (container != null) {
            if (viewToAdd.getParent() == null) {
                // addView appends the view as the last child, which makes it the new top.
                container.addView(viewToAdd);
            } else {
                if (viewToAdd.getParent() == container) {
                    // bringToFront moves the view to the last child index. For example, showing A
                    // over [A, B] reorders the stack to [B, A].
                    viewToAdd.bringToFront();
                } else {
                    // A view that already has a different parent cannot be shown and raises an
                    // Error.
                    throw new Error("view is already added on window");
                }
            }

            if (topView != null) {
                // topView was captured before the add. Showing C over [A, B] therefore pauses B,
                // and then C's doOnShow resumes C.
                topView.doPause();
            }

            viewToAdd.doOnShow();
        } else {
            // Without a registered container nothing is added and the view receives no lifecycle
            // calls.
            LogX.e(TAG, "View Manager Container is null！make sure current Activity regAsViewWindowContainer.");
        }
    }

    public static void closeAllViewWindow(Context context, ViewWindow... viewExcepted) {
        ViewGroup container = getContainer(context);
        if (container != null) {
            // The loop walks a snapshot list, so removing children from the container during the
            // loop does not shift the iteration.
            ArrayList<ViewWindow> viewWindows = getViewWindows(container);
            for (ViewWindow view : viewWindows) {
                boolean isExcepted = false;
                // Exceptions are matched by identity. With no arguments every ViewWindow is
                // closed.
                for (ViewWindow exceptedWindow : viewExcepted) {
                    if (exceptedWindow == view) {
                        isExcepted = true;
                    }
                }
                if (!isExcepted) {
                    // Each window is paused before removal and close, in the same order that
                    // closeViewWindow uses.
                    if (view.isResumed) {
                        view.doPause();
                    }
                    container.removeView(view);
                    view.doClose();
                }
            }
        }
    }

    public static void closeViewWindow(ViewWindow viewToRemove) {
        // When the Activity has no registered container, the window is still removed from its
        // parent and closed, but no other window is resumed.
        ViewGroup container = getContainer(viewToRemove.getActivity());

        ViewParent viewToRemoveParent = viewToRemove.getParent();

        if (viewToRemove.isResumed) {
            viewToRemove.doPause();
        }

        // The view is removed from whatever parent it has, even if that is not the registered
        // container.
        if (viewToRemoveParent != null && viewToRemoveParent instanceof ViewGroup) {
            ((ViewGroup) viewToRemoveParent).removeView(viewToRemove);
        }
        viewToRemove.doClose();


        // If the closed window was not the top, the top is already resumed and nothing changes.
        if (container != null) {
            ArrayList<ViewWindow> viewWindows = getViewWindows(container);
            if (viewWindows.size() > 0) {
                ViewWindow topViewWindow = viewWindows.get(viewWindows.size() - 1);
                // After removal, the new last ViewWindow becomes top. It resumes unless it is
                // already resumed.
                if (!topViewWindow.isResumed) {
                    topViewWindow.doResume();
                }
            }
        }
    }

    public static void dispatchOnPause(Activity activity) {
        ViewGroup container = getContainer(activity);
        if (container != null) {
            ArrayList<ViewWindow> viewWindows = getViewWindows(container);
            // With [A, B], both A and B get doOnActivityPause, and only B is then paused at view
            // level.
            for (int i = 0; i < viewWindows.size(); i++) {
                ViewWindow viewWindow = viewWindows.get(i);
                if (viewWindow != null) {
                    viewWindow.doOnActivityPause();
                    //最顶层的还要执行doPause
                    if (i == viewWindows.size() - 1) {
                        viewWindow.doPause();
                    }
                }
            }
        }
    }

    public static void dispatchOnResume(Activity activity) {
        ViewGroup container = getContainer(activity);
        if (container != null) {
            ArrayList<ViewWindow> viewWindows = getViewWindows(container);
            for (int i = 0; i < viewWindows.size(); i++) {
                ViewWindow viewWindow = viewWindows.get(i);
                if (viewWindow != null) {
                    viewWindow.doOnActivityResume();
                    if (i == viewWindows.size() - 1) {
                        // doResume is called here without checking isResumed, so onViewResume
                        // fires even if the top window was already resumed.
                        viewWindow.doResume();
                    }
                }
            }
        }
    }

    public static void dispatchOnDestroy(Activity activity) {
        ViewGroup container = getContainer(activity);
        if (container != null) {
            ArrayList<ViewWindow> viewWindows = getViewWindows(container);
            for (int i = 0; i < viewWindows.size(); i++) {
                ViewWindow viewWindow = viewWindows.get(i);
                if (viewWindow != null) {
                    // The destroy step calls doClose, so each window gets onClose while it stays
                    // attached to the container.
                    viewWindow.doOnActivityDestroy();
                }
            }
        }
    }

    /**
     * 按下返回键的回调
     */
    public static boolean onBackPressed(Activity activity) {
        ViewGroup container = getContainer(activity);
        if (container != null) {
            ViewWindow topView = getTopView(activity);
            if (topView != null) {
                // Only the top window is asked, and windows beneath it never see the back press.
                return topView.onBackPressed();
            }
        }
        // With no container or no ViewWindow child, the back press is left unhandled.
        return false;
    }

    private static ArrayList<ViewWindow> getViewWindows(ViewGroup container) {
        ArrayList<ViewWindow> viewWindows = new ArrayList<>();
        if (container != null) {
            int childCount = container.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View childAt = container.getChildAt(i);
                // Children that are not ViewWindows are skipped, so they never count as the top
                // even when they are drawn last.
                if (childAt instanceof ViewWindow) {
                    viewWindows.add((ViewWindow) childAt);
                }
            }
        }
        return viewWindows;
    }
}
