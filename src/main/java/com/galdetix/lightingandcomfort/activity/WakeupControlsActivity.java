/*
 * Lets the user set a room's wake-up with an enable header, a time picker and a list of wake-up
 * scenes, and also handles remote-control focus between them. onCreate builds the scene list
 * widget first, then initializeControls finds the room's WakeupControls device, wires the views
 * and fills the list, and updateControls copies the device's stored settings into the views. Each
 * user edit (header toggle, time change, scene click) goes through saveWakeup, which sends the
 * result to the device with scheduleWakeup. Device updates and onResume call updateControls again,
 * and the shared _updatingControls flag stops those view changes from being saved back to the
 * device.
 */
package com.galdetix.lightingandcomfort.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.galdetix.android.ui.recycler.RvAdapter;
import com.galdetix.android.ui.recycler.object.RvSection;
import com.galdetix.android.ui.recycler.view.RvKeyWrapper;
import com.galdetix.android.ui.recycler.view.RvWidget;
import com.galdetix.android.ui.recycler.view.RvWidgetView;
import com.galdetix.commonui.util.RoomCommandUtils;
import com.galdetix.commonui.util.RvUiUtils;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.data.Room;
import com.galdetix.director.device.Device;
import com.galdetix.director.device.WakeupControls;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.recycler.WakeupBinding;
import com.galdetix.lightingandcomfort.recycler.WakeupViewHolder;
import com.galdetix.lightingandcomfort.util.NumberPickerUtil;
import com.galdetix.lightingandcomfort.util.ThermostatUtil;
import com.galdetix.util.Ln;
import com.galdetix.util.RoomKeyCommand;

import java.util.ArrayList;
import java.util.List;

public class WakeupControlsActivity extends LACBaseDeviceActivity implements RoomCommandUtils.OnRoomKeyListener {

    private static final String TAG = "WakeupControlsActivity";

    private CheckedTextView _enableHeader;

    private WakeupControls _wakeupControl;

    private TimePicker _timePicker;
    private TextView _timeDisplay;
    /**
     * True while views are being filled from device data; saveWakeup and the header click handler
     * return early while it is set.
     */
    private boolean _updatingControls;
    /**
     * Settings for the current room as last read from _wakeupControl; refreshed by saveWakeup and
     * updateControls, and null when the device holds none for this room.
     */
    private WakeupControls.WakeupSetting _sceneSettings;
    private Room currentRoom;
    RvWidgetView mRecyclerView;
    private RvWidget<WakeupControls.WakeupScene, WakeupViewHolder> mRvWidget;
    /**
     * Scene the user last chose or that matched the stored sceneId; saveWakeup schedules nothing
     * while it is null.
     */
    private WakeupControls.WakeupScene mSelectedWakeup;

    /**
     * Key wrappers passed to RvUiUtils so room key commands can move through the scene list.
     */
    private List<RvKeyWrapper> mKeyWrappers = new ArrayList<>();
    /**
     * Holds the selected scene id and adapter index that the list binding reads when rows are
     * redrawn.
     */
    private WakeupBinding mWakeupBinding;


    /**
     * Writes the picker's time to the label in 12- or 24-hour form, per the current project's
     * setting, and does so only when room settings exist.
     */
    private void formatDisplayTime()
    {
        try
        {
            if (_sceneSettings != null)
            {
                String newTime = ThermostatUtil.getDisplayTime(_timePicker.getCurrentHour(),  _timePicker.getCurrentMinute(), _navigator.getCurrentProject().is24HourFormat());
                _timeDisplay.setText(newTime);
            }
        }
        catch(Exception ex)
        {
            Ln.v(TAG, ex);
        }
    }

    /**
     * Runs once from onCreate after mRvWidget exists, because loadData at its end calls
     * mRvWidget.setData. Any exception, such as a non-numeric stored hour, is logged and skips the
     * remaining setup.
     */
    private void initializeControls()
    {
        try
        {

            synchronized(this)
            {
                // _deviceId selects the comfort device in the current room; if none is found, no
                // update listener is set and _sceneSettings stays null.
                _wakeupControl = (WakeupControls)_navigator.getCurrentRoom().comfortDeviceWithID(_deviceId);

                if (_wakeupControl != null)
                {
                    _wakeupControl.setOnUpdateListener(_updateListener);
                    _sceneSettings = _wakeupControl.getSettingsForRoom(currentRoom.getId());
                }

                _enableHeader = (CheckedTextView)findViewById(R.id.enable_header);
                _enableHeader.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try
                        {
                            // Ignores clicks made while views are being filled from device data.
                            if (_updatingControls)
                                return;

                            // The header's checked state is flipped here on each click, and the
                            // new state chooses between enabling and disabling wake-up for the
                            // room.
                            _enableHeader.setChecked(!_enableHeader.isChecked());
                            boolean results;
                            if (_enableHeader.isChecked())
                            {
                                results = _wakeupControl.enableWakeupForRoom(currentRoom.getId());
                            }
                            else
                            {
                                // Disable wake-up for this room.
                                results = _wakeupControl.disableWakeupForRoom(currentRoom.getId());
                            }

                            // The settings are saved only when the enable or disable call returns
                            // true.
                            if (results)
                                saveWakeup();
                        }
                        catch(Exception ex)
                        {
                            Ln.v(TAG, ex);
                        }
                    }
                });

                if (UiUtils.isOnScreen())
                    _enableHeader.requestFocus();


                // If the stored settings say enabled but their sceneId matches no scene on the
                // device, the header is unchecked and the settings object is marked disabled.
                if (_sceneSettings != null) {
                    boolean prevEnabled = _sceneSettings.isEnabled;
                    _enableHeader.setChecked(prevEnabled);
                    if (prevEnabled) {
                        WakeupControls.WakeupScene selectedScene = _wakeupControl.getSceneWithId(_sceneSettings.sceneId);
                        if (selectedScene == null) {
                            _sceneSettings.isEnabled = false;
                            _enableHeader.setChecked(false);
                        }
                    }
                }

                _timePicker = (TimePicker)findViewById(R.id.timePicker);

                // Blocking descendant focus makes the picker take focus as one view instead of its
                // inner fields.
                if(!UiUtils.isOnScreen())
                {
                    _timePicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                }

                _timePicker.setIs24HourView(_navigator.getCurrentProject().is24HourFormat());

                // Give the TimePicker's number pickers the theme's selectable item background
                TypedValue outValue = new TypedValue();
                // resolveRefs is true, so resourceId is the drawable behind the theme attribute;
                // that drawable is applied as the background of each inner picker found below.
                getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                int defaultDrawableId = outValue.resourceId;

                // Setting the background of "hour"
                int id = Resources.getSystem().getIdentifier("hour", "id", "android");
                // The inner pickers are looked up by their platform id names; when a name or view
                // is not found, the lookup gives null and that picker is left alone.
                NumberPicker npPickerHour = (NumberPicker) _timePicker.findViewById(id);

                if(npPickerHour != null)
                {
                    npPickerHour.setBackgroundResource(defaultDrawableId);
                }

                // Setting the background of "minute"
                id = Resources.getSystem().getIdentifier("minute", "id", "android");
                NumberPicker npPickerMinutes = (NumberPicker) _timePicker.findViewById(id);

                if(npPickerMinutes != null)
                {
                    npPickerMinutes.setBackgroundResource(defaultDrawableId);
                }

                // Setting the background of "amPm"
                id = Resources.getSystem().getIdentifier("amPm", "id", "android");
                NumberPicker npPickerAmPm = (NumberPicker) _timePicker.findViewById(id);

                if(npPickerAmPm != null)
                {
                    npPickerAmPm.setBackgroundResource(defaultDrawableId);
                }


                if(_sceneSettings != null)
                {
                    // The stored hour and minute are strings and are parsed here, so "7" and "30"
                    // set the picker to 7:30.
                    _timePicker.setCurrentHour(Integer.parseInt(_sceneSettings.hour));
                    _timePicker.setCurrentMinute(Integer.parseInt(_sceneSettings.minute));
                }

                // Each time change saves first and then refreshes the label; saveWakeup does
                // nothing while updateControls is setting the picker.
                _timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                    @Override
                    public void onTimeChanged(TimePicker view, int hour, int minute) {
                        saveWakeup();
                        formatDisplayTime();
                    }
                });


                if(_timePicker != null)
                {
                    // The hour and minute pickers are made focusable through NumberPickerUtil, and
                    // each gets the key listener from getOnLastValueReachedListener.
                    NumberPicker k4HourPicker = (NumberPicker) NumberPickerUtil.setSDKViewFocusable(_timePicker, "hour", defaultDrawableId);
                    NumberPicker k4MinutePicker = (NumberPicker) NumberPickerUtil.setSDKViewFocusable(_timePicker, "minute", defaultDrawableId);

                    if(k4HourPicker != null)
                    {
                        k4HourPicker.setOnKeyListener(NumberPickerUtil.getOnLastValueReachedListener());
                    }

                    if(k4MinutePicker != null)
                    {
                        k4MinutePicker.setOnKeyListener(NumberPickerUtil.getOnLastValueReachedListener());
                    }
                }

                _timeDisplay = (TextView)findViewById(R.id.time_display);

                formatDisplayTime();

                loadData();

            }

        }
        catch(Exception ex)
        {
            Ln.e(TAG, ex);
        }
    }

    /**
     * Puts every device scene, in index order, into a single section; with no device or no scenes
     * the section is empty and the empty-list text is shown.
     */
    private void loadData() {

        List<RvSection<WakeupControls.WakeupScene>> data = new ArrayList<>();

        RvSection<WakeupControls.WakeupScene> section = new RvSection<>();

        if (_wakeupControl != null) {
            for (int i = 0; i < _wakeupControl.getNumScenes(); i++) {
                WakeupControls.WakeupScene wakeupScene = _wakeupControl.getSceneAt(i);
                section.add(wakeupScene);
            }
        }

        data.add(section);
        mRvWidget.setData(data);

        TextView emptyView = (TextView) findViewById(android.R.id.empty);
        emptyView.setVisibility(section.size() > 0 ? View.GONE: View.VISIBLE);

    }


    /**
     * Rereads the room's settings, then schedules a wake-up with the picker time, the selected
     * scene id and the header state. With no stored settings, it schedules only when a scene is
     * selected and the header is checked.
     */
    private void saveWakeup()
    {
        try
        {
            if (_updatingControls)
                return;

            Ln.v(TAG, "Saving Wakeup Settings.");

            if (_wakeupControl != null)
                _sceneSettings = _wakeupControl.getSettingsForRoom(currentRoom.getId());

            if (_sceneSettings != null) {
                if (mSelectedWakeup != null && (_sceneSettings.hour != "" + _timePicker.getCurrentHour() || _sceneSettings.minute != ""
                        + _timePicker.getCurrentMinute() || mSelectedWakeup.id != _sceneSettings.sceneId)) {

                    // Only the minute is zero-padded: hour 7, minute 5 gives "7:05"; hour 18,
                    // minute 30 gives "18:30".
                    String newTime = _timePicker.getCurrentHour() + ":";

                    if(_timePicker.getCurrentMinute() < 10)
                        newTime = newTime + "0";

                    newTime = newTime + _timePicker.getCurrentMinute();

                    _wakeupControl.scheduleWakeup(newTime,mSelectedWakeup.id, currentRoom.getId(), _enableHeader.isChecked());

                }
            } else {
                if (_wakeupControl != null) {
                    String newTime = _timePicker.getCurrentHour() + ":"
                            + (_timePicker.getCurrentMinute() < 10 ? "0" : "") + _timePicker.getCurrentMinute();
                    if (mSelectedWakeup!= null && _enableHeader.isChecked())
                    {
                        _wakeupControl.scheduleWakeup(newTime,  mSelectedWakeup.id, currentRoom.getId(), _enableHeader.isChecked());
                    }
                }
            }

        }
        catch(Exception ex)
        {
            Ln.v(TAG, ex);
        }
    }


    /**
     * Points mSelectedWakeup at the scene named by the stored sceneId; with no match, the previous
     * selection is kept.
     */
    private void setSelectedScene()
    {
        WakeupControls.WakeupScene selectedScene = null;

        if ((_wakeupControl != null) && (_sceneSettings != null))
            selectedScene = _wakeupControl.getSceneWithId(_sceneSettings.sceneId);

        if (selectedScene == null)
        {
            return;
        }
        else
        {
            mSelectedWakeup = selectedScene;
        }


    }

    /**
     * Copies the device's stored settings into the header, picker and list selection while
     * _updatingControls is set, so the picker's change listener does not save them back.
     */
    private void updateControls()
    {
        try
        {
            _updatingControls = true;

            if (_wakeupControl != null)
                _sceneSettings = _wakeupControl.getSettingsForRoom(currentRoom.getId());

            if (_sceneSettings != null)
            {
                _enableHeader.setChecked(_sceneSettings.isEnabled);
                int sceneHour = Integer.parseInt(_sceneSettings.hour);
                _timePicker.setCurrentHour(sceneHour);
                int sceneMinute = Integer.parseInt(_sceneSettings.minute);
                _timePicker.setCurrentMinute(sceneMinute);



                WakeupControls.WakeupScene selectedScene =
                        _wakeupControl.getSceneWithId(_sceneSettings.sceneId);
                if (selectedScene != null) {

                    if (mWakeupBinding != null) {

                        mWakeupBinding.selectedWakeupID = selectedScene.id;
                        // The stored scene id is turned into its adapter index, so a later click
                        // can redraw the old row.
                        mWakeupBinding.selectedAdapterIndex = _wakeupControl.getIndexForScene(mWakeupBinding.selectedWakeupID);
                        LinearLayoutManager llm =
                                mRvWidget.getLayoutManager();
                        int firstVisible = llm.findFirstVisibleItemPosition();
                        int lastVisible = llm.findLastVisibleItemPosition();
                        // Only the visible rows are redrawn; first 2 and last 5 gives a count of
                        // 4, rows 2 to 5.
                        mRvWidget.notifyItemRangeChanged(firstVisible, lastVisible-firstVisible+1);

                    }

                }

                formatDisplayTime();
            }
        }
        catch(Exception ex)
        {
            Ln.e(TAG, ex);
        }

        // The flag is cleared after the try block, so an exception while filling the views does
        // not leave saves blocked.
        _updatingControls = false;
    }

    /**
     * Device updates may arrive off the UI thread, so updateControls is run through runOnUiThread.
     */
    private final Device.OnDeviceUpdateListener _updateListener = new Device.OnDeviceUpdateListener()
    {
        @Override
        public void onDeviceUpdated(Device theDevice)
        {
            runOnUiThread(_updateControlsRunnable);
        }
    };

    private final Runnable _updateControlsRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            updateControls();
        }
    };

    @Override
    protected View getInnerContentView()
    {
        // The base activity places this layout as its content; initializeControls and onCreate
        // find their views in it.
        return _layoutInflater.inflate(R.layout.activity_wakeup, null);
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        try {
            currentRoom = _navigator.getCurrentRoom();
            // Without a current room nothing can be shown, so the screen goes home and skips all
            // setup.
            if (currentRoom == null) {
                onGoHome();
                return;
            }

            mWakeupBinding = new WakeupBinding(this);
            mRecyclerView = (RvWidgetView) findViewById(R.id.list_view);
            mRvWidget = new RvWidget<>(mRecyclerView, mWakeupBinding);
            mRvWidget.setOnItemClickListener(new RvAdapter.OnItemClickListener<WakeupControls.WakeupScene>() {
                @Override
                public void onItemClicked(View view, WakeupControls.WakeupScene item) {
                    // The clicked row's index is read before any rows are redrawn.
                    Integer adapterIndex = mRvWidget.getAdapterIndex(view);
                    // Choosing a scene checks the header without calling enableWakeupForRoom;
                    // saveWakeup then sends checked as true.
                    _enableHeader.setChecked(true);
                    mSelectedWakeup = item;
                    mWakeupBinding.selectedWakeupID = item.id;
                    saveWakeup();
                    // The previously selected row is redrawn before selectedAdapterIndex is
                    // replaced, so both the old row and the new one show the change.
                    mRvWidget.getRecyclerView().getAdapter().notifyItemChanged(mWakeupBinding.selectedAdapterIndex);
                    mRvWidget.getRecyclerView().getAdapter().notifyItemChanged(adapterIndex);
                    mWakeupBinding.selectedAdapterIndex = adapterIndex;
                }
            });

            RvKeyWrapper keyWrapper = new RvKeyWrapper(this, mRvWidget);
            mKeyWrappers.add(keyWrapper);

            addKeyListener(this);

            // initializeControls must come first because updateControls reads _enableHeader and
            // _timePicker, which it finds.
            initializeControls();
            updateControls();
        }
        catch(Exception ex) {
            Ln.e(TAG, ex);
        }
    }

    @Override
    public boolean onKeyCommand(RoomKeyCommand.Command command, int keyCode) {
        // Room key commands are passed to the scene list through its key wrappers.
        return RvUiUtils.onKeyCommand(mKeyWrappers, command, keyCode);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        View focusedView = getCurrentFocus();
        switch(keyCode) {
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Right from the header or from a view found in the list moves focus to the time
                // picker.
                if (focusedView != null && (focusedView == _enableHeader || mRecyclerView.findViewById(focusedView.getId()) != null)) {
                    _timePicker.requestFocus();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Left from the view with id action0 returns to the list, or to the header when
                // the list has no items.
                if (focusedView != null && (focusedView.getId() == R.id.action0)) {
                    if (mRvWidget.getItemCount() > 0) {
                        mRecyclerView.requestFocus();
                    } else {
                        _enableHeader.requestFocus();
                    }
                    return true;
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reads nothing from the bundle; the flag is set and then cleared again, ending false.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        try
        {
            _updatingControls = true;
        }
        catch(Exception ex)
        {
            Ln.v(TAG, ex);
        }

        _updatingControls = false;
    }

    @Override
    public void onResume()
    {
        try
        {
            // The flag covers super.onResume and the refresh below; updateControls clears it when
            // it finishes, and it is cleared again at the end.
            _updatingControls = true;

            super.onResume();

            if (_wakeupControl != null)
                _wakeupControl.retrieveSettingsForRoom(currentRoom.getId());


            updateControls();

            // Restores mSelectedWakeup from the stored scene id, so a time change after resuming
            // schedules the same scene.
            setSelectedScene();

            // The picker is asked to refresh its drawable state and redraw after its values were
            // set.
            _timePicker.refreshDrawableState();
            _timePicker.invalidate();
        }
        catch(Exception ex)
        {
            Ln.e(TAG, ex);
        }

        _updatingControls = false;
    }

}
