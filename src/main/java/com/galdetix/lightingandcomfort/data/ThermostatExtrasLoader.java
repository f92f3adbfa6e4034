/*
 * Turns a thermostat's extras into titled sections for a recycler list, loaded in the background
 * through the shared loader base. A temperature-scale list object is built on every load. When the
 * thermostat can change scale, that object is added to the device extras if no object with its id
 * is there yet, and it is shown as the first section. After it, each visible, non-empty extras
 * section becomes a section of its visible, valid objects.
 */
package com.galdetix.lightingandcomfort.data;

import android.content.Context;
import android.text.TextUtils;

import com.galdetix.android.ui.recycler.object.RvSection;
import com.galdetix.director.data.DirectorExtras;
import com.galdetix.director.device.Thermostat;
import com.galdetix.lightingandcomfort.R;

import java.util.ArrayList;
import java.util.List;

public class ThermostatExtrasLoader extends SupportLoaderBase<List<RvSection<DirectorExtras.ExtraObject>>>
{

  private Thermostat mThermostat;

  public ThermostatExtrasLoader(Context context, Thermostat thermostat)
  {
    super(context);
    mThermostat = thermostat;
  }

  /**
   * Builds the scale choice: a translated label, the two scales as items, the current scale as the
   * selected value, and a callback that switches the thermostat's scale.
   */
  private DirectorExtras.ExtraObject createThermostatScaleObject()
  {
    DirectorExtras.ExtraObject obj = new DirectorExtras.ExtraObject();

    obj.type = Integer.toString(DirectorExtras.LIST);
    obj.id = "thermostatScale";
    obj.label = getContext().getResources().getString(R.string.lac_temperature_scale);
    // The resource text is handed to the thermostat's gettext, so the label shown and used as the
    // section title is that result.
    obj.label = mThermostat.gettext(obj.label);

    obj.addListItem(mThermostat.gettext("Celsius"), Thermostat.Scale.celsius.toString());
    obj.addListItem(mThermostat.gettext("Fahrenheit"), Thermostat.Scale.fahrenheit.toString());
    obj.setExtrasValue(mThermostat.isCelsius() ? Thermostat.Scale.celsius.toString() :
                                                 Thermostat.Scale.fahrenheit.toString());

    obj.callback = new DirectorExtras.ExtraCommandCallback() {
      @Override
      public void execute(Object arg) {
        // The chosen item value is lowercased before Scale.valueOf, so it must equal a constant
        // name in lower case; otherwise valueOf throws IllegalArgumentException.
        String scaleStr = ((String)arg).toLowerCase();
        mThermostat.changeTemperatureScale(Thermostat.Scale.valueOf(scaleStr));
      }
    };

    return obj;
  }

  @Override
  public List<RvSection<DirectorExtras.ExtraObject>> loadInBackground()
  {
    List<RvSection<DirectorExtras.ExtraObject>> sections = new ArrayList<RvSection<DirectorExtras.ExtraObject>>();

    RvSection<DirectorExtras.ExtraObject> groupSection;

    DirectorExtras.Extras extrasDevice = mThermostat.getExtras();

    DirectorExtras.ExtraObject thermostatScaleObject = createThermostatScaleObject();
    if (mThermostat.canChangeScale())
    {
      // The id lookup keeps repeated loads from adding a second scale object to the device extras.
      if (extrasDevice.getObjectWithId(thermostatScaleObject.id) == null)
        extrasDevice.addObjectToGroup(thermostatScaleObject);

      groupSection = new RvSection<DirectorExtras.ExtraObject>(thermostatScaleObject.label);
      groupSection.add(thermostatScaleObject);
      sections.add(groupSection);
    } else
    if (extrasDevice.getObjectWithId(thermostatScaleObject.id) == null)
      extrasDevice.removeObjectFromGroup(thermostatScaleObject);

    for (DirectorExtras.ExtraSection group : extrasDevice.sections)
    {
      if (!group.hidden && group.objects.size() != 0)
      {
        // A section with a null or empty label gets a single space as its title.
        groupSection = new RvSection<DirectorExtras.ExtraObject>(TextUtils.isEmpty(group.label) ? " " : group.label);
        for (DirectorExtras.ExtraObject obj : group.objects)
        {
          if (!obj.hidden && obj.isValidComponent)
            groupSection.add(obj);
        }
        // A section whose objects are all hidden or invalid is left out rather than shown empty.
        if (groupSection.size() > 0)
          sections.add(groupSection);
      }
    }

    return sections;
  }

  @Override
  protected void onReleaseData(List<RvSection<DirectorExtras.ExtraObject>> data)
  {
    //Nothing to release
  }

}
