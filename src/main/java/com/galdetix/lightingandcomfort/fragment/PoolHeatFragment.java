/*
 * Binds the shared pool/spa screen to the pool side of the device: every hook reads or writes pool
 * temperature, setpoint, pump and heater values. Pump taps open the pool pump mode dialog, and
 * heater taps open the pool heat mode dialog.
 */
package com.galdetix.lightingandcomfort.fragment;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.View;

import com.galdetix.director.device.PoolControl;
import com.galdetix.lightingandcomfort.dialog.PoolHeatModesDialog;
import com.galdetix.lightingandcomfort.dialog.PoolHeatModesDialogBase;
import com.galdetix.lightingandcomfort.dialog.PoolPumpModesDialog;

public class PoolHeatFragment extends PoolFragmentBase
{
    private static final String TAG = "com.galdetix.lightingandcomfort.fragment.PoolHeatFragment";

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState)
    {
        super.onViewCreated(v, savedInstanceState);
        mPoolControlView.setTag("Pool");
        // The heater button only works when the device reports a pool heaters list.
        mHeater.setEnabled(mPool.getPoolHeaters() != null);
    }

    @Override
    protected boolean getActivelyHeating() {
        return mPool.isPoolHeaterHeating();
    }

    @Override
    protected boolean getPumpEnabled()
    {
        return mPool.isPoolPumpOn();
    }

    @Override
    protected boolean getHeatEnabled()
    {
        return mPool.isPoolHeatEnabled();
    }

    @Override
    protected boolean getPumpAvailable()
    {
        return mPool.isPoolPumpAvailable();
    }

    @Override
    protected int getTemperature()
    {
        // Returns -1 when no device is attached, so redraws do not fail before mPool is set.
        return mPool != null ? mPool.getPoolTemp() : -1;
    }

    @Override
    protected PoolHeatModesDialogBase createHeatModesDialog() {
        return new PoolHeatModesDialog();
    }

    @Override
    protected PoolControl.PoolHeatState getCurrentHeaterState()
    {
        return mPool.getPoolHeaterState();
    }

    @Override
    protected String getCurrentPumpMode()
    {
        return mPool.getPoolPumpMode();
    }

    @Override
    protected int getSetpoint()
    {
        // A -1 result here makes updateControls show "- -" as the setpoint.
        return mPool != null ? mPool.getPoolSetpoint() : -1;
    }

    @Override
    protected int getCurrentSetpoint() {
        // No null check, unlike getSetpoint; only used as the starting point for setpoint taps,
        // which need a device.
        return mPool.getPoolSetpoint();
    }

    @Override
    protected void onPumpClicked()
    {
        PoolPumpModesDialog dialog = new PoolPumpModesDialog();
        FragmentManager fm = getActivity().getFragmentManager();
        // Uses the platform FragmentManager and the shared pump-modes tag.
        dialog.show(fm, POOL_PUMP_MODES_TAG);
    }

    @Override
    protected void setSetPoint(int newSetPoint) {
        mPool.setPoolSetpoint(newSetPoint);
    }
}
