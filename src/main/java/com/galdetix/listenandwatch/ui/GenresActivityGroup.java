/*
 * Hosts the genres tab, opening the genre list as its first sub-screen under the key "Genres".
 */
package com.galdetix.listenandwatch.ui;

import android.content.Intent;
import android.os.Bundle;

public class GenresActivityGroup extends MusicTabActivityGroup
{
	/** Called when the activity is first created. */
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		Intent intent = new Intent( this, GenresListActivity.class );
		startSubTabActivity( intent, "Genres" );
	}
}
