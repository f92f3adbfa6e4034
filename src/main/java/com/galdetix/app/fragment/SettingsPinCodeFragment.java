/*
 * Presents the PIN lock settings screen: a switch that turns the lock on or off, a button that
 * changes the PIN, and a row that picks the lock timeout. The PIN, the enabled flag and the
 * timeout are kept as strings in a SecurePreferences store, and the static getIsEnabled reads the
 * flag without needing this fragment. Each action opens the shared PinCodeLock keypad with one of
 * three IKeypadResult listeners: setup, disable or change. Those listeners carry multi-step entry
 * across keypad results in mPinCodeForSetup and mResetStageTwo. Message, error and clear calls
 * reach the keypad through PinCodeLock.getDialog and do nothing when it returns null.
 */
package com.galdetix.app.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdetix.app.R;
import com.galdetix.app.dialog.SystemPinCodeLockTimeDialog;
import com.galdetix.commonui.dialog.KeypadDialogBase;
import com.galdetix.commonui.dialog.PinCodeLock;
import com.galdetix.commonui.util.SecurePreferences;

/**
 * Implements IPinCodeTimeCallback so that SystemPinCodeLockTimeDialog reports the chosen timeout
 * back to this fragment through TimeSelected.
 */
public class SettingsPinCodeFragment extends Fragment implements OnClickListener, SystemPinCodeLockTimeDialog.IPinCodeTimeCallback
{
    private static final String TAG = "SettingsPinCodeFragment";
    /**
     * Assigned in bindSwitchSetting during onCreateView, so updateSwitch must not run before the
     * view exists, because it dereferences this field and btn_pin_code_change.
     */
    private CompoundButton cb_switch;

    private Button btn_pin_code_change;
    private TextView txt_time;
    private LinearLayout ll_require_pin_time;

    private SecurePreferences mPrefs;
    private String mPinCode = "";
    /**
     * Holds the first of the two entries of a new PIN; while it is empty, the next keypad result
     * is taken as the first choice rather than as the confirmation.
     */
    private String mPinCodeForSetup = "";
    /**
     * In the change flow this is false while the current PIN is being checked and true once it has
     * matched and a new PIN is being chosen.
     */
    private boolean mResetStageTwo = false;

    /**
     * Reuses a fragment already registered under TAG, so a retained instance is found again;
     * otherwise it returns a new, unattached instance that the caller must add with TAG for later
     * lookups to find it. A null activity gives null.
     */
    public static SettingsPinCodeFragment getInstance( FragmentActivity context )
    {
        if( null == context )
            return null;

        FragmentManager fragmentManager = context.getSupportFragmentManager();
        Fragment result = fragmentManager.findFragmentByTag( TAG );

        if( null != result )
            return (SettingsPinCodeFragment)result;
        else
            return new SettingsPinCodeFragment();
    }

    @Override public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View v = inflater.inflate( R.layout.home_fragment_pin_code_settings, container, false );

        // Opened with the same store name and key as getIsEnabled and setIsEnabled, so the PIN,
        // the flag and the timeout all come from one store.
        mPrefs = new SecurePreferences( getActivity(), "Control4Prefs", "control4PinCode10", true );
        mPinCode = mPrefs.getString( "control4PinCode10" );

        // Passing -1 as the description id makes bindSwitchSetting hide the description line; the
        // initial checked state comes from the stored flag.
        bindSwitchSetting( v.findViewById( R.id.pin_code_switch ), R.string.com_pincode_setting_on, -1, mPinCodeListener, getIsEnabled( getActivity() ) );

        btn_pin_code_change = (Button)v.findViewById( R.id.pin_code_change );
        ll_require_pin_time = (LinearLayout)v.findViewById( R.id.pin_code_time );
        txt_time = (TextView)v.findViewById( R.id.txt_time );

        btn_pin_code_change.setOnClickListener( this );
        ll_require_pin_time.setOnClickListener( this );

        // The timeout is stored as a decimal string; an empty value is shown as 5.
        String timeString = mPrefs.getString( "control4PinCodeTimeout10" );
        updateTimeString( timeString );

        return v;
    }

    @Override public void onViewCreated( View view, Bundle savedInstanceState )
    {
        super.onViewCreated( view, savedInstanceState );

        // if we're not set up, change the dialog message to something more appropriate
        if( TextUtils.isEmpty( mPinCode ) )
        {
            setDialogMessage( getString( R.string.com_pincode_enter_pin ) );
        }
    }

    @Override public void onResume()
    {
        super.onResume();
        // Reads the stored flag again each time the screen returns, so the switch and the change
        // button show the saved state rather than what the view last held.
        updateSwitch( getIsEnabled( getActivity() ) );
    }

    /**
     * A missing or empty value counts as disabled; otherwise parseBoolean gives true only for
     * "true", ignoring case, and false for any other text.
     */
    public static boolean getIsEnabled( Context context )
    {
        SecurePreferences prefs = new SecurePreferences( context, "Control4Prefs", "control4PinCode10", true );
        String value = prefs.getString( "control4PinCodeEnabled10" );
        if( TextUtils.isEmpty( value ) )
            return false;
        else
            return Boolean.parseBoolean( value );
    }

    private static void setIsEnabled( Context context, boolean enabled )
    {
        SecurePreferences prefs = new SecurePreferences( context, "Control4Prefs", "control4PinCode10", true );
        prefs.put( "control4PinCodeEnabled10", Boolean.toString( enabled ) );
    }

    private void bindSwitchSetting( View layout, int titleId, int descriptionId, OnCheckedChangeListener listener, boolean isChecked )
    {
        TextView title = (TextView)layout.findViewById( R.id.title );
        TextView description = (TextView)layout.findViewById( R.id.description );
        cb_switch = (CompoundButton)layout.findViewById( R.id.check );
        cb_switch.setId( cb_switch.getId() + layout.getId() );

        title.setText( titleId );

        // -1 is the sentinel for no description; any other value is used as a string resource id.
        if( descriptionId != -1 )
            description.setText( descriptionId );
        else
            description.setVisibility( View.GONE );

        cb_switch.setChecked( isChecked );

        // The listener is attached after setChecked, so setting the initial state does not open
        // the keypad.
        cb_switch.setOnCheckedChangeListener( listener );
    }

    private void updateSwitch( boolean isEnabled )
    {
        // Detaching first stops this programmatic setChecked from calling mPinCodeListener and
        // opening the keypad again; the listener is put back right after.
        cb_switch.setOnCheckedChangeListener( null );

        cb_switch.setChecked( isEnabled );
        cb_switch.setOnCheckedChangeListener( mPinCodeListener );

        // The change-PIN button can only be used while the lock is enabled.
        btn_pin_code_change.setEnabled( isEnabled );
        btn_pin_code_change.setClickable( isEnabled );
    }

    private void clearPinCode()
    {
        KeypadDialogBase dialog = PinCodeLock.getDialog( getActivity() );
        if( null != dialog )
            dialog.clearCode();
    }

    private void setDialogMessage( String message )
    {
        PinCodeLock lock = PinCodeLock.getDialog( getActivity() );
        if( null != lock )
            lock.setMessageString( message );
    }

    private void setDialogError( String message )
    {
        PinCodeLock lock = PinCodeLock.getDialog( getActivity() );
        if( null != lock )
            lock.setErrorString( message );
    }

    @Override public void onCreate( Bundle savedInstanceState )
    {
        // Retained across activity recreation, so in-progress fields such as mPinCodeForSetup and
        // mResetStageTwo keep their values.
        setRetainInstance( true );

        super.onCreate( savedInstanceState );
    }

    /**
     * Runs on each user toggle, and the branch is chosen by the stored flag, not by isChecked.
     * When the lock is on, the current PIN is asked for before disabling; the switch has already
     * moved, and mDisableListener puts it back on cancel.
     */
    private final OnCheckedChangeListener mPinCodeListener = new OnCheckedChangeListener()
    {
        @Override public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
        {
            if( getIsEnabled( getActivity() ) )
            {
                // show the pin pad for disabling the code
                PinCodeLock.show( getActivity(), mDisableListener );
            }
            else
            {
                // show the pin pad for choosing a pin code
                setIsEnabled( getActivity(), false );
                // The flag stays false while no PIN exists; it is set to true only after a
                // confirmed PIN.
                PinCodeLock.show( getActivity(), mSetupListener, getString( R.string.com_pincode_display_choose ), null );
            }
        }
    };

    /**
     * Two-step setup: for example, an entry of 1234 is held as the first choice and the keypad is
     * cleared; a second 1234 saves it and enables the lock, while 1243 fails and leaves 1234 held
     * for the next try.
     */
    private KeypadDialogBase.IKeypadResult mSetupListener = new KeypadDialogBase.IKeypadResult()
    {
        @Override public void keypadCanceled()
        {
            // Cancelling drops any half-entered choice and leaves the lock disabled with the
            // switch off.
            PinCodeLock.hide( getActivity() );
            mPinCode = "";
            mPinCodeForSetup = "";
            setIsEnabled( getActivity(), false );
            updateSwitch( false );
        }

        @Override public void keypadErrorAlertStarted()
        {

        }

        @Override public void keypadErrorAlertFinished()
        {
            // Shown once the failure alert started by keypadCodeEntryFailed has finished.
            setDialogError( getString( R.string.com_pincode_mismatch ) );
        }

        @Override public void keypadSelectionResult( String code )
        {
            // Clears the error left by an earlier failed attempt before the new entry is judged.
            setDialogError( "" );

            // if we don't have the pin code yet, then we need to set it
            if( TextUtils.isEmpty( mPinCodeForSetup ) )
            {
                mPinCodeForSetup = code;
                // enter the pin again to confirm
                setDialogMessage( getString( R.string.com_pincode_display_confirm ) );
                // Empties the keypad so the confirmation starts from no digits.
                clearPinCode();
            }
            else // otherwise, check the confirmation against the chosen pin
            {
                if( code.equals( mPinCodeForSetup ) )
                {
                    mPrefs.put( "control4PinCode10", code );
                    mPinCode = "";
                    mPinCodeForSetup = "";
                    setIsEnabled( getActivity(), true );
                    updateSwitch( true );
                    PinCodeLock.hide( getActivity() );
                    PinCodeLock.setStoredTime( getActivity() );
                }
                else
                {
                    // mPinCodeForSetup is kept on a mismatch, so the next entry is compared with
                    // the same first choice again rather than restarting the choice.
                    PinCodeLock.keypadCodeEntryFailed( getActivity() );
                }
            }
        }
    };

    /**
     * Disabling needs one entry that matches the stored PIN; an empty stored PIN never matches, so
     * the lock cannot be turned off that way.
     */
    private KeypadDialogBase.IKeypadResult mDisableListener = new KeypadDialogBase.IKeypadResult()
    {
        @Override public void keypadCanceled()
        {
            mPinCode = "";
            mPinCodeForSetup = "";
            PinCodeLock.hide( getActivity() );
            // Cancelling keeps the lock as stored, so the switch is set back to the saved flag.
            updateSwitch( getIsEnabled( getActivity() ) );
        }

        @Override public void keypadErrorAlertStarted()
        {

        }

        @Override public void keypadErrorAlertFinished()
        {
            setDialogError( getString( R.string.com_pincode_wrong_pin ) );
        }

        @Override public void keypadSelectionResult( String code )
        {
            setDialogError( "" );

            String storedCode = mPrefs.getString( "control4PinCode10" );

            if( !TextUtils.isEmpty( storedCode ) && storedCode.equals( code ) )
            {
                PinCodeLock.hide( getActivity() );
                mPinCode = "";
                mPinCodeForSetup = "";
                setIsEnabled( getActivity(), false );
                updateSwitch( false );
            }
            else
            {
                PinCodeLock.keypadCodeEntryFailed( getActivity() );
            }
        }
    };

    /**
     * Three-stage change flow: check the current PIN, then choose a new one, then confirm it, with
     * mResetStageTwo marking that the first stage has passed.
     */
    private KeypadDialogBase.IKeypadResult mResetListener = new KeypadDialogBase.IKeypadResult()
    {
        @Override public void keypadCanceled()
        {
            mPinCode = "";
            mPinCodeForSetup = "";
            // Resetting the stage means a later change flow starts again by checking the current
            // PIN.
            mResetStageTwo = false;
            PinCodeLock.hide( getActivity() );
            updateSwitch( getIsEnabled( getActivity() ) );
        }

        @Override public void keypadErrorAlertStarted()
        {

        }

        @Override public void keypadErrorAlertFinished()
        {
            // The error text follows the stage: a mismatch while confirming a new PIN, a wrong PIN
            // while checking the current one.
            if( mResetStageTwo )
                setDialogError( getString( R.string.com_pincode_mismatch ) );
            else
                setDialogError( getString( R.string.com_pincode_wrong_pin ) );
        }

        @Override public void keypadSelectionResult( String code )
        {
            setDialogError( "" );

            // Re-read on each entry, so the comparison always uses the saved PIN and not the
            // mPinCode field.
            String storedCode = mPrefs.getString( "control4PinCode10" );
            // if we've entered the right pin the first time
            if( !TextUtils.isEmpty( code ) && storedCode.equals( code ) && !mResetStageTwo )
            {
                mResetStageTwo = true;
                // choose the new pin
                setDialogMessage( getString( R.string.com_pincode_display_choose ) );
                clearPinCode();
            }
            // if we're on setup, change pin
            else if( mResetStageTwo )
            {
                // we need to set or change pins
                if( TextUtils.isEmpty( mPinCodeForSetup ) )
                {
                    // The first entry after verification becomes the candidate new PIN, and the
                    // keypad is cleared for confirmation.
                    mPinCodeForSetup = code;
                    // enter the pin again to confirm
                    setDialogMessage( getString( R.string.com_pincode_display_confirm ) );
                    clearPinCode();
                }
                else
                {
                    if( code.equals( mPinCodeForSetup ) )
                    {
                        // Saving the confirmed PIN also turns the lock on and resets the stage for
                        // the next change.
                        mPrefs.put( "control4PinCode10", code );
                        mPinCode = "";
                        mPinCodeForSetup = "";
                        mResetStageTwo = false;
                        setIsEnabled( getActivity(), true );
                        updateSwitch( true );
                        PinCodeLock.hide( getActivity() );
                        PinCodeLock.setStoredTime( getActivity() );
                    }
                    else
                    {
                        PinCodeLock.keypadCodeEntryFailed( getActivity() );
                    }
                }
            }
            else
            {
                // Reached only in the first stage, when the entry does not match the stored PIN.
                PinCodeLock.keypadCodeEntryFailed( getActivity() );
            }
        }
    };

    @Override public void onClick( View v )
    {
        switch( v.getId() )
        {
            case R.id.pin_code_change:
            {
                // Forces the change flow to begin by checking the current PIN, even if an earlier
                // flow left the stage flag set.
                mResetStageTwo = false;
                PinCodeLock.show( getActivity(), mResetListener, getString( R.string.com_pincode_enter_pin ), null );
            }
            break;
            case R.id.pin_code_time:
            {
                String timeString = mPrefs.getString( "control4PinCodeTimeout10" );
                // The stored value, or 5 when empty, is passed as the preselected choice in the
                // time dialog.
                int timeValue = TextUtils.isEmpty( timeString ) ? 5 : Integer.parseInt( timeString );
                SystemPinCodeLockTimeDialog.show( getActivity(), timeValue, this );
            }
            break;
        }

    }

    /**
     * Same default as the click handler: an empty stored value is shown as 5; anything else must
     * parse as an int.
     */
    private void updateTimeString( String timeString )
    {
        if( TextUtils.isEmpty( timeString ) )
            updateTimeString( 5 );
        else
            updateTimeString( Integer.parseInt( timeString ) );
    }

    private void updateTimeString( int timeValue )
    {
        int stringId;
        // Only 0, 1, 5, 15, 60 and 240 have their own labels; any other value, for example 30,
        // falls to the default and shows the same label as 5.
        switch( timeValue )
        {
            case 0:
            {
                stringId = R.string.com_pincode_setting_time_1;
            }
            break;
            case 1:
            {
                stringId = R.string.com_pincode_setting_time_2;
            }
            break;
            case 5:
            {
                stringId = R.string.com_pincode_setting_time_3;
            }
            break;
            case 15:
            {
                stringId = R.string.com_pincode_setting_time_4;
            }
            break;
            case 60:
            {
                stringId = R.string.com_pincode_setting_time_5;
            }
            break;
            case 240:
            {
                stringId = R.string.com_pincode_setting_time_6;
            }
            break;
            default:
            {
                stringId = R.string.com_pincode_setting_time_3;
            }
            break;
        }
        txt_time.setText( stringId );
    }

    @Override public void TimeSelectionCanceled()
    {

    }

    /**
     * Persists the choice as a decimal string, then refreshes the label; a cancelled dialog
     * changes neither.
     */
    @Override public void TimeSelected( int time )
    {
        mPrefs.put( "control4PinCodeTimeout10", Integer.toString( time ) );
        updateTimeString( time );
    }
}
