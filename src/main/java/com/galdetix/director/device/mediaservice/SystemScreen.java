/*
 * Stands for a built-in screen known only by its id, such as the HOME or NOW_PLAYING constants. It
 * has no data command and never asks for a refresh.
 */
package com.galdetix.director.device.mediaservice;

public class SystemScreen implements IScreen
{
	public static final String HOME = "#home";
	public static final String NOW_PLAYING = "#nowplaying";

	private final String screenId;

	public SystemScreen(String screenId)
	{
		this.screenId = screenId;
	}

	@Override
	public String getId()
	{
		return screenId;
	}

	@Override
	public Command getDataCommand()
	{
		return null;
	}

	@Override
	public boolean getRequiresRefresh()
	{
		return false;
	}
}
