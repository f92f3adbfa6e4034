/*
 * Adds a developer-account picker to the debug settings screen used while adding a system.
 * onCreate loads a bundled JSON resource, which maps environment keys to arrays of email and
 * password objects, into mAccounts. When the settings are built or the environment changes,
 * bindAccountsListView fills the spinner with that environment's emails and restores the index
 * saved for that environment. Selecting an entry passes its credentials to the hosting
 * SystemAddActivity and stores the index.
 */
package com.galdetix.app.fragment;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.GridLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import com.galdetix.app.R;
import com.galdetix.app.activity.SystemAddActivity;
import com.galdetix.commonui.fragment.C4DebugSettingsFragment;
import com.galdetix.commonui.preference.IntPreference;
import com.galdetix.net.C4V1Environment;
import com.galdetix.util.Ln;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddSystemDebugSettingsFragment extends C4DebugSettingsFragment
{
	private final static String TAG = "AddSystemDebugSettingsFragment";

	private final static String KEY_EMAIL = "email";

	private final static String KEY_PASSWORD = "password";

	private SystemAddActivity mActivity;
	private Map<String, List<Map<String, String>>> mAccounts;
	private Spinner mAccountsListView;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// The host must be a SystemAddActivity; any other activity throws ClassCastException here.
		mActivity = (SystemAddActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Activity activity = getActivity();
		Resources res = activity.getResources();
		InputStream in = res.openRawResource(R.raw.dev_accounts);

		try
		{
			// An empty resource leaves mAccounts null, which bindAccountsListView treats as no
			// accounts loaded.
			String json = loadJsonAccounts(in);
			if (!TextUtils.isEmpty(json))
			{
				JSONObject accounts = new JSONObject(json);
				Iterator<String> envKeyIter = accounts.keys();

				// The map is created before the entries are parsed, so a JSONException partway
				// through keeps the environments already read.
				mAccounts = new HashMap<String, List<Map<String, String>>>();

				while (envKeyIter.hasNext())
				{
					String envKey = envKeyIter.next();
					JSONArray users = accounts.getJSONArray(envKey);

					List<Map<String, String>> userList = new ArrayList<Map<String, String>>(users.length());

					for (int i = 0; i < users.length(); i++)
					{
						JSONObject user = users.getJSONObject(i);
						Map<String, String> userMap = new HashMap<String, String>(2);
						// getString throws when either key is missing, which ends parsing at that
						// entry.
						userMap.put(KEY_EMAIL, user.getString(KEY_EMAIL));
						userMap.put(KEY_PASSWORD, user.getString(KEY_PASSWORD));
						userList.add(userMap);
					}

					mAccounts.put(envKey, userList);
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			Ln.e(TAG, "Unable to load dev accounts because of parsing error.");
		}
		catch (IOException e)
		{
			e.printStackTrace();
			Ln.e(TAG, "Unable to load dev accounts");
		}

	}

	/**
	 * Reads the whole stream as UTF-8 in chunks of 1024 characters, and closes the stream in
	 * finally even when a read fails.
	 */
	private static String loadJsonAccounts(InputStream accountsFile) throws IOException
	{
		Writer writer = new StringWriter();
		char[] buffer = new char[1024];
		try
		{
			Reader reader = new BufferedReader(new InputStreamReader(accountsFile, "UTF-8"));
			int n;
			while ((n = reader.read(buffer)) != -1)
			{
				writer.write(buffer, 0, n);
			}
		}
		finally
		{
			accountsFile.close();
		}
		return writer.toString();
	}

	@Override
	protected void addAdditionalSettings(GridLayout root)
	{
		View.inflate(getActivity(), R.layout.home_account_debug_settings, root);
		mAccountsListView = (Spinner) root.findViewById(R.id.debug_accounts);
		// The first bind passes false, so credentials already set on the activity stay as they are
		// when no accounts were loaded.
		bindAccountsListView(getSelectedEnvironment().name(), false);
	}

	@Override
	protected void onEnvironmentChange(C4V1Environment environment)
	{
		// Passing true clears the activity's credentials when nothing was loaded, so the new
		// environment does not keep a login picked for the previous one.
		bindAccountsListView(environment.name(), true);
	}

	private void bindAccountsListView(String envKey, boolean clearOnMissing)
	{
		if (mAccounts == null)
		{
			if (clearOnMissing)
			{
				mActivity.setCredentials(null, null);
			}
			return;
		}
		// The lookup key is lowercased with Locale.ENGLISH so locale-specific case rules cannot
		// change it. The preference key below uses envKey unchanged.
		final List<Map<String, String>> accounts = mAccounts.get(envKey.toLowerCase(Locale.ENGLISH));
		SimpleAdapter simpleAdapter = new SimpleAdapter(getActivity(), accounts, android.R.layout.simple_list_item_1, new String[] { KEY_EMAIL },
				new int[] { android.R.id.text1 });
		// Defaults to index 0 when no index has been saved for this environment.
		final IntPreference selectedAccountPreference = new IntPreference(getSharedPreferences(), envKey + "_selected_account", 0);

		// An environment with no entry clears both the spinner and the credentials, whatever
		// clearOnMissing says.
		if (accounts == null)
		{
			Ln.i(TAG, "No developer accounts for environment: " + envKey);
			mAccountsListView.setAdapter(null);
			mActivity.setCredentials(null, null);
			return;
		}

		mAccountsListView.setAdapter(simpleAdapter);
		mAccountsListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// position indexes accounts directly because the adapter was built from that same
				// list.
				Map<String, String> item = accounts.get(position);
				mActivity.setCredentials(item.get("email"), item.get("password"));
				selectedAccountPreference.set(position);
				// Close the debug drawer once an account is chosen.
				mActivity.closeDebugDrawer();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		// Restores the stored index. Once the spinner reports that selection, the listener above
		// applies the credentials at that position.
		mAccountsListView.setSelection(selectedAccountPreference.get());
	}
}
