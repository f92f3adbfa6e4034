/*
 * Adds edit commands for advanced scenes to the basic lighting scene agent, and sends each scene's
 * own reports to that scene. Every edit builds a string of XML params and goes through
 * sendSceneCommand, which takes its command from the advanced provider, targets this agent's id
 * and sends it synchronously. A report that names a known scene and is not a deletion goes to that
 * scene; any other report is handled by the parent class.
 */
package com.galdetix.director.device;

import com.galdetix.director.command.CommandFactory;
import com.galdetix.director.command.SendToDeviceCommand;
import com.galdetix.director.data.LightingScene;
import com.galdetix.director.data.Variable;
import com.galdetix.util.IntegerUtil;
import com.galdetix.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Agent for V2 (advanced) lighting scenes: besides what the V1 agent does, it edits a scene's
 * settings, its lights and each light's elements (level, rate, delay) on the controller.
 */
public class AdvLightingSceneAgent extends BasicLightingSceneAgent
{
	/**
	 * This overrides the command source the agent uses, and sendSceneCommand below builds its edit
	 * commands from it as well.
	 */
	@Override
	protected SendToDeviceCommand GetGetLightingSceneCommand()
	{
		return CommandFactory.GetAdvancedLightingSceneProvider.get();
	}

	/**
	 * A scene's own report (its sceneid with its state: active, ramp_capable, full_on, full_off) goes to that
	 * scene; added, modified and deleted scenes as the V1 agent reads them.
	 */
	@Override
	public void onDataToUI( Variable variable, boolean notifyListeners )
	{
		// A null variable or a missing or unparsable sceneid leads to the parent's handling; a bad
		// sceneid parses to -1.
		LightingScene scene = variable == null ? null : getSceneById( IntegerUtil.parseInt( variable.getXMLTagValue( "sceneid" ), -1 ) );
		// A deletion report goes to the parent even when the scene is known, so the parent can
		// remove the scene.
		if( scene != null && variable.getXMLTagValue( "scene_deleted" ) == null )
		{
			scene.onDataToUI( variable, _director.getProjectDatabase() );
		}
		else
		{
			super.onDataToUI( variable, notifyListeners );
		}
	}

	private static String param( String name, String type, Object value )
	{
		// The value is inserted as it is, so any escaping must happen before this call;
		// modifySceneSettings encodes the name first.
		return "<param><name>" + name + "</name><value type=\"" + type + "\"><static>" + value + "</static></value></param>";
	}

	private boolean sendSceneCommand( String name, String params )
	{
		SendToDeviceCommand command = GetGetLightingSceneCommand();
		command.setCommand( name );
		command.setExtraParameters( params );
		command.setDeviceOrRoomID( getId() );
		// setAsync(false) sends every edit synchronously.
		command.setAsync( false );
		return _director.sendCommand( command );
	}

	/**
	 * Creates a scene of the given lights, each at its level.
	 */
	public boolean addFullNewSceneToProject( String name, HashMap< LightBase, Integer > lightLevels )
	{
		// The scene is built from light ids rather than objects, and -1 is passed as the scene id
		// for this new scene.
		HashMap< Integer, Integer > levelsById = new HashMap< Integer, Integer >();
		for( Map.Entry< LightBase, Integer > entry : lightLevels.entrySet() )
		{
			levelsById.put( entry.getKey().getId(), entry.getValue() );
		}
		return addSceneToProject( -1, name, levelsById );
	}

	public boolean modifySceneSettings( int sceneId, String name )
	{
		return sendSceneCommand( "MODIFY_SCENE_SETTINGS", param( "SCENE_ID", "INT", sceneId )
				+ param( "NAME", "STRING", StringUtil.addEncodedXMLCharacters( name ) ) );
	}

	public boolean addLightToScene( int sceneId, int deviceId )
	{
		return sendSceneCommand( "ADD_LIGHT_TO_SCENE", param( "SCENE_ID", "INT", sceneId ) + param( "DEVICE_ID", "INT", deviceId ) );
	}

	public boolean removeLightFromScene( int sceneId, int deviceId )
	{
		return sendSceneCommand( "REMOVE_LIGHT_FROM_SCENE", param( "SCENE_ID", "INT", sceneId ) + param( "DEVICE_ID", "INT", deviceId ) );
	}

	/**
	 * Sets one element of a light in the scene; a rate or delay below 0 is left as it is.
	 */
	public boolean modifyElementOfLightOnScene( int sceneId, int deviceId, Integer element, int level, int rate, int delay )
	{
		String params = param( "SCENE_ID", "INT", sceneId ) + param( "DEVICE_ID", "INT", deviceId )
				+ param( "ELEMENT", "INT", element ) + param( "LEVEL", "INT", level );
		// A negative rate or delay leaves that param out. Example: rate -1 and delay 0 send LEVEL
		// and DELAY 0, but no RATE.
		if( rate >= 0 )
		{
			params += param( "RATE", "INT", rate );
		}
		if( delay >= 0 )
		{
			params += param( "DELAY", "INT", delay );
		}
		return sendSceneCommand( "MODIFY_ELEMENT", params );
	}
}
