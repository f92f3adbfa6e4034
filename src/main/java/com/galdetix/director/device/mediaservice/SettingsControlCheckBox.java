/*
 * Holds a check box control bound to a property name and prints it as one "CheckBox:" line.
 */
package com.galdetix.director.device.mediaservice;

public class SettingsControlCheckBox extends BaseSettingsControl
{

	public SettingsControlCheckBox(String propertyName)
	{
		super(propertyName);
	}

	@Override
	public String toString()
	{
		String temp = "";
		temp += "CheckBox: " + getPropertyName() + "\n";
		return temp;
	}
}
