/*
 * Builds the list for editing a lighting scene. Each row holds one light id, rows are grouped by
 * room, and each row draws a switch, a dimmer slider or a fan-speed selector bound to the shared
 * EditLightsSelection. setData groups the incoming ids by room and records each room's start
 * position in the RoomIndexer, so the SectionIndexer and pinned-header methods can map positions
 * to rooms. getView can place a title block (scene name field and buttons) on row 0, wraps each
 * device view in a room-header layout, and lets bindLightView load the stored intensity into the
 * control. The control listeners write user changes back into the selection and ask the activity's
 * lights list fragment to refresh its saving state; learnLightLevels and previewLightLevels copy
 * levels between the project's devices and the selection, and the context must be an
 * EditLightingSceneActivity because most methods cast it.
 */
package com.galdetix.lightingandcomfort.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SectionIndexer;
import android.widget.Switch;
import android.widget.TextView;

import com.galdetix.android.ui.slider.C4SliderView;
import com.galdetix.commonui.component.PinnedHeaderListView;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.data.Building;
import com.galdetix.director.data.DirectorProject;
import com.galdetix.director.data.Location;
import com.galdetix.director.data.Room;
import com.galdetix.director.device.Device;
import com.galdetix.director.device.LightBase;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.activity.EditLightingSceneActivity;
import com.galdetix.lightingandcomfort.data.EditLightsSelection;
import com.galdetix.lightingandcomfort.widget.FanSpeedSelector;
import com.galdetix.lightingandcomfort.widget.RoomIndexer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EditAdjustLightsListAdapter extends ArrayAdapter<Integer> implements SectionIndexer, AbsListView.OnScrollListener, PinnedHeaderListView.PinnedHeaderAdapter {
    private static final String TAG = "EditAdjustLightsListAdapter";
    /**
     * When true, row 0 is drawn inside the scene title block, and getItemViewType reports that
     * row's type offset by 4.
     */
    private boolean mAppendTitleView = true;
    /**
     * When false, bindSectionHeader hides the room header on every row.
     */
    private boolean mShowRoomHeaders = true;
    /**
     * Holds the most recent title block built by getView for row 0.
     */
    private View mTitleView = null;
    /**
     * Maps adapter positions to rooms. setData rebuilds it, and the section and pinned-header
     * methods read from it.
     */
    private RoomIndexer mIndexer;
    /**
     * Shared per-light intensity store, read when rows are bound and written by the control
     * listeners and learnLightLevels.
     */
    private EditLightsSelection mLightsSelection = null;

    /**
     * Set by setData when the first site is a Building with more than one child, so room names get
     * a floor prefix.
     */
    private boolean mShowFloorName;
    
    /**
     * Base row view types. The title row reuses these with 4 added, so the four codes must stay
     * below 4.
     */
    private final static int EMPTY_TYPE = 0;
    private final static int SWITCH_TYPE = 1;
    private final static int DIMMER_TYPE = 2;
    private final static int FAN_TYPE = 3;

    /**
     * Starts with the title row enabled and floor names off; getView inflates its own layout for
     * each device type.
     */
    public EditAdjustLightsListAdapter(Context context, RoomIndexer indexer, EditLightsSelection lightsSelection) {
        super(context, R.layout.list_item_light_switch);
        mIndexer = indexer;
        mShowFloorName = false;
        mLightsSelection = lightsSelection;
    }

    /**
     * Same as the three-argument constructor, but lets the caller turn off the title block on row
     * 0.
     */
    public EditAdjustLightsListAdapter(Context context, RoomIndexer indexer, boolean titleView, EditLightsSelection lightsSelection) {
        this(context, indexer, lightsSelection);
        mAppendTitleView = titleView;
    }

    @Override
    public void configurePinnedHeader(View header, int position, int alpha) {
        final TextView headerTextView = (TextView) header;
        final int section = getSectionForPosition(position);
        final Room room = (Room) getSections()[section];
        headerTextView.setText(mIndexer.getRoomName(room.getId()));
    }

    @SuppressWarnings("deprecation")
    @Override
    public int getItemViewType(int position) {
        final LightBase lightbase = ((EditLightingSceneActivity) getContext()).getProject().lightWithID(getItem(position).intValue());
        int itemType;
        if (lightbase != null) {
            if (lightbase.getDeviceType() == Device.DeviceType.fanDeviceType) { 
                itemType = FAN_TYPE;
            } else if (lightbase.isDimmable()) {
                itemType = DIMMER_TYPE;
            } else {
                itemType = SWITCH_TYPE;
            }
        } else {
            itemType = EMPTY_TYPE;
        }
        if (position == 0 && mAppendTitleView) {
            itemType += 4; // title row types: 4..7
        }

        return itemType;
    }

    /**
     * Very crucial decision of what views are handled. Must be at least one for each result of getItemViewType
     */
    @Override
    public int getViewTypeCount() {
        // The largest code is FAN_TYPE 3 + 4 = 7 for a fan on the title row, so eight types cover
        // codes 0 to 7.
        return 8;
    }

    /**
     * The three SectionIndexer methods delegate to the indexer filled in by setData.
     */
    @Override
    public int getPositionForSection(int section) {
        return mIndexer.getPositionForSection(section);
    }
    
    @Override
    public int getSectionForPosition(int position) {
        return mIndexer.getSectionForPosition(position);
    }

    @Override
    public Object[] getSections() {
        return mIndexer.getSections();
    }

    /**
     * Wraps a device row in the room header layout, whose header TextView bindSectionHeader later
     * shows or hides.
     */
    private static View addRoomHeaderView(Context context, View theView) {
        LinearLayout headerView = (LinearLayout) View.inflate(context, R.layout.layout_room_header, null);
        headerView.addView(theView);
        return headerView;
    }

    /**
     * Shows the header only on the first row of a room's section. Example: if a room's section
     * starts at 3, row 3 shows the room name and rows 4 and 5 hide it.
     */
    private void bindSectionHeader(View view, int position) {
        TextView roomHeaderView = ((TextView) view.findViewById(R.id.header));
        final int rooms_section = getSectionForPosition(position);
        int section_start_position = getPositionForSection(rooms_section);
        final Room currentSection = (Room) mIndexer.getSections()[rooms_section];
        
        if (mShowRoomHeaders &&
                section_start_position == position) {
           String roomName = mIndexer.getRoomName(currentSection.getId());
           roomHeaderView.setText(roomName);
           roomHeaderView.setVisibility(View.VISIBLE);
        } else {
          roomHeaderView.setVisibility(View.GONE);
        }
    }
    
    /**
     * With mShowFloorName set, returns "Floor - Room", taking the floor from the room's parent id;
     * otherwise returns the bare room name.
     */
    private String getRoomName(Room room) {
        final DirectorProject project = ((EditLightingSceneActivity) getContext()).getProject();
        final Location floor = project.locationWithID(room.getParentID());
        return mShowFloorName ? floor.getName() + " - " + room.getName() : room.getName();
    }

    /**
     * Rebuilds the rows from a list of light ids. Change notifications are off during the adds,
     * and one notifyDataSetChanged is sent at the end.
     */
    public void setData(List<Integer> data) {
        EditLightingSceneActivity act = (EditLightingSceneActivity) getContext();            
        clear();
        // The indexer is reset together with clear() so the recorded section starts begin again at
        // position 0.
        mIndexer.reset();
        setNotifyOnChange(false);
        // An empty list while editing an existing scene (id >= 0) gives a single -1 placeholder
        // row. An empty list for a new scene, or a null list, leaves the adapter empty.
        if (data != null && data.size() == 0 && act.getCurrentSceneId() >= 0) {
            //add empty view
            add(-1);
        }
        else if (data != null) {
            DirectorProject project = act.getProject(); 
            //determine if we should show floor names on the list entry places
            Location firstLocation = project.siteAt(0);
            mShowFloorName = (firstLocation instanceof Building) && (firstLocation.numChildren() > 1);
            
            // create room, device map
            ArrayList<Integer> uniqueRoomIds = new ArrayList<Integer>();
            // uniqueRoomIds keeps rooms in the order they first appear, and lightLists keeps each
            // room's ids in input order. Example: ids in rooms A, B, A become rows A, A, B.
            HashMap<Integer, ArrayList<Integer>> lightLists = new HashMap<Integer, ArrayList<Integer>>();
            int nDevices = data.size();
            for (int i = 0; i < nDevices; ++i) {
                final int deviceID = data.get(i);
                final LightBase device = project.lightWithID(deviceID);
                int roomID = device.getRoomId();
                if (!uniqueRoomIds.contains(roomID)) {
                    //add room
                    uniqueRoomIds.add(roomID);
                    //create new device list
                    lightLists.put(roomID, new ArrayList<Integer>());
                }
                ArrayList<Integer> lightList = lightLists.get(roomID);
                lightList.add(deviceID);
            }
            
            //setup adapter indices
            int nRooms = uniqueRoomIds.size();
            for (int i = 0; i < nRooms; ++i) {
                int roomID = uniqueRoomIds.get(i);
                Room room = project.roomWithID(roomID);
                // getCount() taken before this room's devices are added is the room's first
                // position, which is stored as its section start.
                mIndexer.addRoom(room, getCount(), getRoomName(room));
                ArrayList<Integer> deviceIds = lightLists.get(roomID);
                int nDeviceIds = deviceIds.size();
                for (int j = 0; j < nDeviceIds; ++j) {
                    int deviceId = deviceIds.get(j);
                    // Each position is mapped to its room before add(), while getCount() still
                    // equals the position the id is about to take.
                    mIndexer.setRoomByDevicePosition(roomID, getCount());
                    add(deviceId);
                }
            }    
        }
        setNotifyOnChange(true);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Integer itemID = getItem(position);
        EditLightingSceneActivity act = (EditLightingSceneActivity) getContext();            
        DirectorProject project = act.getProject(); 
        
        View drawnView;
        View deviceView = null;
        
        if (position == 0 && mAppendTitleView && convertView == null) {
            EditText name;
            // inflate the title view
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final LinearLayout titleView = (LinearLayout) inflater.inflate(R.layout.edit_lights_header, null);
            name = (EditText) titleView.findViewById(R.id.sceneNameEditText);
            act.addListenerToNameEditText(name);
            
            //add device
            if (itemID >= 0) {
                final LightBase lightbase = project.lightWithID(itemID);
                drawnView = getLightView(lightbase);
                deviceView = addRoomHeaderView(getContext(), drawnView);
                deviceView.setTag(drawnView.getTag());
                titleView.addView(deviceView);
            }
            
            // init default values based on lights selection

            if (act.getCurrentScene() != null) {
                name.setText(act.getCurrentScene().getName());
            }

            // Visibility depends on whether any light is selected. With none, the rooms/lights
            // header, the select and room buttons and the empty text show, and the level controls
            // hide. With at least one, the reverse holds.
            int visibility = (mLightsSelection.getSelectedLights().size() == 0) ? View.GONE : View.VISIBLE;
            //get some views
            TextView errorView = (TextView) titleView.findViewById(R.id.nameErrorText);
            errorView.setVisibility(View.GONE);
            TextView roomsAndLightsHeader = (TextView) titleView.findViewById(R.id.roomsAndLightsHeader);
            roomsAndLightsHeader.setVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
            final Button selectLights = (Button) titleView.findViewById(R.id.selectLights);
            selectLights.setVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
            final Button roomVisibility = ((Button) titleView.findViewById(R.id.roomVisibility)); 
            roomVisibility.setVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
            TextView lightLevels = (TextView) titleView.findViewById(R.id.lightLevels);
            lightLevels.setVisibility(visibility);
            TextView editLightLevelsSubtitle = (TextView) titleView.findViewById(R.id.editLightLevelsSubtitle);
            editLightLevelsSubtitle.setVisibility(visibility);
            final Button learn = (Button) titleView.findViewById(R.id.learn);
            learn.setVisibility(visibility);
            final Button preview = (Button) titleView.findViewById(R.id.preview);
            preview.setVisibility(visibility);
            TextView empty = (TextView) titleView.findViewById(R.id.empty);
            empty.setVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
            //reposition empty based on orientation
            int top = (UiUtils.isInLandScapeMode(act))? 60 : 200;
            empty.setPadding(0, top, 0, 0);
            
            mTitleView = titleView;
            // This runs after the scene-name assignment above, so getEditSceneName wins when both
            // apply.
            name.setText(act.getEditSceneName());
            drawnView = mTitleView;
        } else if (convertView == null) {
            final LightBase lightbase = project.lightWithID(itemID);
            drawnView = getLightView(lightbase);
            deviceView = addRoomHeaderView(getContext(), drawnView);
            deviceView.setTag(drawnView.getTag());
            convertView = deviceView;
            drawnView = convertView;
        } else {
            drawnView = convertView;
            deviceView = convertView;
        }
        
        // The -1 placeholder row gets no light binding and no header handling.
        if (itemID >= 0) {
            bindLightView(drawnView, itemID);
            bindSectionHeader(deviceView, position);
        }
        return drawnView;
    }

    /**
     * Picks a layout in the same fan, then dimmable, then switch order as getItemViewType, so a
     * recycled view matches its row's type. A missing light gets an empty LinearLayout.
     */
    private View getLightView(LightBase lightbase) {
        View deviceView;

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (lightbase == null) {
            deviceView = new LinearLayout(getContext());
        } else if (lightbase.getDeviceType() == Device.DeviceType.fanDeviceType) {
            deviceView = inflater.inflate(R.layout.list_item_fan_speed_controller, null);
        } else if (lightbase.isDimmable()) {
            deviceView = inflater.inflate(R.layout.list_item_light_dimmer, null);
        } else {
            deviceView = inflater.inflate(R.layout.list_item_light_switch, null);
        }
        return deviceView;    
    }

  // Light UI
    private final CompoundButton.OnCheckedChangeListener mSwitchCheckChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            EditLightingSceneActivity act = (EditLightingSceneActivity) getContext();
            final int lightId = (Integer) buttonView.getTag();
            mLightsSelection.setLightIntensity(lightId, isChecked ? 100 : 0);
            act.getLightsListFragment().refreshSavingState();
        }
    };
    /**
     * Stores the slider value as the light's intensity; the touch start and stop callbacks do
     * nothing.
     */
    private final C4SliderView.OnThumbValueChangeListener mEditDimmerListener = new C4SliderView.OnThumbValueChangeListener() {
        @Override
        public void onValueChanged(C4SliderView view, C4SliderView.Thumb thumb, int value, boolean fromUser) {
            EditLightingSceneActivity act = (EditLightingSceneActivity) getContext();
            final int lightId = (Integer) view.getTag();
            mLightsSelection.setLightIntensity(lightId, value);
            act.getLightsListFragment().refreshSavingState();
        }
        @Override
        public void onStartTrackingTouch(C4SliderView view, C4SliderView.Thumb thumb, int value) {
        }
        @Override
        public void onStopTrackingTouch(C4SliderView view, C4SliderView.Thumb thumb, int value) {
        }
    };

    /**
     * Stores the checked button's index in FanSpeedSelector.fanIds as the intensity, so a fan's
     * stored intensity is a speed index. Nothing is stored if the tag's light id is negative.
     */
    private final RadioGroup.OnCheckedChangeListener mFanSpeedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            final int lightId = (Integer) group.getTag();
            int pos = FanSpeedSelector.fanIds.indexOf(checkedId);
            if (lightId >= 0) {
                EditLightingSceneActivity act = (EditLightingSceneActivity) getContext();
                ((FanSpeedSelector) group).setSelectedFanSpeed(pos);
                mLightsSelection.setLightIntensity(lightId, pos);
                act.getLightsListFragment().refreshSavingState();
            }
        }
    };
    /**
     * The light id goes in the selector's tag so the one shared listener knows which light
     * changed.
     */
    private void bindFanSpeedView(View deviceView, int lightId, int intensity) {
        FanSpeedSelector fanSelector = (FanSpeedSelector) deviceView.findViewById(R.id.fan_speed_controller);
        fanSelector.setTag(lightId);
        fanSelector.setPadding(18, 0, 18, 0);
        fanSelector.setOnCheckedChangeListener(mFanSpeedChangeListener);
        fanSelector.setSelectedFanSpeed(intensity);
    }
    
    /**
     * The tag and value are set before the listener is added in this call.
     */
    private void bindLightDimmerView(View deviceView, int lightId, int intensity) {
        C4SliderView slider = (C4SliderView) deviceView.findViewById(R.id.light_dimmer);
        slider.setTag(lightId);
        slider.setValue(intensity);
        slider.addThumbValueChangeListener(mEditDimmerListener);
    }
    
    /**
     * The tag is set before setChecked so any listener call during binding reads this row's id.
     * jumpDrawablesToCurrentState skips the toggle animation, so a rebound row shows its state at
     * once.
     */
    private void bindLightSwitchView(View deviceView, int lightId, int intensity) {
        Switch lightSwitch = (Switch) deviceView.findViewById(R.id.light_switch);
        lightSwitch.setTag(lightId);
        lightSwitch.setChecked(intensity > 0);
        lightSwitch.setOnCheckedChangeListener(mSwitchCheckChangeListener);
        lightSwitch.jumpDrawablesToCurrentState();
    }
    
    @SuppressWarnings("deprecation")
    private void bindLightView(View deviceView, int id) {
        EditLightingSceneActivity act = (EditLightingSceneActivity) getContext();            
        DirectorProject project = act.getProject(); 
        final LightBase lightbase = project.lightWithID(id);
        deviceView.setTag(id);

        if (lightbase != null) {
            View label = deviceView.findViewById(R.id.label);
            label.setClickable(false);
            TextView nameView = (TextView) deviceView.findViewById(R.id.name);
            nameView.setText(lightbase.getName());
            nameView.setClickable(false);
            ImageView ledView = (ImageView) deviceView.findViewById(R.id.led);
            ledView.setVisibility(View.GONE);
        
            int intensity = mLightsSelection.getLightIntensity(id);
    
            if (lightbase.getDeviceType() == Device.DeviceType.fanDeviceType) {
                bindFanSpeedView(deviceView, id, intensity);
            } else if (lightbase.isDimmable()) {
                bindLightDimmerView(deviceView, id, intensity);
            } else {
                bindLightSwitchView(deviceView, id, intensity);
            }
        }
    }


    /**
     * Takes effect the next time rows are bound; no change notification is sent here.
     */
    public void setShowRoomHeaders(boolean showRoomHeaders) {
        mShowRoomHeaders = showRoomHeaders;
    }

    @Override
    public int getPinnedHeaderState(int position) {
        return 0;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        
    }

    /**
     * The pinned header follows the first visible row; the scrolled view must be a
     * PinnedHeaderListView.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        ((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
    }
    
    /**
     * Copies each listed light's current project intensity into the selection, then refreshes the
     * saving state once after the loop.
     */
    public void learnLightLevels(DirectorProject project) {
        EditLightingSceneActivity act = (EditLightingSceneActivity) getContext();            
        int nLights = getCount();
        for (int i = 0; i < nLights; ++i) {
            int lightID = getItem(i);
            LightBase light = project.lightWithID(lightID);
            mLightsSelection.setLightIntensity(lightID, light.getIntensity());
        }
        act.getLightsListFragment().refreshSavingState();
    }
    
    /**
     * Sends each stored intensity to its device through changeIntensity; the selection is left
     * unchanged and no saving-state refresh is made.
     */
    public void previewLightLevels(DirectorProject project) {
        int nLights = getCount();
        for (int i = 0; i < nLights; ++i) {
            int lightID = getItem(i);
            LightBase light = project.lightWithID(lightID);
            light.changeIntensity(mLightsSelection.getLightIntensity(lightID));
        }
    }

}
