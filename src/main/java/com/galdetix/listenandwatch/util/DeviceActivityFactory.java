/*
 * Maps a selected device to the Intent for the screen that controls it by switching on the
 * device's type. Several types get no intent while UiUtils.isOnScreen() returns true. The
 * now-playing type can swap in the room's media-source device. Every non-null intent carries the
 * chosen device's id as an extra plus the clear-top flag, so callers only add their own extras and
 * start it.
 */
package com.galdetix.listenandwatch.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.data.Room;
import com.galdetix.director.device.Device;
import com.galdetix.listenandwatch.ui.BrowseCdActivity;
import com.galdetix.listenandwatch.ui.MusicNowPlayingActivity;
import com.galdetix.listenandwatch.ui.MyMoviesActivity;
import com.galdetix.listenandwatch.ui.MyMusicActivity;
import com.galdetix.listenandwatch.ui.RadioStationsListActivity;
import com.galdetix.listenandwatch.ui.ReceiverActivity;
import com.galdetix.listenandwatch.ui.TVChannelsListActivity;
import com.galdetix.listenandwatch.ui.iPodActivity;
import com.galdetix.listenandwatch.ui.mediaservice.activity.MediaServiceActivity;
import com.galdetix.listenandwatch.ui.mediaservice.activity.NowPlayingActivity;
import com.galdetix.listenandwatch.ui.transport.CableBoxActivity;
import com.galdetix.listenandwatch.ui.transport.DVDActivity;
import com.galdetix.listenandwatch.ui.transport.TVActivity;
import com.galdetix.listenandwatch.ui.transport.TunerActivity;
import com.galdetix.listenandwatch.ui.transport.VCRActivity;
import com.galdetix.listenandwatch.ui.zones.activity.ZonesListActivity;

/**
 * Stateless holder of one static method, which MediaActivityHelper calls from both of its launch
 * methods.
 */
public class DeviceActivityFactory
{
    /**
     * Creates and initializes an intent to open when the user selects a specific device.
     * @param context Context to create the intent used when starting the activity.
     * @param device Device to create an intent for.
     * @param room Room the device is selected in.
     * @return Intent to use when launching an activity for the given device or null if there is none for the device type.
     */
    public static Intent createDeviceIntent(Context context, Device device, Room room)
    {
        Intent i = null;
        // A null device gives a null intent, so callers can pass a lookup result without checking
        // it first.
        if (device == null)
        {
            return i;
        }
        // Types with no case here, such as uiButtonDeviceType or contactDeviceType, leave i null,
        // and the caller then starts nothing.
        switch (device.getDeviceType()) {
            case cableBoxDeviceType:
            case satelliteTVDeviceType:
                // When isOnScreen() is true these types get no intent at all, not a different
                // screen.
                if (!UiUtils.isOnScreen())
                {
                    i = new Intent(context, CableBoxActivity.class);
                }
                break;

            case tvDeviceType:
                if (!UiUtils.isOnScreen())
                {
                    i = new Intent(context, TVActivity.class);
                }
                break;

            case receiverDeviceType:
                i = new Intent(context, ReceiverActivity.class);
                break;
            case tunerDeviceType:
            case xmTunerDeviceType:
                i = new Intent(context, TunerActivity.class);
                break;

            // Shares DVDActivity with the disc players below, but opens it whatever isOnScreen()
            // returns.
            case mediaPlayerDeviceType:
                i = new Intent(context, DVDActivity.class);
                break;

            case dvdPlayerDeviceType:
            case discChangerDeviceType:
            case cdPlayerDeviceType:
                // Example: a cdPlayerDeviceType gets DVDActivity when isOnScreen() is false and
                // null when it is true.
                if (!UiUtils.isOnScreen())
                {
                    i = new Intent(context, DVDActivity.class);
                }
                break;
                
            case vcrDeviceType:
                if (!UiUtils.isOnScreen())
                {
                    i = new Intent(context, VCRActivity.class);
                }
                break;

            case myMoviesDeviceType:
                i = new Intent(context, MyMoviesActivity.class);
                break;            

            case digitalAudioDeviceType:
                i = new Intent(context, MyMusicActivity.class);
                break;
            case iPodDeviceType:
                i = new Intent(context, iPodActivity.class);
                break;
            case radioStationsDeviceType:
                i = new Intent(context, RadioStationsListActivity.class);
                break;
            case tvChannelsDeviceType:
                i= new Intent(context, TVChannelsListActivity.class);
                break;
                
            case zonesDeviceType:
                i = new Intent(context, ZonesListActivity.class);
                break;
    
            case mediaServiceDeviceType:
                i = new Intent(context, MediaServiceActivity.class);
                break;
                
            case nowPlayingDeviceType:

        	boolean hasCurrentMediaServiceInfo = false;
        	String lastMediaServiceDeviceId = "";
        	
        	// The room's media-service state picks between the two now-playing screens. A null
        	// room goes to MusicNowPlayingActivity.
        	if ( room != null && room.isListeningToMediaService() )
        	{
        		hasCurrentMediaServiceInfo = true;

                i = new Intent(context, NowPlayingActivity.class);

	    	// see if we have a device id from the media service
	    	if( room.getCurrentDeviceID() == -1 && room.hasCurrentMediaInfo() )
	    	{
	    		// The source id is read only when the room has no current device (id -1) and has
	    		// current media info.
	    		lastMediaServiceDeviceId = room.getCurrentMediaInfo ().getDigitalAudioSourceDeviceId();
	    		if ( !TextUtils.isEmpty(lastMediaServiceDeviceId)	)
	    		{
	    			// The id string must parse as an int, because parseInt throws otherwise. If
	    			// deviceWithID returns null, device stays unchanged.
	    			Device lastDeviceId = room
	    					.deviceWithID(Integer.parseInt(lastMediaServiceDeviceId));
	        		
	        		if ( lastDeviceId != null )
	        		{
	        			// Replacing device makes the id extra added below name the media source
	        			// instead of the now-playing entry.
	        			device = lastDeviceId;
	        		}
	        	}
	        }
        	}
        	
        	// if the room isn't listening to a media service
        	if ( !hasCurrentMediaServiceInfo ) 
        	{
        		// Reached when room is null or isn't listening to a media service.
        		i = new Intent(context, MusicNowPlayingActivity.class);
        	}
        	
        	break;
        	
        	case browseCDsDeviceType:
        		i = new Intent(context, BrowseCdActivity.class);
        		break;

        }
        
        // setFlags replaces any earlier flags. FLAG_ACTIVITY_CLEAR_TOP reuses an instance of the
        // activity already in the task and finishes the ones above it, rather than stacking a new
        // copy.
        if (i != null)
        {
            i.putExtra("com.galdetix.ui.DeviceId", device.getId());
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        
        return i;
    }
    
}
