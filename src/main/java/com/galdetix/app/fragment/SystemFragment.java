/*
 * Base fragment that loads one system record from a content URI with a CursorLoader, builds the
 * system object from the first row and hands it to the subclass's bindView. The URI comes from the
 * "_uri" argument or from setSystemUri, which restarts the load. Shared helpers fill title/value
 * rows, format license counts and start a connection, either returning to the home activity or
 * opening the connection dialog. The instance is retained, so the URI and loaded system survive
 * configuration changes.
 */
package com.galdetix.app.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galdetix.app.R;
import com.galdetix.app.activity.HomeActivity;
import com.galdetix.app.dialog.SystemConnectionDialog;
import com.galdetix.director.Control4System;
import com.galdetix.director.Director;
import com.galdetix.service.PreferenceService;
import com.galdetix.util.Ln;
import com.google.inject.Inject;

import java.util.UnknownFormatConversionException;

import roboguice.fragment.RoboFragment;

public abstract class SystemFragment extends RoboFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
	private static final String TAG = "SystemFragment";

    private Control4System mSystem;
    private Uri mSystemUri;

	@Inject
	protected Director mDirector;

	@Inject
	protected PreferenceService mPreferences;

	/**
	 * Upgrade systems always get the grandfather text. Otherwise an available count of 0 or more
	 * fills both numbers; for example, 2 allocated and 3 available formats the string with (2, 3).
	 * A negative count uses the site-licenses text with only the allocated number.
	 */
	public static String formatAvailableLicenses(final Context context, final Control4System system)
	{
		if (system.isUpgrade())
		{
			return context.getString(R.string.home_grandfather_license_text);
		}

		final int availableLicenses = system.getAvailableLicenses();

        try
        {
            if (availableLicenses > -1)
            {
                return context.getString(R.string.home_available_licenses_text, system.getAllocatedLicenses(), availableLicenses);
            }
            else
            {
                return context.getString(R.string.home_site_licenses_text, system.getAllocatedLicenses());
            }
        }
        catch (UnknownFormatConversionException e)
        {
            // A localized format string with a bad conversion throws here, so the locale is logged
            // and the grandfather text is returned instead of crashing the bind.
            Ln.e(TAG, new StringBuilder("Unable to format licenses. Locale is ").append(context.getResources().getConfiguration().locale).toString());

            return context.getString(R.string.home_grandfather_license_text);
        }
	}

	protected void bindHeader(final View view, final int id)
	{
		final TextView title = (TextView) view.findViewById(R.id.title);
		title.setText(getString(id));
	}

	protected Button bindSystemButton(final View view)
	{
		return (Button) view.findViewById(R.id.button);
	}

	protected abstract void bindView(Control4System system);

	protected void bindSystemSetting(final View view, final int titleId, final int valueId)
	{
		bindSystemSetting(view, getString(titleId), getString(valueId));
	}

	protected void bindSystemSetting(final View view, final int titleId, final String value)
	{
		bindSystemSetting(view, getString(titleId), value);
	}

	/**
	 * The title is always set, but the value view is hidden when the value is null or empty. Both
	 * int overloads resolve their strings and funnel into this one.
	 */
	protected void bindSystemSetting(final View view, final String title, final String value)
	{
		final TextView titleView = (TextView) view.findViewById(R.id.title);
		final TextView valueView = (TextView) view.findViewById(R.id.value);

		titleView.setText(title);
		valueView.setText(value);

		final int visibility = TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE;
		valueView.setVisibility(visibility);
	}

	/**
	 * The connected check uses the parameter, while both dialog branches use the loaded mSystem.
	 */
	protected void connectSystem(final Control4System system)
	{
		if (system.isConnected())
		{
			final Intent intent = new Intent(getActivity(), HomeActivity.class);
			// CLEAR_TOP returns to an existing HomeActivity by finishing the activities above it.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		else if (mSystem.isUpgrade() && TextUtils.isEmpty(mSystem.getCommonName()))
		{
			SystemConnectionDialog.show(getActivity(), mSystem, true, true, mDirector);
		}
		else
		{
            SystemConnectionDialog.show(getActivity(), mSystem, false, true, mDirector);
		}
	}

	public Control4System getSystem()
	{
		return mSystem;
	}

	public Uri getSystemUri()
	{
		return mSystemUri;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		final Bundle arguments = getArguments();
		// Reads the argument only when no URI is set yet, so a URI kept by the retained instance
		// or given to setSystemUri is not overwritten.
		if ((mSystemUri == null) && (arguments != null))
		{
			mSystemUri = getArguments().getParcelable("_uri");
		}

		if (mSystemUri != null)
		{
			// Loader id 0 is the same id setSystemUri restarts, so both paths drive one loader.
			getLoaderManager().initLoader(0, null, this);
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
		setRetainInstance(true);
	}

	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args)
	{
		// Queries every row at the URI with the system projection; onLoadFinished uses only the
		// first.
		final CursorLoader cursorLoader = new CursorLoader(getActivity(), mSystemUri, Control4System.CONTENT_PROJECTION, null, null, null);
		return cursorLoader;
	}

	@Override
	public void onLoaderReset(final Loader<Cursor> loader)
	{
	}

	@Override
	public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor)
	{
		// An empty cursor leaves mSystem and the bound views as they were.
		if (cursor.moveToFirst())
		{
			mSystem = new Control4System(cursor);
			bindView(mSystem);
		}

	}

	public void setSystemUri(final Uri uri)
	{
		mSystemUri = uri;
		// Restarting drops the previous load and queries the new URI. It uses the loader manager,
		// so the fragment must be attached when this is called.
		getLoaderManager().restartLoader(0, null, this);
	}
}
