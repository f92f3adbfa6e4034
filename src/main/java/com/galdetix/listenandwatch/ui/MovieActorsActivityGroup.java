/*
 * Tab container whose first sub tab is the actor list, registered under the tag Actors.
 */
package com.galdetix.listenandwatch.ui;

import android.content.Intent;
import android.os.Bundle;

public class MovieActorsActivityGroup extends MoviesTabActivityGroup
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		startSubTabActivity(new Intent(this, MovieActorsActivity.class), "Actors");
	}
}
