/*
 * Runs the add-or-edit system flow. An authentication pane collects credentials, then the activity
 * searches for the system, stores its address, saves it and opens a connection dialog. Intent
 * extras and saved state decide which dialog appears first. Each dialog's button result comes back
 * through onPositiveButtonClicked, onNegativeButtonClicked or onNeutralButtonClicked, keyed by its
 * REQUEST_CODE, which chains the retry, yes/no, manual-add and save dialogs. A successful login
 * leads to a search, and a found address goes to setSystemIpAddress, whose save callback shows the
 * connection dialog. The negative button leaves for the systems list, and the positive button
 * starts authentication on the pane.
 */
package com.galdetix.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.galdetix.android.ui.dialog.SimpleDialogListener;
import com.galdetix.app.R;
import com.galdetix.app.dialog.AddSystemDialog;
import com.galdetix.app.dialog.AddSystemManuallyDialog;
import com.galdetix.app.dialog.ErrorMessagesDialog;
import com.galdetix.app.dialog.SystemAddAuthDialog;
import com.galdetix.app.dialog.SystemConnectionDialog;
import com.galdetix.app.dialog.SystemRetryDialog;
import com.galdetix.app.dialog.SystemSaveDialog;
import com.galdetix.app.dialog.SystemYesNoDialog;
import com.galdetix.app.fragment.AddSystemDebugSettingsFragment;
import com.galdetix.commonui.activity.BaseSinglePaneActivity;
import com.galdetix.commonui.dialog.ErrorMessage;
import com.galdetix.commonui.dialog.FindSystemDialog;
import com.galdetix.director.Control4System;
import com.galdetix.director.Director;
import com.galdetix.provider.HomeControlContract;
import com.galdetix.util.Ln;
import com.galdetix.corelib.net.NetUtils;
import com.google.inject.Inject;

import java.net.HttpURLConnection;

public class SystemAddActivity extends BaseSinglePaneActivity<SystemAddAuthDialog>
        implements
        SystemAddAuthDialog.OnAuthenticateListener,
        FindSystemDialog.IFindSystemDialogListener,
        SimpleDialogListener
{
    public static final String     TAG                     = "SystemAddActivity";
    /**
     * Passed as the timeout in milliseconds for each system search, so a search gives up after 5
     * s.
     */
    public static final int        DELAY                   = 5000;

    @Inject
    protected Director             mDirector;

    /**
     * Set in onCreate: false when the intent carries a system to edit, true otherwise. Only
     * existing systems are searched for right after the intro dialog.
     */
    private Boolean                mIsNewSystem;
    private Boolean                mCredentials;
    private Boolean                mShowTroubleshoot;
    /**
     * Whether the intro dialog flow still applies. It is cleared when the intro dialog's positive
     * button is pressed and kept across recreation through the instance state.
     */
    private Boolean                mShowCancelNext;

    public static final String     EXTRA_CREDENTIALS       = "com.galdetix.extras.CREDENTIALS";
    public static final String     EXTRA_SHOW_TROUBLESHOOT = "show_troubleshoot";

    public static final String     SHOW_CANCELNEXT         = "show_cancel_next";

    public static final String     ACTION_FINISH_SETUP     = "com.galdetix.ACTION_FINISH_SETUP";

    private Button                 mNegative;
    private Button                 mPositive;

    @Override
    protected Fragment createDebugSettingsFragment()
    {
        return new AddSystemDebugSettingsFragment();
    }

    @Override
    public void onAuthenticationFailure()
    {
        // Without a connection, no error dialog appears and the button keeps its label. HTTP 403
        // is passed as the error code.
        if (NetUtils.hasInternetConnection(this))
        {
            ErrorMessagesDialog.show(this, getFragment().getSystem(), ErrorMessage.newMessage(HttpURLConnection.HTTP_FORBIDDEN,
                    -5, R.string.home_add_new_system, R.string.home_invalid_email_or_password));

            // change from "Next" to "Retry"
            mPositive.setText(R.string.com_retry);
        }

    }

    @Override
    public void onAuthenticationSuccess(String accountName)
    {
        // The account name becomes the system's common name and is also the key the search looks
        // for.
        getFragment().getSystem().setCommonName(accountName);
        findSystemOverSSDP(accountName, DELAY);
    }

    private final View.OnClickListener mNegativeClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View unusedView)
        {
            onNegativeClicked();
        }
    };

    private final View.OnClickListener mPositiveClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View unusedView)
        {
            onPositiveClicked();
        }
    };

    /**
     * Leaves for the systems list and closes this screen. Unlike the dialog paths, it doesn't set
     * FLAG_ACTIVITY_CLEAR_TOP.
     */
    private void onNegativeClicked()
    {
        startActivity(new Intent(Intent.ACTION_VIEW, HomeControlContract.Systems.CONTENT_URI));
        finish();
    }

    private void onPositiveClicked()
    {
        // Starts authentication on the pane; the result returns through onAuthenticationSuccess or
        // onAuthenticationFailure.
        getFragment().authenticate();
    }

    @Override
    protected int getContentViewResource()
    {
        return R.layout.home_activity_add_system;
    }

    @Override
    protected SystemAddAuthDialog onCreatePane()
    {
        return new SystemAddAuthDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();

        // check for an extras entry
        if (intent.hasExtra("com.galdetix.director.extra.SYSTEM"))
        {
            // A passed-in system means an existing one is being edited. A null parcel leaves the
            // pane's own system in place but still counts as existing.
            Control4System c4System = intent.getParcelableExtra("com.galdetix.director.extra.SYSTEM");
            if (c4System != null)
                getFragment().setSystem(c4System);

            mIsNewSystem = false;
        }
        else
        {
            mIsNewSystem = true;
        }

        // Both flags default to false when the extra is absent.
        mCredentials = intent.getBooleanExtra(EXTRA_CREDENTIALS, false);
        mShowTroubleshoot = intent.getBooleanExtra(EXTRA_SHOW_TROUBLESHOOT, false);

        mNegative = (Button) findViewById(R.id.negative);
        mPositive = (Button) findViewById(R.id.positive);

        mNegative.setOnClickListener(mNegativeClickListener);
        mPositive.setOnClickListener(mPositiveClickListener);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // After recreation, the saved value wins over the intent, so a user who already passed the
        // intro dialog doesn't see it again.
        if (savedInstanceState != null)
        {
            mShowCancelNext = savedInstanceState.getBoolean(SHOW_CANCELNEXT);
        }
        else
        {
            mShowCancelNext = intent.getBooleanExtra(SHOW_CANCELNEXT, true);
        }

        // Start-up order: troubleshooting comes first. Next is the intro dialog when no
        // credentials were given. Once the intro was passed, the positive handling runs with id 0.
        // With credentials given and the intro flag still set, no dialog is shown.
        if (mShowTroubleshoot)
        {
            SystemRetryDialog.show(this);
        }
        else if (!mCredentials && mShowCancelNext)
        {
            AddSystemDialog.show(this);
        }
        else if (!mShowCancelNext)
        {
            onPositiveButtonClicked(0);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        mShowCancelNext = savedInstanceState.getBoolean(SHOW_CANCELNEXT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // mShowCancelNext is assigned on both branches in onCreate, so unboxing it here never
        // meets null.
        outState.putBoolean(SHOW_CANCELNEXT, mShowCancelNext);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPositiveButtonClicked(int id)
    {
        switch (id)
        {
        // Save confirmed: go back to the systems list. FLAG_ACTIVITY_CLEAR_TOP finishes any
        // activities above an existing list instance.
        case SystemSaveDialog.REQUEST_CODE:
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, HomeControlContract.Systems.CONTENT_URI);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            break;
        }
        // Retry, then yes/no, then manual add is the positive path through the troubleshooting
        // dialogs.
        case SystemRetryDialog.REQUEST_CODE:
        {
            SystemYesNoDialog.show(this);
            break;
        }
        case SystemYesNoDialog.REQUEST_CODE:
        {
            AddSystemManuallyDialog.show(this);
            break;
        }
        case AddSystemDialog.REQUEST_CODE:
        {
            // Clearing the flag makes a recreated activity skip the intro dialog. A new system
            // then waits for the user to authenticate, while an existing one is searched for by
            // its stored common name.
            mShowCancelNext = false;
            if (!mIsNewSystem)
            {
                Control4System c4System = getFragment().getSystem();
                findSystemOverSSDP(c4System.getCommonName(), DELAY);
            }
            break;
        }
        }
    }

    // =========================================================================
    // IFindSystemDialogListener implementation
    // =========================================================================
    private void findSystemOverSSDP(String serialNumber, long timeOutMillis)
    {
        // The dialog reports back through onSystemFound or onSystemNotFound.
        FindSystemDialog.show(this, serialNumber, timeOutMillis);
    }

    @Override
    public void onSystemFound(String ipAddress)
    {
        // A found address is saved without the upgrade flag.
        setSystemIpAddress(ipAddress, false);
    }

    @Override
    public void onSystemNotFound()
    {
        // The connection dialog still opens, with the system object unchanged and unsaved.
        SystemConnectionDialog.show(this, getFragment().getSystem(), true, false, mDirector);
    }

    @Override
    public void onNegativeButtonClicked(int id)
    {
        switch (id)
        {
        // Declining either troubleshooting dialog leads to the save dialog.
        case SystemYesNoDialog.REQUEST_CODE:
        case SystemRetryDialog.REQUEST_CODE:
        {
            SystemSaveDialog.show(this);
            break;
        }
        case AddSystemDialog.REQUEST_CODE:
        {
            // Backing out of the intro dialog returns to the systems list.
            Intent intent = new Intent(Intent.ACTION_VIEW, HomeControlContract.Systems.CONTENT_URI);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
        }
    }

    @Override
    public void onNeutralButtonClicked(int id)
    {
        switch (id)
        {
        case SystemRetryDialog.REQUEST_CODE:
        {
            Ln.d(TAG, "onAdvancedRetry");
            Control4System c4System = getFragment().getSystem();
            // The search is retried only when a common name exists to look for.
            if (c4System != null && !TextUtils.isEmpty(c4System.getCommonName()))
            {
                findSystemOverSSDP(c4System.getCommonName(), DELAY);
            }
            break;
        }
        }
    }

    // =========================================================================
    // Public API
    // =========================================================================

    public void setSystemIpAddress(String ipAddress, boolean saveAsNeedingUpgrade)
    {
        Control4System c4System = getFragment().getSystem();

        if (saveAsNeedingUpgrade)
        {
            // Upgrade mode also stores the address as the common name and marks the system for
            // upgrade.
            c4System.setCommonName(ipAddress);
            c4System.setIsUpgrade(true);
        }

        // A user-entered address is kept; only discovered addresses overwrite the local address.
        if (!c4System.isUserEnteredAddress())
        {
            c4System.setLocalAddress(ipAddress);
        }

        // The connection dialog opens from onSystemSaved, after the save reports back. The delete
        // callback does nothing.
        Control4System.SystemCallbacks cb = new Control4System.SystemCallbacks()
        {
            @Override
            public void onSystemSaved(Control4System c4System)
            {
                SystemConnectionDialog.show(SystemAddActivity.this, c4System, true, false, mDirector);
            }

            @Override
            public void onSystemDeleted(Control4System c4System)
            {
            }
        };

        c4System.startSave(getContentResolver(), cb);
    }

    /**
     * Set the authentication credentials
     * 
     * @param accountName the account name
     * @param accountPassword the account password
     */
    public void setCredentials(String accountName, String accountPassword)
    {
        getFragment().setCredentials(accountName, accountPassword);
    }

    /**
     * Disable or enable the positive action button
     * 
     * @param valid TRUE if valid to enable, FALSE if not
     */
    @Override
    public void onValidation(boolean valid)
    {
        // The buttons are looked up in onCreate, so any validation reported before then is
        // ignored.
        if (mPositive != null)
            mPositive.setEnabled(valid);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        // The action bar's up arrow behaves like Back rather than opening a parent activity.
        case android.R.id.home:
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
