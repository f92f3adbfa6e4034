/*
 * Base for every request sent to the director. Subclasses supply the SOAP text through
 * getCommandString, while this class holds the flags the sender reads: reply expected, response
 * type, priority and authentication. It also holds an optional progress listener and a metadata
 * map that is created on first use. By default a command expects no reply, has no response type,
 * is not a priority and is not for authentication.
 */
package com.galdetix.director.command;

import com.galdetix.director.parser.ParserFactory;
import com.galdetix.director.parser.ResponseParser;
import com.galdetix.util.Ln;

import java.util.HashMap;

abstract public class Command {
	
	protected boolean _expectsResponse;
	protected int _responseType;
	private boolean _isPriority;
	protected boolean _isForAuthentication;
	protected NotificationListener _notificationListener;
	protected HashMap<String,Object> _metaData;
	
	public interface NotificationListener {
		public void onStart();
		public void onUpdate(String status);
		public void onComplete();
	}
	
	public Command() {
		_expectsResponse = false;
		_responseType = -1;
		_isPriority = false;
		_isForAuthentication = false;
	}

	public abstract String getCommandString(long seq);
	
	/**
	 * The map is created on the first call even when the pair is rejected; a null key or null
	 * value is logged and dropped rather than stored.
	 */
	public void addMetaData(String key, Object data) {
		if(_metaData == null) {
			_metaData = new HashMap<String, Object>();
		}
		
		if(key == null || data == null) {
			Ln.v("Unable to add null meta data info to a command.");
		} else {
			_metaData.put(key,data);
		}
	}
	
	public Object getMetaData(String key) {
		if(_metaData == null || key == null) {
			return null;
		}
		
		return _metaData.get(key);
	}
	
	public NotificationListener getNotificationListener() {
		return _notificationListener;
	}
	
	/**
	 * Default parser lookup needs both a reply to be expected and a response type of zero or more,
	 * so the constructor's -1 or a false flag yields null.
	 */
	public ResponseParser getParser() {
		if(_expectsResponse == false || _responseType < 0) {
			return null;
		}
		
		return ParserFactory.createParserForResponse(_responseType);
	}
	
	public int getResponseType() {
		return _responseType;
	}
	
	public boolean isForAuthentication() {
		return _isForAuthentication;
	}
	
	public boolean isPriority() {
		return _isPriority;
	}
	
	public boolean requiresResponse() {
		return _expectsResponse;
	}
	
	public void setExpectsResponse(boolean expectsResponse) {
		_expectsResponse = expectsResponse;
	}
	
	public void setIsForAuthentication(boolean flag) {
		_isForAuthentication = flag;
	}
	
	public void setNotificationListener(NotificationListener listener) {
		_notificationListener = listener;
	}
	
	public void setPriority(boolean isPriority) {
		_isPriority = isPriority;
	}
	
	public void setResponseType(int type) {
		_responseType = type;
	}
}
