/*
 * Reuses the TV channel list screen for radio stations by building a radio adapter from the
 * current room and the inherited progress bar.
 */
package com.galdetix.listenandwatch.ui;

/**
 * Presents a list of RadioStations.
 */
public class RadioStationsListActivity extends TVChannelsListActivity
{
    @Override
    protected void createListAdapter()
    {
        _listAdapter = new RadioStationsListAdapter(this, _navigator.getCurrentRoom(), _progress);
    }

}
