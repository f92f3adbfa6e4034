/*
 * Keeps the project's V1 lighting scenes in step with the controller and tells registered
 * listeners about changes. Outgoing methods build a SendToDeviceCommand carrying scene XML or a
 * scene id and hand it to _director.sendCommand. Incoming data arrives through onDataToUI and
 * onVariableChanged. A deleted scene is removed from the database table, from each Room under the
 * first site, and from the project's scene index. An added or modified scene instead clears all
 * project scenes and re-reads them room by room. Scenes attached through onLightingSceneAdded
 * report their own updates through mSceneListener to the same watcher list.
 */
package com.galdetix.director.device;

import android.database.sqlite.SQLiteDatabase;

import com.galdetix.director.Control4;
import com.galdetix.director.command.Command;
import com.galdetix.director.command.CommandFactory;
import com.galdetix.director.command.SendToDeviceCommand;
import com.galdetix.director.data.DirectorProject;
import com.galdetix.director.data.HashIndex;
import com.galdetix.director.data.LightingScene;
import com.galdetix.director.data.Location;
import com.galdetix.director.data.Room;
import com.galdetix.director.data.Variable;
import com.galdetix.util.Ln;
import com.galdetix.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BasicLightingSceneAgent extends DirectorDevice
{
	/**
	 * Forwards a scene's own update to every watcher; it is attached in onLightingSceneAdded and
	 * detached in onLightingSceneRemoved.
	 */
	private final LightingScene.OnSceneUpdateListener mSceneListener =
			new LightingScene.OnSceneUpdateListener()
			{
				@Override
				public void onSceneUpdated( LightingScene scene, int change )
				{
					notifyLightingScenesChanged( scene.getId(), change );
				}
			};

	/**
	 * The add and remove methods check membership first, so a listener is never held twice.
	 */
	private final List< LightingScenesListener > mWatchers = new ArrayList< >();

	private static final String TAG = "LightingSceneAgentV1";

	public static final int VAR_STATE = 1001;

	/**
	 * Walks the location tree depth-first from the given node and removes the scene from each
	 * Room; other nodes are only traversed.
	 */
	private void deleteLightingSceneFromLocation( Location location,
			int intRemoveLightingScene )
	{
		if( location instanceof Room )
		{
			( ( Room )location ).removeLightingSceneWithId(intRemoveLightingScene);
		}

		// now the children
		int numberOfChildren = location.numChildren();
		if( numberOfChildren > 0 )
		{
			for( int i = 0; i < numberOfChildren; i++ )
			{
				deleteLightingSceneFromLocation( location.childAt(i),
						intRemoveLightingScene );
			}
		}
	}

	protected SendToDeviceCommand GetGetLightingSceneCommand()
	{
		return CommandFactory.GetLightingSceneProvider.get();
	}

	public void addLightingScenesListener( LightingScenesListener listener )
	{
		if( !mWatchers.contains( listener ) )
		{
			mWatchers.add( listener );
		}
	}

	/**
	 * Each entry of lights becomes one light element: the key is the device id, the value is the
	 * ramp level, and ramp rate 0 and time type 1 are fixed. For example, {12→100} gives one light
	 * with deviceid 12 and ramplevel 100. The command is sent synchronously, and sendCommand's
	 * result is returned.
	 */
	public boolean addSceneToProject( int sceneId, String name,
			HashMap< Integer, Integer > lights )
	{
		StringBuilder capability = new StringBuilder();
		capability.append( "<scene>" );

		if( _id >= 0 )
		{
			capability.append( "<sceneid>" );
			capability.append( Integer.toString( sceneId ) );
			capability.append( "</sceneid>" );
		}
		capability.append( "<name>" );
		capability.append( StringUtil.addEncodedXMLCharacters( name ) );
		capability.append( "</name>" );
		capability.append( "<lights>" );

		Set< Integer > keys = lights.keySet();
		Iterator< Integer > i = keys.iterator();
		Integer key = 0;
		while( i.hasNext() )
		{
			key = i.next();
			int lightRampLevel = lights.get( key );
			_director.getProject().lightWithID( key );
			capability.append( "<light>" );
			capability.append( "<deviceid>" );
			capability.append( key.intValue() );
			capability.append( "</deviceid>" );
			capability.append( "<ramprate>" );
			capability.append( "0" );
			capability.append( "</ramprate>" );
			capability.append( "<ramplevel>" );
			capability.append( lightRampLevel );
			capability.append( "</ramplevel>" );
			capability.append( "<timetype>" );
			capability.append( "1" );
			capability.append( "</timetype>" );
			capability.append( "</light>" );
		}
		capability.append( "</lights>" );
		capability.append( "</scene>" );

		String lightingSceneCapability = capability.toString();
		// The whole scene XML is encoded once more so it can sit as text inside the SCENE_XML
		// parameter; the name, already encoded above, ends up encoded twice.
		String commandCapability =
				StringUtil.addEncodedXMLCharacters( lightingSceneCapability );

		SendToDeviceCommand command = GetGetLightingSceneCommand();
		command.setCommand("ADD_SCENE");
		command.setExtraParameters("<param><name>SCENE_XML</name><value type=\"XML\"><static>" + commandCapability + "</static></value></param>");
		command.setDeviceOrRoomID( getId() );
		command.setAsync( false );
		return _director.sendCommand( command );
	}

	/**
	 * Removes the scene locally only, with no command to the controller, in this order: database
	 * row, then rooms, then the root index.
	 */
	public void deleteScene( int intRemoveLightingSceneCategory )
	{
		SQLiteDatabase db = _director.getProjectDatabase();
		// Only the tree under site 0 is searched for rooms holding the scene.
		DirectorProject project = _director.getProject();

		// Remove the light scene from the local database
		db.delete("lighting_scenes",
				"lighting_scene_id = ?",
				new String[] { String.valueOf( intRemoveLightingSceneCategory ) });

		// find the location(s) that this scene is on and remove it from them
		deleteLightingSceneFromLocation( project.siteAt( 0 ),
				intRemoveLightingSceneCategory );

		// get rid of it from the root hash
		project.getLightingScenes().remove( intRemoveLightingSceneCategory );
	}

	public boolean deleteSceneFromProject( int sceneId )
	{
		// Negative ids return false without sending anything; zero is sent.
		if( sceneId <= -1 )
		{
			return false;
		}
		SendToDeviceCommand command = GetGetLightingSceneCommand();
		command.setCommand("DELETE_SCENE");
		command.setExtraParameters("<param><name>SCENE_ID</name><value type=\"INT\"><static>" + sceneId + "</static></value></param>");
		command.setDeviceOrRoomID( getId() );
		// Sent asynchronously, unlike the add and get commands.
		command.setAsync( true );
		return _director.sendCommand( command );
	}

	/**
	 * Uses the generic send-to-device provider rather than GetGetLightingSceneCommand, and expects
	 * a reply of the lighting-scenes response type, delivered to listener.
	 */
	public boolean getFullSceneList( Command.NotificationListener listener )
	{
		SendToDeviceCommand command = CommandFactory.SendToDeviceProvider.get();
		command.setCommand("GET_SCENE_LIST");
		command.setAsync( false );
		command.setDeviceOrRoomID( getId() );
		command.setResponseType( Control4.GetLightingScenesResponseType );
		command.setExpectsResponse( true );
		command.setNotificationListener( listener );
		return _director.sendCommand( command );
	}

	public LightingScene getSceneById( int sceneId )
	{
		return getScenes().get( sceneId );
	}

	/**
	 * Get the V1 scene with the provided name or null.
	 * 
	 * Comparison is based on equality, not contains.
	 */
	public LightingScene getSceneByName( String sceneName )
	{
		LightingScene result = null;
		// An empty name returns null without scanning, and a null name throws here. If several
		// scenes share the name, the first in list order wins.
		if( !sceneName.isEmpty() )
		{
			for( LightingScene ls : getScenes().getList() )
			{
				if( sceneName.equals( ls.getName() ) )
				{
					result = ls;
					break;
				}
			}
		}
		return result;
	}

	public boolean getSceneFromDirector( int sceneId )
	{
		SendToDeviceCommand command = GetGetLightingSceneCommand();
		command.setCommand( "GET_SCENE" );
		command.setExtraParameters(
				"<param>"
						+ "<name>SCENE_ID</name>"
						+	"<value type=\"INT\"><static>" + sceneId + "</static></value>"
						+ "</param>");
		command.setDeviceOrRoomID( getId() );
		command.setAsync( false );
		return _director.sendCommand( command );
	}

	public ArrayList< Integer > getSceneIds()
	{
		ArrayList< Integer > scenes = new ArrayList< Integer >();
		for( LightingScene ls : getScenes().getList() )
		{
			scenes.add( Integer.valueOf( ls.getId() ) );
		}

		return scenes;
	}

	public ArrayList< String > getSceneNames()
	{
		ArrayList< String > sceneNames = new ArrayList< String >();
		for( LightingScene ls : getScenes().getList() )
		{
			sceneNames.add( ls.getName() );
		}

		return sceneNames;
	}

	protected HashIndex< Integer, LightingScene > getScenes()
	{
		return _director.getProject().getLightingScenes();
	}

	/**
	 * Requests the scene synchronously, then notifies every watcher with mask 0xFF, which sets all
	 * bits of the low byte. Any exception is logged, not rethrown.
	 */
	public void getUpdatedSceneState( int sceneId )
	{
		try
		{
			if( _director == null )
			{
				Ln.w(
						"Unable to get the state of scene " + sceneId + ". There is no director.");
				return;
			}

			getSceneFromDirector( sceneId );

			final int mask = 0xFF;

			notifyLightingScenesChanged( sceneId, mask );
		}
		catch( Exception ex )
		{
			Ln.e( "Unable to get the light scene: " + sceneId, ex );
		}
	}

	/**
	 * Unlike getSceneByName there is no empty check, so an empty name matches a scene whose name
	 * is empty, and a null name throws.
	 */
	public boolean hasSceneByName( String sceneName )
	{
		boolean result = false;

		for( LightingScene ls : getScenes().getList() )
		{
			if( sceneName.equals( ls.getName() ) )
			{
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * Watchers must not add or remove listeners inside this callback, because the ArrayList
	 * iterator would throw ConcurrentModificationException.
	 */
	protected void notifyLightingScenesChanged( int sceneId, int change )
	{
		for( LightingScenesListener listener : mWatchers )
		{
			listener.onLightingScenesChanged( sceneId, change );
		}
	}

	public void notifyLightingScenesRefreshed()
	{
		for( LightingScenesListener listener : mWatchers )
		{
			listener.onLightingScenesRefreshed();
		}
	}

	@Override
	public void onDataToUI( Variable variable, boolean notifyListeners )
	{
		if( variable == null )
		{
			return;
		}

		// looking for added/deleted/modified scenes
		String added = variable.getXMLTagValue( "scene_added" );
		String deleted = variable.getXMLTagValue( "scene_deleted" );
		String modified = variable.getXMLTagValue( "scene_modified" );

		// A delete is handled only when neither an added nor a modified tag is present; any added
		// or modified tag leads to a full refresh instead.
		if( added == null && modified == null )
		{
			if( deleted != null )
			{
				try
				{
					// A missing or non-numeric sceneid throws, the exception is logged, and
					// nothing is deleted.
					int sceneId = Integer.parseInt(
							variable.getXMLTagValue( "sceneid" ) );

					Ln.d(
							TAG,
							"Deleted V1 Lighting Scene " + sceneId );

					deleteScene( sceneId );
				}
				catch( Exception ex )
				{
					Ln.e( ex );
				}
			}
		}
		else
		{
			Ln.d(
					TAG,
					"Added/Modified V1 Lighting Scene " + modified );
			refreshLightingScenes();
		}
	}

	public void onLightingSceneAdded( final LightingScene scene )
	{
		Ln.d(
				new StringBuilder( "Adding new " )
						.append( scene.isV2Scene() ? "V2" : "V1" )
						.append( "scene: " )
						.append( scene.getName() )
						.toString() );

		scene.setOnSceneUpdateListener( mSceneListener );

		// If we already have listeners for scene updates, get the state now
		if( mWatchers.size() > 0 )
		{
			getUpdatedSceneState( scene.getId() );
		}
		else
		{
			// Stagger scene updates
			Random rand = new Random();
			// Picks a random delay from 3000 to 4999 ms, for example 3000 + 1200 = 4200 ms, which
			// spreads out state requests when scenes arrive before any watcher exists.
			int delay = 3000 + rand.nextInt( 2000 );
			ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(
					1 );
			executor.schedule( new Runnable()
			{
				@Override
				public void run()
				{
					getUpdatedSceneState( scene.getId() );
				}
			}, delay, TimeUnit.MILLISECONDS );
			// shutdown blocks new tasks, but by default the already scheduled delayed task still
			// runs, and then the single pool thread ends.
			executor.shutdown();
		}
	}

	/**
	 * Detaching stops the removed scene's updates from reaching watchers.
	 */
	public void onLightingSceneRemoved( LightingScene scene )
	{
		scene.setOnSceneUpdateListener( null );
	}

	@Override
	public void onVariableChanged( Variable variable, boolean notifyListeners )
	{
		if( variable == null )
		{
			return;
		}

		// each scene has four variables starting at VAR_STATE
		int sceneId = ( variable.getId() - VAR_STATE ) / 4;
		// Integer division groups four consecutive variable ids per scene: 1001 to 1004 give scene
		// 0, and 1009 gives (1009 − 1001) / 4 = 2. Because Java division truncates toward zero,
		// ids 998 to 1000 also give scene 0.
		LightingScene scene = getSceneById( sceneId );

		if( scene != null )
		{
			scene.onVariableChanged( variable, notifyListeners );
		}
	}

	/**
	 * Clears every project scene before rebuilding from site 0; watchers are not notified by this
	 * method.
	 */
	protected void refreshLightingScenes()
	{
		DirectorProject project = _director.getProject();
		project.removeAllLightingScenes();
		refreshLightingScenes( project.siteAt( 0 ) );
	}

	public void removeLightingScenesListener( LightingScenesListener listener )
	{
		if( mWatchers.contains( listener ) )
		{
			mWatchers.remove( listener );
		}
	}

	/**
	 * Sent asynchronously, and sendCommand's result is discarded.
	 */
	public void synchronizeScenes()
	{
		SendToDeviceCommand command = GetGetLightingSceneCommand();
		command.setCommand("SYNCHRONIZE_SCENES");
		command.setDeviceOrRoomID( getId() );
		command.setAsync( true );
		_director.sendCommand( command );
	}

	/**
	 * Same depth-first walk as deleteLightingSceneFromLocation, visiting a node before its
	 * children.
	 */
	private void refreshLightingScenes( Location location )
	{
		if( location instanceof Room )
		{
			// forces a refresh of the room's lighting scenes
			( ( Room )location ).getLightingScenes();
		}

		// now the children
		int numberofChildren = location.numChildren();
		if( numberofChildren > 0 )
		{
			for( int i = 0; i < numberofChildren; i++ )
			{
				refreshLightingScenes( location.childAt( i ) );
			}
		}
	}

	/**
	 * In onLightingScenesChanged, mask is either the change value a scene reported or 0xFF from
	 * getUpdatedSceneState.
	 */
	public interface LightingScenesListener
	{
		void onLightingScenesChanged( int sceneId, int mask );

		void onLightingScenesRefreshed();
	}
}
