/*
 * A HomeButton that subscribes itself to the shared bus from BusProvider while visible. It
 * registers when inflated or resumed and unregisters when paused or detached from its window. The
 * isRegister flag pairs these calls, so a repeated resume or pause never calls the bus twice. The
 * constructor injects _director through RoboGuice, and getCurrentRoom reads the current room from
 * it.
 */
package com.galdetix.app.component;

import android.content.Context;
import android.util.AttributeSet;

import com.galdetix.bus.BusProvider;
import com.galdetix.director.Control4Director;
import com.galdetix.director.data.Room;
import com.galdetix.director.device.hospitality.WMBAgent;
import com.google.inject.Inject;

import roboguice.RoboGuice;

public class EventStateHomeButton extends HomeButton implements PauseResumeLifecycleListener
{
    protected static final String TAG = "WMBHomeButton";

    @Inject
    protected Control4Director _director;
    private WMBAgent.WMBDevice mDevice;
    private boolean isRegister = false;

    public EventStateHomeButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Injection must happen here, before any click or bus callback reads _director.
        RoboGuice.getInjector(context).injectMembers(this);
    }

    protected Room getCurrentRoom()
    {
        // Gives null while no project is loaded, so callers must check for it.
        return _director.getProject() != null ? _director.getProject().getCurrentRoom() : null;
    }

    @Override
    public void onPause()
    {
        unregisterEvent();
    }

    @Override
    public void onResume()
    {
        registerEvent();
    }

    private void registerEvent()
    {
        if (!isRegister)
        {
            BusProvider.getBus().register(this);
            isRegister = true;
        }

    }

    private void unregisterEvent()
    {
        if (isRegister)
        {
            BusProvider.getBus().unregister(this);
            isRegister = false;
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        unregisterEvent();
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        // The button is subscribed from inflation, so a later onResume() does nothing until
        // onPause() or detaching clears the flag.
        registerEvent();
    }

}
