package com.galdetix.director.parser;

import com.galdetix.director.Control4Director;

import org.xmlpull.v1.XmlPullParser;

public class GetNetworkBindingsParser extends ResponseParser {

	/**
	 * Holds the address and uuid of one binding while its element is open.
	 */
	public class NetworkBinding {
		protected String _address;
		protected String _uuid;

		public NetworkBinding() {

		}
	}

	protected NetworkBinding	_currentBinding;
	/**
	 * Reset in didStartParsing so a master from a previous response is not reused.
	 */
	protected NetworkBinding	_masterBinding;

	public GetNetworkBindingsParser() {
		super();
	}

	@Override
	public void didEndParsing(XmlPullParser xpp) {
		Control4Director director = _director;
		if (_masterBinding != null && director != null) {
			director.setUUID(_masterBinding._uuid);
		}
		super.didEndParsing(xpp);
	}

	@Override
	public void didEndTag(String tag, XmlPullParser xpp) {
		if (tag.equalsIgnoreCase("networkbinding")) {
			if (_currentBinding != null && _currentBinding._address != null && _currentBinding._address.equals("127.0.0.1")) {
				_masterBinding = _currentBinding;
			}
			// Cleared so addr or uuid tags outside a binding element are ignored.
			_currentBinding = null;
		} else if (tag.equalsIgnoreCase("addr")) {
			if (_currentBinding != null && _currentTextBuilder != null) {
				_currentBinding._address = _currentTextBuilder.toString();
			}
		} 
		
		else if (tag.equalsIgnoreCase("uuid")) {
			if (_currentBinding != null && _currentTextBuilder != null) {
				_currentBinding._uuid = _currentTextBuilder.toString();
			}
		}
		super.didEndTag(tag, xpp);
	}

	@Override
	public void didStartParsing(XmlPullParser xpp) {
		super.didStartParsing(xpp);
		_masterBinding = null;
		_currentBinding = null;
	}

	@Override
	public void didStartTag(String tag, XmlPullParser xpp) {
		super.didStartTag(tag, xpp);
		if (tag.equalsIgnoreCase("networkbinding")) {
			_currentBinding = new NetworkBinding();
		}
		setParseCurrentTag(true);
	}
}
