/*
 * Adapts an iPod's result set to a ListView, sizing the list by the total count the device reports
 * rather than by the items loaded so far. A row whose item has no name yet triggers a fetch of 20
 * items starting at that row. setiPod and updateListItems swap in the device's current results and
 * refresh the list.
 */
package com.galdetix.listenandwatch.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galdetix.director.data.DirectorResults;
import com.galdetix.director.data.Identifiable;
import com.galdetix.director.data.Result;
import com.galdetix.director.device.iPod;
import com.galdetix.listenandwatch.R;

public class iPodResultsAdapter extends BaseAdapter
{
    @SuppressWarnings("unused") private static final String TAG = "iPodResultsAdapter";

	private final LayoutInflater _layoutInflater;

    private iPod _ipod;
    private DirectorResults<Result> mResults;

	/**
	 * Kept in each row view's tag so recycled rows skip findViewById.
	 */
	public class Holder
	{
	    public int position;
        TextView name;
    }
	public iPodResultsAdapter(Context context)
	{
    	_layoutInflater = LayoutInflater.from(context);
	}

    @Override
	public int getCount()
	{
		// Example: a device reporting 500 results with 100 loaded gives 500 rows, and rows 100 to
		// 499 start empty.
		return mResults != null? (mResults.getTotalCountAvailable()): 0;
	}

    @Override
	public long getItemId(int pos)
	{
		return pos;
	}

    @Override
	public Object getItem(int pos)
	{
		return mResults != null? mResults.resultAt(pos): null;
	}

    @Override
	public View getView(int pos, View convertView, ViewGroup parent)
	{
		Holder holder;
		if (convertView == null)
		{
			// No recycled row given, inflate a new one
			convertView = _layoutInflater.inflate(R.layout.item_ipod_list, null);
			holder = new Holder();
			holder.name = (TextView) convertView.findViewById(R.id.name);
			convertView.setTag(holder); 
		}
		else
			holder = (Holder) convertView.getTag();
		
		holder.position = pos;
		
		Identifiable item = (Result) getItem(pos);
		String name = item != null ? item.getName() : "";

		holder.name.setText(name);
		
		// Rows without a name are not loaded yet, fetch the next batch
		if ((name == null  || name.length() == 0) && !_ipod.isGettingResults())
		{
		    _ipod.retrieveMoreItems(pos, 20);
		}
    	
		return convertView;
	}
	
    @Override
	public void notifyDataSetChanged()
    {
    	super.notifyDataSetChanged();
    }

	private final int[] _sectionStarts = null;
	private final Object[] _sections = new String[0];
	private final int _totalForSections = -1;
    public void setiPod(iPod iPod)
    {
        this._ipod = iPod;
        // When the results are dirty, this requests fresh items unless a fetch is already running.
        // The list then refreshes later through updateListItems, from the results callback.
        if (_ipod.isResultsDirty())
        {  
            if(!_ipod.isGettingResults())
            {
                _ipod.retrieveItems();
            }
        }
        else
            updateListItems(_ipod);
    }
    
    public void updateListItems(iPod iPod)
    {
        this.mResults = iPod.getResults();
        notifyDataSetChanged();
    }
}
