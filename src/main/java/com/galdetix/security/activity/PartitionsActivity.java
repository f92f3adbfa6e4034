package com.galdetix.security.activity;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galdetix.commonui.activity.DeviceActivity;
import com.galdetix.director.device.SecuritySystem;
import com.galdetix.security.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the enabled partitions of the current security system. Tapping one opens
 * SecurityPanelActivity on that partition.
 */
public class PartitionsActivity extends DeviceActivity implements AdapterView.OnItemClickListener
{
    public static final String TAG = "PartitionsDialog";
    public static final String TITLE = "Partitions";
    public static final String EXTRA_PARTITION = "CurrentPartition";

    ListView mList = null;
    List<String> mPartitionNameList;
    PartitionAdapter mPartitionAdapter;

    private class PartitionAdapter extends ArrayAdapter<String>
    {
        private List<String> mPartitionNameList;

        public PartitionAdapter(Context context, List<String> partitionList)
        {
            super(context, R.layout.sec_partition_list_item, partitionList);
            mPartitionNameList = partitionList;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = convertView;
            // check to see if we should reuse the view or inflate a new one
            if (view == null)
            {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(R.layout.sec_partition_list_item, null);
            }

            // grab the partition view and set the name
            TextView partitionName = (TextView) view.findViewById(R.id.sec_partition_name);
            // Recycled rows always get their text reset, so reused views never show a stale name.
            partitionName.setText(mPartitionNameList.get(position));
            return view;
        }
    }
    
    
    /**
     * Get a list of the enabled partitions.  Each partition's
     * security system is asked to update its information.
     * 
     * @return
     *      A list of names of the partitions, or null if the security system is not found
     */
    private ArrayList<String> getPartitions()
    {
        ArrayList<String> partitionNames = new ArrayList<String>();
        // The master system is looked up in the current room, but each partition is looked up
        // across the whole project by ProxyID.
        SecuritySystem master = (SecuritySystem) _navigator.getCurrentRoom().deviceWithID(_deviceId);
        if (master == null)
        {
            return null;
        }

        for (SecuritySystem.PartitionInfo info : master.getPartitions())
        {
            SecuritySystem partitionSecuritySystem = (SecuritySystem) _navigator.getCurrentProject().deviceWithID(
                    info.ProxyID, true, _navigator.getCurrentProjectDatabase());
            if (partitionSecuritySystem != null)
            {
                // Updates are requested for every partition that is found, disabled ones included.
                // Only enabled ones are listed.
                partitionSecuritySystem.getUpdatedInfo();
                if (info.Enabled)
                {
                    partitionNames.add(info.PartitionName);
                }
            }
        }

        return partitionNames;
    }

    @Override
    protected View getInnerContentView()
    {
        // Built here because this method supplies the content view. It is empty when the master
        // system is not in the current room.
        mPartitionNameList = getPartitions();
        if (mPartitionNameList == null)
        {
            mPartitionNameList = new ArrayList<String>();
        }
        
        // get the view frag and find the components needed to present the data
        View view = _layoutInflater.inflate(R.layout.sec_partitions_dialog, null);
        TextView partitionText = (TextView) view.findViewById(R.id.title);
        mList = (ListView) view.findViewById(android.R.id.list);

        // Set the default title
        if (partitionText != null)
        {
            partitionText.setText(TITLE);
        }

        // set up the adapter to handle displaying the partitions
        mPartitionAdapter = new PartitionAdapter(this, mPartitionNameList);
        mList.setChoiceMode(ListView.CHOICE_MODE_NONE);
        mList.setAdapter(mPartitionAdapter);
        mList.setOnItemClickListener(this);
        
        return view;
    }
    
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
        Intent intent = new Intent(this, SecurityPanelActivity.class);
        intent.putExtra("com.galdetix.ui.DeviceId", _deviceId);
        // The extra is the row position in the list of enabled, found partitions. It differs from
        // the index into master.getPartitions() when any partition is disabled or not found.
        intent.putExtra(EXTRA_PARTITION, position);
        // Clear any activities on top of an existing panel activity
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
	}
}
