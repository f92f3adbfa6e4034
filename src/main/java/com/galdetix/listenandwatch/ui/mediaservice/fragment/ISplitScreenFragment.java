/*
 * Lets a host read and set a fragment's page mode and pager position, get its data command, and
 * check split screen.
 */
package com.galdetix.listenandwatch.ui.mediaservice.fragment;

import com.galdetix.director.device.mediaservice.Command;

public interface ISplitScreenFragment {

    int getPageMode();

    void setPageMode(int mode);

    int getPagerPosition();

    void setPagerPosition(int pagerPosition);

    Command getDataCommand();

    boolean allowSplitScreen();
}
