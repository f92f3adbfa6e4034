/*
 * Holds a text control whose constructor argument becomes the base property name, printed as one
 * "TextField:" line.
 */
package com.galdetix.director.device.mediaservice;

public class SettingsControlText extends BaseSettingsControl
{
	public SettingsControlText(String display)
	{
		super(display);
	}

	@Override
	public String toString()
	{
		String temp = "";
		temp += "TextField: " + getPropertyName() + "\n";
		return temp;
	}
}
