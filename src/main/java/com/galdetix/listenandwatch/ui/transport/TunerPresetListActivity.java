/*
 * Full-screen list of a tuner's presets. onCreate looks up the tuner by the device id, fills
 * TunerPresetAdapter with one entry per preset, and tapping a row selects that preset on the
 * tuner.
 */
package com.galdetix.listenandwatch.ui.transport;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galdetix.commonui.activity.DeviceActivity;
import com.galdetix.director.device.Tuner;
import com.galdetix.listenandwatch.R;

import java.util.ArrayList;
import java.util.List;

public class TunerPresetListActivity extends DeviceActivity
{
    private Tuner _tuner;

    @Override
    protected View getInnerContentView()
    {
        return _layoutInflater.inflate(R.layout.tuner_preset_list, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Requires a current room and a device with this id that is a Tuner; unlike TunerActivity,
        // there is no null check.
        _tuner    = (Tuner) _navigator.getCurrentRoom().deviceWithID(_deviceId);
        List<Integer> presetList = new ArrayList<Integer>();
        ListView listView = (ListView)findViewById(R.id.tuner_preset_list);
        // The values 0 to n-1 only set the row count, since the adapter labels rows by position.
        for(int i=0; i<_tuner.numPresets(); ++i)
            presetList.add(i);
        TunerPresetAdapter adapter = new TunerPresetAdapter(this,0,presetList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                // Row i selects preset i+1, so row 0 is preset 1, the same numbering as the dialog
                // in TunerActivity.
                _tuner.selectPreset(i+1);
            }
        });
    }
}
