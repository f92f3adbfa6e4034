/*
 * Shows one stored system's details and lets the user connect to it or edit it. The base class
 * loads the system and calls bindView, which fills each labelled row, starts a background details
 * refresh on the first bind and disables the connect button for director versions ApplicationUtil
 * rejects. Tapping connect takes one of three paths. A system with no local address opens setup.
 * Another connected system is disconnected first, and the dialog then opens from
 * mDirectorListener. Otherwise the tap goes to connectSystem. The edit menu item opens an edit
 * activity for the same URI.
 */
package com.galdetix.app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdetix.app.R;
import com.galdetix.app.dialog.SystemConnectionDialog;
import com.galdetix.commonui.util.ApplicationUtil;
import com.galdetix.director.Control4System;
import com.galdetix.director.Director;
import com.galdetix.net.data.C4Error;
import com.galdetix.service.PreferenceService;
import com.galdetix.service.SystemDetailsUpdateService;
import com.galdetix.util.SystemVersion;
import com.google.inject.Inject;

import java.text.SimpleDateFormat;
import java.util.Date;

import roboguice.RoboGuice;

public class SystemDetailFragment extends SystemFragment
{
	/**
	 * Pattern for the remote-access expiry text: abbreviated month, unpadded day and four-digit
	 * year.
	 */
	private final static String OUTPUT_DATE_FORMAT = "MMM d, yyyy";
	public final static String TAG = "SystemDetailFragment";

	private View mName;
	private View mEmail;
	private View mAvailableLicenses;
	private View mDirectorVersion;
	private View mIpAddress;
	private View mController;
	private View mRemoteAccess;
	private TextView mRemoteAccessStatus;
	private ProgressBar mRemoteAccessSpinner;

	/**
	 * Cached on each bind so onSystemEditSelected can pass the name as the edit intent's title.
	 */
	private String mDisplayName;

	// Whether system details still need to be refreshed; only true until the first bind.
	private boolean mUpdateSystemDetails = true;

	@Inject
	private PreferenceService mPreferences;

	private View.OnClickListener connectListener = new View.OnClickListener()
	{
		public void onClick(final View view)
		{
			onSystemConnectSelected();
		}
	};

	/**
	 * Registered only just before disconnecting a different open system. It removes itself on the
	 * first connect or disconnect callback, so it reacts once, and it ignores every other event.
	 */
	private final Director.DirectorListener mDirectorListener = new Director.DirectorListener()
	{
		@Override
		public void onAuthenticateSuccess()  {}
		@Override
		public void onAuthenticateFailure(String response)  {}
		@Override
		public void onDirectorEnabled() { }
		@Override
		public void onDirectorDisabled() {}
		@Override
		public void onDisconnectDirectorEvents() {}
		@Override
		public void onItemsRetrieved() {}
		@Override
		public void onConnected()
		{
			mDirector.removeDirectorListener(mDirectorListener);
		}
		@Override
		public void onDisconnected(boolean userRequested, C4Error error)
		{
			mDirector.removeDirectorListener(mDirectorListener);

			// Clear the last system connection before showing the connection dialog.
			mPreferences.setLastSystemConnection(null);

			// Shows the connection dialog for this fragment's system now that the previously open
			// system has disconnected.
			SystemConnectionDialog.show(getActivity(), getSystem(), false, true, mDirector);
		}
	};

	@Override
	protected void bindView(Control4System system)
	{
		final FragmentActivity activity = getActivity();

		// Runs once per fragment instance. Because the instance is retained, rebinds after a
		// reload or configuration change do not restart the refresh.
		if (mUpdateSystemDetails)
		{
			SystemDetailsUpdateService.startSystemDetailsUpdate(activity, system);
		}

		mDisplayName = system.getDisplayName();

		bindSystemSetting(mName, R.string.home_system_name, mDisplayName);
		// The connect button lives inside the name row, so it is looked up from mName.
		final Button connectButton = bindSystemButton(mName);
		connectButton.setOnClickListener(connectListener);
		bindSystemSetting(mEmail, R.string.home_account_email, system.getUserEmail());
		bindSystemSetting(mAvailableLicenses, R.string.home_available_licenses, formatAvailableLicenses(activity, system));
		bindSystemSetting(mDirectorVersion, R.string.home_director_version, system.getDirectorVersion());
		bindSystemSetting(mIpAddress, R.string.home_ip_address, system.getLocalAddress());
		bindSystemSetting(mController, R.string.home_controller, system.getCommonName());

		// An unsupported director version leaves the details visible but disables and relabels the
		// connect button, so the user cannot start a connection from here.
		final SystemVersion version = SystemVersion.getParsedVersion(system.getDirectorVersion());
		if (ApplicationUtil.isVersionValid(version) == ApplicationUtil.VersionResult.VERSION_INVALID)
		{
			connectButton.setEnabled(false);
			connectButton.setText(R.string.com_upgrade_unsupported_system);
		}

		// Writes the retrieving text into the status view. On later binds updateRemoteAccessStatus
		// overwrites it, while on the first bind it stays with the spinner shown.
		bindSystemSetting(mRemoteAccess, R.string.home_expires, R.string.home_retrieving);

		if (mUpdateSystemDetails)
		{
			mRemoteAccessSpinner.setVisibility(View.VISIBLE);
		}
		else
		{
			updateRemoteAccessStatus(system.getRemoteAccessStatus());
		}
		mUpdateSystemDetails = false;
	}

	private void onSystemConnectSelected()
	{
		final Control4System system = getSystem();
		if (system != null)
		{
			// A system with no local address goes to the finish-setup activity instead of
			// connecting, with its cancel/next option turned off.
			if (TextUtils.isEmpty(system.getLocalAddress()))
			{
				final Intent intent = new Intent("com.galdetix.ACTION_FINISH_SETUP", getSystemUri());
				intent.putExtra("com.galdetix.director.extra.SYSTEM", getSystem());
				intent.putExtra("show_cancel_next", false);
				startActivity(intent);
			}
			else
			{
				final Control4System openSystem = mDirector.getOpenSystem();
				// When a different system is open and connected, it is disconnected first. The
				// dialog for this system is then shown from mDirectorListener.onDisconnected
				// rather than here.
				if (openSystem != null && mDirector.isConnected() && system.getId() != openSystem.getId())
				{
					mDirector.addDirectorListener(mDirectorListener);
					mDirector.disconnect();
				}
				else
				{
					connectSystem(system);
				}
			}
		}
	}

	private void onSystemEditSelected()
	{
		final Control4System system = getSystem();
		if (system != null)
		{
			final Intent intent = new Intent(Intent.ACTION_EDIT, getSystemUri());
			intent.putExtra(Intent.EXTRA_TITLE, mDisplayName);
			startActivity(intent);
		}
	}

	/**
	 * Hides the spinner first so it disappears whatever the outcome. A positive value is read as
	 * epoch milliseconds and shown as the through-text plus the formatted date. Zero or -1 gives
	 * the call-dealer text, and any other negative, such as -5, gives the unavailable text.
	 */
	private void updateRemoteAccessStatus(long remoteAccessStatus)
	{
		mRemoteAccessSpinner.setVisibility(View.GONE);

		if (remoteAccessStatus > 0)
		{
			final Date date = new Date(remoteAccessStatus);
			final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(OUTPUT_DATE_FORMAT);
			final String formattedDate = simpleDateFormat.format(date);

			if (formattedDate != null)
			{
				mRemoteAccessStatus.setText(getActivity().getResources().getString(R.string.com_through) + " " +
						formattedDate);
			}
			else
			{
				mRemoteAccessStatus.setText(R.string.com_enabled);
			}
		}
		else if (remoteAccessStatus == 0 || remoteAccessStatus == -1)
		{
			mRemoteAccessStatus.setText(R.string.home_call_dealer);
		}
		else
		{
			mRemoteAccessStatus.setText(R.string.com_unavailable);
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Only non-view members are injected here because the views do not exist until
		// onCreateView. View members are injected in onViewCreated.
		RoboGuice.getInjector(getActivity()).injectMembersWithoutViews(this);

		// Retaining the instance keeps mUpdateSystemDetails false across configuration changes, so
		// the refresh and spinner are not repeated.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

	@Override
	public void onDestroy()
	{
		// Unregisters in case a disconnect was requested but its callback never came, so the
		// director does not call back into a destroyed fragment.
		mDirector.removeDirectorListener(mDirectorListener);

		super.onDestroy();
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_system, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		final View view = inflater.inflate(R.layout.home_fragment_system_detail, container, false);

		mName = view.findViewById(R.id.name);
		mEmail = view.findViewById(R.id.email);
		mAvailableLicenses = view.findViewById(R.id.available_licenses);
		mDirectorVersion = view.findViewById(R.id.director_version);
		mIpAddress = view.findViewById(R.id.ip_address);
		mController = view.findViewById(R.id.controller);
		mRemoteAccess = view.findViewById(R.id.expires);
		mRemoteAccessSpinner = (ProgressBar) view.findViewById(R.id.progress);
		// The status text is the value view inside the remote-access row, the same view
		// bindSystemSetting writes for that row.
		mRemoteAccessStatus = (TextView) mRemoteAccess.findViewById(R.id.value);

		return view;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        // Only the edit item is handled here, and every other item goes to the superclass.
        case R.id.menu_edit:
            onSystemEditSelected();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		RoboGuice.getInjector(getActivity()).injectViewMembers(this);
	}
}
