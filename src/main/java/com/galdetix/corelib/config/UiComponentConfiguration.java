package com.galdetix.corelib.config;

import org.json.JSONObject;

/**
 * The type and id given here are what getConfig matches against an incoming config.
 */
public interface UiComponentConfiguration
{
	/**
	 * Unique ID for this component.
	 * 
	 * @return String
	 */
	public String getComponentId();

	/**
	 * Unique type for this component.
	 * 
	 * @return String
	 */
	public String getComponentType();

	/**
	 * Get the default JSON config for this component
	 */
	public JSONObject newDefaultConfig();
	
}
