/*
 * One flag drives both the request and the reply. _audioOnly selects the command and media type
 * that are sent, and getParser passes the same flag to the parser it creates so the parser knows
 * which kind of list it reads.
 */
package com.galdetix.director.command;

import com.galdetix.director.parser.GetBroadcastsParser;
import com.galdetix.director.parser.ParserFactory;
import com.galdetix.director.parser.ResponseParser;

/**
 * Lists a room's radio stations (GET_AUDIO_MEDIA, type BROADCAST_AUDIO) or TV channels
 * (GET_VIDEO_MEDIA, type BROADCAST_VIDEO), category broadcast; the reply goes to
 * GetBroadcastsParser.
 */
public class GetBroadcastsCommand extends RoomCommand {
	/**
	 * False by default, so an unconfigured command asks for TV channels; the broadcast collections
	 * always set it explicitly.
	 */
	private boolean _audioOnly;

	public GetBroadcastsCommand() {
		_expectsResponse = true;
	}

	@Override
	public String getCommandString(long seq) {
		return SendToDeviceCommand.mediaQuery(seq, _locationID, _audioOnly ? "GET_AUDIO_MEDIA" : "GET_VIDEO_MEDIA",
				_audioOnly ? "BROADCAST_AUDIO" : "BROADCAST_VIDEO", "broadcast", "");
	}

	@Override
	public ResponseParser getParser() {
		GetBroadcastsParser parser = ParserFactory.GetBroadcastsProvider.get();
		parser.setAudioOnly(_audioOnly);
		return parser;
	}

	public void setAudioOnly(boolean audioOnly) {
		_audioOnly = audioOnly;
	}
}
