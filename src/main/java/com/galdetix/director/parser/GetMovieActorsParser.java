/*
 * Builds one DirectorMovieActor per actor element from an injected provider, using the element
 * text as both name and id, and adds it to the request's video library. didStartParsing must run
 * first to fetch that library from the metadata. There is no null check, so the request must carry
 * one.
 */
package com.galdetix.director.parser;

import com.galdetix.director.video.DirectorMovieActor;
import com.galdetix.director.video.DirectorVideoLibrary;
import com.google.inject.Inject;
import com.google.inject.Provider;

import org.xmlpull.v1.XmlPullParser;

/**
 * Builds actor entries, &lt;actor&gt;name&lt;/actor&gt;..., in the video library of the request; the
 * name is the actor's id, as for genres and directors.
 */
public class GetMovieActorsParser extends ResponseParser
{
	@Inject private Provider<DirectorMovieActor>	_actorProvider;
	private DirectorVideoLibrary					_videoLibrary;

	@Override
	public void didStartParsing(XmlPullParser xpp)
	{
		super.didStartParsing(xpp);
		_videoLibrary = (DirectorVideoLibrary)_requestCommand.getMetaData("video-library");
	}

	@Override
	public void didStartTag(String tagName, XmlPullParser xpp)
	{
		super.didStartTag(tagName, xpp);
		// Text is kept only inside actor tags, whose text is the whole actor.
		this.setParseCurrentTag(tagName.equalsIgnoreCase("actor"));
	}

	@Override
	public void didEndTag(String tagName, XmlPullParser xpp)
	{
		if (tagName.equalsIgnoreCase("actor"))
		{
			DirectorMovieActor actor = _actorProvider.get();
			actor.setName(this.getCurrentText());
			// The id is copied from the name, so the same actor text always gives the same id.
			actor.setId(actor.getName());
			_videoLibrary.addActor(actor);
		}
		super.didEndTag(tagName, xpp);
	}

	@Override
	public void didEndParsing(XmlPullParser xpp)
	{
		// The whole response has been read: the listeners waiting for the actors are told.
		_videoLibrary.setActorsDirty(false);
		_videoLibrary.setIsRetrievingActors(false);
		super.didEndParsing(xpp);
	}
}
