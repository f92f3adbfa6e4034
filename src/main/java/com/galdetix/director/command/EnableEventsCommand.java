/*
 * Builds the asynchronous EnableEvents request that turns event delivery on or off;
 * requiresResponse always returns false, so the sender waits for no reply.
 */
package com.galdetix.director.command;

import outline.string.concat.helpers.StringConcat;

public class EnableEventsCommand extends Command {
	/**
	 * Kept as 1 or 0 because the number is written straight into the bool param; it starts at 1.
	 */
	private int _enableEvents;
	
	protected EnableEventsCommand() {
		super();
		_enableEvents = 1;
	}	

	@Override
	public String getCommandString(long seq) {
		return StringConcat.joinWithInt(StringConcat
			.newBuilderWithLong("<c4soap name=\"EnableEvents\" async=\"True\" seq=\"", seq, "\"><param name=\"enable\" type=\"bool\">"),
				_enableEvents, "</param></c4soap>");
	}

	public void setEnableEvents(boolean enableEvents) {
		_enableEvents = enableEvents ? 1 : 0;
	}

	@Override
	public boolean requiresResponse(){
		return false;
	}
}
