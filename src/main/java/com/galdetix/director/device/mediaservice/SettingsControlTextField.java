/*
 * Holds a text field bound to a property, with a flag marking password entry; toString prints
 * both.
 */
package com.galdetix.director.device.mediaservice;

public class SettingsControlTextField extends BaseSettingsControl
{

	private boolean mIsPassword;

	public SettingsControlTextField(String display, Boolean isPassword)
	{
		super(display);
		// Unboxes the Boolean, so passing null throws NullPointerException.
		mIsPassword = isPassword;
	}

	public boolean getIsPassword()
	{
		return mIsPassword;
	}

	@Override
	public String toString()
	{
		String temp = "";
		temp += "TextField: " + getPropertyName() + "\n";
		temp += "" + "\tisPassword: " + getIsPassword() + "\n";
		return temp;
	}
}
