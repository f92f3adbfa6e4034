package com.galdetix.listenandwatch.ui.mediaservice.listener;

/**
 * Defines callback methods for to forcing a data refresh
 */
public interface OnRequestRefreshListener {
    /**
     * This callback will run to to request that the current data be reloaded fro the director.
     */
    void requestRefresh();

}
