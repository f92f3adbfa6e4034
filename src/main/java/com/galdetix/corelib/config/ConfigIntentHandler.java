/*
 * Applies configuration delivered by an intent to one component's SharedPreferences. The
 * constructor binds a handler to a preferences store and to the component type and id it answers
 * for. handleIntent checks the action, reads the JSON extra, and uses ConfigUtils.getConfig to
 * pick this component's entry, whether from a component_configs array or from a single-component
 * object. It passes that entry to save, which writes it through ConfigUtils.configToPrefs. Intents
 * with no extra or no matching entry are logged and dropped.
 */
package com.galdetix.corelib.config;

import android.content.Intent;
import android.content.SharedPreferences;

import com.galdetix.corelib.intent.C4Intent;
import com.galdetix.corelib.log.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigIntentHandler
{
	/**
	 * An example of the config message
	 * 
	 * <pre>
	 * {@code
	 * {
	 * 	"component_configs": [
	 * 		{
	 * 			"component_type": "COMPONENT_TYPE_1",
	 * 			"component_id": "COMPONENT_ID_1",
	 * 			"properties": [
	 * 				{ "current_value": 0,
	 * 				"property_data_type": "integer",
	 * 				"property_key": "PROPERTY_KEY_1"
	 * 				},
	 * 				...
	 * 				{ "current_value": "PROPERTY_VALUE_N",
	 * 					"property_data_type": "string",
	 * 					"property_key": "PROPERTY_KEY_N"
	 * 				}
	 * 			]
	 * 		},
	 * 		...
	 * 		{
	 * 			"component_type": "COMPONENT_TYPE_M",
	 * 			"component_id": "COMPONENT_ID_M",
	 * 			"properties": [
	 * 				{	"current_value": "PROPERTY_VALUE_1",
	 *					"property_data_type": "string",
	 *					"property_key": "PROPERTY_KEY_1"
	 * 				},
	 * 				...
	 * 				{ 	"current_value": 0,
	 *					"property_data_type": "integer",
	 *					"property_key": "PROPERTY_KEY_X"
	 * 				}
	 * 			]
	 * 		}
	 * 	]
	 * }
	 * }
	 * </pre>
	 */

	private SharedPreferences sharedPreferences;
	private final String componentType;
	private final String componentId;

	public ConfigIntentHandler(SharedPreferences sharedPreferences, String componentType, String componentId)
	{
		this.sharedPreferences = sharedPreferences;
		this.componentType = componentType;
		this.componentId = componentId;
	}

	public void handleIntent(Intent i)
	{
		Log.debugF("Received intent %s in %s.", i, ConfigIntentHandler.class.getName());
		// Only CMD_UICOMPONENT_UPDATE_CONFIG is acted on. Other actions are logged above and
		// otherwise ignored.
		if(i.getAction().equals(C4Intent.CMD_UICOMPONENT_UPDATE_CONFIG))
		{
			String jsonString = i.getStringExtra(C4Intent.UICOMPONENT_EXTRA_JSON_CONFIG);
			if((jsonString == null) || (jsonString.isEmpty()))
			{
				Log.warnF("No config data provided as extra for intent %s, quitting.", i);
				return;
			}
			try
			{
				JSONObject componentConfig = null;
				JSONObject json = new JSONObject(jsonString);
				// For example, with componentType "A" and componentId "1", a payload listing A/2
				// and then A/1 yields the A/1 object. A payload that matches nothing yields null.
				componentConfig = ConfigUtils.getConfig(json, componentType, componentId);
				if(componentConfig == null)
				{
					Log
						.warnF(
							"No configuration data for component_type = %s, component_id = %s, sent with intent: %s, quitting.",
							componentType, componentId, C4Intent.CMD_UICOMPONENT_UPDATE_CONFIG);
					return;
				}
				// configToPrefs calls apply only after every property is read. If a property has
				// an unsupported type such as "double", the exception is thrown before apply, so
				// nothing is written, and the catch below logs the failure.
				save(componentConfig);
			}
			catch(JSONException e)
			{
				Log.error("Error using JSON config jsonString: ", e);
			}
		}
	}

	/**
	 * o must hold a properties array. Each property is stored under its property_key.
	 */
	public void save(JSONObject o) throws JSONException
	{
		ConfigUtils.configToPrefs(o, sharedPreferences);
	}
}
