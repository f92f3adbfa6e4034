/*
 * Lets the user choose which of a zone's rooms are active. The list shows the zone's active rooms,
 * then its potential rooms, under an "all rooms" header row at list position 0. Because of that
 * header, adapter index i is list position i + 1 throughout. Active rooms start checked, and
 * tapping the header sets every room row to the header's state. OK splits the rooms into checked
 * and unchecked id lists, passes them to joinRooms and removeRooms, then dismisses the dialog.
 */
package com.galdetix.listenandwatch.ui.zones.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.android.ui.dialog.C4ThemedDialogFragment;
import com.galdetix.director.audio.Zone;
import com.galdetix.director.audio.ZoneManager;
import com.galdetix.director.data.Room;
import com.galdetix.listenandwatch.R;
import com.google.inject.Inject;

import java.util.Vector;

public class AddRoomsDialogFragment extends C4ThemedDialogFragment
{
  private static final String TAG = "AddRoomsDialogFragment";
  private Zone mZone;
  private ZoneManager mZoneManager;

  /**
   * The zone manager and zone are set straight into fields, so instances must come from this
   * factory before initializeBuilder reads them.
   */
  public static AddRoomsDialogFragment newInstance(ZoneManager zoneManager, Zone zone)
  {
    AddRoomsDialogFragment instance = new AddRoomsDialogFragment();
    instance.mZoneManager = zoneManager;
    instance.mZone = zone;
    return instance;
  }

  protected void initializeBuilder()
  {

    LayoutInflater inflater = LayoutInflater.from(getActivity());

    final ZoneRoomsAdapter adapter = new ZoneRoomsAdapter(getActivity(), this.mZone);

    // The header reuses the same multichoice row layout as the rooms, so it shows a checkbox and
    // can be checked like a room.
    View customTitle = inflater.inflate(android.R.layout.select_dialog_multichoice, null);
    TextView title = (TextView)customTitle.findViewById(android.R.id.text1);
    title.setText(R.string.law_zones_all_rooms);

    View customContent = inflater.inflate(R.layout.multiselect_list_dialog, null);
    final ListView listView = (ListView)customContent.findViewById(R.id.list);
    listView.addHeaderView(customTitle, getString(R.string.com_all_rooms), true);
    listView.setAdapter(adapter);
    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

    // Active rooms occupy adapter indexes 0 to numActiveRooms - 1, and each check is shifted by
    // one for the header. Example: the first active room is adapter index 0 and is checked at list
    // position 1.
    for (int i = 0; i < this.mZone.numActiveRooms(); i++) {
      listView.setItemChecked(adapter.getPosition(this.mZone.roomAt(i)) + 1, true);
    }
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        // Only the header click needs code; room rows toggle through the list's multiple-choice
        // mode. After the tap, the header's checked state is copied to every room row.
        if (position == 0)
        {
          boolean isChecked = listView.isItemChecked(position);
          for (int i = 0; i < adapter.getCount(); i++) {
            listView.setItemChecked(i + 1, isChecked);
          }
        }
      }
    });
    this.builder = new C4Dialog.C4DialogBuilder(getActivity(), customContent);
    this.builder.setTitle(R.string.law_zones_select_rooms).setCancellable(true).setPositiveTitle(R.string.com_ok).setPositiveListener(new C4Dialog.C4DialogListener()
    {
      public void onClick(Dialog dialog, View v)
      {
        // Checked positions are keyed by list position, hence get(i + 1). Example: with three
        // rooms and positions 1 and 3 checked, rooms 0 and 2 go to joinRooms and room 1 goes to
        // removeRooms.
        SparseBooleanArray booleanArray = listView.getCheckedItemPositions();
        Vector<Integer> activeRooms = new Vector();
        Vector<Integer> potentialRooms = new Vector();
        for (int i = 0; i < adapter.getCount(); i++)
        {
          Room room = (Room)adapter.getItem(i);
          if (booleanArray.get(i + 1)) {
            activeRooms.add(Integer.valueOf(room.getId()));
          } else {
            potentialRooms.add(Integer.valueOf(room.getId()));
          }
        }
        // Every room lands in exactly one of the two lists, so the zone manager receives the
        // complete selection.
        AddRoomsDialogFragment.this.mZoneManager.joinRooms(activeRooms, AddRoomsDialogFragment.this.mZone);
        AddRoomsDialogFragment.this.mZoneManager.removeRooms(potentialRooms, AddRoomsDialogFragment.this.mZone);
        AddRoomsDialogFragment.this.dismiss();
      }
    }).setNegativeTitle(R.string.com_cancel);
  }

  private class ZoneRoomsAdapter extends ArrayAdapter<Room>
  {
    private class Holder
    {
      public TextView title;

      private Holder() {}
    }

    @Inject
    private ZoneRoomsAdapter(Context context, Zone zone)
    {
      // Loads active rooms first and potential rooms after; the initial checks above rely on this
      // order.
      super(context, android.R.layout.select_dialog_multichoice);
      for (int i = 0; i < zone.numActiveRooms(); i++) {
        add(zone.roomAt(i));
      }
      for (int i = 0; i < zone.numPotentialRooms(); i++) {
        add(zone.potentialRoomAt(i));
      }
    }

    /**
     * Uses the view-holder pattern: a new row stores its Holder in the view tag, and a recycled
     * row reads it back, so the title view is looked up once per row view.
     */
    public View getView(int position, View convertView, ViewGroup parent)
    {
      Holder holder;
      if (convertView == null)
      {
        convertView = LayoutInflater.from(AddRoomsDialogFragment.this.getActivity()).inflate(android.R.layout.select_dialog_multichoice, null);

        holder = new Holder();
        holder.title = ((TextView)convertView.findViewById(android.R.id.text1));

        convertView.setTag(holder);
      }
      else
      {
        holder = (Holder)convertView.getTag();
      }
      Room room = (Room)getItem(position);
      holder.title.setText(room.getName());
      return convertView;
    }
  }
}
