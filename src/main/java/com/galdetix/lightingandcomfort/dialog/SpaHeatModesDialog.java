/*
 * Supplies the spa heater modes to the shared heat-mode dialog base, or null when no pool is set.
 */
package com.galdetix.lightingandcomfort.dialog;

import com.galdetix.director.data.HashIndex;
import com.galdetix.director.device.PoolControl;

public class SpaHeatModesDialog extends PoolHeatModesDialogBase
{

  @Override
  protected HashIndex<Integer, PoolControl.HeatMode> getHeatModes()
  {
    return mPool != null ? mPool.getSpaHeaters() : null;
  }

}
