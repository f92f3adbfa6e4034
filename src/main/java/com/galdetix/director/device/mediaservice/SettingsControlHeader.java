/*
 * Holds a section header's text and binds no property, so the base class gets null; toString
 * prints one "Header:" line.
 */
package com.galdetix.director.device.mediaservice;

public class SettingsControlHeader extends BaseSettingsControl
{
	private String mHeader;

	public String getHeader()
	{
		return mHeader;
	}

	public SettingsControlHeader(String header)
	{
		super(null);
		mHeader = header;
	}

	@Override
	public String toString()
	{
		String temp = "";
		temp += "Header: " + getHeader() + "\n";
		return temp;
	}
}
