/*
 * Sets up the artists tab: once the base tab group has run its own creation, it starts the artist
 * list screen as the group's first sub-tab activity, labelled Artists.
 */
package com.galdetix.listenandwatch.ui;

import android.content.Intent;
import android.os.Bundle;

public class ArtistsActivityGroup extends MusicTabActivityGroup
{
    
    @SuppressWarnings("unused")
    private static final String TAG = "ArtistsActivityGroup";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // by default open up to artist list
        Intent intent = new Intent(this, ArtistsListActivity.class);
        startSubTabActivity(intent, "Artists");
    }
    
}
