package com.galdetix.director.device.mediaservice;

/**
 * OnDashboardChangedListener to listen to changes for the dashboard screen for media service
 */
public interface OnDashboardChangedListener {

    /**
     * Called when the media service reports a change of the dashboard.
     *
     * @param dashboardChangedEvent The event describing the change of the dashboard
     */
    void onDashboardChanged(DashboardChangedEvent dashboardChangedEvent);
}
