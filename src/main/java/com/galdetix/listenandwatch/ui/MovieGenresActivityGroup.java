/*
 * Tab group that, on creation, opens the genres list as its first sub-tab activity under the tag
 * "Genres".
 */
package com.galdetix.listenandwatch.ui;

import android.content.Intent;
import android.os.Bundle;

public class MovieGenresActivityGroup extends MoviesTabActivityGroup
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		startSubTabActivity(new Intent(this,MovieGenresActivity.class), "Genres");
	}

}
