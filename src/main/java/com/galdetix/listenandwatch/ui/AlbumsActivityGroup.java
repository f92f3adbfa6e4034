/*
 * Opens the "All Albums" sub-tab when the group is created, choosing the grid activity or the
 * AlbumsActivity list by the tablet check.
 */
package com.galdetix.listenandwatch.ui;

import android.content.Intent;
import android.os.Bundle;

import com.galdetix.commonui.util.UiUtils;

public class AlbumsActivityGroup extends MusicTabActivityGroup {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // tablets show the albums as a grid
      if(UiUtils.isTablet(AlbumsActivityGroup.this)){
          startSubTabActivity(new Intent(this, AlbumsGridActivity.class), "All Albums");
      }else{
          startSubTabActivity(new Intent(this, AlbumsActivity.class), "All Albums");
      }
    }
}
