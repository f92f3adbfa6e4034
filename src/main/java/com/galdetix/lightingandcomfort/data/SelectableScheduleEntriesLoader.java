/*
 * Builds, in the background, the indexes of one weekday's schedule slots that are not enabled,
 * each as a decimal string, so they can be offered for selection.
 */
package com.galdetix.lightingandcomfort.data;

import com.galdetix.director.device.Thermostat;
import com.galdetix.lightingandcomfort.activity.ThermostatActivity;

import java.util.ArrayList;
import java.util.List;

public class SelectableScheduleEntriesLoader extends LoaderBase<List<String>>
{
  private Thermostat  mThermostat;
  private int         mDayOfWeek;

  public SelectableScheduleEntriesLoader(ThermostatActivity context, int dayOfWeek) {
    super(context);

    // The thermostat is fetched from the activity once, at construction, and each load reads this
    // one.
    this.mThermostat = context.getThermostat();
    this.mDayOfWeek = dayOfWeek;
  }

  @Override
  public List<String> loadInBackground() {
    List<String> selectableEntries = new ArrayList<String>();

    for (int i = 0, count = mThermostat.getScheduleEntriesPerDay(); i < count; i++)
    {
      // Example: with 4 entries per day and entries 1 and 3 enabled, the result is ["0", "2"].
      if (!mThermostat.getScheduleEntry(mDayOfWeek, i).enabled)
        selectableEntries.add(Integer.toString(i));
    }

    return selectableEntries;
  }

  @Override
  protected void onReleaseData(List<String> data) {

  }

}
