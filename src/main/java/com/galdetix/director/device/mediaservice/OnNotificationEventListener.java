package com.galdetix.director.device.mediaservice;

/**
 * A listener called from the media service. It is notified of notification events from the media service.
 */
public interface OnNotificationEventListener {
    /**
     * Called when the media service closes a notification.
     *
     * @param notificationEvent The event containing the information for the close notification
     */
    void onCloseNotification(NotificationEvent notificationEvent);

    /**
     * A notification from the media service was received.
     *
     * @param notificationEvent The notification event with all required values.
     */
    void onNotification(NotificationEvent notificationEvent);
}
