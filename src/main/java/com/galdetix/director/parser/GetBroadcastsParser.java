/*
 * Creates each broadcast from an injected provider at its start tag and stamps it with the
 * audio-only setting. Its fields are filled from child text, and it is added to the request's
 * collection at its end tag. setAudioOnly must be called before parsing, since the flag is copied
 * into each broadcast as it is created. At the end the collection's dirty and retrieving flags are
 * cleared. Without a collection in the request, broadcasts are read and then dropped.
 */
package com.galdetix.director.parser;

import com.galdetix.director.broadcast.DirectorBroadcast;
import com.galdetix.director.broadcast.DirectorBroadcastCollection;
import com.google.inject.Inject;
import com.google.inject.Provider;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads a broadcast list, &lt;broadcast&gt;&lt;id/&gt;&lt;name/&gt;&lt;location/&gt;&lt;image_id/&gt;&lt;/broadcast&gt;..., into the
 * request's "collection" and then marks the collection clean (which tells its listeners).
 */
public class GetBroadcastsParser extends ResponseParser
{
	/**
	 * Filled by Guice field injection, so the parser must itself be built by the injector or this
	 * field stays null.
	 */
	@Inject private Provider<DirectorBroadcast> _broadcastProvider;
	private DirectorBroadcast _currentBroadcast;
	private boolean _audioOnly;

	public void setAudioOnly(boolean audioOnly) {
		_audioOnly = audioOnly;
	}

	@Override
	public void didStartTag(String tag, XmlPullParser parser) {
		super.didStartTag(tag, parser);
		if (tag.equalsIgnoreCase("broadcast")) {
			_currentBroadcast = _broadcastProvider.get();
			_currentBroadcast.setAudioOnly(_audioOnly);
		}
		// Text is kept for every tag; only the field tags below use it.
		setParseCurrentTag(true);
	}

	@Override
	public void didEndTag(String tag, XmlPullParser parser) {
		if (_currentBroadcast != null) {
			if (tag.equalsIgnoreCase("id")) {
				_currentBroadcast.setId(getCurrentText());
			} else if (tag.equalsIgnoreCase("name")) {
				_currentBroadcast.setName(getCurrentText());
			} else if (tag.equalsIgnoreCase("location")) {
				_currentBroadcast.setLocation(getCurrentText());
			} else if (tag.equalsIgnoreCase("image_id")) {
				_currentBroadcast.setThumbnailImageId(getCurrentText());
			} else if (tag.equalsIgnoreCase("broadcast")) {
				// The collection is looked up at each broadcast end rather than once at the start.
				DirectorBroadcastCollection collection = (DirectorBroadcastCollection) _requestCommand.getMetaData("collection");
				if (collection != null) {
					collection.addBroadcast(_currentBroadcast);
				}
				_currentBroadcast = null;
			}
		}
		super.didEndTag(tag, parser);
	}

	@Override
	public void didEndParsing(XmlPullParser parser) {
		DirectorBroadcastCollection collection = (DirectorBroadcastCollection) _requestCommand.getMetaData("collection");
		if (collection != null) {
			collection.setBroadcastsDirty(false);
			collection.setIsRetrievingBroadcasts(false);
		}
		super.didEndParsing(parser);
	}
}
