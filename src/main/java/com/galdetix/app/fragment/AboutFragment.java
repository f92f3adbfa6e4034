package com.galdetix.app.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.galdetix.app.R;
import com.galdetix.commonui.activity.ApplicationRestart;
import com.galdetix.commonui.util.ApplicationUtil;

public class AboutFragment extends Fragment
{
	/**
	 * Set in onAttach. All link clicks go through it, so the host activity must implement
	 * Callbacks.
	 */
	private Callbacks mCallbacks;

	public static final String SEND_FEEDBACK_EMAIL = "feedback@vendor.example";
	public static final String EULA_URL = "https://www.vendor.example/legal/end-user-license-agreement";
	public static final String OPEN_SOURCE_URL = "https://www.vendor.example/o/opensource";
	public static final String PRIVACY_POLICY_URL = "https://www.vendor.example/privacy/privacy-policy";
	public static final String TERMS_OF_USE_URL = "https://www.vendor.example/legal/website-terms-of-use";

	public interface Callbacks 
	{
		void onLinkSelected(String title, String link);
	}
	
	private final View.OnClickListener mLinkClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Button b = (Button) v;
			// The button's label becomes the page title. Its tag, set by setupLink, supplies the
			// URL.
			mCallbacks.onLinkSelected(b.getText().toString(), (String) b.getTag());
		}
	};
	
	private final View.OnClickListener mSendFeedbackListener = new View.OnClickListener() 
	{	
		@Override
		public void onClick(View v) 
		{
			sendFeedback();
		}
	};

	private void sendFeedback()
	{
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		// The localized subject is percent-encoded so spaces and punctuation survive inside the
		// mailto URI. The body is left empty.
		String uriText = "mailto:" + SEND_FEEDBACK_EMAIL +
		"?subject=" + Uri.encode(getString(R.string.home_send_feedback_subject)) +
		"&body=";
		Uri uri = Uri.parse(uriText);
		intent.setData(uri);
		try
		{
			// With no app handling mailto, startActivity throws. A toast reports this instead of a
			// crash.
			startActivity(intent);
		}
		catch (ActivityNotFoundException ex)
		{
			Toast.makeText(getActivity(), R.string.home_no_email_client_error, Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
		// Failing here surfaces a missing interface at attach time rather than at the first link
		// click.
		if (!(activity instanceof Callbacks)) 
		{
			throw new ClassCastException("Activity must implement fragment's callbacks.");
		}
		mCallbacks = (Callbacks) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.home_fragment_about, container, false);
		view.findViewById(R.id.logo).setOnClickListener(new DebugSettingsClickListener());
		((TextView) view.findViewById(R.id.version)).setText(ApplicationUtil.getApplicationVersionName(getActivity()));
		((Button) view.findViewById(R.id.send_feedback)).setOnClickListener(mSendFeedbackListener);
		setupLink((Button) view.findViewById(R.id.terms_use), TERMS_OF_USE_URL);
		setupLink((Button) view.findViewById(R.id.privacy_policy), PRIVACY_POLICY_URL);
		setupLink((Button) view.findViewById(R.id.user_agreement), EULA_URL);
		setupLink((Button) view.findViewById(R.id.open_source), OPEN_SOURCE_URL);
		return view;
	}

	
	/**
	 * Storing the URL in the tag lets one shared listener serve every link button.
	 */
	private void setupLink(Button button, String link)
	{
		button.setTag(link);
		button.setOnClickListener(mLinkClickListener);
	}

	/**
	 * Enables the show_debug_settings preference after repeated clicks and then restarts
	 * the application.
	 */
	private final class DebugSettingsClickListener implements View.OnClickListener, Runnable
	{
		/**
		 * Five taps on the logo enable debug settings. Each tap posts run(), which zeroes the
		 * count after CLICK_WINDOW ms (15 s).
		 */
		private static final int NUM_CLICKS_FOR_DEBUG_SETTINGS = 5;
		private static final int CLICK_WINDOW = 15000;

		private int clicks = 0;
		private Toast toast;

		@Override
		public void onClick(View view)
		{
			final Context context = view.getContext();
			SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
			// Once the preference is set, taps only report that and are never counted.
			final boolean toastAlreadyEnabled = shared.getBoolean("show_debug_settings", false);

			// If debug settings are already enabled, show a toast informing the user
			if(toastAlreadyEnabled)
			{
				Toast.makeText(context, "You have already enabled debug settings", Toast.LENGTH_LONG).show();
				return;
			}

			// Increment the click count
			clicks++;

			String toastText;
			boolean showToast;
			boolean restartNow;

			// If we are at the number of clicks to enable the debug
			// settings, save the preference, reset click count, show a
			// toast for the user, and restart the app with a delay.
			if(clicks == NUM_CLICKS_FOR_DEBUG_SETTINGS)
			{
				clicks = 0;
				showToast = true;
				restartNow = true;
				// Drops pending resets so a late run() cannot zero the next series.
				view.removeCallbacks(this);
				shared.edit().putBoolean("show_debug_settings", true).apply();
				toastText = "You have enabled debug settings! Restarting application";
			}
			// Otherwise, don't restart, reset the timer, and show a toast
			// informing the user how far they are from being able to see
			// debug settings.
			else
			{
				view.postDelayed(this, CLICK_WINDOW);
				toastText = "You are " + (NUM_CLICKS_FOR_DEBUG_SETTINGS - clicks) + " clicks away from enabling debug settings";
				// The first tap shows no toast, so a single accidental tap gives no hint. After 2
				// taps the toast reads "3 clicks away".
				showToast = clicks > 1;
				restartNow = false;
			}

			// If there is already a toast, cancel it before making a new one
			if (toast != null)
			{
				// Cancelling the previous toast stops them from stacking up on rapid taps.
				toast.cancel();
			}

			// Make our toast
			toast = Toast.makeText(context, toastText, Toast.LENGTH_LONG);

			// Show the toast if we need to
			if(showToast)
			{
				toast.show();
			}

			// Schedule the app to be restarted if we need to
			if(restartNow)
			{
				// The restart is deferred 500 ms so the toast can appear first.
				view.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						ApplicationRestart.restart(context);
					}
				}, 500);
			}
		}

		@Override
		public void run()
		{
			clicks = 0;
		}
	}
}
