/*
 * Adapter that lists wakeup scenes by name. Each row inflates the given layout, fills the given
 * TextView with the scene name, and caches that TextView in the row's tag for reuse. Scene ids are
 * strings: getItemId parses them as numbers and getPositionOfId searches them linearly.
 */
package com.galdetix.lightingandcomfort.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galdetix.director.device.WakeupControls;

import java.util.List;

public class WakeupAdapter extends ArrayAdapter<WakeupControls.WakeupScene>
{
    private final Context  _context;
    private final LayoutInflater   _layoutInflater;
    private final int _listItemLayout;
    private final int _textViewResourceId;
    private final List<WakeupControls.WakeupScene> _scenes;

    public WakeupAdapter(Context context, int resource, int textViewResourceId, List<WakeupControls.WakeupScene> objects) {
        super(context, resource, textViewResourceId, objects);
        _context = context;
        _layoutInflater = LayoutInflater.from(context);
        _listItemLayout = resource;
        _textViewResourceId = textViewResourceId;
        _scenes = objects;
    }

    @Override
    public int getCount() {
        // Reads the same list that was handed to ArrayAdapter in the constructor.
        return _scenes.size();
    }

    @Override
    public long getItemId(int position) {
        // Scene ids must be decimal strings within long range, or Long.parseLong throws
        // NumberFormatException.
        return Long.parseLong(_scenes.get(position).id);
    }
    
    public int getPositionOfId(String id)
    {
    	int toReturn = -1;
    	
    	// Returns the first matching index, or -1 when no scene has the id; a null argument also
    	// yields -1, since String.equals(null) is false.
    	for(int i=0;i<_scenes.size();i++)
    	{
    		if(_scenes.get(i).id.equals(id))
    		{
    			toReturn = i;
    			break;
    		}
    	}
    	
    	return toReturn;
    }
    
    private TextView sceneName;

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        View toReturn = view;       
        if (toReturn == null) {
            // Inflating with a null parent means the row root's layout parameters from XML are not
            // applied.
            toReturn = _layoutInflater.inflate(_listItemLayout, null);
            sceneName = (TextView) toReturn.findViewById(_textViewResourceId);
            // The TextView is stored as the tag so that recycled rows skip findViewById.
            toReturn.setTag(sceneName);
        }
        else
        {
        	sceneName = (TextView) toReturn.getTag();
        }
        
        sceneName.setText(_scenes.get(position).name);

        return toReturn;
    }
}
