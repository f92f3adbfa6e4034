/*
 * Shows one heated body of water, pool or spa, driven by a device object, and lets the user switch
 * pump and heat modes and nudge the heat setpoint. Subclasses supply every device read and write
 * through the abstract hooks, and this class turns them into button icons, labels, focus and the
 * pool view's state. Device and capability callbacks post to the UI thread and end in
 * updateControls, which redraws everything. Setpoint taps are gathered for one second before a
 * single write, and three seconds after that write the screen is refreshed from the device.
 * Listeners are added on resume or when the fragment is shown, and removed on pause.
 */
package com.galdetix.lightingandcomfort.fragment;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdetix.commonui.component.C4CircularButton;
import com.galdetix.commonui.component.C4Toolbar;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.Director;
import com.galdetix.director.device.Device;
import com.galdetix.director.device.PoolControl;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.activity.PoolActivity;
import com.galdetix.lightingandcomfort.dialog.PoolHeatModesDialogBase;
import com.galdetix.lightingandcomfort.widget.PoolControlView;
import com.galdetix.util.Ln;
import com.google.inject.Inject;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Concrete fragments pick which half of the device they show by implementing the hooks at the
 * bottom; all shared layout, focus and timer logic lives here.
 */
public abstract class PoolFragmentBase extends LACBaseFragment implements Device.OnDeviceUpdateListener, PoolControl.OnPoolCapabilityChangeListener
{
    private static final String TAG = "com.galdetix.lightingandcomfort.fragment.PoolFragmentBase";
    private static final String POOL_HEAT_MODES_TAG = "pool_heat_modes";
    protected static final String POOL_PUMP_MODES_TAG = "pool_pump_modes";
    /**
     * Quiet period after the last setpoint tap before the pending value is sent to the device.
     */
    private static final long SETPOINT_RAPID_CHANGE_INTERVAL = 1000L;
    /**
     * Delay after a setpoint write before the screen re-reads the device, so the display settles
     * on the value the device reports.
     */
    private static final long SETPOINT_SYNC_INTERVAL = 3000L;

    @Inject protected Director _director;

    protected PoolControlView mPoolControlView;

    private boolean mUserInteractionFlag = true; //True if user interaction causes callback, false if it's due to an event from the device
    private C4CircularButton mPump;
    protected C4CircularButton mHeater;
    private C4CircularButton mSetpointUp;
    private C4CircularButton mSetpointDown;
    private TextView mAirTemp;
    private TextView mSetpointText;
    private TextView mSetpointTitle;
    protected PoolControl mPool;
    /**
     * While _setpointTimer is non-null a setpoint change is pending: taps add to _lastSetPoint and
     * updateControls leaves the setpoint text alone.
     */
    private Timer _setpointTimer = null;
    private Timer _setpointSyncTimer = null;
    private TimerTask _setpointTimerTask = null;
    private TimerTask _setpointSyncTimerTask = null;
    /**
     * Pending setpoint shown on screen but not yet written; only meaningful while _setpointTimer
     * is non-null.
     */
    private int _lastSetPoint;

    /**
     * Undoes setupClickListeners; called from onPause so paused views cannot send commands to the
     * device.
     */
    private void clearClickListeners()
    {
        mPump.setOnClickListener(null);
        mHeater.setOnClickListener(null);
        mPoolControlView.setOnClickListener(null);
        mSetpointDown.setOnClickListener(null);
        mSetpointUp.setOnClickListener(null);
        mPump.setOnFocusChangeListener(null);
        mHeater.setOnFocusChangeListener(null);
        mPoolControlView.setOnFocusChangeListener(null);
        mSetpointDown.setOnFocusChangeListener(null);
        mSetpointUp.setOnFocusChangeListener(null);
    }

    /**
     * Debounces setpoint writes: each call cancels any pending timer and starts a fresh one, so
     * only the value present one second after the last tap is written.
     */
    private void resetSetpointInterval()
    {
        stopSetpointTimer();
        //This timer delays updating the set-point with the device for one second.  If another
        //setPointChange event occurs sooner than that, the timer is reset.
        _setpointTimerTask = new TimerTask()
        {
            public void run()
            {
                try
                {
                    // Nulls _setpointTimer before the write so later updateControls calls show
                    // device values again.
                    stopSetpointTimer();
                    setSetPoint(_lastSetPoint);
                    if(_setpointSyncTimer != null) {
                        stopSetpointSyncTimer();
                    }
                    // Schedules the later refresh that replaces the locally typed value with what
                    // the device now reports.
                    startSetpointSyncTimer();
                }
                catch (Exception ex)
                {
                    Ln.e(ex);
                }
            }
        };

        _setpointTimer = new Timer();
        _setpointTimer.schedule(_setpointTimerTask, SETPOINT_RAPID_CHANGE_INTERVAL);
    }

    /**
     * Greys the setpoint text and hides the up/down buttons when heat is off, but only when this
     * fragment is the toolbar's selected tab; mUserInteractionFlag is lowered while the views
     * change.
     */
    private void udpateSetpointDetails(boolean isEnabled)
    {
        // Assumes the host is a PoolActivity; any other host fails this cast.
        C4Toolbar c4Toolbar  = (C4Toolbar) ((PoolActivity)getActivity()).findViewById(R.id.c4toolbar_id);
        // ignore setpoint updates if the whole fragment isn't visible
        if (c4Toolbar != null) {
            Fragment f = c4Toolbar.getSelectedTabFragment();
            if ((f != null) && (f.equals(PoolFragmentBase.this))) {
                Ln.i(TAG, "showHeatMode(" + isEnabled + ")");
                int textColor = isEnabled ? getResources().getColor(R.color.lac_pool_setpoint_text_color) :
                        getResources().getColor(R.color.lac_pool_setpoint_inactive_text_color);
                mUserInteractionFlag = false;
                mSetpointText.setTextColor(textColor);
                UiUtils.setViewVisibility(mSetpointUp, isEnabled);
                UiUtils.setViewVisibility(mSetpointDown, isEnabled);
                // Moves focus to the heater before the arrows become unfocusable, so focus is not
                // left on a hidden button.
                if (!isEnabled && (mSetpointUp.hasFocus() || mSetpointDown.hasFocus())) {
                    mHeater.requestFocus();
                }
                mSetpointUp.setFocusable(isEnabled);
                mSetpointDown.setFocusable(isEnabled);
            }
        }
        // Runs whether or not the tab check passed, so the flag always ends up raised.
        mUserInteractionFlag = true;
    }

    /**
     * ON and ENABLED both show the heater icon but get different labels; any other state shows the
     * off icon and label. The setpoint arrows are enabled for every state except OFF.
     */
    private void updateStateForHeaterButton() {
        final Integer[] mStateOffIcons   = {R.drawable.mode_off_button};
        final Integer[] mStateOnIcons    = {R.drawable.pool_heater_button};
        boolean heaterOn;

        PoolControl.PoolHeatState currentHeaterState = getCurrentHeaterState();

        heaterOn = currentHeaterState == PoolControl.PoolHeatState.ON ||
                currentHeaterState == PoolControl.PoolHeatState.ENABLED;
        String heatLabel;

        if(currentHeaterState == PoolControl.PoolHeatState.ON) {
            heatLabel = getString(R.string.lac_pool_heat_method_on);
        }
        else if(currentHeaterState == PoolControl.PoolHeatState.ENABLED) {
            heatLabel = getString(R.string.lac_pool_heat_method_enabled);
        }
        else {
            heatLabel = getString(R.string.lac_pool_heat_method_off);
        }
        mHeater.setImageButtonIcon(getResources().getDrawable(heaterOn ? mStateOnIcons[0] : mStateOffIcons[0]));
        mHeater.setDetailText(heatLabel);
        udpateSetpointDetails(currentHeaterState != PoolControl.PoolHeatState.OFF);
    }

    /**
     * enabled controls whether the pump button can be clicked, and pumpState only chooses the
     * icon; the detail text is the device's text for the current pump mode.
     */
    private void updateStateForPumpButton(boolean enabled, boolean pumpState)
    {
        final Integer[] mStateOffIcons   = {R.drawable.mode_off_button};
        final Integer[] mStateOnIcons    = {R.drawable.pool_pump_button};

        mPump.setImageButtonIcon(getResources().getDrawable(pumpState ? mStateOnIcons[0] : mStateOffIcons[0]));
        mPump.setEnabled(enabled);
        mPump.setDetailText(mPool.gettext(getCurrentPumpMode()));
    }

    /**
     * Must run before any other method touches the view fields; protected so subclasses can look
     * up extra views from the same layout.
     */
    protected void initializeControls(View v)
    {
        mHeater = (C4CircularButton) v.findViewById(R.id.mode_btn);
        mPump = (C4CircularButton) v.findViewById(R.id.pump_btn);
        mPump.setTitleText(getString(R.string.lac_pump_label));
        mHeater.setTitleText(getString(R.string.lac_pool_heater));
        mSetpointUp = (C4CircularButton) v.findViewById(R.id.setpoint_up);
        mSetpointDown = (C4CircularButton)v.findViewById(R.id.setpoint_down);
        mSetpointUp.setVisibilityOfTitle(View.GONE);
        mSetpointUp.setVisibilityOfDetail(View.GONE);
        mSetpointDown.setVisibilityOfTitle(View.GONE);
        mSetpointDown.setVisibilityOfDetail(View.GONE);
        mSetpointTitle = (TextView)v.findViewById(R.id.setpoint_label);
        mSetpointTitle.setText(R.string.lac_pool_heatTo);
        mSetpointText = (TextView)v.findViewById(R.id.setpoint);
        mAirTemp = (TextView)v.findViewById(R.id.airTemp);
        mPoolControlView = (PoolControlView)v.findViewById(R.id.pool_control);
    }

    /**
     * Looks up the device by the "poolDeviceIdTag" argument. If the arguments are missing or the
     * lookup throws, the error is only logged and mPool stays null, which onResume, onPause and
     * updateControls check for.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup layout, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_pool_heat, layout, false);

        initializeControls(v);

        PoolControl poolControl;
        try
        {
            Bundle extras = getArguments();
            int deviceIdTag = extras.getInt("poolDeviceIdTag");
            poolControl = (PoolControl)_director.getProject().deviceWithID(deviceIdTag, false, null);
            mPool = poolControl;
        }
        catch (Exception ex)
        {
            Ln.e(TAG, ex);
        }

        return v;
    }

    /**
     * Drops the view reference so the public image and animation setters do nothing after
     * destruction.
     */
    @Override
    public void onDestroy()
    {
        mPoolControlView = null;
        super.onDestroy();
    }

    /**
     * The posted runnable checks isAdded because the fragment may have been detached before it
     * runs.
     */
    @Override
    public void onDeviceUpdated(Device device)
    {
        getActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (isAdded())
                    updateControls();
            }
        });
    }

    /**
     * Tries pump, then heater, then setpoint-up, and returns true at the first focusable one;
     * returns false when the screen is off or none can take focus.
     */
    @Override
    public boolean onGetFocusFromToolbar() {
        if (!UiUtils.isOnScreen())
            return false;

        if (UiUtils.isFocusable(mPump)) {
            mPump.requestFocus();
            return true;
        }
        else if (UiUtils.isFocusable(mHeater)) {
            mHeater.requestFocus();
            return true;
        }
        else if(UiUtils.isFocusable(mSetpointUp)) {
            mSetpointUp.requestFocus();
            return true;
        }

        return false;

    }

    /**
     * Hidden fragments keep their listeners; showing one adds them again and redraws at once,
     * because changes that came in while hidden may have been missed.
     */
    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
        if (!hidden)
        {
            mPool.addOnDeviceUpdateListener(this);
            mPool.addOnPoolCapabilityChangeListener(this);
            updateControls();
        }
    }

    /**
     * Clears click listeners and device listeners only when a device was found, matching the check
     * in onResume.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        if (mPool != null)
        {
            clearClickListeners();
            mPool.removeOnDeviceUpdateListener(this);
            mPool.removeOnPoolCapabilityChangeListener(this);
        }
    }

    /**
     * A capability change can alter which tabs the activity shows, so the toolbar is rebuilt; the
     * activity can be gone by the time the runnable runs, hence the null check.
     */
    @Override
    public void onPoolCapabilityChanged(Device device)
    {
        getActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                PoolActivity pa = (PoolActivity)getActivity();
                if (pa != null)
                    pa.updateC4Toolbar();
            }
        });
    }

    /**
     * Pushes the activity's shared images and animations into the pool view, then connects to the
     * device and picks initial focus.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        final PoolActivity activity = (PoolActivity)getActivity();
        // Initialize the graphics state
        mPoolControlView.setMainBackground(activity.getBackgroundImage());
        mPoolControlView.setBackgroundInnerImage(activity.getBackgroundInnerImage());
        mPoolControlView.setBackgroundInnerOffImage(activity.getBackgroundInnerOffImage());
        mPoolControlView.setPumpAnimation(activity.getPumpAnimation(), true);
        mPoolControlView.setHeatAnimation(activity.getHeatAnimation(), true);

        if (mPool != null)
        {
            setupClickListeners();
            mPool.addOnDeviceUpdateListener(this);
            mPool.addOnPoolCapabilityChangeListener(this);
            boolean enabled = getPumpAvailable();
            PoolControl.PoolHeatState heaterState = getCurrentHeaterState();
            boolean heaterOn = heaterState == PoolControl.PoolHeatState.ON ||
                    heaterState == PoolControl.PoolHeatState.ENABLED;

            C4Toolbar c4Toolbar  = (C4Toolbar)activity.findViewById(R.id.c4toolbar_id);
            // only set focus when this fragment is the selected tab
            if (c4Toolbar != null) {
                Fragment f = c4Toolbar.getSelectedTabFragment();
                if ((f != null) && (f.equals(PoolFragmentBase.this))) {
                    // Pump available and running: focus goes to setpoint-up if heat is on,
                    // otherwise to the heater. In every other case focus goes to the pump button,
                    // so the user can start the pump first.
                    if ((enabled) && getPumpEnabled()) {
                        if (heaterOn) {
                            mSetpointUp.requestFocus();
                            mSetpointUp.refreshDrawableState();
                        }
                        else {
                            mHeater.requestFocus();
                            mHeater.refreshDrawableState();
                        }
                    } else {
                        mPump.requestFocus();
                        mPump.refreshDrawableState();
                    }
                }
            }
            updateControls();
        }
    }

    /**
     * Example: device setpoint 80, with a range of 40 to 104. The first up tap finds no pending
     * timer, starts from 80, shows 81 and arms the timer. A second tap within a second keeps 81
     * and shows 82. One quiet second later setSetPoint(82) runs, and three seconds after that the
     * screen is refreshed from the device.
     */
    protected void onSetPointChange(int call)
    {
        // Start from the device's setpoint unless a change is already pending
        if(_setpointTimer == null) {
            _lastSetPoint = getCurrentSetpoint();
        }

        _lastSetPoint += call;

        // Clamps to the device's limits, so a tap at the limit re-sends the same value rather than
        // going past it.
        if(_lastSetPoint < mPool.getTempMin()) {
            _lastSetPoint = mPool.getTempMin();
        }
        else if(_lastSetPoint > mPool.getTempMax()) {
            _lastSetPoint = mPool.getTempMax();
        }

        mSetpointText.setText(Integer.toString(_lastSetPoint));

        resetSetpointInterval();
    }

    /**
     * Moves focus from pump or heater up to the activity's tab view and returns true; focus may
     * sit on a child of the button, so the parent is checked too.
     */
    public boolean requestFocusForTabView()
    {
        View view = getActivity().getCurrentFocus();
        C4CircularButton button = null;
        if (view instanceof C4CircularButton) {
            button = (C4CircularButton) view;
        } else if (view.getParent() instanceof C4CircularButton) {
            button = (C4CircularButton) view.getParent();
        }
        if (button != null && (button.equals(mPump) || button.equals(mHeater)))
        {
            ((PoolActivity)getActivity()).getTabView().requestFocus();
            return true;
        }
        return false;
    }

    /**
     * These setters are called by the activity when shared images or animations change, and do
     * nothing once the view is gone.
     */
    public void setBackgroundImage(Bitmap value)
    {
        if (mPoolControlView != null)
        {
            mPoolControlView.setMainBackground(value);
        }
    }

    public void setBackgroundInnerImage(Bitmap value)
    {
        if (mPoolControlView != null)
        {
            mPoolControlView.setBackgroundInnerImage(value);
        }
    }

    public void setBackgroundInnerOffImage(Bitmap value)
    {
        if (mPoolControlView != null)
        {
            mPoolControlView.setBackgroundInnerOffImage(value);
        }
    }

    public void setHeatAnimation(AnimationDrawable value, boolean animate)
    {
        if (mPoolControlView != null)
            mPoolControlView.setHeatAnimation(value, animate);
    }

    /**
     * Swaps in a new device object and connects to it at once only if the fragment is resumed and
     * visible; otherwise onResume or onHiddenChanged does the connecting.
     */
    public void setPool(PoolControl poolControl)
    {
        this.mPool = poolControl;
        if ((isResumed()) && (!isHidden()))
        {
            mPool.addOnDeviceUpdateListener(this);
            mPool.addOnPoolCapabilityChangeListener(this);
            updateControls();
        }
    }

    public void setPumpAnimation(AnimationDrawable value, boolean animate)
    {
        if (mPoolControlView != null)
            mPoolControlView.setPumpAnimation(value, animate);
    }

    /**
     * Pump and heater clicks are ignored while mUserInteractionFlag is false, so changes made from
     * code do not open dialogs. The pool view and the setpoint arrows always act.
     */
    protected void setupClickListeners()
    {
        mPump.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                boolean heatEnabled = mPool.isPoolHeatEnabled();

                if (mUserInteractionFlag)
                    onPumpClicked();
            }
        });

        mPoolControlView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onPumpClicked();
            }
        });

        mHeater.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (mUserInteractionFlag) {
                    // Redraws the heater button from the device state just before its mode dialog
                    // opens.
                    updateStateForHeaterButton();
                    PoolHeatModesDialogBase dialog = createHeatModesDialog();
                    ((PoolActivity)PoolFragmentBase.this.getActivity()).showDialogFragment(dialog, POOL_HEAT_MODES_TAG);
                }
            }
        });

        mSetpointDown.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onSetPointChange(-1);
            }
        });

        mSetpointUp.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onSetPointChange(1);
            }
        });
    }

    /**
     * Keeps an existing task if one is still set, but always creates a new Timer. The task stops
     * itself first, then refreshes on the UI thread if the fragment is still added.
     */
    protected void startSetpointSyncTimer()
    {
        if (_setpointSyncTimerTask == null)
        {
            _setpointSyncTimerTask = new TimerTask()
            {
                public void run()
                {
                    try
                    {
                        stopSetpointSyncTimer();
                        getActivity().runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                if (isAdded())
                                    updateControls();
                            }
                        });
                    }
                    catch (Exception ex)
                    {
                        Ln.e(ex);
                    }
                }
            };
        }
        _setpointSyncTimer = new Timer();
        _setpointSyncTimer.schedule(_setpointSyncTimerTask, SETPOINT_SYNC_INTERVAL);
    }

    /**
     * Cancels and clears both the timer and its task so the next start builds fresh ones; errors
     * are logged, not thrown.
     */
    protected void stopSetpointSyncTimer()
    {
        try
        {
            if (_setpointSyncTimer != null)
            {
                _setpointSyncTimer.cancel();
                _setpointSyncTimer = null;
            }
            if (_setpointSyncTimerTask != null)
            {
                _setpointSyncTimerTask.cancel();
                _setpointSyncTimerTask = null;
            }
        }
        catch (Exception ex)
        {
            Ln.e(ex);
        }
    }

    /**
     * Clearing _setpointTimer here is what makes updateControls show the device setpoint again.
     */
    protected void stopSetpointTimer()
    {
        try
        {
            if (_setpointTimer != null)
            {
                _setpointTimer.cancel();
                _setpointTimer = null;
            }
            if (_setpointTimerTask != null)
            {
                _setpointTimerTask.cancel();
                _setpointTimerTask = null;
            }
        }
        catch (Exception ex)
        {
            Ln.e(ex);
        }
    }


    /**
     * Redraws everything from the device. mUserInteractionFlag is lowered during the update so any
     * listeners fired by these changes are not treated as user clicks.
     */
    protected void updateControls()
    {
        if(mPool == null) {
            return;
        }

        mUserInteractionFlag = false;

        boolean pumpState;
        int value;
        String valueString;

        String scale = null;
        // Only the first character of the scale string is passed to the view, e.g. "Celsius"
        // becomes "C".
        if (mPool.getScale() != null)
            scale = mPool.getScale().substring(0, 1);

        UiUtils.setViewVisibility(mAirTemp, mPool.hasAirTemp());

        value = mPool.getAirTemp();
        // A negative air temperature is shown as the "- -" placeholder instead of a number.
        valueString = value < 0 ? "- -" : Integer.toString(mPool.getAirTemp());
        mAirTemp.setText(getString(R.string.lac_pool_air_temp) + " " + valueString);

        pumpState = getPumpEnabled();
        boolean enabled = getPumpAvailable();
        boolean heatEnabled = getHeatEnabled();
        boolean activelyHeating = getActivelyHeating();

        // Update pump button text
        updateStateForPumpButton(enabled, pumpState);
        // Update heater button text
        updateStateForHeaterButton();

        if (mPoolControlView != null)
        {
            mPoolControlView.setTemperatureScale(scale);
            mPoolControlView.updateState(pumpState, heatEnabled, activelyHeating);
            mPoolControlView.setTemperature(getTemperature());
        }

        if(_setpointTimer == null) { //Dont update the text on screen if the setpoint is being changed
            value  = getSetpoint();
            valueString = value < 0 ? "- -" : Integer.toString(value);
            mSetpointText.setText(valueString);
        }

        mUserInteractionFlag = true;
    }

    /**
     * Subclass hooks: each one reads or writes the pool or the spa side of the same device object.
     */
    protected abstract PoolHeatModesDialogBase createHeatModesDialog();
    protected abstract boolean getActivelyHeating();
    protected abstract boolean getPumpEnabled();
    protected abstract boolean getPumpAvailable();
    protected abstract boolean getHeatEnabled();
    protected abstract int getTemperature();
    protected abstract void onPumpClicked();
    protected abstract PoolControl.PoolHeatState getCurrentHeaterState();
    protected abstract String getCurrentPumpMode();
    protected abstract int getSetpoint();
    protected abstract int getCurrentSetpoint();
    protected abstract void setSetPoint(int newSetPoint);
}
