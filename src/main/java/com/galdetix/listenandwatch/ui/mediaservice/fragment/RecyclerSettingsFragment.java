/*
 * Shows a media service settings screen as a list inside a BaseMediaServiceActivity, built from
 * the SettingsScreen passed in the "screen" argument. On each resume it sends the screen's data
 * command to the media service device with the "data" argument list. The device callback is posted
 * to the UI thread, and the list is then rebuilt with section headers and setting rows whose
 * current values come from the reply's data map. Row actions go through the inner
 * SettingsHolderInterface, which sends a setting command; its reply either rebuilds the list,
 * rebinds the rows or shows an error. onCreateView must run before onActivityCreated, because the
 * RvWidget is built on the view it finds there.
 */
package com.galdetix.listenandwatch.ui.mediaservice.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galdetix.android.ui.recycler.object.RvSection;
import com.galdetix.android.ui.recycler.view.RvKeyWrapper;
import com.galdetix.android.ui.recycler.view.RvWidget;
import com.galdetix.android.ui.recycler.view.RvWidgetView;
import com.galdetix.director.device.mediaservice.Command;
import com.galdetix.director.device.mediaservice.CommandParam;
import com.galdetix.director.device.mediaservice.ISettingsControl;
import com.galdetix.director.device.mediaservice.Item;
import com.galdetix.director.device.mediaservice.MediaServiceDevice;
import com.galdetix.director.device.mediaservice.Response;
import com.galdetix.director.device.mediaservice.ResponseBundle;
import com.galdetix.director.device.mediaservice.ResponseSettings;
import com.galdetix.director.device.mediaservice.SettingsControlHeader;
import com.galdetix.director.device.mediaservice.SettingsScreen;
import com.galdetix.listenandwatch.R;
import com.galdetix.listenandwatch.ui.listener.OnKeyListener;
import com.galdetix.listenandwatch.ui.mediaservice.activity.BaseMediaServiceActivity;
import com.galdetix.listenandwatch.ui.mediaservice.listener.OnRequestRefreshListener;
import com.galdetix.listenandwatch.ui.mediaservice.recycler.ISettingsViewHolder;
import com.galdetix.listenandwatch.ui.mediaservice.recycler.SettingsBaseViewHolder;
import com.galdetix.listenandwatch.ui.mediaservice.recycler.SettingsViewBinding;
import com.galdetix.listenandwatch.ui.mediaservice.util.MediaServiceUiUtils;
import com.galdetix.util.Ln;
import com.galdetix.util.RoomKeyCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecyclerSettingsFragment extends ScreenBaseFragment implements OnKeyListener, OnRequestRefreshListener {
    private static final String TAG = "MediaService - SettingsFragment";

    private RvWidget<Item, SettingsBaseViewHolder> mRvWidget; //Adapter, RecyclerView, Decorations
    /**
     * Binds setting items to row holders and keeps the latest settings response, so rows bind
     * against the values from the most recent reply.
     */
    private SettingsViewBinding mViewBinding;
    private SettingsHolderInterface mHolderInterface;

    //Input registration
    private RvKeyWrapper mKeyWrapper;

    /**
     * Assigned in onCreateView and needed by onActivityCreated, which wraps it in the RvWidget.
     */
    private RvWidgetView mRvWidgetView;

    /**
     * When this is null, only an error is logged, and the binding, widget and key wrapper stay
     * unset.
     */
    private SettingsScreen mSettingsScreen;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = (BaseMediaServiceActivity) getActivity();
        mSettingsScreen = (SettingsScreen) getArguments().getSerializable("screen");
        //Adapter, ContentBinding
        if (mSettingsScreen != null) {
            // Stores the command in the base class field that requestData reads; without it no
            // request is sent.
            mDataCommand = mSettingsScreen.getDataCommand();
            mHolderInterface = new SettingsHolderInterface();
            mViewBinding = new SettingsViewBinding(mActivity, mHolderInterface);
            // Uses mRvWidgetView, which onCreateView has already set by the time this runs.
            mRvWidget = new RvWidget<>(mRvWidgetView, mViewBinding);

            //Input registration
            mActivity.addOnKeyListener(this);
            // The key wrapper moves within mRvWidget, so it is created after the widget; the
            // listener registered just above is removed again in onDetach.
            mKeyWrapper = new RvKeyWrapper(mActivity, mRvWidget);
            mRvWidget.showHeaders(true);
        } else {
            Ln.e(TAG, "This Media Service device is invalid, there is no screen to load.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.law_msp_recycler_fragment, container, false);
        mRvWidgetView = (RvWidgetView) view.findViewById(R.id.rvwidget_view);
        return view;
    }

    @Override
    protected void onDataCommand(ResponseBundle response) {
        super.onDataCommand(response);
        // Only when handleResponse returns false is the reply treated as settings data; super has
        // already stored the reply and shown any error.
        if(!MediaServiceUiUtils.handleResponse(response, null, null, mActivity)) {
            Response data = response.getSettings();
            // The binding gets the new response before rows are appended, so every row binds
            // against the same reply.
            mViewBinding.setDataResponse(data);
            // Clearing first stops repeated requests (resume, refresh, refresh-screen replies)
            // from stacking duplicate rows.
            mRvWidget.clear();

            int added = 0;
            // Rows keep the screen's item order. Header controls become RvSection entries with
            // device-localized text, and every other control first receives its value from the
            // reply's data.
            for(Item item : mSettingsScreen.getItems()) {
                ISettingsControl control = item.getSettingControl();
                if(control instanceof SettingsControlHeader) {
                    String headerText = mActivity.getMediaServiceDevice().localizeText(((SettingsControlHeader) control).getHeader());
                    mRvWidget.add(new RvSection(headerText));
                } else {
                    setControlData(control, data.getData());
                    mRvWidget.append(item);
                }
                // Headers are counted too, so focus is requested whenever the screen has any item;
                // for example, one header and two settings give added = 3.
                added++;
            }
            if (added > 0) {
                mRvWidgetView.requestFocus();
            }
        }
    }

    /**
     * Sets the control's current value from the data entry matching its property name.
     */
    private void setControlData(ISettingsControl control, Map<String, Object> data) {
        // A null control or a null data map leaves the control untouched. A missing key keeps its
        // previous value, and a value that is not a String fails the cast with ClassCastException.
        if (control != null && data != null) {
            final String propName = control.getPropertyName();
            if (data.containsKey(propName)) {
                control.setCurrentValue((String) data.get(propName));
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Undoes the key listener registration made in onActivityCreated so the activity stops
        // forwarding keys here.
        mActivity.removeOnKeyListener(this);
    }

    @Override
    public boolean onKeyCommand(RoomKeyCommand.Command key, int fromId) {
        // Passes the key's name to the RvKeyWrapper, which acts on the settings list; the
        // wrapper's result is returned unchanged.
        return mKeyWrapper.onRoomKeyCommand(key.toString(), fromId);
    }


    @Override
    public void onResume() {
        super.onResume();
        requestData();
    }

    public void requestData() {
        // Rereads the "data" argument on every call, so each request sends the same parameter list
        // the fragment was created with.
        ArrayList<Map<String, Object>> rawItems = (ArrayList<Map<String, Object>>) getArguments().getSerializable("data");
        requestData(rawItems);
    }

    @Override
    public void requestRefresh() {
        // Refreshes only screens whose SettingsScreen asks for it; for any other screen the call
        // does nothing.
        if(mSettingsScreen.getRequiresRefresh()) {
            requestData();
        }
    }

    @Override
    public void setPagerPosition(int index) {
        mPagerPosition = index;
    }

    @Override
    public int getPagerPosition() {
        return mPagerPosition;
    }

    /**
     * Unlike the base version, this skips the room-state check and the SearchParams branch and
     * always sends the given list.
     */
    @Override
    public void requestData(ArrayList<Map<String, Object>> data) {
        if (mDataCommand != null) {
            MediaServiceDevice.Callback callback = new MediaServiceDevice.Callback() {
                @Override
                public void onResponse(final ResponseBundle response) {
                    // The device may answer off the main thread, so the reply is posted to the UI
                    // thread before it touches the list.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onDataCommand(response);
                        }
                    });
                }
            };

            // With no device, only an error is logged and nothing is sent, so the list keeps
            // whatever it last showed.
            if (mActivity.getMediaServiceDevice() == null) {
                Ln.e(TAG, "The Media Service device is not available.");
                return;
            }
            // The activity is told which pager page is sending before the command goes out.
            mActivity.updateSystemValues(mPagerPosition);
            mActivity.getMediaServiceDevice().sendToProtocol(mDataCommand, data, callback);
        } else {
            Ln.e(TAG, "This Media Service device is invalid, there is no data command.");
        }
    }

    @Override
    public Command getDataCommand() {
        return mDataCommand;
    }

    @Override
    public boolean allowSplitScreen() {
        return false;
    }

    @Override
    public int getPageMode() {
        // The page mode is fixed at 1, and setPageMode below ignores any change.
        return 1;
    }

    @Override
    public void setPageMode(int mode) {
    }

    //------------ VIEW HOLDER INTERFACE ------------//
    class SettingsHolderInterface implements ISettingsViewHolder {

        /**
         * Builds one parameter map. If both are given, it holds "PropertyName" and "Value", and
         * for each command param it also holds the current value of the screen control with the
         * same property name. For example, property "Volume", value "5" and a param "Mute" whose
         * control reads "false" give {PropertyName=Volume, Value=5, Mute=false}.
         */
        @Override
        public void sendSetting(Command command, String property, String value) {
            final List<Map<String,Object>> controlparam = new ArrayList<Map<String, Object>>();
            Map<String,Object> controlValuePair = new HashMap<String,Object>();
            //Property name and value pair, if both were given
            if (property != null && value != null) {
                controlValuePair.put("PropertyName", property);
                controlValuePair.put("Value", value);
                controlparam.add(controlValuePair);
            }

            //Send all params as properties
            if (command.getParams().size() > 0) {
                List<Item> settingItems = mSettingsScreen.getItems();

                for (CommandParam commandParam : command.getParams()) {
                    for (Item item : settingItems) {
                        // A command param matches a control by property name. If several controls
                        // share that name, the last one in screen order sets the value.
                        if (commandParam.getName().equals(item.getSettingControl().getPropertyName())) {
                            controlValuePair.put(commandParam.getName(), item.getSettingControl().getCurrentValue());
                        }
                    }
                }
                controlparam.add(controlValuePair);
            }

            final MediaServiceDevice.Callback callback = new MediaServiceDevice.Callback() {
                @Override
                public void onResponse(final ResponseBundle response) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Setting replies are handled by onSettingChanged rather than
                            // onDataCommand, so a plain settings reply rebinds rows instead of
                            // rebuilding them.
                            onSettingChanged(response);
                        }
                    });
                }
            };
            mActivity.updateSystemValues(mPagerPosition);
            mActivity.getMediaServiceDevice().sendToProtocol(command, controlparam, callback);
        }
    }

    /**
     * Called when any setting changed value to either refresh the screen or update the item.
     */
    private void onSettingChanged(ResponseBundle response) {
        // An error shows a dialog. A refresh-screen reply clears the list before requesting data
        // again. A settings reply rebinds all rows with the new values.
        if (response.getError() != null) {
            // An error reply only shows the dialog; handleResponse is not consulted.
            onError(response.getError());
        } else {
            if(!MediaServiceUiUtils.handleResponse(response, null, null, mActivity)) {
                if (response.hasRefreshScreen()) {
                    mRvWidget.clear();
                    // Asks for fresh data with the original "data" argument; the cleared list is
                    // refilled when that reply arrives.
                    requestData();
                } else if (response.hasSettings()) {
                    ResponseSettings data = response.getSettings();
                    mViewBinding.setDataResponse(data);
                    // Rows stay in place and are rebound against the new response set on the
                    // binding just before.
                    mRvWidget.notifyDataSetChanged();
                }
            }
        }
    }
}
