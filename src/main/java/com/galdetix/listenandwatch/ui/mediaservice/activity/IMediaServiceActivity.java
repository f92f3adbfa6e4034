/*
 * Declares what a media service page host exposes: the device, its UI sections, and the list of
 * open notification events. BaseMediaServiceActivity returns null for the device-backed sections
 * when no device is set.
 */
package com.galdetix.listenandwatch.ui.mediaservice.activity;

import com.galdetix.director.device.mediaservice.Actions;
import com.galdetix.director.device.mediaservice.Dashboard;
import com.galdetix.director.device.mediaservice.Icons;
import com.galdetix.director.device.mediaservice.MediaServiceDevice;
import com.galdetix.director.device.mediaservice.NotificationEvent;
import com.galdetix.director.device.mediaservice.Notifications;
import com.galdetix.director.device.mediaservice.NowPlaying;
import com.galdetix.director.device.mediaservice.Screens;
import com.galdetix.director.device.mediaservice.Search;
import com.galdetix.director.device.mediaservice.Tabs;

import java.util.List;

public interface IMediaServiceActivity {
    Actions getActions();

    Dashboard getDashboardUI();

    Icons getIcons();

    MediaServiceDevice getMediaServiceDevice();

    Notifications getNotifications();

    NowPlaying getNowPlayingUI();

    List<NotificationEvent> getOpenNotificationEvents();

    Screens getScreens();

    Search getSearchUI();

    Tabs getTabs();

    /**
     * Removes the event from the list getOpenNotificationEvents returns.
     */
    void removeEventFromOpenEventList(NotificationEvent event);
}
