package com.galdetix.director.parser;

import com.galdetix.director.Director;
import com.galdetix.director.data.DirectorProject;
import com.galdetix.director.device.RemoteAccessAgent;
import com.google.inject.Inject;
import com.google.inject.Provider;

import org.xmlpull.v1.XmlPullParser;

public class RemoteAccessAgentResponseParser extends ResponseParser
{
	@Inject
	private Provider<Director> _directorProvider;

	/**
	 * Set in didStartParsing and read in didEndParsing to report this parse's result code.
	 */
	private RemoteAccessAgent _agent = null;
	private RemoteAccessAgent.RemoteAccessAgentListener _watcher = null;

	/**
	 * Called when an XML file parse begins.
	 */
	@Override
	public void didStartParsing(XmlPullParser parser)
	{
		super.didStartParsing(parser);

		// The agent is fetched again at each parse start, so it follows whichever director and
		// project are current then.
		Director director = _directorProvider.get();
		if (director != null)
		{
			DirectorProject project = director.getProject();
			if (project != null)
				_agent = project.getRemoteAccessAgent();
		}
	}

	/**
	 * Called when an XML file parse ends.
	 */
	@Override
	public void didEndParsing(XmlPullParser parser)
	{
		super.didEndParsing(parser);

		// No agent is available when there was no director or project at parse start
		if (_agent != null)
			_agent.setCommandResult(getResultCode());
	}

	public void setListener(RemoteAccessAgent.RemoteAccessAgentListener listener)
	{
		_watcher = listener;
	}
}
