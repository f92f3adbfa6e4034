/*
 * A plugin contract. Each method mirrors an activity lifecycle step, a change in the room's state
 * or volume or media, or a navigation button click. Every call receives the activity, so an
 * implementation need not keep its own reference to it.
 */
package com.galdetix.commonui;

import com.galdetix.commonui.activity.BaseNavigationActivity;

/**
 * Plugin of the navigation bar. BaseNavigationActivity builds one of each class named in
 * R.array.navigation_bar_references and forwards its lifecycle, room and button events to it.
 */
public interface INavigationBar {
    void onActivityCreated(BaseNavigationActivity activity);
    void onActivityStarted(BaseNavigationActivity activity);
    void onActivityResumed(BaseNavigationActivity activity);
    void onActivityPostResume(BaseNavigationActivity activity);
    void onActivityPaused(BaseNavigationActivity activity);
    void onActivityStopped(BaseNavigationActivity activity);
    void onActivityDestroyed(BaseNavigationActivity activity);
    void onRoomChanged(BaseNavigationActivity activity);
    void onRoomCurrentVolumeChanged(BaseNavigationActivity activity);
    void onRoomMediaInfoChanged(BaseNavigationActivity activity, int changeType);
    void onRoomVolumeInfoChanged(BaseNavigationActivity activity);
    void OnNavigationButtonClicked(BaseNavigationActivity activity, int viewId);
}
