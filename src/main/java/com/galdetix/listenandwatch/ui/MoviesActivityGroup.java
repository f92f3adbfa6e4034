/*
 * Opens the movies sub-tab under the name "Movies", using a grid activity on tablets and the
 * MoviesActivity list on other devices.
 */
package com.galdetix.listenandwatch.ui;

import android.content.Intent;
import android.os.Bundle;

import com.galdetix.commonui.util.UiUtils;

public class MoviesActivityGroup extends MoviesTabActivityGroup
{
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent;
        if (UiUtils.isTablet(this)) {
        	intent = new Intent(this, MoviesGridActivity.class);
        }
        else {
        	intent = new Intent(this, MoviesActivity.class);
        }
        startSubTabActivity(intent, "Movies");
    }
}
