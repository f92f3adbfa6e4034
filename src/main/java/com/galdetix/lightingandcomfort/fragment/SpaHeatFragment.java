/*
 * Binds the shared pool/spa screen to the spa side of the same device: every hook reads or writes
 * spa temperature, setpoint, pump and heater values. Pump taps open the spa pump mode dialog, and
 * heater taps open the spa heat mode dialog.
 */
package com.galdetix.lightingandcomfort.fragment;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.View;

import com.galdetix.director.device.PoolControl;
import com.galdetix.lightingandcomfort.dialog.PoolHeatModesDialogBase;
import com.galdetix.lightingandcomfort.dialog.SpaHeatModesDialog;
import com.galdetix.lightingandcomfort.dialog.SpaPumpModesDialog;

public class SpaHeatFragment extends PoolFragmentBase
{
    private static final String TAG = "com.galdetix.lightingandcomfort.fragment.SpaHeatFragment";

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState)
    {
        super.onViewCreated(v, savedInstanceState);
        mPoolControlView.setTag("Spa");
        // The heater button only works when the device reports a spa heaters list.
        mHeater.setEnabled(mPool.getSpaHeaters() != null);
    }

    @Override
    protected boolean getActivelyHeating() {
        return mPool.isSpaHeaterHeating();
    }

    @Override
    protected boolean getPumpEnabled()
    {
        return mPool.isSpaPumpOn();
    }

    @Override
    protected boolean getHeatEnabled()
    {
        return mPool.isSpaHeatEnabled();
    }

    @Override
    protected boolean getPumpAvailable()
    {
        // Always true, so the pump button stays enabled, and the initial focus in onResume depends
        // only on whether the spa pump is on.
        return true;
    }

    @Override
    protected int getTemperature()
    {
        return mPool != null ? mPool.getSpaTemp() : -1;
    }

    @Override
    protected PoolHeatModesDialogBase createHeatModesDialog() {
        return new SpaHeatModesDialog();
    }

    @Override
    protected PoolControl.PoolHeatState getCurrentHeaterState()
    {
        return mPool.getSpaHeaterState();
    }

    @Override
    protected String getCurrentPumpMode()
    {
        return mPool.getSpaPumpMode();
    }

    @Override
    protected int getSetpoint()
    {
        // A -1 result here makes updateControls show "- -" as the setpoint.
        return mPool != null ? mPool.getSpaSetpoint() : -1;
    }

    @Override
    protected int getCurrentSetpoint() {
        // Starting value for setpoint taps; unlike getSetpoint it assumes a device is attached.
        return mPool.getSpaSetpoint();
    }

    @Override
    protected void onPumpClicked()
    {
        SpaPumpModesDialog dialog = new SpaPumpModesDialog();
        FragmentManager fm = getActivity().getFragmentManager();
        dialog.show(fm, POOL_PUMP_MODES_TAG);
    }

    @Override
    protected void setSetPoint(int newSetPoint) {
        // Called from the debounce timer's thread one second after the last tap, with a value
        // already clamped to the device's range.
        mPool.setSpaSetpoint(newSetPoint);
    }
}
