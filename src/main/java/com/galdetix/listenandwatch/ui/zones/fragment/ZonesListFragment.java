/*
 * Shows the zones in a recycler list held in one section: each zone row is followed by its visible
 * active rooms and an add-room entry. It keeps maps from zone id and room id to row index, so
 * single rows can be refreshed. resetFragmentData takes the zone manager, requests zones, attaches
 * the fragment as key, zone-manager and room listener, and shows the current data. onZonesUpdated
 * rebuilds the list on the main thread, volume changes refresh one room row plus every zone row,
 * and busy, dirty or general room changes request the zones again. Listeners are detached on
 * pause.
 */
package com.galdetix.listenandwatch.ui.zones.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galdetix.android.ui.recycler.holder.FocusableViewHolder;
import com.galdetix.android.ui.recycler.object.RvSection;
import com.galdetix.android.ui.recycler.view.RvKeyWrapper;
import com.galdetix.android.ui.recycler.view.RvWidget;
import com.galdetix.android.ui.recycler.view.RvWidgetView;
import com.galdetix.commonui.navigator.Navigator;
import com.galdetix.director.Director;
import com.galdetix.director.audio.Zone;
import com.galdetix.director.audio.ZoneManager;
import com.galdetix.director.data.Project;
import com.galdetix.director.data.Room;
import com.galdetix.listenandwatch.R;
import com.galdetix.listenandwatch.ui.listener.OnKeyListener;
import com.galdetix.listenandwatch.ui.zones.activity.ZonesListActivity;
import com.galdetix.listenandwatch.ui.zones.recycler.AddRoomItemViewHolder;
import com.galdetix.listenandwatch.ui.zones.recycler.ZonesViewBinding;
import com.galdetix.service.PreferenceService;
import com.galdetix.util.RoomKeyCommand;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import roboguice.fragment.RoboFragment;

public class ZonesListFragment extends RoboFragment
  implements ZoneManager.OnZoneManagerUpdateListener, Room.OnRoomUpdateListener, OnKeyListener
{
  public static final String TAG = "ZonesListFragment";
  @Inject
  private Director mDirector;
  private RvKeyWrapper mKeyWrapper;
  @Inject
  private Navigator mNavigator;
  @Inject
  private PreferenceService mPreferences;
  /**
   * Maps a room id to its row index, rebuilt by updateData. Hidden rooms are not in the list or
   * the map.
   */
  private SparseIntArray mRoomMap;
  private RvWidget<Object, FocusableViewHolder> mRvWidget;
  private RvWidgetView mRvWidgetView;
  private ZoneManager mZoneManager;
  /**
   * Maps a zone id to the index of its zone row, rebuilt together with mRoomMap.
   */
  private SparseIntArray mZoneMap;

  /**
   * Casts the host to ZonesListActivity, so this fragment only works inside that activity. The
   * zone-manager listener is added only if mZoneManager is set, which resetFragmentData does
   * before calling this.
   */
  private void addListeners()
  {
    ((ZonesListActivity)getActivity()).addOnKeyListener(this);
    if (this.mZoneManager != null) {
      this.mZoneManager.addOnUpdateListener(this);
    }
    if (this.mDirector != null)
    {
      Project project = this.mDirector.getProject();
      if (project != null) {
        for (int loop = 0; loop < project.numRooms(); loop++)
        {
          Room room = project.roomAt(loop);
          if (room != null) {
            room.addOnUpdateListener(this);
          }
        }
      }
    }
  }

  private void getZones()
  {
    this.mZoneManager.getZones();
  }

  /**
   * Posts to the main looper so adapter notifications run on the UI thread, whichever thread the
   * room callback arrives on. For a room id not in mRoomMap, SparseIntArray.get returns 0, so row
   * 0 is notified.
   */
  private void refreshRoom(final Room room)
  {
    Handler mainThread = new Handler(Looper.getMainLooper());
    mainThread.post(new Runnable()
    {
      public void run()
      {
        ZonesListFragment.this.mRvWidget.notifyItemChanged(ZonesListFragment.this.mRoomMap.get(room.getId()));

        ZonesListFragment.this.refreshZones();
      }
    });
  }

  /**
   * Notifies each zone row in mZoneMap, leaving room and add-room rows untouched.
   */
  private void refreshZones()
  {
    Handler mainThread = new Handler(Looper.getMainLooper());
    mainThread.post(new Runnable()
    {
      public void run()
      {
        for (int i = 0; i < ZonesListFragment.this.mZoneMap.size(); i++) {
          ZonesListFragment.this.mRvWidget.notifyItemChanged(ZonesListFragment.this.mZoneMap.valueAt(i));
        }
      }
    });
  }

  private void removeListeners()
  {
    ((ZonesListActivity)getActivity()).removeOnKeyListener();
    if (this.mZoneManager != null) {
      this.mZoneManager.removeOnUpdateListener(this);
    }
    if (this.mDirector != null)
    {
      Project project = this.mDirector.getProject();
      if (project != null) {
        for (int loop = 0; loop < project.numRooms(); loop++)
        {
          Room room = project.roomAt(loop);
          if (room != null) {
            room.removeOnUpdateListener(this);
          }
        }
      }
    }
  }

  /**
   * Rebuilds the list from the zone manager's current state, clearing both maps first so they
   * match the new rows. Each map entry is the index reported by getLastIndex just after the item
   * is added. Example: zone 10 with active rooms 4 (visible) and 6 (hidden) yields zone 10, room
   * 4, then its add-room entry; room 6 is left out of both the list and mRoomMap. Null zones and
   * null rooms are skipped.
   */
  private List<RvSection<Object>> updateData()
  {
    this.mZoneMap.clear();
    this.mRoomMap.clear();
    List<RvSection<Object>> sections = new ArrayList();

    RvSection<Object> section = new RvSection();
    sections.add(section);

    for (int i = 0; i < this.mZoneManager.numZones(); i++)
    {
      Zone zone = this.mZoneManager.zoneAt(i);

      if (zone != null)
      {
        section.add(zone);
        int zoneId = zone.getId();
        int index = section.getLastIndex();
        this.mZoneMap.put(zoneId, index);

        if (zone.numActiveRooms() >= 1) {
          for (int j = 0; j < zone.numActiveRooms(); j++)
          {
            Room room = zone.roomAt(j);
            if ((room != null) && (!room.isHidden()))
            {
              section.add(room);
              int roomId = room.getId();
              int index2 = section.getLastIndex();
              this.mRoomMap.put(roomId, index2);
            }
          }
        }
        // Added after every zone, even one with no active rooms, so rooms can always be added.
        AddRoomItemViewHolder.AddRoomToZone add = new AddRoomItemViewHolder.AddRoomToZone(zone);
        section.add(add);
      }
    }
    return sections;
  }

  /**
   * Creates the maps and the list widget. onCreateView has already set mRvWidgetView, and
   * resetFragmentData, which runs from onResume, depends on these fields existing.
   */
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    this.mZoneMap = new SparseIntArray();
    this.mRoomMap = new SparseIntArray();
    ZonesViewBinding binding = new ZonesViewBinding(getActivity(), this.mPreferences, this.mDirector.getZoneManager());
    this.mRvWidget = new RvWidget(this.mRvWidgetView, binding);
    this.mRvWidget.showHeaders(false);
    this.mRvWidget.setNoResultsText(R.string.law_zones_no_active_zones);
    this.mRvWidget.showLoadingView(true);
    this.mKeyWrapper = new RvKeyWrapper(getActivity(), this.mRvWidget);
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.law_msp_recycler_fragment, container, false);
    this.mRvWidgetView = ((RvWidgetView)view.findViewById(R.id.rvwidget_view));
    return view;
  }

  /**
   * Forwards the command name and key action to the recycler key wrapper. The returned value tells
   * the activity whether the key was consumed.
   */
  public boolean onKeyCommand(RoomKeyCommand.Command cmd, int action)
  {
    return this.mKeyWrapper.onRoomKeyCommand(cmd.toString(), action);
  }

  public void onPause()
  {
    removeListeners();
    super.onPause();
  }

  public void onResume()
  {
    super.onResume();
    resetFragmentData();
  }

  /**
   * Busy, dirty and general room changes re-request all zones rather than patching a single row.
   */
  public void onRoomBusyChanged(Room room)
  {
    getZones();
  }

  public void onRoomCameraChanged(Room room) {}

  public void onRoomChanged(Room room)
  {
    getZones();
  }

  public void onRoomComfortChanged(Room room) {}

  /**
   * Volume changes refresh only the affected room row and the zone rows; the list is not rebuilt.
   */
  public void onRoomCurrentVolumeChanged(Room room)
  {
    refreshRoom(room);
  }

  public void onRoomIsDirtyChanged(Room room)
  {
    getZones();
  }

  public void onRoomLightsChanged(Room room) {}

  public void onRoomListenChanged(Room room) {}

  public void onRoomMediaInfoChanged(Room room, int listening)
  {
  }

  public void onRoomMoreChanged(Room room) {}

  public void onRoomSecurityChanged(Room room) {}

  public void onRoomShowCurrentDeviceControls(Room room) {}

  public void onRoomVolumeInfoChanged(Room room)
  {
    refreshRoom(room);
  }

  public void onRoomWatchChanged(Room room) {}

  /**
   * Rebuilds the whole list on the main thread and hides the loading view once the new data is
   * set.
   */
  public void onZonesUpdated(ZoneManager zoneManager)
  {
    Handler mainThread = new Handler(Looper.getMainLooper());
    mainThread.post(new Runnable()
    {
      public void run()
      {
        ZonesListFragment.this.mRvWidget.setData(ZonesListFragment.this.updateData());
        ZonesListFragment.this.mRvWidget.showLoadingView(false);
      }
    });
  }

  /**
   * mZoneManager must be assigned before getZones and addListeners, which both use it. The list is
   * filled at once from whatever zones the manager already holds, and the loading view is hidden
   * right after.
   */
  public void resetFragmentData()
  {
    this.mRvWidget.showLoadingView(true);
    this.mZoneManager = this.mDirector.getZoneManager();
    getZones();
    addListeners();
    this.mRvWidget.setData(updateData());
    this.mRvWidget.showLoadingView(false);
  }
}
