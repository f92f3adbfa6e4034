package com.galdetix.lightingandcomfort.dialog;

import com.galdetix.director.device.PoolControl;

import java.util.ArrayList;

public class SpaPumpModesDialog extends PoolPumpModesDialogBase
{

  @Override
  public ArrayList<String> getModes()
  {
    PoolControl pool = getPool();
    if (pool != null)
    {
      ArrayList<String> modes = pool.getSpaPumpModes() != null ? new ArrayList<String>(pool.getSpaPumpModes()) : null;
      // Each mode name is replaced by the pool's gettext result in this copy before the list is
      // returned; the pool keeps the names.
      for (Integer i = 0; modes != null && i < modes.size(); i++)
      {
        String str = modes.get(i);
        str = pool.gettext(str);
        modes.set(i, str);
      }
      return modes;
    }
    return null;
  }

  @Override
  public int getSelectedMode()
  {
    // -1 means nothing is selected: there is no pool, no spa mode list, or the current mode is not
    // in the list.
    int selected = -1;
    PoolControl pool = getPool();
    if (pool != null && pool.getSpaPumpModes() != null)
    {
      String currentMode = pool.getSpaPumpMode();
      selected = pool.getSpaPumpModes().indexOf(currentMode);
    }
    return selected;
  }

  @Override
  public void setMode(String mode)
  {
    PoolControl pool = getPool();
    if (pool != null)
    {
      // The list shows labels; the pool is sent the name at the picked label's place.
      int index = getModes().indexOf(mode);
      pool.setSpaPumpMode(index >= 0 ? pool.getSpaPumpModes().get(index) : mode);
      // The dialog is dismissed only when a pool exists to receive the mode.
      dismiss();
    }
  }

}
