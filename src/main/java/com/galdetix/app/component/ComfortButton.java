/*
 * A home-screen button that, when clicked, opens the current room's single comfort device directly
 * or else the general comfort list, and whose icon level and temperature text follow the room's
 * thermostats. The click path splits on how the director's version compares with VERSION_2_8_MAX:
 * one branch counts comfort devices as a whole, the other counts thermostats, pools, blinds and
 * group blinds separately. Two thermostat references, one for control and one for reading, share a
 * single update listener. Room callbacks and lifecycle hooks re-resolve those thermostats and then
 * call updateState, which redraws on the UI thread; unregistering or detaching removes the
 * listeners.
 */
package com.galdetix.app.component;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.galdetix.app.R;
import com.galdetix.commonui.activity.ContactDevicesActivity;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.data.MotorsSensorsHelper;
import com.galdetix.director.data.Room;
import com.galdetix.director.device.ContactDevicesDevice;
import com.galdetix.director.device.Device;
import com.galdetix.director.device.DirectorDevice;
import com.galdetix.director.device.PoolDevicesDevice;
import com.galdetix.director.device.Thermostat;
import com.galdetix.lightingandcomfort.activity.BlindsActivity;
import com.galdetix.lightingandcomfort.activity.PoolActivity;
import com.galdetix.lightingandcomfort.activity.PoolListActivity;
import com.galdetix.lightingandcomfort.activity.ThermostatActivity;
import com.galdetix.lightingandcomfort.util.ThermostatUtil;
import com.galdetix.util.Analytics;
import com.galdetix.util.Ln;
import com.galdetix.util.SystemVersion;

import java.util.ArrayList;

public class ComfortButton extends RoomStateHomeButton
{
    private static final String TAG = "ComfortButton";

    /**
     * Thermostat whose mode picks the icon level; while it is held here it carries
     * _thermostatListener.
     */
    private Thermostat _currentControlThermostat;
    /**
     * Thermostat whose reading fills the temperature text; if it is disconnected the icon is
     * forced to off.
     */
    private Thermostat _currentReadThermostat;

    public ComfortButton( Context context, AttributeSet attr )
    {
        super( context, attr );
        // Instance field initializers run after super() returns and before this line, so
        // _btnClickListener is already built when it is assigned.
        setOnClickListener( _btnClickListener );
    }

    /**
     * One listener instance is shared by both thermostats; any update from either one just
     * triggers a full redraw through updateState.
     */
    private final Device.OnDeviceUpdateListener _thermostatListener = new Device.OnDeviceUpdateListener()
    {
        @Override
        public void onDeviceUpdated( Device device )
        {
            updateState();
        }
    };

    protected final View.OnClickListener _btnClickListener = new OnClickListener()
    {
        @Override
        public void onClick( View v )
        {
            // Until the director is authenticated a click does nothing at all, not even the
            // comfort list.
            if( !_director.isAuthenticated() )
                return;

            //grab the current room.  If it's not set, then simply launch the comfort menu.
            Room currentRoom = getCurrentRoom();
            // With no current room or a disconnected director the click always goes to the comfort
            // list.
            if( currentRoom == null || !_director.isConnected() )
            {
                launchComfortMenu();
                return;
            }

            if( SystemVersion.VERSION_2_8_MAX.isLessThan( _director ) == true )
            {
                int numComfortDevices = currentRoom.numComfortDevices();
                boolean shouldSubtractDevice = false;

                // If we found a panic button (device 177178) on a mobile screen, we need to exclude it from the count if we have any other
                // comfort devices.

                if( UiUtils.isMobile() == true )
                {
                    // Example: a room with device 177178 at index 0 and a thermostat at index 1
                    // drops from 2 to 1, and the flag becomes true, so index 1 is opened. If
                    // 177178 is the only device the count drops to 0 and the comfort list opens.
                    if( currentRoom.comfortDeviceWithID( 177178 ) != null )
                    {
                        shouldSubtractDevice = --numComfortDevices == 1 && currentRoom.comfortDeviceAt( 0 ).getId() ==
                                177178;
                    }
                }

                if( numComfortDevices == 1 )
                {
                    // The flag only shifts the index when the excluded device sits at index 0;
                    // otherwise index 0 is still used.
                    int deviceIndex = ( shouldSubtractDevice ) ? 1 : 0;
                    Device comfortDevice = currentRoom.comfortDeviceAt( deviceIndex );

                    if( comfortDevice instanceof Thermostat )
                    {
                        // launchThermostatActivity always returns true, so a single thermostat
                        // never falls through to the comfort list.
                        if ( launchThermostatActivity( comfortDevice.getId() ) )
                            return;
                    }
                    else if( comfortDevice instanceof PoolDevicesDevice )
                    {
                        // If poolDeviceAt(0) returns null, control falls out of this block and
                        // reaches the comfort list below.
                        if( currentRoom.numPoolDevices() == 1 )
                        {
                            DirectorDevice poolDevice = currentRoom.poolDeviceAt( 0 );

                            if( poolDevice != null )
                            {
                                Intent intent = new Intent( getContext(), PoolActivity.class );
                                intent.putExtra( "com.galdetix.ui.DeviceId", poolDevice.getId() );
                                getContext().startActivity( intent );
                                return;
                            }
                        }
                        else
                        {
                            Intent intent = new Intent( getContext(), PoolListActivity.class );
                            intent.putExtra( "com.galdetix.ui.DeviceCategory", 2 );
                            getContext().startActivity( intent );
                            return;
                        }
                    }
                    else if( comfortDevice instanceof ContactDevicesDevice )
                    {
                        Intent intent = new Intent( getContext(), ContactDevicesActivity.class );
                        intent.putExtra( "com.galdetix.security.FilterExtra", 1 );
                        getContext().startActivity( intent );
                        return;
                    }
                }

                // Reached when the count is not 1, when the single device is of an unhandled type,
                // or when the single pool device is null.
                launchComfortMenu();
            }
            else
            {
                // A comfort box device adds one to the total, so its presence prevents every
                // single-type shortcut below.
                Device comfortBoxDevice =
                        currentRoom.comfortDeviceWithType( Device.DeviceType.wakeupControlsAgentDeviceType );

                // Count up the number of devices in this room.
                // If there is only one device, just launch it directly
                // Otherwise launch the comfort menu.
                Integer numTherms = Integer.valueOf( currentRoom.numThermostatDevices() );
                Integer numPools = Integer.valueOf( currentRoom.numPoolDevices() );
                // The lists for 1 and 5 are counted differently: the size of list 1 is the
                // group-blinds count, while the size of list 5 is added to the blinds count.
                ArrayList<Device> groupBlindsDevices = MotorsSensorsHelper.getMotorSensorList(1, currentRoom);
                int groupBlinds = MotorsSensorsHelper.getMotorSensorList(5, currentRoom).size();
                Integer numBlinds = Integer.valueOf( currentRoom.numBlindDevices() ) + Integer.valueOf( groupBlinds );
                Integer numGroupBlinds = Integer.valueOf( groupBlindsDevices.size() );

                // Example: one thermostat and nothing else gives a total of 1 and opens the
                // thermostat; one thermostat plus one blind gives 2 and opens the comfort list.
                int totalNumDevices = numTherms + numBlinds + numPools + numGroupBlinds;
                if( comfortBoxDevice != null )
                {
                    ++totalNumDevices;
                }
                if( numTherms == 1 && numTherms == totalNumDevices )
                {
                    Device thermDevice = currentRoom.thermostatDeviceAt( 0 );
                    if ( launchThermostatActivity( thermDevice.getId() ) )
                        return;
                }
                else if( numPools > 0 && numPools == totalNumDevices )
                {
                    if( numPools == 1 )
                    {
                        DirectorDevice poolDevice = currentRoom.poolDeviceAt( 0 );
                        if( poolDevice != null )
                        {
                            Intent intent = new Intent( ComfortButton.this.getContext(), PoolActivity.class );
                            intent.putExtra( "com.galdetix.ui.DeviceId", poolDevice.getId() );
                            getContext().startActivity( intent );
                        }
                    }
                    else
                    {
                        Intent intent = new Intent( getContext(), PoolListActivity.class );
                        intent.putExtra( "com.galdetix.ui.DeviceCategory", 2 );
                        getContext().startActivity( intent );
                    }
                }
                else if( numBlinds > 0 && numBlinds == totalNumDevices )
                {
                    // Every blinds-only room, whatever the number of blinds, opens the same blinds
                    // screen.
                    Intent intent = new Intent( getContext(), BlindsActivity.class );
                    getContext().startActivity( intent );
                }
                else if( numGroupBlinds > 0 && numGroupBlinds == totalNumDevices )
                {
                    // Group blinds open the contact devices screen with filter 1, the same target
                    // the other branch uses for a ContactDevicesDevice.
                    Intent intent = new Intent( getContext(), ContactDevicesActivity.class );
                    intent.putExtra( "com.galdetix.security.FilterExtra", 1 );
                    getContext().startActivity( intent );
                }
                else
                    launchComfortMenu();
            }
        }
    };

    /**
     * The comfort list is reached by an implicit action with category 2; with
     * FLAG_ACTIVITY_CLEAR_TOP, an instance already in the task is brought forward and the
     * activities above it are finished.
     */
    private void launchComfortMenu()
    {
        Analytics.getInstance().logEvent( getContext(), "COP - Comfort" );
        //There's either more than one comfort device or 0 comfort devices.
        //So to be D.R.Y, simply launch the comfort menu.
        Intent intent = new Intent( "com.galdetix.lightingandcomfort.COMFORT_LIST_ACTIVITY" );
        intent.putExtra( "com.galdetix.ui.DeviceCategory", 2 );
        intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
        getContext().startActivity( intent );
    }

    /**
     * The screen is named both by class and by action, and the method always returns true, so
     * callers' checks on the result always succeed.
     */
    private boolean launchThermostatActivity( int deviceId )
    {
        Intent intent = new Intent( getContext(), ThermostatActivity.class );
        intent.setAction( "com.galdetix.lightingandcomfort.THERMOSTAT_ACTIVITY" );
        intent.putExtra( "com.galdetix.ui.DeviceId", deviceId );
        intent.putExtra( "com.galdetix.ui.DeviceCategory", 2 );
        intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
        getContext().startActivity( intent );
        return true;
    }

    /**
     * Clearing the listeners and the references stops later thermostat updates from redrawing this
     * button.
     */
    private void releaseThermostats()
    {
        if( _currentControlThermostat != null )
        {
            _currentControlThermostat.setOnUpdateListener( null );
            _currentControlThermostat = null;
        }
        if( _currentReadThermostat != null )
        {
            _currentReadThermostat.setOnUpdateListener( null );
            _currentReadThermostat = null;
        }
    }

    /**
     * Comparison is by reference, so listeners are only moved when the room reports a different
     * thermostat object; repeated calls with unchanged thermostats do nothing.
     */
    private void setupCurrentThermostatsAndListeners()
    {
        final Room currentRoom = getCurrentRoom();
        if( currentRoom == null )
        {
            return;
        }
        //Set the new controlTemperatureDevice.  Release the old one if neccessary.
        Thermostat newControl = currentRoom.controlTemperatureDevice();
        // The old control thermostat loses its listener before the new one gains it.
        if( newControl != _currentControlThermostat )
        {
            //The thermostat has changed, release the current control thermostat.
            if( _currentControlThermostat != null )
                _currentControlThermostat.setOnUpdateListener( null );

            if( newControl != null )
                newControl.setOnUpdateListener( _thermostatListener );

            _currentControlThermostat = newControl;
        }
        //Set the new read Thermostat.  Release the old one if neccessary.
        Thermostat newRead = currentRoom.readTemperatureDevice();
        if( newRead != _currentReadThermostat )
        {
            //The thermostat has changed, release the current read thermostat.
            if( _currentReadThermostat != null )
                _currentReadThermostat.setOnUpdateListener( null );

            if( newRead != null )
                newRead.setOnUpdateListener( _thermostatListener );

            _currentReadThermostat = newRead;
        }
    }

    private void updateState()
    {
        // post queues the work on the view's UI thread, so view changes happen there whatever
        // thread calls updateState.
        post( new Runnable()
        {
            @Override
            public void run()
            {
                final Room currentRoom = getCurrentRoom();
                Ln.v( TAG, "updateComfortButton  currentRoom: " + currentRoom );
                if( currentRoom != null )
                {
                    setupCurrentThermostatsAndListeners();

                    // This level stays in effect when the room has no control thermostat.
                    int newResource = R.integer.comfort_thermostat0;

                    if( _currentControlThermostat != null )
                    {
                        // Modes are tested in order auto, cool, heat, so auto wins when several
                        // report true; if none do, the level is off.
                        newResource = _currentControlThermostat.isInAutoMode() ? R.integer.comfort_auto : _currentControlThermostat.isInCoolMode() ? R.integer.comfort_cool : _currentControlThermostat.isInHeatMode() ? R.integer.comfort_heat : R.integer.comfort_off;
                    }

                    TextView temperatureText = (TextView) findViewById( R.id.temperature_text );
                    // If either view is missing, neither the icon nor the text is touched.
                    if( mImageView != null && temperatureText != null )
                    {
                        mImageView.setImageLevel( getResources().getInteger( newResource ) );
                        // hide the temperature text if there is no thermostat to read from
                        if( _currentReadThermostat == null )
                        {
                            temperatureText.setVisibility( View.INVISIBLE );
                        }
                        else
                        {
                            // if thermostat is not connected show air conditioner Off
                            if( !( _currentReadThermostat.getIsConnected() ) || ( _currentControlThermostat == null ) )
                            {
                                mImageView.setImageLevel( getResources().getInteger( R.integer.comfort_off ) );
                            }
                            ThermostatUtil.updateTemperatureText( temperatureText, _currentReadThermostat, getContext() );
                            temperatureText.setVisibility( View.VISIBLE );
                        }
                    }
                }
            }
        } );
    }

    @Override
    protected void registerForEvents()
    {
        super.registerForEvents();
        // Thermostats are only bound when a room exists; updateState is called either way and
        // checks the room again inside its posted work.
        if( getCurrentRoom() != null )
        {
            setupCurrentThermostatsAndListeners();
        }
        updateState();
    }

    @Override
    protected void unregisterForEvents()
    {
        super.unregisterForEvents();
        // Listeners are dropped together with event registration, so a paused button receives no
        // thermostat updates.
        releaseThermostats();
    }

    @Override
    public void onRoomIsDirtyChanged( Room room )
    {
        // A dirty room may now report other thermostats, so they are rebound before the redraw is
        // queued.
        setupCurrentThermostatsAndListeners();
        updateState();
    }

    @Override
    public void onRoomComfortChanged( Room room )
    {
        // Comfort changes can swap the control or read thermostat, so listeners are moved first
        // and the icon is then redrawn.
        setupCurrentThermostatsAndListeners();
        updateState();
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Redrawing on attach fills the icon and text before any room or thermostat event arrives.
        updateState();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Releasing on detach keeps thermostats from holding the listener of a view that is no
        // longer shown.
        releaseThermostats();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        updateState();
    }
}
