package com.galdetix.director.device.mediaservice;

/**
 * This listener is called from the media service routines. This is for when the queue of the media service changes for
 * any implementing class.
 */
public interface OnQueueChangedListener {

    /**
     * This will return an updated queue changed event from the media service to any implementing class of this.
     *
     * @param event The updated queue changed event so objects can be notified
     */
    void onQueueChanged(QueueChangedEvent event);
}
