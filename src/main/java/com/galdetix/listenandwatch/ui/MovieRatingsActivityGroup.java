/*
 * Sets up the ratings tab: after the base group is created, it opens MovieRatingsActivity as the
 * sub-tab named "Ratings".
 */
package com.galdetix.listenandwatch.ui;

import android.content.Intent;
import android.os.Bundle;

public class MovieRatingsActivityGroup extends MoviesTabActivityGroup
{
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        Intent intent = new Intent( this, MovieRatingsActivity.class );
        startSubTabActivity( intent, "Ratings" );
    }
}
