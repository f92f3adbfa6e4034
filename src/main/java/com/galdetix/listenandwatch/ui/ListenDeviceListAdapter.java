package com.galdetix.listenandwatch.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.galdetix.commonui.adapter.DeviceListAdapter;
import com.galdetix.commonui.adapter.UIButtonProxyNotifyingListAdapter;
import com.galdetix.director.Control4;
import com.galdetix.director.Control4Director;
import com.galdetix.director.data.Room;
import com.galdetix.director.device.Device;
import com.galdetix.director.device.DeviceFactory;
import com.galdetix.director.device.NowPlayingDevice;
import com.galdetix.director.device.RadioStationsDevice;
import com.galdetix.director.device.UIButtonProxy;
import com.galdetix.director.device.ZonesDevice;
import com.galdetix.director.device.mediaservice.MediaServiceDevice;
import com.galdetix.listenandwatch.R;
import com.galdetix.util.SystemVersion;
import com.google.inject.Inject;
import com.google.inject.Provider;

import roboguice.RoboGuice;

/**
 * Extension of UIButtonProxyNotifyingListAdapter that filters out listen
 * devices that shouldn't be visible.
 */
public class ListenDeviceListAdapter extends UIButtonProxyNotifyingListAdapter
{
    @SuppressWarnings( "unused" )
    private static final String TAG = "ListenDeviceListAdapter";

    @Inject    private Control4Director _director;
    @Inject    private Provider< RadioStationsDevice > _radioStationsDeviceProvider;
    @Inject    private Provider< NowPlayingDevice > _nowPlayingProvider;
    @Inject	   private Provider< ZonesDevice > _zonesProvider;


    @Inject
    public ListenDeviceListAdapter ( Context context, Room room )
    {
        // 4 is the listen device category, the same value ListenListActivity checks.
        super( context, Control4.listenDeviceCategory );
        // Members are injected after the super constructor, so updateDevices, which reads
        // _director, must come after this line.
        RoboGuice.getInjector( context ).injectMembers( this );
        updateDevices( room );
    }

    /**
     * Rejects digital audio devices when the director is 2.8 or later, or when the room has no
     * music device with that id. Every other device type passes.
     */
    private boolean isEnabledDigitalMusicDevice( Room room, Device device )
    {
             if ( device.getDeviceType() == Device.DeviceType.digitalAudioDeviceType  &&
                 ( SystemVersion.getVersion( _director ).compareTo( SystemVersion.VERSION_2_8 ) >= 0 ||
                 room.musicDeviceWithID( device.getId() ) == null ) )
            {
                return false;
            }
             
             return true;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View dev = super.getView(position, convertView, parent);

		// if we happen to have a mediaService, do some fancy formatting to make the logo look nicer
		Device device = (Device)getItem(position);
		DeviceListAdapter.Holder h = (DeviceListAdapter.Holder)dev.getTag();

		if(device instanceof MediaServiceDevice ) {
			// For the media service images, we want to smash them into the device image view and stretch them out
			// In order to center them correctly, we need to explicitly set the padding

			final int padding = getContext().getResources().getInteger(R.integer.com_device_list_item_image_padding);
			h.deviceImage.setPadding(padding, padding, padding, padding);

		}

		return dev;
	}

    @Override
    public void updateDevices(Room room)
    {
        // A null room leaves the current list untouched.
        if ( room == null )
        {
            return;
        }
        
        // Change notices are turned off during clear and add, so the list is refreshed once by
        // notifyDataSetChanged at the end.
        setNotifyOnChange( false );
        clear();
        
        for ( int i = 0, lim = room.numListenDevices(); i < lim; i++ )
        {
            final Device device = room.listenDeviceAt( i );
            if ( !isEnabledDigitalMusicDevice( room, device ) )
            {
                continue;
            }

            // Devices that are not UIButtonProxy are always kept; proxies are kept only if they
            // are displayable.
            if ((!(device instanceof UIButtonProxy) || (((UIButtonProxy)device).isDisplayable()))) {
                add( room.listenDeviceAt( i ) );
            }
        }

        // Directors up to 2.6 get the zones, now playing, radio stations and CD entries inserted at the top.
        if ((_director.getVersion() != null) && (_director.getMajorVersion().compareTo(SystemVersion.VERSION_2_6) <= 0)) {
	        // The order is fixed: zones at 0 and now playing at 1. Radio stations go at 2 when
	        // present, and the CD entry follows at 2 or 3.
	        insert(_zonesProvider.get(),0);
	        insert(_nowPlayingProvider.get(),1);
	        int offset = 2;
	        if ( room.hasRadioStations() )
	        {
	            insert( _radioStationsDeviceProvider.get(), offset );
	            offset += 1;
	        }
	        if (room.hasCDAudio() )
	        {
	        	insert(DeviceFactory.createDevice(null, "browse_cds", null, null, null), offset);
	        }
        }
        
        notifyDataSetChanged();
    }
}
