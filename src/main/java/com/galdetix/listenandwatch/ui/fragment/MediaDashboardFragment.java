/*
 * Shows the now-playing dashboard for the navigator's current room: cover art, a title line, a
 * flipper that cycles through artist, album and genre lines, volume and mute state, and a row of
 * transport buttons. initialize() runs from onResume, from verifyConnections and from some
 * media-info updates. It moves room listeners onto the current room and picks the active media
 * service device. It then either rebuilds the transport controls from the dashboard event stored
 * in the room's media info, or asks the device for a dashboard, whose event arrives in
 * onDashboardChanged. Transport ids are gathered into mTransportViewIds and turned into views on
 * the UI thread, reusing existing buttons by id. Touch listeners send press and release commands
 * or room commands, and hold-to-ramp the volume.
 */
package com.galdetix.listenandwatch.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.commonui.activity.BaseNavigationActivity;
import com.galdetix.commonui.navigator.Navigator;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.Director;
import com.galdetix.director.data.Room;
import com.galdetix.director.device.Device;
import com.galdetix.director.device.TransportDevice;
import com.galdetix.director.device.mediaservice.Command;
import com.galdetix.director.device.mediaservice.Dashboard;
import com.galdetix.director.device.mediaservice.DashboardChangedEvent;
import com.galdetix.director.device.mediaservice.DashboardTransport;
import com.galdetix.director.device.mediaservice.MediaServiceDevice;
import com.galdetix.director.device.mediaservice.MediaServiceHelper;
import com.galdetix.director.device.mediaservice.OnDashboardChangedListener;
import com.galdetix.listenandwatch.R;
import com.galdetix.listenandwatch.ui.MusicNowPlayingActivity;
import com.galdetix.listenandwatch.ui.mediaservice.activity.NowPlayingActivity;
import com.galdetix.listenandwatch.ui.zones.activity.ZonesListActivity;
import com.galdetix.listenandwatch.util.MediaActivityHelper;
import com.galdetix.service.PreferenceService;
import com.galdetix.util.UrlUtil;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import roboguice.fragment.RoboFragment;

/**
 * Listens twice: for dashboard changes on the active media service device, and for room updates on
 * mCurrentRoom. initialize and setupRoomListeners add these registrations, onAttach adds them
 * again for a new activity, and onDetach removes them.
 */
public class MediaDashboardFragment extends RoboFragment implements OnDashboardChangedListener, Room.OnRoomUpdateListener {
	
    /**
     * Injected fields; setupInitialize still checks mNavigator for null before using it.
     */
    @Inject private PreferenceService 		mPreferences;
    @Inject private Navigator 				mNavigator;
    @Inject private Director 				mDirector;
    
    /**
     * Stays -1 until setupInitialize reads it from resources. updateTransportControls compares it
     * with the number of transport entries to decide whether the volume controls fit on a portrait
     * tablet.
     */
    private int 					mMaxTransButtonsForVolume = -1;
    private ViewFlipper 			mFlipper;
    private LinearLayout 			mTransports;
    private LinearLayout 			mVolumeContainer;
    /**
     * Filled by createTransportControls, possibly on the thread that delivers the dashboard event.
     * It is read by the runnable that updateTransportControls posts to the UI thread, which
     * iterates inside a block synchronized on this same list.
     */
    private List<TransportEntry> 	mTransportViewIds = Collections.synchronizedList( new ArrayList<TransportEntry>() );
    private TextView 				mAlbum;
    private TextView 				mArtist;
    private ImageView 				mCoverArt;
    private TextView 				mDeviceName;
    private TextView 				mGenre;
    private ImageView 				mMuteButton;
    private ImageView 				mPowerButton;
    private View 					mVolumeDownButton;
    private View 					mVolumeUpButton;
    private TextView 				mVolumeLevel;
    /**
     * The device whose dashboard events are followed. It is null when the room's current device is
     * not a media service device, and then transport buttons get mTransportClickListener, which
     * sends room commands.
     */
    private MediaServiceDevice 		mCurrentMediaServiceDevice;
    /**
     * Maps dashboard event item ids to DashboardTransport objects. It is only replaced when
     * initialize switches to a different media service device.
     */
    private Dashboard 				mDashboard;
    private TextView 				mSong;
    private ImageView 				mZonesButton;
    /**
     * Shared by both VolumeTouchListener instances. A press sets it, and a release, cancel or
     * outside touch clears it. The ramp runnable stops reposting itself once it is false.
     */
    private boolean 				mIsRamping = false;
    /**
     * The room whose listeners are currently attached. Comparing it by reference with the
     * navigator's current room is how a room switch is detected.
     */
    private Room mCurrentRoom = null;
    public static final String TAG = "MediaDashboardFragment";
    /**
     * Milliseconds from a volume press to the first ramp step, and between later ramp steps.
     */
    private static final long VOLUME_DELAY = 500L;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Registers this fragment's tag with the zone fragment verifier kept by
        // BaseNavigationActivity.
        BaseNavigationActivity.ZoneFragmentVerifier.instance().addTag( TAG );
        Log.d( TAG, "onCreate(): " + this );
        // A retained instance survives activity recreation. onCreate and setupInitialize therefore
        // run once, while onAttach, onCreateView and onDetach run again for every new activity;
        // that is why onAttach redoes the listener registration.
        setRetainInstance( true );
        setupInitialize();
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        // The views are inflated again for each activity. onActivityCreated null-checks the
        // volume, mute, power and zones views, so a layout variant can leave those out, but the
        // cover art is used without a check.
        View root = inflater.inflate( R.layout.media_dashboard_fragment, container, false );
        mCoverArt = (ImageView) root.findViewById( R.id.cover_art );
        mSong = (TextView) root.findViewById( R.id.song );
        mFlipper = (ViewFlipper) root.findViewById( R.id.flipper );
        mArtist = (TextView) root.findViewById( R.id.artist );
        mAlbum = (TextView) root.findViewById( R.id.album );
        mGenre = (TextView) root.findViewById( R.id.genre );
        mDeviceName = (TextView) root.findViewById( R.id.device_name );
        mTransports = (LinearLayout) root.findViewById( R.id.transports_container );
        mVolumeContainer = (LinearLayout) root.findViewById( R.id.volume_container );
        mMuteButton = (ImageView) root.findViewById( R.id.mute );
        mVolumeDownButton = root.findViewById( R.id.volume_down );
        mVolumeUpButton = root.findViewById( R.id.volume_up );
        mVolumeLevel = (TextView) root.findViewById( R.id.volume_level );
        mPowerButton = (ImageView) root.findViewById( R.id.power );
        mZonesButton = (ImageView) root.findViewById( R.id.zones );
        return root;
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState )
    {
        super.onActivityCreated( savedInstanceState );

        // Cover art taps route through onCoverArtClicked, which chooses between the now-playing
        // screen and a device screen.
        mCoverArt.setOnClickListener( mCoverArtClickListener );

        if (mVolumeDownButton != null)
        {
            // Each volume button gets its own listener instance, with its own Handler and ramp
            // runnable; the direction is fixed when it is built.
            mVolumeDownButton.setOnTouchListener( new VolumeTouchListener( mNavigator, false ) );
        }

        if (mVolumeUpButton != null)
        {
            mVolumeUpButton.setOnTouchListener( new VolumeTouchListener( mNavigator, true ) );
        }

        if (mMuteButton != null)
        {
            mMuteButton.setOnClickListener( mMuteClickListener );
        }

        if (mPowerButton != null)
        {
            mPowerButton.setOnClickListener( mPowerClickListener );
        }

        if (mZonesButton != null)
        {
            // Inside the zones list the zones button is hidden, since tapping it would only start
            // another ZonesListActivity.
            if (getActivity() instanceof ZonesListActivity)
            {
                mZonesButton.setVisibility( View.GONE );
            }
            else
            {
                mZonesButton.setVisibility( View.VISIBLE );
            }
            mZonesButton.setOnClickListener( mZonesClickListener );
        }
        Log.d( TAG, "onActivityCreated()" );
    }

    @Override
    public void onAttach( Activity activity )
    {
        super.onAttach( activity );

        Log.d( TAG, "onAttach(): " + activity );

        // On the first attach this is skipped because mCurrentRoom is still null. For a retained
        // instance moving to a new activity, it re-adds the listeners that onDetach removed, and
        // resets the room's previous device id to -1, as setupInitialize does.
        if (mCurrentRoom != null)
        {
            mCurrentRoom.setPreviousDeviceID( -1 );
            MediaServiceHelper.setupListeners( this, mCurrentRoom );
            mCurrentRoom.addOnUpdateListener( this );
        }

        if( mCurrentMediaServiceDevice != null )
        {
            mCurrentMediaServiceDevice.registerDashboardChangedListener( this );
        }

    }

    /**
     * Does nothing unless the director is authenticated. The checks run in order: a watching room
     * opens the device screen. Otherwise, media info on a device that isTransportDevice rejects
     * opens a now-playing screen, and device info alone opens the device screen. Example: a room
     * listening to a CD player with media info goes to the device screen, because
     * isTransportDevice is true.
     */
    public void onCoverArtClicked()
    {
        if( !mDirector.isAuthenticated() )
            return;

        Room currentRoom = mNavigator.getCurrentRoom();
        if (currentRoom != null)
        {
            if( currentRoom.isWatching() )
                startDeviceActivity();
            else if ( currentRoom.hasCurrentMediaInfo() && !isTransportDevice() )
                startNowPlayingActivity ();
            else if (currentRoom.hasCurrentDeviceInfo())
                startDeviceActivity ();
        }
    }

    @Override
    public void onDashboardChanged(final DashboardChangedEvent event)
    {
        // Null events, and events that arrive while no activity is attached, are dropped. A later
        // initialize asks the device again or rebuilds from a stored event.
        if (event == null)
            return;

        if (getActivity() == null)
            return;

        Log.d( TAG, "onDashboardChanged(): " + this );

        Room currentRoom = mNavigator.getCurrentRoom();
        if( currentRoom != null )
        {
            final Room room = currentRoom;
            // Storing the event on the room's media info lets initialize rebuild the controls
            // later without asking the device, when the device has not changed.
            if (room.getCurrentMediaInfo() != null)
                room.getCurrentMediaInfo().setDashboardEvent(event);
            createTransportControls(event);
        }
    }

    @Override
    public void onDetach()
    {
        Log.d( TAG, "onDetach(): " + getActivity() );

        super.onDetach();

        // Undoes the registrations but keeps mCurrentRoom and mCurrentMediaServiceDevice, so that
        // onAttach can register the retained instance again.
        if (mCurrentRoom != null)
        {
            mCurrentRoom.removeOnUpdateListener(this);
            MediaServiceHelper.removeListener(this, mCurrentRoom);
        }

        if (mCurrentMediaServiceDevice != null)
        {
            mCurrentMediaServiceDevice.unregisterDashboardChangedListener(this);
        }

    }

    @Override
    public void onResume()
    {
        super.onResume();

        Log.d( TAG, "onResume()" );

        // Drops entries from the previous screen before initialize rebuilds them, either from the
        // stored dashboard event or from a new device response.
        mTransportViewIds.clear();

        initialize();
    }

    @Override
    public void onRoomCurrentVolumeChanged(Room room) {
        updateVolume();
    }

    @Override
    public void onRoomMediaInfoChanged(Room room, int updateFlags)
    {
        // Only this update flag requires reinitializing the dashboard
        if ((updateFlags == 8))
        {
            // The callback can arrive while the retained fragment is detached, when there is no
            // activity to post UI work to.
            if(!isDetached() && getActivity() != null)
            {
                Log.d( TAG, "onRoomMediaInfoChanged(): " + this );
                initialize();
            }
        }
    }


    @Override
    public void onRoomVolumeInfoChanged(Room room) {
        updateVolume();
    }

    /**
     * Checks that this fragment is connected to the current room of the {@link Navigator}
     * and reinitializes it if not.
     */
    public void verifyConnections()
    {
        Room currentRoom = mNavigator.getCurrentRoom();

        // A reference comparison. initialize then calls setupRoomListeners, which moves the
        // listeners to the new room.
        if(currentRoom != mCurrentRoom)
        {
            Log.d( TAG, "Dashboard is out of sync.  Reinitializing." );
            initialize();
        }
    }

    // Private Methods - Basic Initialization
    ///////////////////////////////////////////////////////////////////////////

    private void initialize()
    {
        Room currentRoom = mNavigator.getCurrentRoom();
        // With no current room nothing changes: mCurrentRoom, the listeners and the device stay as
        // they were.
        if ( currentRoom == null )
            return;

        Log.d( TAG, "initialize()" );
        // This must come first. getCurrentDeviceId, isTransportDevice and getBroadcastAudioDetails
        // read mCurrentRoom, which is only brought in line with the navigator's room here.
        setupRoomListeners();

        int currentDevice = getCurrentDeviceId(currentRoom);
        
        MediaServiceDevice previousMediaServiceDevice = mCurrentMediaServiceDevice;
        // Null when the room's current device, or its listen device as the fallback, is not an
        // active media service device.
        mCurrentMediaServiceDevice = MediaServiceHelper.getActiveMediaServiceDevice( currentRoom, currentDevice );

        if( mCurrentMediaServiceDevice != null )
        {
            // Only on a device change: move the dashboard listener from the old device, register
            // the new device for events if it is not yet registered, cache its dashboard
            // description, and request a dashboard.
            if(previousMediaServiceDevice != mCurrentMediaServiceDevice)
            {
                if (previousMediaServiceDevice != null)
                {
                    previousMediaServiceDevice.unregisterDashboardChangedListener(this);
                }
                if (!mCurrentMediaServiceDevice.isRegisteredForEvents())
                {
                    mCurrentMediaServiceDevice.registerForEvents();
                }
                mCurrentMediaServiceDevice.registerDashboardChangedListener(this);
                mDashboard = mCurrentMediaServiceDevice.getDashboardUI();

                // The return value is not used. Controls are built from the event that is
                // delivered to onDashboardChanged.
                mCurrentMediaServiceDevice.getDashboard();
            }
            else
            {
                //Use the transport controls that were acquired in the last media info update
                if(currentRoom.getCurrentMediaInfo() != null && currentRoom.getCurrentMediaInfo().getDashboardEvent() != null)
                {
                    createTransportControls( currentRoom.getCurrentMediaInfo().getDashboardEvent() );
                }
                else
                {
                    //If the dashboard event is null, go re-get it.
                    mCurrentMediaServiceDevice.getDashboard();
                }
            }
        }
        else
        {
            // Without a media service device, a TransportDevice supplies default transports that
            // have no DashboardTransport, so their buttons use room commands. For other devices
            // the transport entries are left as they were, which after onResume means empty.
            Device device = currentRoom.deviceWithID(currentDevice);
            if (device instanceof TransportDevice)
            {
                createTransportControls(((TransportDevice) device).getDefaultDashboardTransports());
            }
        }

        // Metadata and volume are refreshed on every initialize that gets past the null room
        // check, whichever branch ran.
        updateMediaControls();

    }

    // Private Methods - UI Event Handlers
    ///////////////////////////////////////////////////////////////////////////

    /** handle mute button click. */
    private void onMuteClicked()
    {
        Room currentRoom = mNavigator.getCurrentRoom();
        if (currentRoom != null)
        {
            // With discreet mute the new state is set explicitly from isMuted; otherwise a toggle
            // command is sent.
            if (currentRoom.hasDiscreetMute())
                currentRoom.mute(!currentRoom.isMuted());
            else
                currentRoom.muteToggle();
        }
    }

    private void onPowerClicked()
    {
        if( !mDirector.isAuthenticated() )
            return;

        Room currentRoom = mNavigator.getCurrentRoom();

        if (currentRoom != null)
        {
            // The confirmation dialog is shown only when the preference asks for it and the room
            // is powered on; in every other case the room is turned off at once.
            if( mPreferences.shouldConfirmRoomOff() && currentRoom.isPowerOn() )
            {
                String title = getResources().getString( R.string.com_room_off_confirmation_title );
                String message = getResources().getString( R.string.com_room_off_confirmation_message ) + ": " + currentRoom.getName() + "?";

                new C4Dialog.C4SimpleDialogBuilder(getActivity())
                    .setCancellable( true )
                    .setTitle( title )
                    .setMessage( message )
                    .setPositiveTitle( R.string.com_yes )
                    .setPositiveListener( new C4Dialog.C4DialogListener() {
                        @Override
                        public void onClick(Dialog dialog, View v) {
                           // The navigator's room is read again when the button is clicked, so a
                           // room switch made while the dialog is open turns off the newer room.
                           mNavigator.getCurrentRoom().turnOffRoom();
                            dialog.dismiss();
                        }} )
                        .setNegativeTitle( R.string.com_no )
                        .create()
                        .show();
            }
            else
            {
                currentRoom.turnOffRoom();
            }
        }
    }

    private void onZonesClicked()
    {
        if( !mDirector.isAuthenticated() )
            return;

        // Guarded by authentication like the cover art and power actions. The button itself is
        // hidden when the activity is already a ZonesListActivity.
        startActivity( new Intent( getActivity(), ZonesListActivity.class ) );
    }

    private final View.OnClickListener mCoverArtClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onCoverArtClicked();
        }
    };

    private final View.OnClickListener mMuteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onMuteClicked();
        }
    };

    private final View.OnClickListener mPowerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onPowerClicked();
        }
    };

    private final View.OnClickListener mZonesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onZonesClicked();
        }
    };

    /**
     * updateButton attaches this only when a media service device existed at that moment. The
     * action maps to a protocol command: down sends press, up or cancel sends release, and an
     * outside touch sends release-outside, each with an empty argument list. Other actions, such
     * as moves, send nothing.
     */
    private final View.OnTouchListener mTransportTouchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch( View v, MotionEvent e )
        {
            // If the device has since become null, no command is sent.
            if(mCurrentMediaServiceDevice==null)
            {
                return false;
            }
            
            // updateTransportControls sets this tag only when the entry has a DashboardTransport.
            // Buttons without one find null here and send nothing.
            DashboardTransport dashTrans = (DashboardTransport) v.getTag( R.id.transport_tag_transport );

            Command unpressCommand = null;
            Command pressCommand = null;
            Command unpressOutsideCommand = null;
            ArrayList<Map<String,Object>> args = new ArrayList<Map<String,Object>>();
            
            if (dashTrans != null)
            {
                unpressCommand = dashTrans.getReleaseCommand();
                pressCommand = dashTrans.getPressCommand();
                unpressOutsideCommand = dashTrans.getReleaseOutsideCommand();
            }
            
            switch (e.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                {
                    if(pressCommand != null)
                    {
                        mCurrentMediaServiceDevice.sendToProtocol(pressCommand, args, null);
                    }

                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                {
                    if(unpressCommand != null)
                    {
                        mCurrentMediaServiceDevice.sendToProtocol(unpressCommand, args, null);
                    }

                    break;
                }
                case MotionEvent.ACTION_OUTSIDE:
                {
                    if(unpressOutsideCommand != null)
                    {
                        mCurrentMediaServiceDevice.sendToProtocol(unpressOutsideCommand, args, null);
                    }

                    break;
                }
            }
            
            // Returning false leaves the touch unconsumed, so the view's normal touch handling
            // still runs.
            return false;
        }
    };

    /**
     * Maps the button id tag, ignoring case, to a room action; ids not listed here do nothing. The
     * navigator's current room is read at click time.
     */
    private final View.OnClickListener mTransportClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick( View v )
        {
            final String id = (String) v.getTag( R.id.transport_tag_id );

            if ( id != null )
            {
                Room currentRoom = mNavigator.getCurrentRoom();
                
                // Example: an id of "play_pause" while the room is playing calls pause(); in any
                // other play state it calls play().
                if ( id.equalsIgnoreCase( "PLAY_PAUSE" ))
                {
                    if (currentRoom.getCurrentPlayState() == Room.PlayState.playing)
                        currentRoom.pause ();
                    else
                        currentRoom.play();
                }
                else if ( id.equalsIgnoreCase( "PLAY" ))
                {
                    currentRoom.play();
                }
                else if ( id.equalsIgnoreCase( "PAUSE" ))
                {
                    currentRoom.pause();
                }
                else if ( id.equalsIgnoreCase( "STOP" ))
                {
                    currentRoom.sendCommand( "STOP" );
                }
                else if ( id.equalsIgnoreCase( "SKIP_REV" ))
                {
                    currentRoom.skipBack();
                }
                else if ( id.equalsIgnoreCase( "SKIP_FWD" ))
                {
                    currentRoom.skipForward();
                }
                else if ( id.equalsIgnoreCase( "RECORD" ))
                {
                    currentRoom.sendCommand( "RECORD" );
                }
                else if ( id.equalsIgnoreCase( "UP" ))
                {
                    // UP and DOWN are sent as channel pulse commands.
                    currentRoom.sendCommand( "PULSE_CH_UP" );
                }
                else if ( id.equalsIgnoreCase( "DOWN" ))
                {
                    currentRoom.sendCommand( "PULSE_CH_DOWN" );
                }
            }
        }
    };

    // Private Methods - Media UI Updates
    ///////////////////////////////////////////////////////////////////////////

    private boolean isTransportDevice()
    {
        // Reads mCurrentRoom rather than the navigator's room. It is true only for a positive
        // device id whose device is one of the five listed types; anything else, including a
        // missing device, gives false.
        int currentDeviceId = getCurrentDeviceId( mCurrentRoom );

        if (currentDeviceId > 0)
        {
            Device device = mCurrentRoom.deviceWithID( currentDeviceId );

            if ( device != null )
            {
                if ( device.getDeviceType() == Device.DeviceType.dvdPlayerDeviceType ||
                     device.getDeviceType() == Device.DeviceType.discChangerDeviceType ||
                     device.getDeviceType() == Device.DeviceType.cdPlayerDeviceType ||
                     device.getDeviceType() == Device.DeviceType.tunerDeviceType ||
                     device.getDeviceType() == Device.DeviceType.xmTunerDeviceType )
                    return true;
            }
        }
        
        return false;
    }

    private void startNowPlayingActivity()
    {
        Room currentRoom = mNavigator.getCurrentRoom();
        if (currentRoom == null)
            return;

        // For media service rooms the device id goes to NowPlayingActivity as an extra; other
        // rooms open MusicNowPlayingActivity. Neither is started when the current activity is
        // already that screen.
        if ( currentRoom.isListeningToMediaService() )
        {
            if( !( getActivity() instanceof NowPlayingActivity ) )
            {
                int previousDevice = getCurrentDeviceId( currentRoom );
                
                // Falls back to the digital audio source id when neither a current nor a listen
                // device is set. Example: both ids are -1 and the source id is "17", so 17 is
                // sent. A non-numeric value makes Integer.parseInt throw NumberFormatException.
                if (previousDevice == -1 && currentRoom.hasCurrentMediaInfo())
                {
                    String digitalAudioSourceId = currentRoom.getCurrentMediaInfo().getDigitalAudioSourceDeviceId();
                    if (!TextUtils.isEmpty( digitalAudioSourceId ))
                        previousDevice = Integer.parseInt( digitalAudioSourceId );
                }
                
                Intent intent = new Intent( getActivity(), NowPlayingActivity.class );
                intent.putExtra( "com.galdetix.ui.DeviceId", previousDevice );
                startActivity( intent );                
            }
        }
        else
        {
            if( !( getActivity() instanceof MusicNowPlayingActivity ) )
                startActivity( new Intent( getActivity(), MusicNowPlayingActivity.class ) );
        }
    }
    
    /**
     * The room's current device id, or its listen device id when that is -1. The result may still
     * be -1 when neither is set.
     */
    private int getCurrentDeviceId(Room currentRoom)
    {
        int ret = currentRoom.getCurrentDeviceID();
        
        if (ret == -1)
        {
            ret = currentRoom.getCurrentListenDeviceID();
        }

        return ret;
    }
        
    private void startDeviceActivity()
    {
        // Opens the device screen for mCurrentRoom, the room whose listeners are attached.
        MediaActivityHelper.startDeviceActivityForRoom( getActivity(), mCurrentRoom );
    }

    private void setupInitialize()
    {
        // Clearing the tracked room and device makes the first initialize treat both as new, so it
        // registers all listeners and requests a dashboard.
        mCurrentRoom = null;
        mCurrentMediaServiceDevice = null;
        // Read once in onCreate. A retained instance keeps the value it read in the configuration
        // that was active then.
        mMaxTransButtonsForVolume = this.getResources().getInteger( R.integer.max_trans_buttons_for_volume );

        if (mNavigator != null){
            Room currentRoom = mNavigator.getCurrentRoom();
            if (currentRoom != null){
                currentRoom.setPreviousDeviceID( -1 );
            }
        }
    }

    private void setupRoomListeners()
    {
        Room currentRoom = mNavigator.getCurrentRoom();
        // Listeners move only when the room actually changes. They are removed from the old room
        // first, so its callbacks stop reaching this fragment before the new room's start.
        if( currentRoom != mCurrentRoom )
        {
            if( mCurrentRoom != null )
            {
                MediaServiceHelper.removeListener( this, mCurrentRoom );
                mCurrentRoom.removeOnUpdateListener( this );
            }

            if (currentRoom != null)
            {
                Log.d( TAG, "setupRoomListeners(): Adding listeners to room: " + currentRoom );
                MediaServiceHelper.setupListeners( this, currentRoom );
                currentRoom.addOnUpdateListener( this );
            }

            mCurrentRoom = currentRoom;
        }
    }

    /**
     * Shows the volume level and the mute state of the current room.
     */
    private void updateVolume()
    {
        // Falls back to a null room when mNavigator is missing, and updateVolume(Room) then does
        // nothing.
        Room currentRoom = (mNavigator != null) ? mNavigator.getCurrentRoom() : null;
        updateVolume( currentRoom );
    }

    private void updateVolume (Room currentRoom)
    {
        // Skipped while UiUtils.isOnScreen() returns true, the same condition that makes both
        // createTransportControls methods return early.
        if (!UiUtils.isOnScreen () && currentRoom != null)
        {
            String volumeLevel = null;
            int muteDrawableId = 0;

            if (mVolumeLevel != null)
            {
            	String volumeLevelStr = String.valueOf( currentRoom.getCurrentVolume() );
            	
            	// A percentage is shown only for rooms with discreet volume, so 35 becomes "35%".
            	// Otherwise the generic volume label string is shown.
            	if ( currentRoom.hasDiscreetVolume() && !TextUtils.isEmpty( volumeLevelStr ))
					volumeLevel = volumeLevelStr + "%";
            	else
            		volumeLevel = getString(R.string.law_common_volume);
            }

            if (mMuteButton != null)
            {
                if (currentRoom.isMuted())
                    muteDrawableId = R.drawable.btn_media_muteon;
                else
                    muteDrawableId = R.drawable.btn_media_mute;
            }

            // The values are computed on the calling thread and applied on the UI thread. A
            // drawable id of 0 means there is no mute button, so no image is set.
            final String volumeStrForRunnable = volumeLevel;
            final int muteIdForRunnable = muteDrawableId;

            runOnUIThread(new Runnable()
            {

                @Override
                public void run() {
                    if (volumeStrForRunnable != null && mVolumeLevel != null)
                        mVolumeLevel.setText(volumeStrForRunnable);

                    if (muteIdForRunnable != 0)
                        mMuteButton.setImageResource(muteIdForRunnable);
                }
            });
        }
    }

    private void runOnUIThread( Runnable r )
    {
        // The runnable is posted only to a live, non-finishing activity. Otherwise it is dropped
        // with an error log, so the update is lost until the next initialize.
        if ( getActivity() != null && !getActivity().isFinishing() )
            getActivity().runOnUiThread(r);
        else
            Log.e(TAG, "runOnUIThread() No activity to run on!");
    }

    private void updateMediaControls()
    {
        final Room currentRoom = mNavigator.getCurrentRoom();
        // The room is captured before posting. updateMetaData throws off the UI thread, and any
        // exception from it is only logged here.
        runOnUIThread(new Runnable()
        {
            @Override
            public void run()
            {
                try {
                    updateMetaData(currentRoom);
                } catch (Exception e) {
                    Log.e(TAG, "initialize(): This shouldn't happen.");
                }
            }
        });
        // updateVolume posts its own runnable, so volume and metadata are applied in two separate
        // UI-thread steps.
        updateVolume(currentRoom);
    }

    /**
     * Shows the image of the room's current device as cover art.
     * @param currentRoom the current room
     * @return true if a device was found, false otherwise
     */
    private boolean showDeviceIcon(Room currentRoom)
    {
        // Returns true whenever the device exists, even if its image later fails to load. An http
        // URL is loaded with Picasso, using the device drawable on error; any other image string
        // falls back straight to the drawable.
        Device device = currentRoom.deviceWithID( getCurrentDeviceId( currentRoom ) );
        if (device != null)
        {
            String deviceImage = device.getDeviceImage (R.dimen.law_media_dashboard_cover_art_height);
            if (UrlUtil.isValidHttpUrl (deviceImage))
            {
                RequestCreator request = Picasso.with (getActivity ()).load (deviceImage);
                request.error(device.getDeviceImageDrawable());
                request.into(mCoverArt, null);
            }
            else
                mCoverArt.setImageDrawable(device.getDeviceImageDrawable());
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Reads the broadcast media info of the current room and shows the title and the channel details.
     * Updates the UI fields as they are parsed.
     */
    private void getBroadcastAudioDetails()
    {
        // Uses mCurrentRoom, which setupRoomListeners keeps in line with the navigator's room. The
        // source device's name fills the lines when no title or channel is available.
        int previousDeviceId = getCurrentDeviceId( mCurrentRoom );
        Device sourceDevice = mCurrentRoom.deviceWithID( previousDeviceId );

        // Set to 0 once the channel has gone into the title, so the second line shows the device
        // name instead of repeating the channel.
        int firstUpdate = 1;
        String title = null, artist = null, channelNumber = null, channelResponse = null, channelPSN = null, channelSubType = null, channelGenre = null, channelName = null;

        Room.MediaInfo mediaInfo = mCurrentRoom.getCurrentMediaInfo();
        
        if (mediaInfo != null)
        {
            title       = mediaInfo.getTitle();
            artist      = mediaInfo.getArtist();
            channelNumber = mediaInfo.getTunerChannel();
            channelSubType = mediaInfo.getTunerType();
            if (!TextUtils.isEmpty( channelSubType ))
            	channelSubType = channelSubType.substring( 0, 2 );
            
            channelResponse = mediaInfo.getTunerRadioText();
            channelPSN  = mediaInfo.getTunerPSN();
            channelGenre = mediaInfo.getTunerGenre();
            channelName = mediaInfo.getTunerChannelName();
        }

        // Example: an empty title, channel "5", subtype "FM", no channel name and radio text
        // "News" give "<channel label>: 5 FM - News". With a channel name, the name replaces the
        // radio text. With no channel, the title is the source device's name.
        if (TextUtils.isEmpty (title))
        {
            // Title is empty, so build it from the channel if there is one
            if (!TextUtils.isEmpty (channelNumber))
            {
                firstUpdate = 0;
                channelNumber = getString(R.string.law_av_channel) + ": " + channelNumber;
                title = channelNumber + " " + channelSubType;
                if (TextUtils.isEmpty (channelName))
                {
                    if (!TextUtils.isEmpty( channelResponse ))
                        title = title + " - " + channelResponse;
                }
                else
                    title = title + " - " + channelName;
            }
            else
                title = sourceDevice.getName();
        }

        if(!TextUtils.isEmpty(title))
        {
            mSong.setText(title);
            mSong.setVisibility(View.VISIBLE);
        }
        
        // The channel details go on the second line only when the title came from the media info
        // and both the channel and the subtype are present. Otherwise the line shows the device
        // name.
        if ((firstUpdate == 0) || TextUtils.isEmpty (channelNumber) || TextUtils.isEmpty( channelSubType))
            artist = sourceDevice.getName();
        else
        {
            // Channel is not used in the title, so show the channel details on the second line
            String artistName = artist;
            channelNumber = getString(R.string.law_av_channel) + ": " + channelNumber;
            artist = channelNumber + " " + channelSubType;
    
            // The first non-empty value wins, in this order: channel name, radio text, artist,
            // PSN, genre. The artist, PSN and genre cases replace the channel prefix entirely
            // rather than adding to it.
            if (!TextUtils.isEmpty (channelName))
                artist = artist + " - " + channelName;
            else if (!TextUtils.isEmpty (channelResponse))
                artist = artist + " - " + channelResponse;
            else if (!TextUtils.isEmpty (artistName))
                artist = getString(R.string.law_music_artist) + ": " + artistName;
            else if (!TextUtils.isEmpty (channelPSN))
                artist = channelPSN;
            else if (!TextUtils.isEmpty (channelGenre))
                artist = getString(R.string.law_music_genre) + ": " + channelGenre;
        }
        
        if(!TextUtils.isEmpty(artist))
        {
            mArtist.setText(artist);
            // updateMetaData has already removed every flipper child, so mArtist has no parent
            // when it is added here.
            mFlipper.addView(mArtist);
            mFlipper.setVisibility(View.VISIBLE);
        }
    }

    private void clearFlipperAnimations()
    {
        // Clears the animation on the showing child before updateMetaData removes all views.
        if (mFlipper.isFlipping())
            mFlipper.getCurrentView().clearAnimation();
    }

    private void updateMetaData(final Room currentRoom) throws Exception
    {
        // The metadata UI is reset and then filled from one of three cases: media info, device
        // info only, or neither.
        if (currentRoom == null || mSong == null)
            return;

        // Assure that this is being called by the UI thread
        if (Looper.getMainLooper() != Looper.myLooper())
            throw new Exception("MediaDashboardFragment.updateMetaData() must be run on the UI thread.");

        // Clear the previous values
        mSong.setVisibility(View.GONE);
        mFlipper.setVisibility(View.GONE);
        mDeviceName.setVisibility(View.GONE);
        clearFlipperAnimations();
        mFlipper.removeAllViews();
        mFlipper.stopFlipping();

        if (currentRoom.hasCurrentMediaInfo())
        {
            Room.MediaInfo mediaInfo = currentRoom.getCurrentMediaInfo();
            if( mediaInfo != null )
            {
                String coverArtUrl = mediaInfo.getImageUrl();
                // The cover art tag holds the last URL handed to Picasso, so the same URL is not
                // loaded again. The tag is cleared when falling back to the device icon, so a
                // later URL loads even if it matches the old one.
                if (TextUtils.isEmpty(coverArtUrl))
                {
                    // Image URL is empty - try to show the device icon of the current room
                    mCoverArt.setTag(null);
                    // The default cover is used only when the room's current device cannot be
                    // found.
                    if (!showDeviceIcon(currentRoom))
                        mCoverArt.setImageResource(R.drawable.cover_art_thumb_default);
                }
                else if (!coverArtUrl.equals(mCoverArt.getTag()))
                {
                    mCoverArt.setTag(coverArtUrl);

                    RequestCreator request = Picasso.with (getActivity ()).load (coverArtUrl);
                    request.placeholder(R.drawable.cover_art_thumb_default);
                    request.error(R.drawable.cover_art_thumb_default);
                    request.into(mCoverArt, null);
                }

                // The three broadcast types, compared without case, use the channel-based lines
                // from getBroadcastAudioDetails instead of the artist, album and genre lines.
                if (mediaInfo.getMediaType().equalsIgnoreCase("BROADCAST") || mediaInfo.getMediaType().equalsIgnoreCase("BROADCAST_AUDIO")
                        || mediaInfo.getMediaType().equalsIgnoreCase("BROADCAST_VIDEO"))
                {
                    // Broadcast media shows the channel details instead
                    getBroadcastAudioDetails ();
                }
                else
                {
                    mSong.setText(mediaInfo.getTitle());
                    mSong.setVisibility(View.VISIBLE);

                    if (!TextUtils.isEmpty(mediaInfo.getArtist()))
                    {
                        mArtist.setText(mediaInfo.getArtist());
                        mFlipper.addView(mArtist);
                    }

                    if (!TextUtils.isEmpty(mediaInfo.getAlbum()))
                    {
                        mAlbum.setText(mediaInfo.getAlbum());
                        mFlipper.addView(mAlbum);
                    }

                    if (!TextUtils.isEmpty(mediaInfo.getGenre()))
                    {
                        mGenre.setText(mediaInfo.getGenre());
                        mFlipper.addView(mGenre);
                    }

                    mFlipper.setVisibility(View.VISIBLE);
                    // A single line is shown without flipping; two or more lines cycle.
                    if (mFlipper.getChildCount() > 1)
                        mFlipper.startFlipping();
                }
            }
        }
        // No media info, so show the room's current device if there is one
        else if (currentRoom.hasCurrentDeviceInfo())
        {
            // Needs a positive id. showDeviceIcon's result is not used: when the device is
            // missing, the generic device icon is set below instead.
            int device = getCurrentDeviceId(currentRoom);

            if (device > 0)
            {
                showDeviceIcon(currentRoom);
                
                Device sourceDevice = currentRoom.deviceWithID(device);
                if (sourceDevice != null)
                {
                    mDeviceName.setText( sourceDevice.getName() );
                    mDeviceName.setVisibility( View.VISIBLE );
                }
                else
                {
                    mCoverArt.setImageResource(R.drawable.btnico_device);
                }
            }
        }
        else
        {
            // With neither media nor device info, only the default cover is set; the text views
            // stay hidden from the reset above.
            mCoverArt.setImageResource(R.drawable.cover_art_thumb_default);
        }

    }

    /**
     * Does nothing without a current room or a transports container. The rebuild itself is posted
     * to the UI thread.
     */
    private void updateTransportControls()
    {
        if (mNavigator.getCurrentRoom() != null && mTransports != null)
        {
            runOnUIThread(new Runnable()
            {

                @Override
                public void run()
                {
                    // An empty entry list hides the transport row and shows the volume controls.
                    if (mTransports != null && mTransportViewIds.size() > 0)
                    {
                        synchronized (mTransportViewIds)
                        {
                            // A snapshot of the current buttons is taken so matching views can be
                            // reused after removeAllViews.
                            ArrayList<View> views = new ArrayList<View>();
                            for ( int i = 0, max = mTransports.getChildCount(); i < max; i++ )
                            {
                                views.add( mTransports.getChildAt( i ) );
                            }

                            mTransports.removeAllViews();

                            for ( TransportEntry entry : mTransportViewIds )
                            {
                                View view = null;
                                
                                if( entry != null && !TextUtils.isEmpty( entry.transportId ) )
                                {
                                    // Reuse an existing view for this transport if there is one
                                    for ( View v : views )
                                    {
                                        String vId = (String)v.getTag( R.id.transport_tag_id );
                                        // The first unused old view whose id tag matches, ignoring
                                        // case, is reused and taken out of the snapshot, so
                                        // duplicate ids each claim a different view. A reused view
                                        // is added back unchanged, without calling updateButton
                                        // again.
                                        if ( entry.transportId.equalsIgnoreCase( vId ) )
                                        {
                                            view = v;
                                            views.remove( v );
                                            break;
                                        }
                                    }
                                    
                                    FragmentActivity activity = getActivity();

                                    if( view == null && activity != null)
                                    {
                                        // Only the exact id LABEL_CHANNEL becomes a text label;
                                        // every other id becomes an image button.
                                        if ( "LABEL_CHANNEL".equals( entry.transportId ))
                                        {
                                            view = LayoutInflater.from( activity ).inflate( R.layout.law_media_dashboard_transport_label, mTransports, false );
                                            view.setTag( R.id.transport_tag_id, entry.transportId );
                                            updateLabel( (TextView) view, entry.transportId );
                                        }
                                        else
                                        {
                                            view = LayoutInflater.from( activity ).inflate( R.layout.law_media_dashboard_transport_button, mTransports, false );
                                            view.setTag( R.id.transport_tag_id, entry.transportId );

                                            if (entry.transport != null)
                                                view.setTag( R.id.transport_tag_transport, entry.transport );

                                            updateButton( (ImageButton) view, entry.transportId );
                                        }
                                    }
                                    
                                    if( view != null )
                                    {
                                        mTransports.addView( view );
                                    }
                                }
                            }

                            mTransports.requestLayout();
                            
                            if( mVolumeContainer!=null )
                            {
                                if ( getContext() != null )
                                {
                                    // The volume controls are hidden only on a tablet in portrait
                                    // with more entries than the limit. Example: a limit of 5 and
                                    // 6 entries hides them; 5 entries keeps them shown.
                                    if ( UiUtils.isTablet( getContext() )
                                            && !UiUtils.isInLandScapeMode( getContext() )
                                            && mTransportViewIds.size() > mMaxTransButtonsForVolume )
                                        mVolumeContainer.setVisibility( View.GONE );
                                    else
                                        mVolumeContainer.setVisibility( View.VISIBLE );
                                }
                                else
                                {
                                    mVolumeContainer.setVisibility( View.VISIBLE );
                                }
                            }
                        }

                        mTransports.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        mTransports.setVisibility(View.GONE);
                        if (mVolumeContainer != null)
                            mVolumeContainer.setVisibility(View.VISIBLE);
                    }
                }});
        }
    }

    /**
     * transportId drives the view reuse, the icon and the click mapping. transport is null for
     * default transports and for ids the dashboard does not know.
     */
    private class TransportEntry
    {
        public String transportId;
        DashboardTransport transport;

    }

    @Override
    public void onRoomBusyChanged( Room room ) {}


    @Override
    public void onRoomLightsChanged( Room room ) {}

    @Override
    public void onRoomShowCurrentDeviceControls( Room room ) {}

    @Override
    public void onRoomListenChanged( Room room ) {
    }

    @Override
    public void onRoomWatchChanged(Room room) {
    }

    @Override
    public void onRoomComfortChanged( Room room ) {}

    @Override
    public void onRoomSecurityChanged( Room room ) {}

    @Override
    public void onRoomCameraChanged( Room room ) {}

    @Override
    public void onRoomMoreChanged( Room room ) {}

    @Override
    public void onRoomIsDirtyChanged( Room room ) {}

    @Override
    public void onRoomChanged( Room room ) {}

    /**
     * A press sends one volume pulse, waits VOLUME_DELAY, then calls startChangingVolume every
     * VOLUME_DELAY while ramping. A release calls stopChangingVolume only if a ramp step ran.
     * Example: a 300 ms tap sends one pulse and no stop. A 1200 ms hold sends a pulse, ramp steps
     * at 500 and 1000 ms, and a stop.
     */
    private class VolumeTouchListener implements View.OnTouchListener
    {
        private final Navigator navigator;
        private final boolean isVolumeUp;
        private boolean isRunning = false;

        /**
         * A no-argument Handler binds to the looper of the thread that builds it;
         * onActivityCreated builds these listeners.
         */
        private Handler handler = new Handler();
        private Runnable rampRunnable = new Runnable() {
            @Override
            public void run() {
                // Reads the fragment-level flag, so a release on either volume button ends both
                // buttons' ramps.
                if (mIsRamping) {
                    isRunning = true;
                    navigator.getCurrentRoom().startChangingVolume( isVolumeUp );
                    handler.postDelayed( rampRunnable, VOLUME_DELAY );
                }
            }
        };

        VolumeTouchListener(Navigator navigator, boolean volumeUp) {
            this.isVolumeUp = volumeUp;
            this.navigator = navigator;
        }

        @Override
        public boolean onTouch( View v, MotionEvent e )
        {
            if ( navigator.getCurrentRoom() == null )
                return false;

            // The raw touch point is compared with the view's on-screen rectangle. A finger that
            // slides off the button turns any action into an outside touch, which ends the ramp as
            // a release does.
            int viewGlobalRect[] = {0,0};
            v.getLocationOnScreen( viewGlobalRect );

            int action = e.getAction();

            // Touches that leave the button are treated as outside touches
            if (e.getRawX() > (viewGlobalRect[0] + v.getWidth()) || e.getRawX() < viewGlobalRect[0])
                action = MotionEvent.ACTION_OUTSIDE;
            else if (e.getRawY() > (viewGlobalRect[1] +v.getHeight()) || e.getRawY() < viewGlobalRect[1])
                action = MotionEvent.ACTION_OUTSIDE;

            switch ( action )
            {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                {
                    mIsRamping = false;
                    handler.removeCallbacks( rampRunnable );
                    if (isRunning)
                        navigator.getCurrentRoom().stopChangingVolume( isVolumeUp );
                    isRunning = false;
                    break;
                }

                case MotionEvent.ACTION_DOWN:
                {
                    // Removing a pending step first keeps a second press from starting a second
                    // ramp chain.
                    handler.removeCallbacks( rampRunnable );

                    if ( isVolumeUp )
                        navigator.getCurrentRoom().pulseVolumeUp();
                    else
                        navigator.getCurrentRoom().pulseVolumeDown();
                    mIsRamping = true;
                    handler.postDelayed( rampRunnable, VOLUME_DELAY );
                    break;
                }
            }

            // The touch is not consumed.
            return false;
        }
    }

    private void updateLabel( TextView label, String labelId )
    {
        // Only LABEL_CHANNEL gets text; other ids keep the layout's text.
        if( labelId.equalsIgnoreCase( "LABEL_CHANNEL" ))
        {
            label.setText( R.string.law_av_channel_short );
        }
    }

    /**
     * Sets the icon for known ids, ignoring case; unknown ids keep the layout's image. The
     * listener depends on the device at build time: with a media service device the button sends
     * protocol commands on touch, otherwise it sends room commands on click.
     */
    private void updateButton( ImageButton button, String id )
    {
        if( id.equalsIgnoreCase( "PLAY_PAUSE" ))
        {
            if( mNavigator.getCurrentRoom().getCurrentPlayState() == Room.PlayState.playing )
                button.setImageResource( R.drawable.btn_media_pause );
            else
                button.setImageResource( R.drawable.btn_media_play );
        }
        else if( id.equalsIgnoreCase( "PLAY" ))
        {
            button.setImageResource( R.drawable.btn_media_play );
        }
        else if( id.equalsIgnoreCase( "PAUSE" ))
        {
            button.setImageResource( R.drawable.btn_media_pause );
        }
        else if( id.equalsIgnoreCase( "STOP" ))
        {
            button.setImageResource( R.drawable.btn_media_stop );
        }
        else if( id.equalsIgnoreCase( "SKIP_REV" ))
        {
            button.setImageResource( R.drawable.btn_media_skipback );
        }
        else if( id.equalsIgnoreCase( "SKIP_FWD" ))
        {
            button.setImageResource( R.drawable.btn_media_skipfwd );
        }
        else if( id.equalsIgnoreCase( "RECORD" ))
        {
            button.setImageResource( R.drawable.btn_media_record );
        }
        else if( id.equalsIgnoreCase( "UP" ))
        {
            button.setImageResource( R.drawable.btn_media_volumeup );
        }
        else if( id.equalsIgnoreCase( "DOWN" ))
        {
            button.setImageResource( R.drawable.btn_media_volumedown );
        }

        if( mCurrentMediaServiceDevice!=null )
        {
            button.setOnTouchListener( mTransportTouchListener );
        }
        else
        {
            button.setOnClickListener( mTransportClickListener );
        }
        
    }
    
    private void createTransportControls( DashboardChangedEvent event )
    {
        // Skipped while UiUtils.isOnScreen() returns true, which leaves the previous entries in
        // place.
        if( UiUtils.isOnScreen() )
            return;

        mTransportViewIds.clear();
        
        List<String> ids = Arrays.asList( event.getItems() );
        
        for( String id : ids )
        {
            if( !TextUtils.isEmpty( id ))
            {
                // Without a cached dashboard no entries are added, and updateTransportControls
                // then hides the row.
                if( mDashboard != null )
                {
                    DashboardTransport t = mDashboard.getTransportById( id );
                    TransportEntry entry = new TransportEntry();
                    // When the dashboard knows the item, its button type becomes the id used for
                    // the icon and view reuse. Otherwise the raw item id is used with no
                    // transport, so the button gets an icon but sends nothing.
                    entry.transportId = t!=null? t.getButtonType() : id;
                    entry.transport = t;
                    mTransportViewIds.add( entry );
                }
            }
        }
        
        updateTransportControls();
    }
    
    private void createTransportControls(ArrayList<String> transports)
    {
        if( UiUtils.isOnScreen() )
            return;

        mTransportViewIds.clear();
        
        // Every id is added as given, including empty ones, which updateTransportControls then
        // skips.
        for( String id : transports )
        {
            TransportEntry entry = new TransportEntry();
            entry.transportId = id;
            entry.transport = null;
            mTransportViewIds.add( entry );
        }
        
        updateTransportControls();
    }
    
}
