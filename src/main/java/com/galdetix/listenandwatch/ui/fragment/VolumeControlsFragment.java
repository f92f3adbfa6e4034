/*
 * Shows a volume panel for the navigator's current room. A navigation activity places the panel in
 * its top plugin container when the volume navigation button is pressed, and takes it away on
 * pause, on close, or when the room is no longer powered on. It gets activity lifecycle and room
 * callbacks through INavigationBar and injects its Navigator, Director and PreferenceService
 * lazily through RoboGuice. Views are looked up in onCreateView, wired in initialize, and
 * refreshed by update when the room's volume info changes. Holding the up and down buttons pulses
 * the volume and then ramps it, while the seek bar sends absolute levels.
 */
package com.galdetix.listenandwatch.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.commonui.INavigationBar;
import com.galdetix.commonui.activity.BaseNavigationActivity;
import com.galdetix.commonui.navigator.Navigator;
import com.galdetix.director.Director;
import com.galdetix.director.data.Room;
import com.galdetix.listenandwatch.R;
import com.galdetix.listenandwatch.ui.zones.activity.ZonesListActivity;
import com.galdetix.service.PreferenceService;
import com.google.inject.Inject;

import roboguice.RoboGuice;

/**
 * The same instance is both the navigation-bar listener and the fragment it places, so the
 * "VolumeControlsFragment" tag in the fragment manager is how every method tells whether the panel
 * is showing.
 */
public class VolumeControlsFragment extends Fragment implements INavigationBar
{
    private static final String TAG = "VolumeControlsFragment";

    private ImageView mRoomOffButton;
    private ImageView mMuteButton;
    private View      mVolumeUpButton;
    private View      mVolumeDownButton;
    private TextView  mVolumeLevel;
    private SeekBar   mVolumeSeekbar;
    private ImageView mZonesButton;
    private View      mCloseButton;

    /**
     * The injected fields stay null until one of the activity callbacks injects them, so callbacks
     * that can run earlier check mNavigator for null first.
     */
    @Inject
    private PreferenceService mPreferences;

    @Inject
    private Navigator         mNavigator;

    @Inject
    private Director          mDirector;

    /**
     * Shared by both VolumeTouchListener instances: set on a press, cleared on release or cancel,
     * and read by the ramp runnable to decide whether to keep repeating.
     */
    private boolean           mIsRamping = false;

    public VolumeControlsFragment()
    {
    }

    /**
     * Does nothing for a missing or finishing activity, or if a fragment with the tag is already
     * present, so repeated presses of the volume button never stack panels.
     */
    private void createVolumeControls(final BaseNavigationActivity activity)
    {
        if (activity == null || activity.isFinishing())
            return;

        // check to see if we've already created the volume controls
        if (activity.getSupportFragmentManager().findFragmentByTag("VolumeControlsFragment") != null)
            return;

        // start a new transaction
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();

        // put the volume controls fragment in the plugin container
        transaction.replace(R.id.nav_bar_plugin_top_container, this, "VolumeControlsFragment");
        // commit only schedules the transaction, so the panel appears once the main thread runs
        // it, not on return from this call.
        transaction.commit();
    }

    /**
     * Must run after onCreateView has filled the view fields. Power, mute, level, zones and close
     * are used without a null check, while up, down and the seek bar are wired only if the layout
     * has them.
     */
    private void initialize()
    {
        mRoomOffButton.setOnClickListener(mRoomOffClickListener);
        mMuteButton.setOnClickListener(mMuteClickListener);

        if (mVolumeDownButton != null)
            mVolumeDownButton.setOnTouchListener(new VolumeTouchListener(mNavigator, false));

        if (mVolumeUpButton != null)
            mVolumeUpButton.setOnTouchListener(new VolumeTouchListener(mNavigator, true));

        if (mVolumeSeekbar != null)
        {
            mVolumeSeekbar.setOnSeekBarChangeListener(mVolumeSeekBarChangeListener);
            // The seek bar replaces the text level only when the current room reports discreet
            // volume. Otherwise the level text stays as the layout left it.
            if (mNavigator.getCurrentRoom() != null && mNavigator.getCurrentRoom().hasDiscreetVolume())
            {
                mVolumeLevel.setVisibility(View.GONE);
                mVolumeSeekbar.setVisibility(View.VISIBLE);
            }
        }
        // Hidden inside ZonesListActivity because that is the activity the zones button would
        // start.
        if (getActivity() instanceof ZonesListActivity)
        {
            mZonesButton.setVisibility(View.GONE);
        }
        else
        {
            mZonesButton.setVisibility(View.VISIBLE);
        }
        mZonesButton.setOnClickListener(mZonesClickListener);
        mCloseButton.setOnClickListener(mCloseClickListener);
        // Fills in the level and mute icon at once instead of waiting for the first volume
        // callback.
        update(mNavigator.getCurrentRoom());
    }

    /**
     * With no current room nothing is sent. A room with discreet mute gets the explicit opposite
     * of isMuted(), and any other room gets a plain toggle.
     */
    private void onMuteClicked()
    {
        Room room = mNavigator.getCurrentRoom();
        if (room != null)
        {
            if (room.hasDiscreetMute())
                room.mute(!room.isMuted());
            else
                room.muteToggle();
        }
    }

    /**
     * Ignored until the Director is authenticated. A confirmation dialog is used only when the
     * preference asks for it and the room is on. Otherwise the room is turned off at once.
     */
    private void onPowerClicked()
    {
        if (!mDirector.isAuthenticated())
            return;

        Room room = mNavigator.getCurrentRoom();
        if (room != null)
        {
            if (mPreferences.shouldConfirmRoomOff() && room.isPowerOn())
            {
                String title = getResources().getString(R.string.com_room_off_confirmation_title);

                String message = getResources().getString(R.string.com_room_off_confirmation_message);
                // For a room named "Kitchen" the dialog text becomes the confirmation message
                // followed by ": Kitchen?".
                message += ": " + room.getName() + "?";

                C4Dialog.C4SimpleDialogBuilder b = new C4Dialog.C4SimpleDialogBuilder(getActivity());
                b.setCancellable(true).setTitle(title).setMessage(message).setPositiveTitle(R.string.com_yes).setPositiveListener(new C4Dialog.C4DialogListener()
                {
                    // Looks up the current room again when the user confirms, instead of using the
                    // room captured when the dialog opened.
                    @Override
                    public void onClick(Dialog dialog, View view)
                    {
                        // Go now that the user has confirmed this
                        mNavigator.getCurrentRoom().turnOffRoom();
                        dialog.dismiss();
                    }
                }).setNegativeTitle(R.string.com_no).create().show();
            }
            else
            {
                room.turnOffRoom();
            }
        }
    }

    /**
     * Like power, this does nothing until the Director is authenticated.
     */
    private void onZonesClicked()
    {
        if (!mDirector.isAuthenticated())
            return;

        startActivity(new Intent(getActivity(), ZonesListActivity.class));
    }

    /**
     * The tag lookup lets pause, close and power-off all call this safely when the panel is not
     * showing.
     */
    private void removeVolumeControls(BaseNavigationActivity activity)
    {
        // Do nothing if this has not been created
        if (activity != null && activity.getSupportFragmentManager().findFragmentByTag("VolumeControlsFragment") != null)
        {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.remove(this);
            transaction.commit();
        }
    }

    /**
     * A null room leaves every view unchanged. For example, a discreet volume of 35 shows "35%"
     * and sets seek bar progress 35. That setProgress reports fromUser as false, so it does not
     * start the seek bar's send loop.
     */
    private void update(Room r)
    {
        if (r != null)
        {
            if (r.hasDiscreetVolume())
            {
                String current = r.getCurrentVolume() + "%";
                mVolumeLevel.setText(current);

                if (mVolumeSeekbar != null)
                {
                    mVolumeLevel.setVisibility(View.GONE);
                    mVolumeSeekbar.setVisibility(View.VISIBLE);
                    mVolumeSeekbar.setProgress(r.getCurrentVolume());
                }
                else
                {
                    mVolumeLevel.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                // Without discreet volume the label shows a generic volume string and its
                // visibility is left as it was.
                mVolumeLevel.setText(R.string.com_volume);
            }

            // The mute icon follows isMuted() whatever kind of mute the room supports.
            if (r.isMuted())
            {
                mMuteButton.setImageResource(R.drawable.btn_media_muteon);
            }
            else
            {
                mMuteButton.setImageResource(R.drawable.btn_media_mute);
            }
        }
    }

    @Override
    public void OnNavigationButtonClicked(BaseNavigationActivity activity, int navId)
    {
        // Only the volume navigation id creates the panel. Any other id is ignored.
        switch (navId)
        {
            case R.id.nav_volume:
                if (activity != null)
                    createVolumeControls(activity);
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Called here because the views already exist by onActivityCreated, and super must run
        // first.
        initialize();
    }

    /**
     * The mNavigator null check makes injection happen only once, whichever of this or
     * onActivityResumed runs first.
     */
    @Override
    public void onActivityCreated(BaseNavigationActivity activity)
    {
        // inject the dependencies
        if (activity != null && mNavigator == null)
            RoboGuice.getInjector(activity).injectMembers(this);
    }

    @Override
    public void onActivityDestroyed(BaseNavigationActivity activity)
    {

    }

    /**
     * Pausing always takes the panel down, so after resuming the user must press the volume button
     * again.
     */
    @Override
    public void onActivityPaused(BaseNavigationActivity activity)
    {
        if (activity != null)
            removeVolumeControls(activity);
    }

    @Override
    public void onActivityPostResume(BaseNavigationActivity activity)
    {

    }

    @Override
    public void onActivityResumed(BaseNavigationActivity activity)
    {
        // inject the dependencies
        if (activity != null && mNavigator == null)
            RoboGuice.getInjector(activity).injectMembers(this);
    }

    @Override
    public void onActivityStarted(BaseNavigationActivity activity)
    {

    }

    @Override
    public void onActivityStopped(BaseNavigationActivity activity)
    {

    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Registers with ZoneFragmentVerifier the same tag this class uses in the fragment
        // manager.
        BaseNavigationActivity.ZoneFragmentVerifier.instance().addTag("VolumeControlsFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.volume_controls_fragment, container, false);
        mRoomOffButton = (ImageView)v.findViewById(R.id.power);
        mMuteButton = (ImageView)v.findViewById(R.id.mute);
        mVolumeUpButton = v.findViewById(R.id.volume_up);
        mVolumeDownButton = v.findViewById(R.id.volume_down);
        mVolumeLevel = (TextView)v.findViewById(R.id.volume_level);
        mVolumeSeekbar = (SeekBar)v.findViewById(R.id.volume_seekbar);
        mZonesButton = (ImageView)v.findViewById(R.id.zones);
        mCloseButton = v.findViewById(R.id.close);
        return v;
    }

    @Override
    public void onRoomChanged(BaseNavigationActivity activity)
    {
    }

    /**
     * The panel is refreshed only while its tag is present. The update is posted through
     * runOnUiThread, so views are touched only on the main thread whatever thread this callback
     * runs on.
     */
    @Override
    public void onRoomCurrentVolumeChanged(BaseNavigationActivity activity)
    {
        if (activity == null || mNavigator == null)
            return;

        // check to make sure the volume controls are visible
        if (activity.getSupportFragmentManager().findFragmentByTag("VolumeControlsFragment") != null)
        {
            // update the volume controls
            final Room currentRoom = mNavigator.getCurrentRoom();
            if (currentRoom != null)
            {
                // currentRoom is captured before posting, so the refresh uses the room that was
                // current when the change was reported.
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        update(currentRoom);
                    }
                });
            }
        }
    }

    /**
     * The cause argument is not read. Any media info change with the current room powered off
     * takes the panel down.
     */
    @Override
    public void onRoomMediaInfoChanged(BaseNavigationActivity activity, int cause)
    {
        if (activity != null && mNavigator != null)
        {
            if (mNavigator.getCurrentRoom() != null)
            {
                // if the room is no longer powered on, then remove the volume controls
                if (!mNavigator.getCurrentRoom().isPowerOn())
                {
                    removeVolumeControls(activity);
                }
            }
        }
    }

    /**
     * Same flow as onRoomCurrentVolumeChanged: it refreshes only while the panel is present, and
     * on the main thread.
     */
    @Override
    public void onRoomVolumeInfoChanged(BaseNavigationActivity activity)
    {
        if (activity == null || mNavigator == null)
            return;

        // check to make sure the volume controls are visible
        if (activity.getSupportFragmentManager().findFragmentByTag("VolumeControlsFragment") != null)
        {
            // update the volume controls
            final Room currentRoom = mNavigator.getCurrentRoom();
            if (currentRoom != null)
            {
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        update(currentRoom);
                    }
                });
            }
        }
    }

    private final View.OnClickListener    mRoomOffClickListener = new View.OnClickListener()
                                                           {
                                                               @Override
                                                               public void onClick(View v)
                                                               {
                                                                   onPowerClicked();
                                                               }
                                                           };

    private final View.OnClickListener    mMuteClickListener    = new View.OnClickListener()
                                                           {
                                                               @Override
                                                               public void onClick(View v)
                                                               {
                                                                   onMuteClicked();
                                                               }
                                                           };

    /**
     * Gap in milliseconds between volume sends while the seek bar is dragged.
     */
    private static final long        SEEKBAR_DELAY         = 250L;
    /**
     * The first user change posts volumeChangedUpdate, which sends the bar's position and reposts
     * itself every 250 ms. A one-second drag therefore sends about four levels. Releasing cancels
     * the loop, clears the flag and sends the final position, so the room always ends on where the
     * thumb stopped.
     */
    private final SeekBar.OnSeekBarChangeListener mVolumeSeekBarChangeListener   = new SeekBar.OnSeekBarChangeListener()
                                                           {
                                                               private boolean updatePosted = false;
                                                               private final Handler handler      = new Handler();
                                                               private final Runnable volumeChangedUpdate = new Runnable()
                                                               {
                                                                   @Override
                                                                   public void run()
                                                                   {
                                                                       mNavigator.getCurrentRoom().changeVolume(mVolumeSeekbar.getProgress());
                                                                       handler.postDelayed(volumeChangedUpdate, SEEKBAR_DELAY);
                                                                   }
                                                               };

                                                               @Override
                                                               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                                                               {
                                                                   // updatePosted keeps a second loop from starting
                                                                   // while one is already running. Changes not made by
                                                                   // the user are ignored.
                                                                   if (fromUser && !updatePosted)
                                                                   {
                                                                       updatePosted = true;
                                                                       handler.postDelayed(volumeChangedUpdate, SEEKBAR_DELAY);
                                                                   }
                                                               }

                                                               @Override
                                                               public void onStartTrackingTouch(SeekBar seekBar)
                                                               {
                                                               }

                                                               @Override
                                                               public void onStopTrackingTouch(SeekBar seekBar)
                                                               {
                                                                   handler.removeCallbacks(volumeChangedUpdate);
                                                                   updatePosted = false;
                                                                   mNavigator.getCurrentRoom().changeVolume(mVolumeSeekbar.getProgress());
                                                               }
                                                           };

    private final View.OnClickListener    mZonesClickListener   = new View.OnClickListener()
                                                           {
                                                               @Override
                                                               public void onClick(View v)
                                                               {
                                                                   onZonesClicked();
                                                               }
                                                           };

    /**
     * Casts the host to BaseNavigationActivity, so the close button expects to live in one.
     */
    private final View.OnClickListener    mCloseClickListener   = new View.OnClickListener()
                                                           {
                                                               @Override
                                                               public void onClick(View v)
                                                               {
                                                                   removeVolumeControls((BaseNavigationActivity)getActivity());
                                                               }
                                                           };

    /**
     * One instance per button, with isVolumeUp fixing the direction. A press sends one pulse at
     * once, and if the press is still held after the initial delay the room is told to start
     * changing volume.
     */
    private class VolumeTouchListener implements View.OnTouchListener
    {
        private final Navigator navigator;
        private final boolean   isVolumeUp;
        /**
         * Set once a ramp has started, so stopChangingVolume is sent only after
         * startChangingVolume was sent.
         */
        private boolean         isRunning = false;
        private Handler         handler   = new Handler();
        /**
         * Milliseconds between the press and the first ramp start, and between repeated start
         * calls.
         */
        private static final long VOLUME_INITIAL_DELAY = 500;

        VolumeTouchListener(Navigator navigator, boolean isVolumeUp)
        {
            this.isVolumeUp = isVolumeUp;
            this.navigator = navigator;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // With no current room the event is passed on untouched and no volume command is sent.
            Room room = navigator.getCurrentRoom();
            if (room == null)
                return false;

            // a touch that leaves the button is treated as a cancel
            final ACTION action;
            // Compares raw screen coordinates with the view's on-screen rectangle. For a view at x
            // 100 that is 80 wide, a raw x of 190 is past 180 and counts as CANCEL, whatever the
            // event's own action is.
            final int[] location = new int[2];
            v.getLocationOnScreen(location);
            if ((event.getRawX() > (location[0] + v.getWidth())) || (event.getRawX() < location[0]) || (event.getRawY() > (location[1] + v.getHeight()))
                || (event.getRawY() < (location[1])))
            {
                action = ACTION.CANCEL;
            }
            else if (event.getAction() == MotionEvent.ACTION_UP)
            {
                action = ACTION.UP;
            }
            else if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                action = ACTION.DOWN;
            }
            else if (event.getAction() == MotionEvent.ACTION_CANCEL)
            {
                action = ACTION.CANCEL;
            }
            else
            {
                action = ACTION.NOTHING;
            }

            switch (action)
            {
                case DOWN:
                    // Drops any ramp still pending from an earlier press before scheduling a new
                    // one.
                    handler.removeCallbacks(rampRunnable);
                    if (isVolumeUp)
                        navigator.getCurrentRoom().pulseVolumeUp();
                    else
                        navigator.getCurrentRoom().pulseVolumeDown();
                    mIsRamping = true;
                    // If the finger is lifted within 500 ms, UP removes this callback and only the
                    // single pulse takes effect.
                    handler.postDelayed(rampRunnable, VOLUME_INITIAL_DELAY);
                    break;
                case UP:
                case CANCEL:
                    // Clearing the shared flag also stops a ramp runnable that is already queued,
                    // because it checks mIsRamping before repeating.
                    mIsRamping = false;
                    handler.removeCallbacks(rampRunnable);
                    if (isRunning)
                    {
                        navigator.getCurrentRoom().stopChangingVolume(isVolumeUp);
                    }
                    isRunning = false;
                    break;
                case NOTHING:
                    break;
            }
            // Never consumes the event, so the view's own touch handling still receives it.
            return false;
        }

        /**
         * While mIsRamping holds, it calls startChangingVolume and reposts itself every 500 ms
         * until release or cancel removes it.
         */
        private Runnable rampRunnable = new Runnable()
                                       {
                                           @Override
                                           public void run()
                                           {
                                               if (mIsRamping)
                                               {
                                                   isRunning = true;
                                                   navigator.getCurrentRoom().startChangingVolume(isVolumeUp);
                                                   handler.postDelayed(rampRunnable, VOLUME_INITIAL_DELAY);
                                               }
                                           }
                                       };
    }

    /**
     * The single outcome onTouch takes from the event's action and position. NOTHING covers moves
     * inside the button and any other action.
     */
    enum ACTION
    {
        NOTHING, CANCEL, UP, DOWN
    }
}
