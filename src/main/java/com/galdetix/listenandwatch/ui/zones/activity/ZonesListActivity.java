/*
 * Hosts the zones list screen. On create it wires the power button to turn every zone off, selects
 * the room passed as an optional extra, removes the toolbar's zones button and installs a
 * ZonesListFragment. Between resume and pause it registers the project's rooms for change events,
 * and on pause it unregisters every room except the navigator's current one. Hardware key presses
 * are translated into room commands and offered first to one listener, which the fragment attaches
 * through addOnKeyListener; keys it does not consume go to the default handling.
 */
package com.galdetix.listenandwatch.ui.zones.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galdetix.commonui.activity.NavigationActivity;
import com.galdetix.commonui.util.KeyboardMap;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.data.Project;
import com.galdetix.director.data.Room;
import com.galdetix.listenandwatch.R;
import com.galdetix.listenandwatch.ui.listener.OnKeyListener;
import com.galdetix.listenandwatch.ui.zones.fragment.ZonesListFragment;
import com.galdetix.service.PreferenceService;
import com.galdetix.util.RoomKeyCommand;
import com.google.inject.Inject;

import javax.annotation.Nullable;

import roboguice.inject.InjectExtra;

public class ZonesListActivity extends NavigationActivity
{
  public static final String ROOM_ID_EXTRA = "com.galdetix.ui.zones.ZonesListActivity.RoomId";
  public static final String TAG = "ZonesListActivity";

  /**
   * Null when the extra is absent, in which case the current room is left unchanged.
   */
  @Nullable
  @InjectExtra(optional = true, value = ROOM_ID_EXTRA)
  private Integer _roomId;
  ZonesListFragment fragment;
  /**
   * Holds at most one listener: a second addOnKeyListener call replaces the first, and
   * removeOnKeyListener clears it no matter who set it.
   */
  private OnKeyListener mOnKeyListener;
  ImageView mPowerButton;
  @Inject
  private PreferenceService mPreferences;
  private final View.OnClickListener mPowerClickListener = new View.OnClickListener()
  {
    public void onClick(View v)
    {
      ZonesListActivity.this._director.getZoneManager().turnAllZonesOff();
    }
  };

  /**
   * For each non-null room, asks for updated audio info and registers for change events only if
   * not already registered. This keeps repeated calls from onResume and onDirectorConnected from
   * registering a room twice. It does nothing when there is no project or no rooms.
   */
  private void registerRoomEvents()
  {
    Project project = this._director.getProject();
    if (project != null)
    {
      int numRooms = project.numRooms();
      if (numRooms > 0)
      {
        for (int i = 0; i < numRooms; i++)
        {
          Room room = project.roomAt(i);
          if (room != null)
          {
            room.getUpdatedAudioInfo();
            if (!room.isRegisteredForOnChangedEvents()) {
              room.registerForOnChangedEvents();
            }
          }
        }
      }
    }
  }

  /**
   * Keeps the navigator's current room registered. Example: rooms 3, 5 and 7 with current room 5
   * unregister 3 and 7. If there is no current room, no room is unregistered.
   */
  private void unregisterRoomEvents()
  {
    Project project = this._director.getProject();
    if (project != null)
    {
      int numRooms = project.numRooms();
      if (numRooms > 0)
      {
        for (int i = 0; i < numRooms; i++)
        {
          Room room = project.roomAt(i);
          if ((room != null) && (this._navigator.getCurrentRoom() != null) && (room.getId() != this._navigator.getCurrentRoom().getId())) {
            room.unRegisterForOnChangedEvents();
          }
        }
      }
    }
  }

  public void addOnKeyListener(OnKeyListener listener)
  {
    this.mOnKeyListener = listener;
  }

  protected View getInnerContentView()
  {
    return this._layoutInflater.inflate(R.layout.law_zones_list_activity, null);
  }

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    mPowerButton = ((ImageView)findViewById(R.id.power));
    mPowerButton.setOnClickListener(this.mPowerClickListener);
    if (UiUtils.isOnScreen()) {
      mPowerButton.requestFocus();
    }
    // An id that matches no room in the current project leaves the current room unchanged.
    if (this._roomId != null)
    {
      Project project = this._navigator.getCurrentProject();
      if (project != null)
      {
        Room r = project.roomWithID(this._roomId);
        if (r != null) {
          setCurrentRoom(r);
        }
      }
    }
    // Falls back to onGoHome when no room could be chosen, but setup still continues and the
    // fragment is still added below.
    if (this._navigator.getCurrentRoom() == null) {
      onGoHome();
    }
    ((ViewGroup)findViewById(R.id.zones_toolbar)).removeView(this._navZones);
    this._navZones = null;
    // Replacing under TAG means a recreated activity swaps in a fresh fragment rather than
    // stacking a second one into R.id.zones_list.
    FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
    this.fragment = new ZonesListFragment();
    tx.replace(R.id.zones_list, this.fragment, TAG);
    tx.commit();
  }

  /**
   * Runs room registration again once the director is available, then rebuilds the fragment's
   * list. The null check covers a connection that arrives before onCreate has created the
   * fragment.
   */
  protected void onDirectorConnected()
  {
    super.onDirectorConnected();

    registerRoomEvents();
    if (this.fragment != null) {
      this.fragment.resetFragmentData();
    }
  }

  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    RoomKeyCommand.Command cmd = KeyboardMap.translateKeyToRoomCommand(keyCode);
    // The key is consumed only if it maps to a command and the attached listener reports that it
    // handled it; otherwise it goes to the superclass.
    if ((cmd != null) && (this.mOnKeyListener != null) && (this.mOnKeyListener.onKeyCommand(cmd, event.getAction()))) {
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  public boolean onKeyUp(int keyCode, KeyEvent event)
  {
    // Back is handled on key up and always consumed, so it never reaches command translation.
    if (keyCode == KeyEvent.KEYCODE_BACK)
    {
      onBackPressed();
      return true;
    }
    RoomKeyCommand.Command cmd = KeyboardMap.translateKeyToRoomCommand(keyCode);
    if ((cmd != null) && (this.mOnKeyListener != null) && (this.mOnKeyListener.onKeyCommand(cmd, event.getAction()))) {
      return true;
    }
    return super.onKeyUp(keyCode, event);
  }

  public void onPause()
  {
    unregisterRoomEvents();
    super.onPause();
  }

  public void onResume()
  {
    super.onResume();
    registerRoomEvents();
  }

  public void removeOnKeyListener()
  {
    this.mOnKeyListener = null;
  }

  protected boolean shouldRemoveContentInset()
  {
    return true;
  }
}
