package com.galdetix.director.device.mediaservice;

/**
 * Listener for the Jump to events for the media services.
 */
public interface OnJumpToNotificationEventListener {
    /**
     * Called when the media service sends a jump to event.
     *
     * @param jumpEvent The event containing information to jump to
     */
    void onJumpTo(JumpToEvent jumpEvent);
}
