/*
 * Loads, off the main thread, the preset names a thermostat reports, for a loader consumer. With
 * the hide flag off every name is kept in the thermostat's order. With it on, names for which the
 * thermostat returns no preset object are dropped.
 */
package com.galdetix.lightingandcomfort.data;

import android.content.Context;

import com.galdetix.director.device.Thermostat;

import java.util.ArrayList;
import java.util.List;

public class PresetsLoader extends LoaderBase<List<String>>
{
  private Thermostat  mThermostat;
  private boolean     mHideUninstancedPresets;

  public PresetsLoader(Context context, Thermostat thermostat) {
    // The two-argument form keeps every preset name.
    this(context, thermostat, false);
  }

  public PresetsLoader(Context context, Thermostat thermostat, boolean hideUninstancedPresets) {
    super(context);
    this.mThermostat = thermostat;
    this.mHideUninstancedPresets = hideUninstancedPresets;
  }

  @Override
  public List<String> loadInBackground() {
    List<String> presets = new ArrayList<String>();

    ArrayList<String> presetNames = mThermostat.getPresetNames();
    for (int i = 0, cnt = presetNames.size(); i < cnt; i ++) {
      String presetName = presetNames.get(i);
      // Example: names [A, B] where getPreset(B) is null give [A, B] with the flag off and [A]
      // with it on.
      if (!mHideUninstancedPresets || mThermostat.getPreset(presetName) != null) {
        presets.add(presetName);
      }
    }

    return presets;
  }

  @Override
  protected void onReleaseData(List<String> data) {

  }

}
