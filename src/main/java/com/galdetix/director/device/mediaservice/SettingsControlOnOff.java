/*
 * Holds an on/off switch bound to a property and prints it as one "OnOff:" line.
 */
package com.galdetix.director.device.mediaservice;

public class SettingsControlOnOff extends BaseSettingsControl
{

	public SettingsControlOnOff(String property)
	{
		super(property);
	}

	/**
	 * Returns the base class's mPropertyName field directly instead of calling the inherited
	 * getter.
	 */
	@Override
	public String getPropertyName()
	{
		return mPropertyName;
	}

	@Override
	public String toString()
	{
		String temp = "";
		temp += "OnOff: " + getPropertyName() + "\n";
		return temp;
	}
}
