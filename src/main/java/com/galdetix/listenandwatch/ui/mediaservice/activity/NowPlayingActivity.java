/*
 * Shows the now-playing screen for one media service device in the current room. onCreate picks
 * the room and device, and onResume (or a later room update through checkRoom) runs initialize
 * once: it registers for notifications and queue changes, requests the queue and builds the UI.
 * setupUI wires the queue button, branding and action buttons, then adds or restores a now-playing
 * fragment and, when the device's now-playing UI has a list, a queue-list fragment that the queue
 * button swaps in. Queue events are kept in mQueueChangedEvent, rebuild the action buttons, and
 * their data travels with every action, branding command and overflow dialog. Room media updates
 * reach checkRoom and checkCurrentDevice, which either refresh the fragments or send the user
 * home.
 */
package com.galdetix.listenandwatch.ui.mediaservice.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.data.Room;
import com.galdetix.director.device.Icon;
import com.galdetix.director.device.mediaservice.Action;
import com.galdetix.director.device.mediaservice.ActionFilter;
import com.galdetix.director.device.mediaservice.IScreen;
import com.galdetix.director.device.mediaservice.MediaServiceDevice;
import com.galdetix.director.device.mediaservice.MediaServiceHelper;
import com.galdetix.director.device.mediaservice.NowPlaying;
import com.galdetix.director.device.mediaservice.OnQueueChangedListener;
import com.galdetix.director.device.mediaservice.QueueChangedEvent;
import com.galdetix.director.device.mediaservice.ResponseBundle;
import com.galdetix.director.device.mediaservice.SystemScreen;
import com.galdetix.listenandwatch.R;
import com.galdetix.listenandwatch.ui.mediaservice.dialog.ActionsDialog;
import com.galdetix.listenandwatch.ui.mediaservice.fragment.NowPlayingFragment;
import com.galdetix.listenandwatch.ui.mediaservice.fragment.NowPlayingQueueListFragment;
import com.galdetix.listenandwatch.ui.mediaservice.listener.OnResponseListener;
import com.galdetix.listenandwatch.ui.mediaservice.util.MediaServiceActionUtils;
import com.galdetix.listenandwatch.ui.mediaservice.util.MediaServiceUiUtils;
import com.galdetix.listenandwatch.util.MediaActivityHelper;
import com.galdetix.util.Analytics;
import com.galdetix.util.Ln;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens to the device's queue changes and receives responses from the overflow ActionsDialog,
 * where any response naming a next screen opens the media service activity.
 */
public class NowPlayingActivity extends BaseMediaServiceActivity implements OnQueueChangedListener, OnResponseListener {

    public static final String TAG = "NowPlayingActivity";
    /**
     * Bundle key for whether the queue list was showing; written only on phones in
     * onSaveInstanceState and read back in onCreate.
     */
    private static final String QUEUE_VISIBLE_TAG = "queue_visible";

    /**
     * Now-playing UI description of the device, refreshed in setupUI and on each setupActions;
     * supplies the action ids and the branding command.
     */
    private NowPlaying mNowPlaying;
    private View mNowPlayingView;
    private ImageButton mQueueButton;
    private LinearLayout mActionsView;
    private LinearLayout mBrandingView;
    private ImageView mBrandingIcon;
    private TextView mBrandingName;
    /**
     * Orientation captured in setupUI; outside portrait on a tablet the queue list is forced
     * visible.
     */
    private int mOrientation;

    private NowPlayingFragment mNowPlayingFragment;
    private NowPlayingQueueListFragment mNowPlayingQueueListFragment;

    /**
     * Set once by initialize so that listener registration, the queue request and setupUI run at
     * most once per instance; checkRoom uses it to choose between initializing and updating.
     */
    private boolean mInitialized = false;
    /**
     * True when the device's now-playing UI has a list; gates the queue button, the queue fragment
     * and the centred branding layout.
     */
    private boolean mSupportsQueue = false;
    /**
     * Restored from saved state; decides whether setupUI shows cover art on the queue button and
     * which fragment stays visible.
     */
    private boolean mIsQueueVisible = false;
    /**
     * Latest queue event that carried data; its map is the context sent with actions, branding
     * commands and the overflow dialog.
     */
    private QueueChangedEvent mQueueChangedEvent;
    /**
     * True when the launching intent carried a device id; while set, a room that stops listening
     * or plays another device does not send the user home. updateMedia clears it once matching
     * media arrives.
     */
    private boolean mIsDeviceSelected = false;
    /**
     * Created in setupUI for the delayed room check; onDestroy removes its pending callbacks so
     * that check does not run after destruction.
     */
    private Handler mHandler;

    /**
     * Branding icon tap: sends the branding command, if any, to the device with the current queue
     * data, otherwise opens the media service activity directly.
     */
    private final View.OnClickListener mBrandingIconClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Wraps the single queue map in a list, the form the device and jump methods take;
            // stays null until a queue event with data has arrived.
            ArrayList<Map<String, Object>> data = null;
            if (mQueueChangedEvent != null && mQueueChangedEvent.getData() != null) {
                data = new ArrayList<Map<String, Object>>();
                data.add(mQueueChangedEvent.getData());
            }

            if (mNowPlaying.getBrandingCommand() != null) {
                // Launch location specified by branding command.
                MediaServiceDevice.Callback callback = new MediaServiceDevice.Callback() {
                    @Override
                    public void onResponse(final ResponseBundle responses) {
                        // Hands the device response to the UI thread, where
                        // onBrandingCommandResponse starts the next activity.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onBrandingCommandResponse(responses);
                            }
                        });
                    }
                };
                getMediaServiceDevice().sendToProtocol(mNowPlaying.getBrandingCommand(), data, callback);
            } else {
                // No branding command specified. Launch the media service activity.
                MediaServiceActionUtils.jumpToMediaServiceActivity(NowPlayingActivity.this);
            }
        }
    };

    private final View.OnClickListener mQueueClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onQueueClick();
        }
    };

    /**
     * Runs the action stored in the tapped button's tag by setupActions, passing the current queue
     * data.
     */
    private final View.OnClickListener mActionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Action action = (Action) v.getTag();
            ArrayList<Map<String, Object>> data = null;
            if (mQueueChangedEvent != null && mQueueChangedEvent.getData() != null) {
                data = new ArrayList<Map<String, Object>>();
                data.add(mQueueChangedEvent.getData());
            }

            OnResponseListener onResponseListener = new OnResponseListener() {

                @Override
                public void onResponse(ResponseBundle responses, ArrayList<Map<String, Object>> data) {
                    // Opens the media service activity only for a next screen other than the
                    // now-playing system screen, so an action that leads back to now playing keeps
                    // the user here.
                    if (responses.hasNextScreen() && !isNextScreenNowPlaying(responses)) {
                        MediaServiceActionUtils.jumpToMediaServiceActivity(NowPlayingActivity.this, responses, data);
                    }
                }

            };

            // Show action item.
            MediaServiceActionUtils.executeAction(NowPlayingActivity.this, onResponseListener, action,
                    data);
        }
    };

    /**
     * Opens ActionsDialog with the full action list for the current track; does nothing until both
     * media info and queue data exist.
     */
    private final View.OnClickListener mOverflowClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Room.MediaInfo mediaInfo = getCurrentMediaInfo();
            if (mediaInfo != null && mQueueChangedEvent != null && mQueueChangedEvent.getData() != null) {
                Bundle args = new Bundle();
                Map<String, Object> queueEvent = mQueueChangedEvent.getData();
                String[] actionIds = MediaServiceActionUtils.getActionIds(
                        mNowPlaying.getActionIdsProperty(), mNowPlaying.getActionIds(), queueEvent);
                args.putString("title", mediaInfo.getTitle());
                args.putString("subtitle", mediaInfo.getAlbum());
                args.putString("imageUrls", mediaInfo.getImageUrl());
                args.putStringArray("actions", actionIds);
                // The Bundle takes a Serializable, so the queue map is cast to HashMap; the map
                // must really be a HashMap for this cast to succeed.
                @SuppressWarnings("unchecked")
                HashMap<String, Object> map = (HashMap<String, Object>) queueEvent;
                args.putSerializable("data", map);
                ActionsDialog.show(NowPlayingActivity.this, NowPlayingActivity.this, args);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the queue visibility is restored; everything else is rebuilt on resume.
        if (savedInstanceState != null) {
            mIsQueueVisible = savedInstanceState.getBoolean(QUEUE_VISIBLE_TAG);
        }

        // Find relevant state data and set it
        if (_roomId != null) {
            // A room id from the launching state becomes the current room before the room check
            // below.
            Room room = _navigator.getCurrentProject().roomWithID(_roomId);
            if (room != null) {
                setCurrentRoom(room);
            }
        }

        // Without a current room there is nothing to show, so the activity goes home and skips the
        // device lookup.
        Room room = _navigator.getCurrentRoom();
        if (room == null) {
            onGoHome();
            return;
        }

        // A device id extra pins the screen to that device through _deviceId; otherwise the room's
        // active media service device is used.
        mIsDeviceSelected = (getIntent().getExtras().get("com.galdetix.ui.DeviceId") != null);
        if (mIsDeviceSelected) {
            mMediaServiceDevice = MediaServiceHelper.getActiveMediaServiceDevice(room, _deviceId);
        } else {
            mMediaServiceDevice = MediaServiceHelper.getActiveMediaServiceDevice(room);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // initialize does nothing when already initialized or when no device was found, so
        // repeated resumes do not register twice.
        initialize();
    }

    @Override
    public void onDestroy() {
        // Removes the listeners added in initialize so the device stops calling into this
        // activity.
        if (mMediaServiceDevice != null) {
            mMediaServiceDevice.unregisterNotificationListener(this);
            mMediaServiceDevice.unregisterQueueChangedListener(this);
        }

        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }

        super.onDestroy();
    }

    @Override
    protected boolean shouldRemoveContentInset() {
        return true;
    }

    @Override
    protected View getInnerContentView() {
        // Kept in a field because setupUI and the layout listener find every child view through
        // it.
        mNowPlayingView = _layoutInflater.inflate(R.layout.law_msp_now_playing_activity, null);

        return mNowPlayingView;
    }

    @Override
    protected void updateRoomMediaControls() {
        super.updateRoomMediaControls();
        // Every room media update re-runs checkRoom, which either initializes late or refreshes
        // the shown media.
        checkRoom();
    }

    /**
     * Moves focus to the action buttons when there are any and they are not focused, otherwise to
     * the room button, so repeated presses alternate between them; always reports the press as
     * handled.
     */
    protected boolean onMenuClicked() {
        if (mActionsView != null && !mActionsView.hasFocus() && mActionsView.getChildCount() > 0) {
            mActionsView.requestFocus();
        } else {
            if (_roomButton != null) {
                _roomButton.requestFocus();
            }
        }

        return true;
    }

    @Override
    public void onQueueChanged(QueueChangedEvent queueChangedEvent) {
        // Events without data are ignored and the previous event is kept; the buttons are rebuilt
        // on the UI thread because views may only change there.
        if (queueChangedEvent != null && queueChangedEvent.getData() != null) {
            mQueueChangedEvent = queueChangedEvent;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setupActions();
                }
            });
        }
    }

    @Override
    public void onNavBackClicked(boolean animate) {
        doNavBackClicked(animate);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Tablets save nothing, so the restored flag stays false: the queue starts hidden in
        // portrait and is shown in other orientations.
        if (UiUtils.isTablet(this)) {
            return;
        }

        // The fragment's real visibility is saved rather than mIsQueueVisible, because the queue
        // button swaps fragments without updating that flag.
        Fragment fragment = mNowPlayingQueueListFragment;
        if (fragment != null) {
            outState.putBoolean(QUEUE_VISIBLE_TAG, fragment.isVisible());
        }
    }

    @Override
    public void onResponse(ResponseBundle responses, ArrayList<Map<String, Object>> data) {
        // Response from ActionsDialog; unlike the action-button listener this follows any next
        // screen, now playing included.
        if (responses.hasNextScreen()) {
            MediaServiceActionUtils.jumpToMediaServiceActivity(this, responses, data);
        }
    }

    /**
     * Resolves the next screen against this device and returns true only for a system screen whose
     * id equals "#nowplaying" ignoring case; no next screen, another screen type or a null id
     * gives false.
     */
    public boolean isNextScreenNowPlaying(ResponseBundle responses) {
        if (responses.hasNextScreen()) {
            IScreen screen = responses.getNextScreen().getScreen(mMediaServiceDevice);
            if (screen != null && screen instanceof SystemScreen) {
                String id = screen.getId();
                if(id == null) { return false; }
                return id.equalsIgnoreCase("#nowplaying");
            }
        }
        return false;
    }

    public Room getCurrentRoom() {
        return _navigator.getCurrentRoom();
    }

    /**
     * Before initialization it initializes and always returns true, even if no device was found.
     * Afterwards it returns true only when media from this device was shown; false covers no room,
     * a room not listening and another device playing.
     */
    private boolean checkRoom() {
        if (mInitialized) {
            Room room = getCurrentRoom();
            if (room != null) {
                // Update the room media info if the room is still listening
                if (room.isListening()) {
                    return checkCurrentDevice(room);
                } else if (!mIsDeviceSelected) {
                    // A room that stopped listening sends the user home unless a specific device
                    // was opened.
                    onGoHome();
                }
            }
        } else {
            // need to initialize mMediaServiceDevice before initialize() is called
            if (mMediaServiceDevice == null) {
                // Falls back to the current room's active device when none was chosen yet, so
                // initialize has a device to register with.
                mMediaServiceDevice = MediaServiceHelper.getActiveMediaServiceDevice(_navigator.getCurrentRoom());
            }
            initialize();
            return true;
        }

        return false;
    }

    private boolean checkCurrentDevice(Room room) {
        // The digital audio source id, parsed from its string, takes precedence over the media's
        // own device id: a source id of "42" matches only a device whose getId is 42.
        if (room.hasCurrentMediaInfo()) {
            Room.MediaInfo mediaInfo = room.getCurrentMediaInfo();
            String deviceId = mediaInfo.getDigitalAudioSourceDeviceId();
            if ((deviceId != null ? Integer.parseInt(deviceId) : mediaInfo.getDeviceId())
                    == mMediaServiceDevice.getId()) {
                updateMedia(mediaInfo);
                return true;
            } else if (!mIsDeviceSelected) {
                // Media from another device sends the user home unless a device was explicitly
                // selected.
                onGoHome();
            }
        }
        return false;
    }

    /**
     * Runs once per instance and only with a device: logs the analytics event, subscribes to
     * notifications and queue changes, requests the queue, then builds the UI.
     */
    private void initialize() {
        if (mMediaServiceDevice != null && !mInitialized) {
            FLURRY_TAG = "Media Service - Now Playing";
            Map<String, String> flurryParams = new HashMap<String, String>();
            flurryParams.put("DEVICE_NAME", mMediaServiceDevice.getName());
            Analytics.getInstance().logEvent(this, FLURRY_TAG, flurryParams);

            // Queues are supported when the now playing UI has a list
            mSupportsQueue = mMediaServiceDevice.getNowPlayingUI().getList() != null;

            // Listeners are registered before the queue is requested so that a queue event sent in
            // reply reaches onQueueChanged.
            mMediaServiceDevice.registerNotificationListener(this);
            mMediaServiceDevice.registerQueueChangedListener(this);

            // Request the queue.
            mMediaServiceDevice.getQueue();

            // Protect against re-initializing
            mInitialized = true;

            // Runs after the flag is set, so the delayed checkRoom posted by setupUI takes the
            // update path instead of initializing again.
            setupUI();
        }
    }

    /**
     * Follows the branding command's next screen with the current queue data, or opens the media
     * service activity's default screen when none was named.
     */
    private void onBrandingCommandResponse(ResponseBundle responses) {
        ArrayList<Map<String, Object>> data = null;
        if (mQueueChangedEvent != null && mQueueChangedEvent.getData() != null) {
            data = new ArrayList<Map<String, Object>>();
            data.add(mQueueChangedEvent.getData());
        }

        if (responses.hasNextScreen()) {
            MediaServiceActionUtils.jumpToMediaServiceActivity(this, responses, data);
        } else {
            // No next screen specified.
            MediaServiceActionUtils.jumpToMediaServiceActivity(this);
        }
    }

    /**
     * Rebuilds the action bar from the now-playing action ids, which may depend on the queue data;
     * old buttons are removed first so repeated queue events do not stack duplicates.
     */
    private void setupActions() {
        mNowPlaying = getNowPlayingUI();

        Map<String, Object> data = (mQueueChangedEvent != null) ? mQueueChangedEvent.getData() : null;
        String[] actionIds = MediaServiceActionUtils.getActionIds(mNowPlaying.getActionIdsProperty(),
                mNowPlaying.getActionIds(), data);
        List<Action> actions = MediaServiceActionUtils.getActions(actionIds, data, this);
        if (mActionsView != null) {
            mActionsView.removeAllViews();
        }
        if (actions != null) {
            // When the list exceeds the limit, one slot is reserved for the overflow button: with
            // a limit of 4 and 6 actions, the first 3 get buttons and the overflow button is the
            // fourth view.
            int maxActions = getResources().getInteger(R.integer.law_msp_now_playing_max_actions);
            boolean overflow = false;
            if (actions.size() > maxActions) {
                actions = actions.subList(0, maxActions - 1);
                overflow = true;
            }
            // Reversed before adding, so the first action id becomes the last button added to the
            // container.
            Collections.reverse(actions);
            for (Action action : actions) {
                if (action != null) {
                    String iconUrl = MediaServiceUiUtils.getIconResourceName(NowPlayingActivity.this, getIcons(),
                            action.getIconId(), R.dimen.law_msp_now_playing_actionicons_size);
                    // An action whose icon cannot be resolved gets no button.
                    if (!TextUtils.isEmpty(iconUrl)) {
                        // Inflate the view.
                        ImageButton imageButton = (ImageButton)_layoutInflater.inflate(R.layout.law_msp_actionbar_action_button, mActionsView, false);
                        imageButton.setTag(action);
                        imageButton.setOnClickListener(mActionClickListener);

                        // Update the icon url for the filter.
                        if (mQueueChangedEvent != null && action.getFilters() != null) {
                            // A filter matching the current queue item, of type "Change" and with
                            // an icon, swaps in that icon; the action in the tag is unchanged.
                            ActionFilter filter = action.getFilters().filterForItem(mQueueChangedEvent.getData());
                            if (filter != null) {
                                if ("Change".equalsIgnoreCase(filter.getType()) && filter.getIconId() != null) {
                                    iconUrl = MediaServiceUiUtils.getIconResourceName(NowPlayingActivity.this,
                                            getIcons(), filter.getIconId(),
                                            R.dimen.law_msp_now_playing_actionicons_size);
                                }
                            }
                        }

                        Picasso.with(NowPlayingActivity.this).load(iconUrl).into(imageButton, null);
                        mActionsView.addView(imageButton, imageButton.getLayoutParams());
                    }
                }
            }

            // The overflow button opens ActionsDialog, which lists all actions including those cut
            // off above.
            if (overflow) {
                ImageButton imageButton = (ImageButton)_layoutInflater.inflate(R.layout.law_msp_actionbar_overflow_button, mActionsView, false);
                imageButton.setOnClickListener(mOverflowClickListener);
                mActionsView.addView(imageButton, imageButton.getLayoutParams());
            }
        }

        // Branding comes after the actions because its width is derived from the actions container
        // width.
        setupBranding();
    }

    /**
     * With a queue button the branding is centred and, after layout, sized to the bar width minus
     * twice the actions width, leaving equal room on both sides; without one it is pinned to the
     * left.
     */
    private void setupBranding() {
        // Resize branding with fixed margins on either side using a GlobalLayoutListener
        if (mQueueButton != null && mSupportsQueue) {
            ViewTreeObserver observer = mBrandingView.getViewTreeObserver();
            if (observer != null) {
                observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        View container = mNowPlayingView.findViewById(R.id.actionbar_container);
                        // For example a 1080 px bar with 300 px of actions gives the branding 1080
                        // - 600 = 480 px.
                        int width = container.getWidth() - (mActionsView.getWidth() * 2);

                        ViewGroup.LayoutParams params = mBrandingView.getLayoutParams();
                        if (params != null) {
                            params.width = width;
                        }

                        // Removed after the first pass so each setupBranding call sizes the
                        // branding once.
                        mBrandingView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });

                mBrandingView.setGravity(Gravity.CENTER);
            }
        } else {
            // Align the branding to the left when there is no queue button
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mBrandingView.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            mBrandingView.setLayoutParams(params);
        }

        // Asks for the branding icon that fits the fake action bar height, converted to whole
        // pixels.
        Icon icon = mMediaServiceDevice.getBrandingIconForSize((int) getResources().getDimension(
                R.dimen.com_fake_action_bar_height));
        if (icon != null && !TextUtils.isEmpty(icon.getURL())) {
            Picasso.with(this).load(icon.getURL()).into(mBrandingIcon, null);
        }

        if (mBrandingName != null) {
            mBrandingName.setText(mMediaServiceDevice.getName());
        }
    }

    /**
     * Must run after mSupportsQueue is set, since it decides the queue button, the queue fragment
     * and the queue container visibility.
     */
    private void setupUI() {
        mOrientation = getResources().getConfiguration().orientation;

        // Set up the queue button
        mQueueButton = (ImageButton) mNowPlayingView.findViewById(R.id.queue_button);
        if (mQueueButton != null) {
            if (mSupportsQueue) {
                mQueueButton.setOnClickListener(mQueueClickListener);
                // If the queue was showing before recreation, the button shows the current cover
                // art, otherwise the list icon; the tag holds the loaded URL so the same art is
                // not reloaded.
                if (mIsQueueVisible) {
                    String imgUrl = getCurrentMediaInfo().getImageUrl();
                    if (!TextUtils.isEmpty(imgUrl) && !imgUrl.equals(mQueueButton.getTag())) {
                        mQueueButton.setTag(imgUrl);
                        mQueueButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        // A failure while building the image request is logged and the default
                        // cover is shown instead.
                        try {
                            RequestCreator builder = Picasso.with(this).load(imgUrl);
                            builder.placeholder(R.drawable.cover_art_thumb_default);
                            builder.into(mQueueButton, null);
                        } catch (Exception e) {
                            Ln.e(TAG, "Error loading image, possibly an invalid url.", e);
                            mQueueButton.setImageResource(R.drawable.cover_art_thumb_default);
                        }
                    }
                } else {
                    mQueueButton.setTag(null);
                    mQueueButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    mQueueButton.setImageResource(R.drawable.act_ico_list);
                }
            } else {
                mQueueButton.setVisibility(View.GONE);
            }
        }

        // Set up the branding
        mBrandingView = (LinearLayout) mNowPlayingView.findViewById(R.id.branding_container);
        View iconContainer = mBrandingView.findViewById(R.id.branding_icon_container);
        iconContainer.setOnClickListener(mBrandingIconClickListener);
        mBrandingIcon = (ImageView) mBrandingView.findViewById(R.id.branding_icon);
        mBrandingName = (TextView) mBrandingView.findViewById(R.id.branding_name);
        mNowPlaying = getNowPlayingUI();

        // Add the actions
        if (getActions() != null) {
            // The actions container is looked up and filled only when the device defines actions.
            mActionsView = (LinearLayout) mNowPlayingView.findViewById(R.id.actions_container);
            setupActions();
        }

        // Set up the fragments
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Fragments are looked up by tag first because after recreation the fragment manager
        // restores them, and adding new ones would duplicate them.
        mNowPlayingFragment = (NowPlayingFragment) fragmentManager.findFragmentByTag("NowPlayingFragment");
        if (mNowPlayingFragment == null) {
            // The now playing fragment does not exist, attach it to the layout
            mNowPlayingFragment = NowPlayingFragment.newInstance(mSupportsQueue);
            transaction.add(R.id.now_playing, mNowPlayingFragment, "NowPlayingFragment");
        } else {
            // The now playing fragment exist, make sure it matches the saved
            // state
            if (!mIsQueueVisible) {
                // When the queue was visible, nothing is done and the restored hidden state of
                // this fragment is kept.
                transaction.show(mNowPlayingFragment);
            }
        }

        if (mSupportsQueue) {
            mNowPlayingQueueListFragment = (NowPlayingQueueListFragment) fragmentManager
                    .findFragmentByTag("NowPlayingQueueListFragment");
            if (mNowPlayingQueueListFragment == null) {
                // The NowPlayingQueueListFragment does not exist. Create it and
                // attach it to the layout
                mNowPlayingQueueListFragment = new NowPlayingQueueListFragment();
                transaction.add(R.id.now_playing_queue_list, mNowPlayingQueueListFragment,
                        "NowPlayingQueueListFragment");

                // Focus is requested only when the app is on screen and this activity is active.
                if (UiUtils.isOnScreen() && this.isActive()) {
                    mNowPlayingQueueListFragment.requestFocusOnPopulate();
                }
            }

            if (mOrientation != Configuration.ORIENTATION_PORTRAIT && UiUtils.isTablet(this)) {
                // on a tablet outside portrait the NowPlayingQueueListFragment is always visible
                transaction.show(mNowPlayingQueueListFragment);
            } else if (!mIsQueueVisible) {
                // make sure the queue list matches the saved state
                transaction.hide(mNowPlayingQueueListFragment);
            }
        } else {
            // Hide the queue list container when queues are not supported.
            mNowPlayingView.findViewById(R.id.now_playing_queue_list).setVisibility(View.GONE);
        }

        // All adds and show or hide changes are committed together in one transaction.
        transaction.commit();

        mHandler = new Handler();
        // About 1.5 seconds after setup checkRoom runs again; if it neither initialized nor
        // matched media, the device activity for the room opens, unless the room's listen device
        // id equals 100002.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // try to find a device to go to
                final boolean checked = checkRoom();
                // Otherwise open the device activity for the current room
                if (!checked && getCurrentRoom().getCurrentListenDeviceID() != 100002) {
                    MediaActivityHelper.startDeviceActivityForRoom(NowPlayingActivity.this, getCurrentRoom());
                }
            }
        }, 1500);

    }

    /**
     * When the now-playing fragment is visible the queue is about to appear, so the button shows
     * the current cover art; otherwise it goes back to the list icon. Must run before
     * updateScreen, which reads the same visibility.
     */
    private void updateButtonImage() {
        if (mNowPlayingFragment.isVisible()) {
            String imgUrl = getCurrentMediaInfo().getImageUrl();
            if (!TextUtils.isEmpty(imgUrl) && !imgUrl.equals(mQueueButton.getTag())) {
                mQueueButton.setTag(imgUrl);
                mQueueButton.setScaleType(ImageView.ScaleType.FIT_CENTER);

                RequestCreator builder = Picasso.with(this).load(imgUrl);
                builder.placeholder(R.drawable.cover_art_thumb_default);
                builder.into(mQueueButton, null);
            }
        } else {
            mQueueButton.setTag(null);
            mQueueButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            mQueueButton.setImageResource(R.drawable.act_ico_list);
        }
    }

    /**
     * Matching media clears mIsDeviceSelected, so later room changes can send the user home.
     */
    private void updateMedia(Room.MediaInfo mediaInfo) {
        mIsDeviceSelected = false;
        // Update the values in the fragments
        // Don't update the fragment if it is not instantiated yet.
        if (mNowPlayingFragment != null) {
            mNowPlayingFragment.updateMediaInfo(mediaInfo);
        }

        // While the queue list is showing, the queue button mirrors the current cover art; the tag
        // check skips reloading an unchanged URL.
        if (mQueueButton != null && mNowPlayingQueueListFragment != null && mNowPlayingQueueListFragment.isVisible()) {
            String imgUrl = getCurrentMediaInfo().getImageUrl();
            if (!TextUtils.isEmpty(imgUrl) && !imgUrl.equals(mQueueButton.getTag())) {
                mQueueButton.setTag(imgUrl);
                mQueueButton.setScaleType(ImageView.ScaleType.FIT_CENTER);

                RequestCreator builder = Picasso.with(this).load(imgUrl);
                builder.placeholder(R.drawable.cover_art_thumb_default);
                builder.into(mQueueButton, null);
            }
        }
    }

    /**
     * Swaps the two fragments: with now playing visible the queue list is shown and now playing
     * hidden, otherwise the reverse. Needs the queue fragment, which exists whenever the queue
     * button has its click listener.
     */
    private void updateScreen() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment visibleFragment = mNowPlayingFragment;
        Fragment hiddenFragment = mNowPlayingQueueListFragment;

        if (mNowPlayingFragment.isVisible()) {
            visibleFragment = mNowPlayingQueueListFragment;
            hiddenFragment = mNowPlayingFragment;
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.show(visibleFragment);
        transaction.hide(hiddenFragment);
        transaction.commit();
    }

    /**
     * Null when there is no current room; used by the overflow dialog and the cover-art updates.
     */
    public Room.MediaInfo getCurrentMediaInfo() {
        Room room = _navigator.getCurrentRoom();
        return (room != null) ? room.getCurrentMediaInfo() : null;
    }

    /**
     * The button image is updated before the swap because both steps read the now-playing
     * fragment's visibility as it was before the click.
     */
    public void onQueueClick() {
        updateButtonImage();
        updateScreen();
    }
}
