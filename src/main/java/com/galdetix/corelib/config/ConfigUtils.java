package com.galdetix.corelib.config;

import android.content.SharedPreferences;

import com.galdetix.corelib.log.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigUtils
{
	/**
	 * An example of the config message
	 * 
	 * <pre>
	 * {
	 * &quot;component_type&quot;: &quot;COMPONENT_TYPE_1&quot;,
	 * &quot;component_id&quot;: &quot;COMPONENT_ID_1&quot;,
	 * &quot;properties&quot;: [
	 * 	{
	 * 		&quot;current_value&quot;: 0,
	 * 		&quot;property_data_type&quot;: &quot;integer&quot;,
	 * 		&quot;property_key&quot;: &quot;PROPERTY_KEY_1&quot;
	 * 	},
	 * 	...
	 * 	{
	 * 		&quot;current_value&quot;: &quot;PROPERTY_VALUE_N&quot;,
	 * 		&quot;property_data_type&quot;: &quot;string&quot;,
	 * 		&quot;property_key&quot;: &quot;PROPERTY_KEY_N&quot;
	 * 	}
	 * ]
	 * }
	 * </pre>
	 */
	public final static String JSON_COMPONENT_TYPE = "component_type";
	public final static String JSON_COMPONENT_ID = "component_id";
	public final static String JSON_PROPERTIES = "properties";
	public final static String JSON_PROPERTY_CURRENT_VALUE = "current_value";
	public final static String JSON_PROPERTY_DATA_TYPE = "property_data_type";
	public final static String JSON_PROPERTY_KEY = "property_key";

	public final static String JSON_COMPONENT_CONFIGS = "component_configs";

	public final static String JSON_DEVICE_SETTINGS = "device_settings";

	public final static String JSON_DATA_TYPE_INTEGER = "integer";
	public final static String JSON_DATA_TYPE_STRING = "string";
	public final static String JSON_DATA_TYPE_BOOLEAN = "boolean";
	public final static String JSON_DATA_TYPE_DOUBLE = "double";

	/**
	 * Create a JSONObject from values that are in the passed shared preferences.
	 * 
	 * @param sp
	 *            the shared preferences to retrieve the values from
	 * @param o
	 *            the JSONObject that contains the keys of interest and their default values to be used if the keys and their values are not found in the shared preferences
	 * @return A JSONObject in the same format as the passed in object with values updated with the values found in the provided shared preferences.
	 * @throws JSONException
	 */
	public static JSONObject configFromPrefs(SharedPreferences sp, JSONObject o) throws JSONException
	{
		// Updates o in place and returns the same object. Stored preference values win; the JSON
		// current_value is only the default when the key is absent.
		JSONArray properties = o.getJSONArray(JSON_PROPERTIES);

		for(int i = 0; i < properties.length(); ++i)
		{
			JSONObject prop = (JSONObject)properties.get(i);
			String propertyKey = prop.getString(JSON_PROPERTY_KEY);
			String dataType = prop.getString(JSON_PROPERTY_DATA_TYPE);
			// The value is read as text here, but it is used only for string properties; the other
			// branches read it again with the matching type.
			String currentValue = prop.getString(JSON_PROPERTY_CURRENT_VALUE);
			if(dataType.equals(JSON_DATA_TYPE_STRING))
			{
				currentValue = sp.getString(propertyKey, currentValue);
				prop.put(JSON_PROPERTY_CURRENT_VALUE, currentValue);
			}
			else if(dataType.equals(JSON_DATA_TYPE_INTEGER))
			{
				// If the preferences hold a different type under this key,
				// SharedPreferences.getInt throws ClassCastException.
				int curVal = sp.getInt(propertyKey, prop.getInt(JSON_PROPERTY_CURRENT_VALUE));
				prop.put(JSON_PROPERTY_CURRENT_VALUE, curVal);
			}
			else if(dataType.equals(JSON_DATA_TYPE_BOOLEAN))
			{
				boolean curVal = sp.getBoolean(propertyKey, prop.getBoolean(JSON_PROPERTY_CURRENT_VALUE));
				prop.put(JSON_PROPERTY_CURRENT_VALUE, curVal);
			}
			else
			{
				// Only string, integer and boolean are supported here, so a "double" property
				// built by newPropertyJson throws.
				throw new JSONException(String.format("Property data type: \"%s\" not supported", dataType));
			}
		}
		return o;
	}

	/**
	 * All properties go into one editor, and apply() runs only after the loop. Any exception
	 * therefore writes nothing. Keys not named in config are left as they are, and apply() writes
	 * asynchronously.
	 */
	public static void configToPrefs(JSONObject config, SharedPreferences sp) throws JSONException
	{
		Log.debugF("Setting config data into shared preferences %s:\n%s", sp, config.toString());

		SharedPreferences.Editor editor = sp.edit();

		JSONArray properties = config.getJSONArray(JSON_PROPERTIES);
		for(int i = 0; i < properties.length(); ++i)
		{
			JSONObject prop = (JSONObject)properties.get(i);
			String propertyKey = prop.getString(JSON_PROPERTY_KEY);
			String dataType = prop.getString(JSON_PROPERTY_DATA_TYPE);

			if(dataType.equals(JSON_DATA_TYPE_STRING))
			{
				String value = prop.getString(JSON_PROPERTY_CURRENT_VALUE);
				editor.putString(propertyKey, value);
			}
			else if(dataType.equals(JSON_DATA_TYPE_INTEGER))
			{
				int value = prop.getInt(JSON_PROPERTY_CURRENT_VALUE);
				editor.putInt(propertyKey, value);
			}
			else if(dataType.equals(JSON_DATA_TYPE_BOOLEAN))
			{
				boolean value = prop.getBoolean(JSON_PROPERTY_CURRENT_VALUE);
				editor.putBoolean(propertyKey, value);
			}
			else
			{
				throw new JSONException(String.format("Property data type: \"%s\" not supported", dataType));
			}
		}

		editor.apply();
	}

	/**
	 * Get the JSONObject from the JSONObject for the specified component. config could be just the component config or could contain the well known "component_configs" field that should contain configs for all components.
	 * 
	 * @return JSON representation of the component specified component or null if not found.
	 */
	public static JSONObject getConfig(JSONObject config, String type, String id) throws JSONException
	{
		// optJSONArray gives null when the field is missing or is not an array, and either case
		// falls through to the single-component check.
		JSONArray configs = config.optJSONArray(JSON_COMPONENT_CONFIGS);
		if(configs != null)
		{
			for(int i = 0; i < configs.length(); ++i)
			{
				JSONObject cfg = (JSONObject)configs.get(i);
				// The first matching entry wins. The id is compared with equals on the raw JSON
				// value, so it matches only when component_id is a JSON string.
				if(cfg.getString(JSON_COMPONENT_TYPE).equals(type) && cfg.get(JSON_COMPONENT_ID).equals(id))
				{
					return cfg;
				}
			}
		}
		else
		// assume the config is just for a single component
		{
			if(type.equals(config.optString(JSON_COMPONENT_TYPE)) && id.equals(config.optString(JSON_COMPONENT_ID)))
			{
				return config;
			}
		}
		return null;
	}

	public static JSONObject getProperty(JSONObject config, String propertyKey) throws JSONException
	{
		JSONArray properties = config.getJSONArray(JSON_PROPERTIES);
		for(int i = 0; i < properties.length(); ++i)
		{
			JSONObject prop = (JSONObject)properties.get(i);
			// The first property with this key is returned; null means no property has it.
			if(prop.getString(JSON_PROPERTY_KEY).equals(propertyKey))
			{
				return prop;
			}
		}
		return null;
	}

	/** Returns a new JSON object for a property */
	public static JSONObject newPropertyJson(String key, Object val)
	{
		JSONObject json = new JSONObject();

		try
		{
			json.put(JSON_PROPERTY_CURRENT_VALUE, val);
			json.put(JSON_PROPERTY_KEY, key);
			if(val instanceof Integer)
			{
				json.put(JSON_PROPERTY_DATA_TYPE, JSON_DATA_TYPE_INTEGER);
			}
			else if(val instanceof Double)
			{
				json.put(JSON_PROPERTY_DATA_TYPE, JSON_DATA_TYPE_DOUBLE);
			}
			else if(val instanceof Boolean)
			{
				json.put(JSON_PROPERTY_DATA_TYPE, JSON_DATA_TYPE_BOOLEAN);
			}
			else
			{
				json.put(JSON_PROPERTY_DATA_TYPE, JSON_DATA_TYPE_STRING);
			}
		}
		catch(JSONException e)
		{
			// put rejects a NaN or infinite Double; that is the only way to reach this branch.
			throw new IllegalArgumentException(e);
		}

		return json;
	}

	/** Returns a new JSON object for a UI component */
	public static JSONObject newUiComponentJson(String componentType, String componentId) throws JSONException
	{
		JSONObject json = new JSONObject();
		json.put(JSON_COMPONENT_TYPE, componentType);
		json.put(JSON_COMPONENT_ID, componentId);
		// An empty properties array lets getProperty and configToPrefs run on a new component
		// without a null check.
		json.put(JSON_PROPERTIES, new JSONArray());
		return json;
	}

	/** Given a key string and value string, convert it to a JSON property. */
	public static JSONObject propertyToJson(String propertyKey, String propertyValue)
	{
		if(propertyKey.isEmpty())
		{
			throw new IllegalArgumentException("Empty arg 'propertyKey'");
		}

		Object val = null;
		try
		{
			// The order matters because an integer parse overrides the double parse. So "5" gives
			// Integer 5, "5.0" gives Double 5.0 and "1e3" gives Double 1000.0. A value of "NaN"
			// parses as a double and then fails in newPropertyJson.
			val = Double.parseDouble(propertyValue);
		}
		catch(NumberFormatException e)
		{
			// propertyValue is not a number, leave as null.
		}
		try
		{
			val = Integer.parseInt(propertyValue);
		}
		catch(NumberFormatException e)
		{
			// propertyValue is not an integer, keep the previous value.
		}

		if(val == null)
		{
			// Booleans are only tried for non-numeric text and ignore case, so "TRUE" gives true.
			if(propertyValue.equalsIgnoreCase("true"))
			{
				val = true;
			}
			else if(propertyValue.equalsIgnoreCase("false"))
			{
				val = false;
			}
		}

		// Default to String.
		if(val == null)
		{
			// Anything not numeric or boolean, such as "abc", is kept as a string property.
			val = propertyValue;
		}

		return newPropertyJson(propertyKey, val);
	}
}
