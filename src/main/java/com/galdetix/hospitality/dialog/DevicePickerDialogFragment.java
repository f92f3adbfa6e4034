/*
 * Shows a dialog list of channels, lights, blinds, media sources or media items, chosen by the
 * integer DEVICE_TYPE argument, and reports the picked id to the host activity. newInstance stores
 * type, selection id and title in the arguments, and initializeBuilder builds the list widget and
 * dialog. While resumed, the fragment is registered on the event bus. Each retrieved-event handler
 * fills the list only when its type matches, then marks the row whose id equals SELECTION_ID. A
 * click writes the id and any sub type back into the arguments, calls the activity's
 * onPositiveClick and dismisses.
 */
package com.galdetix.hospitality.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.squareup.otto.Subscribe;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.android.ui.dialog.C4ThemedDialogFragment;
import com.galdetix.android.ui.recycler.RvAdapter;
import com.galdetix.android.ui.recycler.view.RvKeyWrapper;
import com.galdetix.android.ui.recycler.view.RvWidget;
import com.galdetix.android.ui.recycler.view.RvWidgetView;
import com.galdetix.bus.BusProvider;
import com.galdetix.commonui.util.KeyboardMap;
import com.galdetix.director.broadcast.BroadcastCollection;
import com.galdetix.director.data.Identifiable;
import com.galdetix.director.device.LightBase;
import com.galdetix.director.device.blind.BlindDevice;
import com.galdetix.director.device.hospitality.MediaItem;
import com.galdetix.director.device.hospitality.MediaSource;
import com.galdetix.director.device.hospitality.WakeupGoodnightAgent;
import com.galdetix.hospitality.R;
import com.galdetix.hospitality.adapter.DeviceListRvAdapter;
import com.galdetix.hospitality.event.BlindsRetrievedEvent;
import com.galdetix.hospitality.event.ChannelsRetrievedEvent;
import com.galdetix.hospitality.event.LightsRetrievedEvent;
import com.galdetix.util.Ln;
import com.galdetix.util.RoomKeyCommand;

import java.util.List;

public class DevicePickerDialogFragment extends C4ThemedDialogFragment
{
    /**
     * Argument keys; SELECTION_ID and SUB_TYPE also carry the result back to the host after a
     * click.
     */
    public static final String DEVICE_TYPE = "deviceType";
    public static final String SELECTION_ID = "selectionId";
    public static final String SUB_TYPE = "subType";
    public static final String TITLE = "title";

    /**
     * Set by setupRvWidget during initializeBuilder; every add and event method uses it
     * afterwards.
     */
    private DeviceListRvAdapter rvWidget;

    private void addSources(List<MediaSource> sources)
    {
        rvWidget.clear();

        if (sources == null)
        {
            return;
        }

        for (MediaSource source : sources)
        {
            // Each source is placed under a header named for its type, and the raw type string is
            // kept as the item's sub type.
            rvWidget.add(getSourceTypeHeaderText(source.getType()), createSimpleDevice(source.getType(), source.getName(), source.getId()));
        }
    }

    private DeviceListRvAdapter.SimpleDevice createSimpleDevice(String name, int id)
    {
        return new DeviceListRvAdapter.SimpleDevice(name, id);
    }

    private String getSourceTypeHeaderText(String sourceType)
    {
        switch (sourceType)
        {
            case "listen":
                return getString(R.string.com_listen);

            case "watch":
                return getString(R.string.com_watch);

            // Any type other than listen or watch is logged and gets empty header text.
            default:
                Ln.e(C4ThemedDialogFragment.TAG, "Unknown source type.");
                return "";
        }
    }

    private String getTitle()
    {
        // A non-empty title argument wins over the per-type default. Only types 0, 1, 3 and 8 have
        // defaults, so any other type, such as 9 for media items, gets a null title.
        String title = getArguments().getString(TITLE);
        if (TextUtils.isEmpty(title) == false)
        {
            return title;
        }
        
        switch (getArguments().getInt(DEVICE_TYPE))
        {
        case 0:
            return getString(R.string.hos_select_channel);

        case 1:
            return getString(R.string.hos_select_light);

        case 3:
            return getString(R.string.hos_select_blind);
            
        case 8:
            return getString(R.string.hos_select_source);
            
        default:
            return null;
        }
    }

    public static DevicePickerDialogFragment newInstance(int deviceType, int selectionId)
    {
        return newInstance(deviceType, selectionId, null);
    }

    /**
     * Runs on each onResume and replaces any earlier key listener on the dialog.
     */
    private void setupKeyListener()
    {
        final RvKeyWrapper keyWrapper = new RvKeyWrapper(getActivity().getApplicationContext(), rvWidget);

        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                // Key codes that KeyboardMap maps to a room command go to the wrapper along with
                // the key action; unmapped keys return false, so the dialog's usual key handling
                // still runs.
                RoomKeyCommand.Command comm = KeyboardMap.translateKeyToRoomCommand(keyCode);
                if (comm != null)
                {
                    return keyWrapper.onRoomKeyCommand(comm.toString(), event.getAction());
                }

                return false;
            }
        });
    }

    private RvWidget setupRvWidget()
    {
        RvWidgetView rvWidgetView = new RvWidgetView(getActivity());
        rvWidget = new DeviceListRvAdapter(rvWidgetView);
        rvWidget.setOnItemClickListener(new RvAdapter.OnItemClickListener<DeviceListRvAdapter.SimpleDevice>()
        {
            @Override
            public void onItemClicked(View view, DeviceListRvAdapter.SimpleDevice item)
            {
                // The result is written into this fragment's arguments, and the host reads it in
                // onPositiveClick; the host activity must implement DialogClickListener or the
                // cast below fails.
                getArguments().putInt(SELECTION_ID, item.id);
                // SUB_TYPE is written only for items that have a type, such as media sources;
                // otherwise any earlier value in the arguments stays.
                if (TextUtils.isEmpty(item.type) == false)
                {
                    getArguments().putString(SUB_TYPE, item.type);
                }

                ((DialogClickListener) getActivity()).onPositiveClick(DevicePickerDialogFragment.this);
                
                dismiss();
            }
        });
        rvWidget.showHeaders(true);
        rvWidget.setSelectionMode(1);
        
        return rvWidget;
    }
    
    private void updateAdapter()
    {
        updateCurrentSelection();

        // Marks the preselected row first, then refreshes the whole list.
        rvWidget.notifyDataSetChanged();
    }

    private void updateCurrentSelection()
    {
        // -1 means no preselection, both as the default and as a passed value.
        int selectionId = getArguments().getInt(SELECTION_ID, -1);
        if (selectionId == -1)
        {
            return;
        }

        int size = rvWidget.getItemCount();
        for (int i = 0; i < size; i++)
        {
            Object object = rvWidget.getItemAt(i);
            // Only SimpleDevice entries are compared; the first whose id matches is selected and
            // the search stops.
            if(object != null && object instanceof DeviceListRvAdapter.SimpleDevice)
            {
                DeviceListRvAdapter.SimpleDevice item = (DeviceListRvAdapter.SimpleDevice) object;
                if (item.id == selectionId)
                {
                    rvWidget.setSelected(i, true);
                    break;
                }
            }
        }
    }

    public void addBlinds(List<BlindDevice> blinds)
    {
        rvWidget.clear();

        // An entry with id 0, labelled with the all-lights string, comes first, ahead of the
        // listed blinds.
        rvWidget.append(createSimpleDevice(getString(R.string.hos_all_lights), 0));
        for (BlindDevice blindDevice : blinds)
        {
            rvWidget.append(createSimpleDevice(blindDevice.getName(), blindDevice.getId()));
        }
    }

    public void addChannels(BroadcastCollection channels)
    {
        rvWidget.clear();

        // A null collection leaves the list empty.
        if (channels == null)
        {
            return;
        }

        for (int i = 0; i < channels.numBroadcasts(); ++i)
        {
            Identifiable channel = channels.getBroadcastAt(i);
            rvWidget.append(createSimpleDevice(channel.getName(), Integer.valueOf(channel.getId()).intValue()));
        }
    }

    public void addItems(List<MediaItem> items)
    {
        rvWidget.clear();
        
        if (items == null)
        {
            return;
        }

        for (MediaItem item : items)
        {
            rvWidget.append(createSimpleDevice(item.getName(), item.getId()));
        }
    }

    public void addLights(List<LightBase> lights)
    {
        rvWidget.clear();

        // The all-lights entry takes id 0 and leads the list.
        rvWidget.append(createSimpleDevice(getString(R.string.hos_all_lights), 0));
        for (LightBase light : lights)
        {
            rvWidget.append(createSimpleDevice(light.getName(), light.getId()));
        }
    }

    @Subscribe
    public void blindsRetrieved(BlindsRetrievedEvent event)
    {
        // All handlers share one bus registration, so each ignores events for other device types;
        // here 3 is blinds, matching getTitle.
        if (getArguments().getInt(DEVICE_TYPE) == 3)
        {
            addBlinds(event.getBlinds());
            
            updateAdapter();
        }
    }

    @Subscribe
    public void channelsRetrieved(ChannelsRetrievedEvent event)
    {
        if (getArguments().getInt(DEVICE_TYPE) == 0)
        {
            addChannels(event.getChannels());
            
            updateAdapter();
        }
    }
    
    @Override
    public void initializeBuilder()
    {
        // The list widget becomes the dialog's content; the dialog can be cancelled and resizes
        // its window.
        builder = new C4Dialog.C4DialogBuilder(getActivity(), setupRvWidget());
        builder.setTitle(getTitle()).setCancellable(true).setIsWindowResize(true);
    }

    @Subscribe
    public void itemsRetrieved(WakeupGoodnightAgent.MediaItemsRetrievedEvent event)
    {
        // Type 9 receives media items.
        if (getArguments().getInt(DEVICE_TYPE) == 9)
        {
            addItems(event.items);
            
            updateAdapter();
        }
    }
    
    @Subscribe
    public void lightsRetrieved(LightsRetrievedEvent event)
    {
        if (getArguments().getInt(DEVICE_TYPE) == 1)
        {
            addLights(event.getLights());
            
            updateAdapter();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        
        // Because of this, events posted while the dialog is paused are not delivered, and the
        // list keeps its last contents.
        BusProvider.getBus().unregister(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        
        // Registers for retrieved events each time the dialog resumes.
        BusProvider.getBus().register(this);
        setupKeyListener();
    }

    @Subscribe
    public void sourcesRetrieved(WakeupGoodnightAgent.MediaSourcesRetrievedEvent event)
    {
        if (getArguments().getInt(DEVICE_TYPE) == 8)
        {
            addSources(event.sources);

            updateAdapter();
        }
    }

    /**
     * This three-argument form keeps the source type as the sub type; the two-argument form leaves
     * it null.
     */
    private DeviceListRvAdapter.SimpleDevice createSimpleDevice(String sourceType, String name, int id)
    {
        return new DeviceListRvAdapter.SimpleDevice(sourceType, name, id);
    }

    public static DevicePickerDialogFragment newInstance(int deviceType, int selectionId, String title)
    {
        DevicePickerDialogFragment fragment = new DevicePickerDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(DEVICE_TYPE, deviceType);
        bundle.putString(TITLE, title);
        // A selectionId of -1 means nothing is preselected; title may be null, in which case
        // getTitle falls back on deviceType.
        bundle.putInt(SELECTION_ID, selectionId);
        fragment.setArguments(bundle);
        
        return fragment;
    }
}
