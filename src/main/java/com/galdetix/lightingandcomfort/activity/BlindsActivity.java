/*
 * Shows the blind devices of one location in a recycler list, lets the user switch location
 * through a toolbar room filter, and toggles an edit mode whose per-device view choices are
 * written to shared preferences. Every load goes through loadData, which restarts loader 0;
 * onCreateLoader builds a BlindsLoaderBase for mCurrentLocation, and onLoadFinished hands the
 * resulting sections to mWidget. mCurrentLocation is the shared state: it is restored from the
 * saved bundle in onCreate, looked up again by ID in onDirectorConnected, replaced in
 * onLocationSelected and saved in onSaveInstanceState. Edit mode is held in one
 * EditActionChangedEvent that is posted on the bus at each toggle, and leaving by back or home
 * with unsaved choices asks for confirmation first.
 */
package com.galdetix.lightingandcomfort.activity;

import android.app.Dialog;
import android.app.LoaderManager;
import android.content.Loader;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.galdetix.android.ui.component.C4CellViewPager;
import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.android.ui.recycler.object.RvSection;
import com.galdetix.android.ui.recycler.view.RvKeyWrapper;
import com.galdetix.android.ui.recycler.view.RvWidget;
import com.galdetix.android.ui.recycler.view.RvWidgetView;
import com.galdetix.bus.BusProvider;
import com.galdetix.commonui.component.C4Toolbar;
import com.galdetix.commonui.component.LocationsSelectorBuilder;
import com.galdetix.commonui.navigator.Navigator;
import com.galdetix.commonui.util.RoomCommandUtils;
import com.galdetix.commonui.util.RvUiUtils;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.Director;
import com.galdetix.director.data.Location;
import com.galdetix.director.data.MotorsSensorsHelper;
import com.galdetix.director.data.Room;
import com.galdetix.director.device.blind.BlindDevice;
import com.galdetix.director.device.blind.BlindLevels;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.data.BlindsLoaderBase;
import com.galdetix.lightingandcomfort.event.EditActionChangedEvent;
import com.galdetix.lightingandcomfort.recycler.BlindsBinding;
import com.galdetix.lightingandcomfort.recycler.BlindsViewHolder;
import com.galdetix.lightingandcomfort.util.BlindViewModePreferenceUtil;
import com.galdetix.lightingandcomfort.widget.RoomIndexer;
import com.galdetix.util.RoomKeyCommand;
import com.google.inject.Inject;

import java.util.Collections;
import java.util.List;

public class BlindsActivity extends LACBaseActivity implements
    C4Toolbar.C4LocationSelection,
    LoaderManager.LoaderCallbacks<List<RvSection<BlindDevice>>>,
    RoomCommandUtils.OnRoomKeyListener
{
    /**
     * Name of the SharedPreferences file that saveViewPreferences writes to, with one int entry
     * per blind device ID.
     */
    public static final String BLINDS_PREFERENCES_NAME = "BlindLayoutPreferences";
    /**
     * Bundle key for the chosen location's ID. -1 is stored when there is no location, and
     * onCreate reads -1 as "use the navigator's current room".
     */
    private static final String SELECTED_LOCATION_ID_KEY = "selected_location_id";
    private static final String TAG = "BlindsActivity";

    @Inject private Director mDirector;
    @Inject private Navigator mNavigator;

    private Location mCurrentLocation;
    private View mainView;
    private RvWidgetView mListView;
    protected RoomIndexer mIndexer;
    private RvKeyWrapper mKeyWrapper;
    private boolean mIsTablet = false;
    private boolean mIsLandscape = false;
    private RvWidget<BlindDevice,BlindsViewHolder> mWidget;
    /**
     * A single listener instance, so that onLayoutChange can remove exactly this object after the
     * first layout that follows a load.
     */
    private RvDataLoadedListener rvLoadedListener = new RvDataLoadedListener();

    /**
     * One event object is reused for the activity's whole life. Its edit state is the edit-mode
     * flag for every check here, and its UUID is passed to BlindsBinding in onCreate.
     */
    private final EditActionChangedEvent mEditActionChangedEvent = new EditActionChangedEvent();

    /**
     * Each listener must dismiss the dialog and carry on the navigation itself, as both callers
     * do.
     */
    private void createConfirmationDialog(C4Dialog.C4DialogListener positiveButtonListener, C4Dialog.C4DialogListener negativeButtonListener)
    {
        new C4Dialog.C4SimpleDialogBuilder(BlindsActivity.this)
            .setTitle(R.string.lac_edit_shades_confirmation_save_prompt)
            .setPositiveButton(R.string.com_yes, positiveButtonListener)
            .setNegativeButton(R.string.com_no, negativeButtonListener)
            .create()
            .show();
    }

    private void initializeToolbar()
    {
        // mToolbar comes from LACBaseActivity. If the layout has no toolbar, neither the edit
        // button nor the location filter is set up.
        mToolbar = (C4Toolbar)mainView.findViewById(R.id.c4toolbar_id);

        if (mToolbar != null)
        {
            // Set up the edit button
            LinearLayout btnBar = (LinearLayout)getLayoutInflater().inflate(R.layout.blinds_act_btn_edit, null);
            btnBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
            btnBar.setGravity(Gravity.RIGHT);
            ImageButton editButton = (ImageButton)btnBar.findViewById(R.id.edit_mode);
            editButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v)
                {
                    // Going out of edit mode (the state is still true before the toggle) saves
                    // pending view choices first. Going into edit mode saves nothing.
                    if(mEditActionChangedEvent.getEditState())
                    {
                        saveViewPreferences();
                    }

                    // Flip the flag, mirror it on the button's selected state, then post the same
                    // event object so subscribers see the new state.
                    mEditActionChangedEvent.setEditState(!mEditActionChangedEvent.getEditState());
                    v.setSelected(mEditActionChangedEvent.getEditState());

                    BusProvider.getBus().post(mEditActionChangedEvent);
                }
            });

            // Build the toolbar
            C4Toolbar.C4ToolbarBuilder toolbarBuilder = C4Toolbar.C4ToolbarBuilder.with(mToolbar);

                // The room filter lists only locations that pass mRoomWithBlindFilter, starts at
                // mCurrentLocation and marks rooms through mIsLocationSelected. Picks come back
                // through onLocationSelected.
                toolbarBuilder.addRoomFilter_LoadFromCurrentBuilding(_director.getProject(), mCurrentLocation, mRoomWithBlindFilter, mIsLocationSelected)
                    .setOnLocationSelectedListener(this)
                    .addRightView(btnBar, R.dimen.c4_toolbar_height);


            toolbarBuilder.build();
        }
    }

    /**
     * Keeps a location in the room filter when MotorsSensorsHelper reports motor sensor type 5 or
     * blinds for it. All other locations are left out.
     */
    private final LocationsSelectorBuilder.LocationsFilter mRoomWithBlindFilter = new LocationsSelectorBuilder.LocationsFilter() {
        @Override
        public boolean includeLocation(Location location)
        {
            if(MotorsSensorsHelper.hasMotorSensorType(5, location) || MotorsSensorsHelper.hasBlinds(location) )
            {
                return true;
            }
            return false;
        }
    };

    /**
     * A room counts as selected when at least one of its blinds reports open levels. Non-room
     * locations, null devices and devices without levels never count. Example: in a room with
     * three blinds where only the second is open, the method returns true at i = 1 without
     * checking the third.
     */
    private final LocationsSelectorBuilder.IsLocationSelectedDeterminer mIsLocationSelected = new LocationsSelectorBuilder.IsLocationSelectedDeterminer()
    {
        @Override
        public boolean isLocationSelected(Location location)
        {
            if (location instanceof Room)
            {
                Room room = (Room)location;
                int size = room.numBlindDevices();

                for (int i = 0; i < size; i++)
                {
                    BlindDevice blind = room.blindDeviceAt(i);
                    if (blind != null)
                    {
                        BlindLevels level = blind.getLevels();
                        if (level != null && level.isOpen())
                            return true;
                    }
                }
            }
            return false;
        }
    };

    /**
     * Two columns only on a tablet held in landscape. A tablet in portrait or a phone in landscape
     * gets one column.
     */
    private boolean isTwoColumn()
    {
        return mIsTablet && mIsLandscape;
    }

    @Override
    protected View getInnerContentView()
    {
        // The inflated layout is kept in mainView because onCreate and initializeToolbar look up
        // views through it rather than through the activity.
        mainView = getLayoutInflater().inflate(R.layout.activity_blinds, null);
        return mainView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without a current room there is nothing to show, so the activity goes home and skips all
        // setup below.
        if (mNavigator.getCurrentRoom() == null) {
            onGoHome();
            return;
        }

        mIndexer = new RoomIndexer();
        mIsTablet = UiUtils.isTablet(this);
        mIsLandscape  = UiUtils.isInLandScapeMode(this);
        mListView = (RvWidgetView) mainView.findViewById(R.id.list);
        
        int selectedLocationId = -1;
        if (savedInstanceState != null) {
            selectedLocationId = savedInstanceState.getInt(SELECTED_LOCATION_ID_KEY, -1);

        }

        Location currentRoom = _navigator != null ? _navigator.getCurrentRoom() : null;
        // A saved location ID wins over the navigator's room, so recreation keeps the location the
        // user picked. Example: a bundle holding 12 gives locationWithID(12); no bundle gives
        // currentRoom.
        mCurrentLocation = (selectedLocationId != -1) ? mDirector.getProject().locationWithID(selectedLocationId) : currentRoom;
        initializeToolbar();

        // Loading waits while the navigator is reconnecting or the director is connecting or
        // updating its project. onDirectorConnected and onRoomDeviceListsReady start loads later.
        if (_navigator != null && _director != null && !_navigator.isReconnecting() && !_director.isConnecting() && !_director.isUpdatingProject()) {
            loadData();
        }

        BlindsBinding binding = new BlindsBinding(this, mEditActionChangedEvent.getUUID());
        mWidget = new RvWidget<BlindDevice, BlindsViewHolder>(mListView, binding);
        mWidget.setColumnCount(isTwoColumn() ? 2 : 1);
        // Registering this activity as a key listener lets LACBaseActivity pass key events to
        // onKeyCommand, which forwards them to this wrapper around the widget.
        mKeyWrapper = new RvKeyWrapper(this, mWidget);

        addKeyListener(this);
    }

    @Override
    public Loader<List<RvSection<BlindDevice>>> onCreateLoader(int id, Bundle args) {
        // The id and args are ignored. Each restart loads for whatever mCurrentLocation holds at
        // that moment.
        return new BlindsLoaderBase(this, mCurrentLocation );
    }

    @Override
    public void onDestroy()
    {
        // Dropping the in-memory choices here means edits that were never saved are lost when the
        // activity is destroyed. Subscribers to DisposeEvent are told as well.
        BlindViewModePreferenceUtil.getInstance().clear();
        BusProvider.getBus().post(new DisposeEvent());
        super.onDestroy();
    }

    @Override
    protected void onDirectorConnected()
    {
        super.onDirectorConnected();

        Location currentRoom = _navigator != null ? _navigator.getCurrentRoom() : null;
        
        if (_director == null || _navigator == null || currentRoom == null) {
            onGoHome();
            return;
        }

        // The same location ID is looked up again in the director's project, so the held object
        // comes from the current project. With no location it falls back to the navigator's room.
        int currentLocationId = mCurrentLocation != null ? mCurrentLocation.getId() : -1;
        mCurrentLocation = (currentLocationId != -1) ? mDirector.getProject().locationWithID(currentLocationId) : currentRoom;

        if (!_navigator.isReconnecting() && !_director.isConnecting() && !_director.isUpdatingProject()) {
            loadData();
        }
    }

    @Override
    public boolean onKeyCommand(RoomKeyCommand.Command command, int repeatCount)
    {
        // Only this activity's single key wrapper receives the command.
        return RvUiUtils.onKeyCommand(Collections.singletonList(mKeyWrapper), command, repeatCount);
    }

    @Override
    public void onLoaderReset(Loader<List<RvSection<BlindDevice>>> loader)
    {
        mWidget.clear();
    }

    @Override
    public void onLocationSelected(Location location) {
        // A null selection is ignored. Otherwise focus state is cleared before the list is
        // reloaded for the new location.
        if (location != null) {
            mCurrentLocation = location;
            mListView.clearFocusState();
            loadData();
        }
    }

    @Override
    public void onNavBackClicked(final boolean backClicked)
    {
        // Confirmation is asked only in edit mode with at least one pending choice. Both answers
        // continue back navigation, and only "yes" saves first.
        if(mEditActionChangedEvent.getEditState() && !BlindViewModePreferenceUtil.getInstance().keySet().isEmpty())
        {
            createConfirmationDialog (
                    new C4Dialog.C4DialogListener()
                    {
                        @Override
                        public void onClick(Dialog dialog, View v)
                        {
                            saveViewPreferences();
                            dialog.dismiss();

                            BlindsActivity.super.onNavBackClicked(backClicked);
                        }
                    },
                    new C4Dialog.C4DialogListener()
                    {
                        @Override
                        public void onClick(Dialog dialog, View v)
                        {
                            dialog.dismiss();

                            BlindsActivity.super.onNavBackClicked(backClicked);
                        }
                    }
                );
        }
        else
        {
            super.onNavBackClicked(backClicked);  
        }
    }

    @Override
    public void onNavHomeClicked(final View v)
    {
        // Same flow as back navigation, but it continues to home with the original view.
        if(mEditActionChangedEvent.getEditState() && !BlindViewModePreferenceUtil.getInstance().keySet().isEmpty())
        {
            createConfirmationDialog (
                new C4Dialog.C4DialogListener()
                {
                    @Override
                    public void onClick(Dialog dialog, View pressed)
                    {
                        saveViewPreferences();
                        dialog.dismiss();

                        BlindsActivity.super.onNavHomeClicked(v);
                    }
                },
                new C4Dialog.C4DialogListener()
                {
                    @Override
                    public void onClick(Dialog dialog, View pressed)
                    {
                        dialog.dismiss();

                        BlindsActivity.super.onNavHomeClicked(v);
                    }
                }
            );      
        }
        else
        {
            super.onNavHomeClicked(v);
        }
    }

    @Override
    protected void onRoomDeviceListsReady(Room room)
    {
        // Hidden rooms trigger no reload. The load itself uses mCurrentLocation, not this room.
        if(!room.isHidden()) {
            loadData();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putInt(SELECTED_LOCATION_ID_KEY, mCurrentLocation != null ? mCurrentLocation.getId() : -1);
    }

    @Override
    public void onLoadFinished(Loader<List<RvSection<BlindDevice>>> loader, List<RvSection<BlindDevice>> data) {
        // Section headers are shown only when there is more than one section. Example: two
        // sections show headers, one section hides them, and null data counts as 0.
        int count = data != null ? data.size() : 0;
        boolean showHeaders = count > 1;
        mWidget.showHeaders(showHeaders);
        // The listener is attached before setData, so the layout pass that lays out the new rows
        // decides whether the edit button is visible.
        mWidget.getRvWidgetView().addOnLayoutChangeListener(rvLoadedListener);
        mWidget.setData(data);
        mListView.requestFocus();
        mListView.getRecycler().postInvalidate();
    }

    @Override
    protected boolean shouldRemoveContentInset() {
        return true;
    }

    private void loadData() {
        // Restarting loader 0 replaces any earlier load with one for the current mCurrentLocation.
        getLoaderManager().restartLoader(0, null, this);
    }

    private void saveViewPreferences() {
        // Copies every pending per-device choice into BLINDS_PREFERENCES_NAME. commit writes
        // synchronously, and the pending map is left as it is.
        SharedPreferences.Editor editor = getSharedPreferences(BLINDS_PREFERENCES_NAME, MODE_PRIVATE).edit();

        for (String blindDeviceId: BlindViewModePreferenceUtil.getInstance().keySet()) {
             editor.putInt(blindDeviceId, BlindViewModePreferenceUtil.getInstance().get(blindDeviceId));
        }
        editor.commit();
    }

    /**
     * Acts once per load: it removes itself on its first call, then shows the edit button if any
     * attached blind row has a pager with more than one page, and hides it otherwise. Only rows
     * that are currently laid out are inspected.
     */
    private class RvDataLoadedListener implements View.OnLayoutChangeListener {

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            mWidget.getRvWidgetView().removeOnLayoutChangeListener(rvLoadedListener);
            ImageButton editButton = (ImageButton)mToolbar.findViewById(R.id.edit_mode);
            RecyclerView recyclerView = mWidget.getRecyclerView();

            for(int i = 0; i < recyclerView.getChildCount(); i++) {
                View child = recyclerView.getChildAt(i);
                RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(child);
                if (viewHolder instanceof BlindsViewHolder) {
                    BlindsViewHolder blindsViewHolder = (BlindsViewHolder)viewHolder;
                    C4CellViewPager pager = (C4CellViewPager)blindsViewHolder.itemView.findViewById(R.id.c4_viewpager);
                    if (pager.getPageAmount() > 1) {
                        editButton.setVisibility(View.VISIBLE);
                        return;
                    }
                }
            }

            editButton.setVisibility(View.GONE);
        }
    }

    /**
     * Marker event with no fields, posted from onDestroy.
     */
    public class DisposeEvent{}
}
