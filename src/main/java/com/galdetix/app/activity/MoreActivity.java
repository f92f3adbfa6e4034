/*
 * Shows a menu of three entries, Systems, Preferences and About, in whichever list or grid view
 * the layout provides. createItemAdapter builds CustomItem rows with ids 1 to 3. MoreItemAdapter
 * inflates each row, fills its icon and text through a ViewHolder, and opens the activity that
 * matches the row's id on click. The adapter is built in onCreate and built again each time
 * updateRoomMoreControls is called.
 */
package com.galdetix.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.galdetix.app.R;
import com.galdetix.commonui.activity.NavigationActivity;
import com.galdetix.commonui.component.EllipsizingTextView;

import java.util.ArrayList;

public class MoreActivity extends NavigationActivity {
	
	/**
	 * Typed as AbsListView so the layout can supply either a ListView or a GridView; setAdapter
	 * casts to whichever one it is.
	 */
	private AbsListView mListView;
	
    public class MoreItemAdapter extends ArrayAdapter<CustomItem> {
    	/**
    	 * Holds the holder of the row currently being bound; each getView call overwrites it.
    	 */
    	ViewHolder holder;
    	
    	private Context context;
    	public MoreItemAdapter(Context context, int textViewResourceId,
    	          ArrayList<CustomItem> items) {
    	        super(context, textViewResourceId, items);
    	        this.context = context;
    	}

    	@Override
    	public View getView(final int position, View convertView, ViewGroup parent) {
    		if(convertView == null){
    			LayoutInflater inflater = LayoutInflater.from(context);
    			convertView = inflater.inflate(R.layout.com_list_item, parent, false);
    			holder = new ViewHolder();
    			holder.iv = (ImageView) convertView.findViewById(R.id.icon);
    			holder.txt = (EllipsizingTextView) convertView.findViewById(R.id.item_text);	
    			// Clicks are dispatched by item id: 1 opens the systems list, 2 opens settings and
    			// 3 opens about.
    			convertView.setOnClickListener(new View.OnClickListener() {
    				
    				public void onClick(View v) {
    					int id = getItem(position).id;
    					switch (id) {
						case 1:
				    		startActivity(new Intent(context, SystemsActivity.class));
							break;
						case 2:
				    		startActivity(new Intent(context, SettingsActivity.class));
							break;
						case 3:
				    		startActivity(new Intent(context, AboutActivity.class));
							break;
						case 4:
							onIntercomClicked(v);
						default:
							break;
						}
    				}
    			});
    			// The holder is stored as the view's tag, so a recycled row skips the findViewById
    			// lookups.
    			convertView.setTag(holder);
    		} else {
    			holder = (ViewHolder) convertView.getTag();
    		}
    		
    		CustomItem item = getItem(position);
    		if(item!= null){
    			holder.iv.setImageResource(item.iconResId);
    			holder.txt.setText(item.text);
    		}
    		return convertView;
    	}
	}

    /**
     * Strings are read fresh on every call, so a rebuilt adapter picks up the current resources.
     */
    private MoreItemAdapter createItemAdapter() {
    	ArrayList<CustomItem> items = new ArrayList<CustomItem>();
    	items.add(new CustomItem(1, this.getString(R.string.com_systems), R.drawable.more_system));
    	items.add(new CustomItem(2, this.getString(R.string.com_preferences), R.drawable.more_settings));
    	items.add(new CustomItem(3, this.getString(R.string.home_about), R.drawable.more_about));
    	return new MoreItemAdapter(this, android.R.layout.simple_list_item_1, items);	
    }
    
    private void setAdapter(MoreItemAdapter adapter) {
		// Any AbsListView that is neither a ListView nor a GridView is left without an adapter.
		if( mListView instanceof ListView ){
			((ListView)mListView).setAdapter(adapter);
		}
		else if( mListView instanceof GridView ){
			((GridView)mListView).setAdapter(adapter);
		}    	
    }
    
    static class ViewHolder{
    	ImageView iv;
    	EllipsizingTextView txt;
    }
    
    /**
     * Immutable in use: its id selects the click target and its text and icon fill the row.
     */
    private class CustomItem{
    	public int id;
    	public String text;
    	public int iconResId;
    	
    	public CustomItem(int id, String text, int iconResId){
    		this.id = id;
    		this.text = text;
    		this.iconResId = iconResId;
    	}
    }
	
	@Override
	protected View getInnerContentView() {
		return _layoutInflater.inflate(R.layout.com_device_list_activity, null);
	}
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mListView = (AbsListView) findViewById(R.id.list_view);
        
		setAdapter(createItemAdapter());    	
    }
    
    @Override
    protected void updateRoomMoreControls() {
		// Replaces the whole adapter each time the base class calls this hook.
		setAdapter(createItemAdapter());		
	}
}
