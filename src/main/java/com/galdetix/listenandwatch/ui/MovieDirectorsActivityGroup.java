/*
 * Tab group that, on creation, opens the directors list as its first sub-tab activity under the
 * tag "Directors".
 */
package com.galdetix.listenandwatch.ui;

import android.content.Intent;
import android.os.Bundle;

public class MovieDirectorsActivityGroup extends MoviesTabActivityGroup
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		startSubTabActivity(new Intent(this,MovieDirectorsActivity.class), "Directors");
	}

}
