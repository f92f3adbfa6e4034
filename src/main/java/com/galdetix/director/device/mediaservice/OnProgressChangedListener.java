package com.galdetix.director.device.mediaservice;

/**
 * This needs to be implemented by any one receiving progress changes from the media service.
 */
public interface OnProgressChangedListener {

    /**
     * This will return an updated progress event from the media service to any implementing class of this.
     *
     * @param event The updated progress event
     */
    void onProgressChanged(ProgressChangedEvent event);
}
