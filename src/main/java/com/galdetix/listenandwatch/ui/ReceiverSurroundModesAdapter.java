/*
 * Supplies one button per surround sound mode of a Receiver to a grid, and turns a button tap into
 * activateSurroundSoundMode on that receiver. Count and items are read from the receiver on each
 * call rather than from the ArrayAdapter's own list, which stays empty. A Holder set as the tag of
 * both the row and its button carries the row's current position, so the single shared click
 * listener can tell which mode was tapped.
 */
package com.galdetix.listenandwatch.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.galdetix.director.device.Receiver;
import com.galdetix.director.device.Receiver.SurroundSoundMode;
import com.galdetix.listenandwatch.R;

public class ReceiverSurroundModesAdapter extends ArrayAdapter<SurroundSoundMode> 
{
    private final static String TAG = "ReceiverSurroundModesAdapter";

    public ReceiverSurroundModesAdapter(Context context, Receiver receiver) 
    {
        super(context, R.layout.surround_mode_grid_item);
        _context = context;
        _receiver = receiver;
        _layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() 
    {
        // With no receiver the grid shows zero items.
        int result = 0;
        if (_receiver != null)
            result = _receiver.getNumSurroundSoundModes();
        return result;
    }
    
    @Override
    public long getItemId(int position) 
    {
        return position;
    }
    
    @Override
    public SurroundSoundMode getItem(int position) 
    {
        SurroundSoundMode result = null;
        if (_receiver != null)
            result = _receiver.getSurroundSoundModeAt(position);
        return result;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        View view = convertView;
        Holder holder = null;
        
        // New rows get a Holder and the shared listener once; recycled rows reuse their Holder and
        // only have position and text rewritten below.
        if (view == null)
        {
            holder = new Holder();

            view = _layoutInflater.inflate(R.layout.surround_mode_grid_item, null);
            holder.name = (Button)view.findViewById(R.id.name);
            holder.name.setTag(holder);
            holder.name.setOnClickListener(_onClickListener);

            view.setTag(holder);
        }
        else
        {
            holder = (Holder)view.getTag();
        }

        SurroundSoundMode mode = getItem(position);
        
        // A null mode leaves the row as it was, keeping any earlier text and position.
        if (mode == null)
            return view;
        
        holder.position = position;
        holder.name.setText(mode.name);
        
        return view;
    }
    
    private final View.OnClickListener _onClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The button tag is the Holder from getView, whose position is rewritten each time the
            // row is rebound, so a recycled button now at row 4 activates mode 4.
            Holder holder = (Holder)v.getTag();             
            SurroundSoundMode mode = getItem(holder.position);
            _receiver.activateSurroundSoundMode(mode);
        }
    };
    
    private class Holder
    {
        Button name;
        public int position;
    }
    
    private final Context _context;
    private final LayoutInflater _layoutInflater;
    protected final Receiver _receiver;
}
