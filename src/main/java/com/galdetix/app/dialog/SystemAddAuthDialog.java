/*
 * Collects account credentials for a Control4System and signs in on a background task. The host
 * activity must implement OnAuthenticateListener: on each edit it learns whether both fields are
 * filled, and after authenticate() whether sign-in succeeded. Credentials live in the fields once
 * the view exists and in the system before that, so setSystem and setCredentials work before or
 * after onCreateView. authenticate() reads the fields, so it needs the view to exist.
 */
package com.galdetix.app.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.galdetix.app.R;
import com.galdetix.director.Control4System;
import com.galdetix.net.C4ServiceException;
import com.galdetix.net.C4V1Environment;
import com.galdetix.net.C4WebServicesFactory;
import com.galdetix.net.WebServices;
import com.galdetix.net.data.Account;
import com.galdetix.net.data.AuthToken;
import com.galdetix.net.data.ClientInfo;
import com.galdetix.service.PreferenceService;
import com.galdetix.util.Ln;
import com.google.inject.Inject;

import roboguice.fragment.RoboFragment;

/**
 * Account sign-in pane of the add-system flow. The e-mail and password are checked with the web
 * services; on success the system takes the auth token, the account and the name of the
 * controller the account owns, which the host then searches for.
 */
public class SystemAddAuthDialog extends RoboFragment
{
    private static final String TAG = "SystemAddAuthDialog";

    public interface OnAuthenticateListener
    {
        void onAuthenticationSuccess(String accountName);

        void onAuthenticationFailure();

        void onValidation(boolean valid);
    }

    @Inject private PreferenceService mPreferences;

    private OnAuthenticateListener mListener;
    private Control4System mSystem = new Control4System();
    private EditText mEmail;
    private EditText mPassword;

    private final TextWatcher mValidator = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        @Override
        public void afterTextChanged(Editable s)
        {
            validate();
        }
    };

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The cast throws ClassCastException when the host does not implement
        // OnAuthenticateListener.
        mListener = (OnAuthenticateListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.home_fragment_system_auth, container, false);
        mEmail = (EditText) view.findViewById(R.id.email);
        mPassword = (EditText) view.findViewById(R.id.password);
        // Credentials given before the view existed were held in the system. They are copied into
        // the fields before the watchers are attached, so this fill fires no callbacks, and the
        // explicit validate() below reports the initial state.
        setCredentials(mSystem.getUserEmail(), mSystem.getPassword());
        mEmail.addTextChangedListener(mValidator);
        mPassword.addTextChangedListener(mValidator);
        validate();
        return view;
    }

    private void validate()
    {
        // Only emptiness is checked, so whitespace-only input counts as filled.
        mListener.onValidation(!TextUtils.isEmpty(mEmail.getText()) && !TextUtils.isEmpty(mPassword.getText()));
    }

    public Control4System getSystem()
    {
        return mSystem;
    }

    public void setSystem(Control4System system)
    {
        mSystem = system;
        // The new system's stored credentials replace whatever the fields hold.
        setCredentials(system.getUserEmail(), system.getPassword());
    }

    /**
     * Fills in the fields; null clears a field. Before the view exists the values go to the system.
     */
    public void setCredentials(String accountName, String accountPassword)
    {
        if (mEmail == null)
        {
            mSystem.setUserEmail(accountName);
            mSystem.setPassword(accountPassword);
            return;
        }
        mEmail.setText(accountName == null ? "" : accountName);
        mPassword.setText(accountPassword == null ? "" : accountPassword);
    }

    /**
     * Signs in with the entered credentials in the background and reports the result to the host.
     */
    public void authenticate()
    {
        // The e-mail is trimmed, but the password is kept exactly as typed.
        mSystem.setUserEmail(mEmail.getText().toString().trim());
        mSystem.setPassword(mPassword.getText().toString());
        // The context and device name are read on the calling thread before the task starts, and
        // the task uses only these copies.
        final Context context = getActivity().getApplicationContext();
        final String deviceName = mPreferences.getDeviceName(context);
        new AsyncTask<Void, Void, String>()
        {
            @Override
            protected String doInBackground(Void... params)
            {
                try
                {
                    WebServices webServices = C4WebServicesFactory.getService(context);
                    String applicationKey = C4V1Environment.getSelectedEnvironment(context).getApplicationId();
                    // Two calls run in sequence: the credentials yield a token, and the token then
                    // fetches the account.
                    AuthToken token = webServices.authenticate(ClientInfo.getClientInfo(mSystem, context, applicationKey, deviceName));
                    Account account = webServices.getAccounts(token.getToken()).getAccount();
                    // Token, realm and authorization are written only after both calls succeed, so
                    // a service failure leaves them unset.
                    mSystem.setAuthToken(token.getToken());
                    mSystem.setRealm(token.getRealm());
                    mSystem.setAccountDetailUrl(account.getHref());
                    mSystem.setIsAuthorized(true);
                    // A display name already on the system is kept, and the account name fills it
                    // only when it is empty.
                    if (TextUtils.isEmpty(mSystem.getDisplayName()))
                    {
                        mSystem.setDisplayName(account.getName());
                    }
                    // A null common name from the account is also reported as a failure in
                    // onPostExecute, the same as a service error.
                    return account.getControllerCommonName();
                }
                catch (C4ServiceException e)
                {
                    Ln.w(TAG, "Sign-in failed", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String commonName)
            {
                if (commonName == null)
                {
                    // onPostExecute runs on the main thread, so the listener is called there.
                    mListener.onAuthenticationFailure();
                }
                else
                {
                    mListener.onAuthenticationSuccess(commonName);
                }
            }
        }.execute();
    }
}
