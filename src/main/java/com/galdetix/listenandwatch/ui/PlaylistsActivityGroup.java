/*
 * A music tab group that, on creation, opens the playlists list as its first sub-tab, titled
 * "Playlists".
 */
package com.galdetix.listenandwatch.ui;

import android.content.Intent;
import android.os.Bundle;

public class PlaylistsActivityGroup extends MusicTabActivityGroup {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent listIntent = new Intent(this, PlaylistsListActivity.class);
        startSubTabActivity(listIntent, "Playlists");
    }

}
