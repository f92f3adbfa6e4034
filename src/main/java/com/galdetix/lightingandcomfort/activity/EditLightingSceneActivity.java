/*
 * Edits the lighting scenes of the director's current project, with a scenes list fragment beside
 * (landscape) or in place of (portrait) a scene edit fragment. Selecting a scene loads its lights,
 * intensities and visible rooms into a ViewState, which is retained across configuration changes.
 * Dialogs edit separate dialog copies of those selections. Saving pushes the differences to the
 * director through the AdvLightingSceneAgent. Confirmation dialogs report back through onYes/onNo,
 * which act on the action recorded in mConfirmationState. A new scene's room visibility waits,
 * keyed by name, until a scenes-list update shows the director has created that scene.
 */
package com.galdetix.lightingandcomfort.activity;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.galdetix.commonui.fragment.CommandFragment;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.Director;
import com.galdetix.director.data.Building;
import com.galdetix.director.data.DirectorFloor;
import com.galdetix.director.data.DirectorProject;
import com.galdetix.director.data.DirectorRoom;
import com.galdetix.director.data.LightingScene;
import com.galdetix.director.data.Room;
import com.galdetix.director.device.AdvLightingSceneAgent;
import com.galdetix.director.device.DirectorDevice;
import com.galdetix.director.device.FanSpeedController;
import com.galdetix.director.device.LightBase;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.data.EditLightsSelection;
import com.galdetix.lightingandcomfort.data.EditLocationsSelection;
import com.galdetix.lightingandcomfort.dialog.ConfirmationDialog;
import com.galdetix.lightingandcomfort.dialog.SceneSelectErrorDialog;
import com.galdetix.lightingandcomfort.fragment.EditLightingSceneStartFragment;
import com.galdetix.lightingandcomfort.fragment.EditLocationsSelectorFragment;
import com.galdetix.lightingandcomfort.fragment.EditRoomVisibilityDialogFragment;
import com.galdetix.lightingandcomfort.fragment.EditScenesListFragment;
import com.galdetix.lightingandcomfort.widget.RoomIndexer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Activity For Editing Lighting Scenes
 */
public class EditLightingSceneActivity 
	extends LACBaseActivity 
	implements ConfirmationDialog.ConfirmationListener, SceneSelectErrorDialog.SceneErrorConfirmationListener
{	
	/**
	 * Records which user action opened the confirmation dialog so onYes and onNo know what to do;
	 * both reset it to none after handling.
	 */
	enum confirmationState
	{
		none,
		backPressed,
		cancelButtonClicked,
		sceneListItemClicked,
		sceneListBackButtonClicked
	};
	
	
	//Area where scene edits are cached from the time the scene is selected till the edit is saved or canceled
	private class ViewState
	{
		/**
		 * Values for ViewState.state; EDIT means a scene is open for viewing or editing, SCENE
		 * means only the list is in use.
		 */
		public static final int SCENE = 0;
		public static final int EDIT = 2;
		
		/**
		 * -1 means no existing scene is selected; isSceneNew treats any negative id as a new
		 * scene.
		 */
		private int _sceneId = -1;
		/**
		 * Scene id saved by setNewScene so finishedNewScene can reopen the scene that was open
		 * before adding.
		 */
		private int _previousSceneId = -1;
		
		//the rooms selected for the current scene
		private final EditLocationsSelection _locationsSelection = new EditLocationsSelection();
		
		//the lights selected for the current scene and the intensities of those lights
		private final EditLightsSelection _lightsSelection = new EditLightsSelection(EditLightingSceneActivity.this);
		
		//the rooms selected for the current scene's visibility
		private final EditLocationsSelection _visibilitySelection = new EditLocationsSelection();
		
		//the rooms selected in the locations dialog
		private final EditLocationsSelection _dialogLocationsSelection = new EditLocationsSelection();
		
		//the lights selected in the lights dialog and the intensities of those lights
		private final EditLightsSelection _dialogLightsSelection = new EditLightsSelection(EditLightingSceneActivity.this);
		
		//the rooms selected in the visibility dialog
		private final EditLocationsSelection _dialogVisibilitySelection = new EditLocationsSelection();
		
		//the set of room visibilities waiting to be pushed to the director after the scene is added to the project.
		private final HashMap<String, HashSet<Integer>> _pendingVisibility = new HashMap<String, HashSet<Integer>>();
		
		/**
		 * Edited scene name, or null when none; setSceneId fills it with a copy of the loaded
		 * scene's name, so it equals the stored name until the user edits it.
		 */
		public String newSceneName; 
		public int state = SCENE;
		
		public int getSceneId()
		{
			return _sceneId;
		}
		
		public EditLightsSelection getLightsSelection()
		{
			return _lightsSelection;
		}
		
		public EditLocationsSelection getVisibilitySelection()
		{
			return _visibilitySelection;
		}
		
		public EditLightsSelection getDialogLightsSelection()
		{
			return _dialogLightsSelection;
		}
		
		public EditLocationsSelection getDialogLocationsSelection()
		{
			return _dialogLocationsSelection;
		}
		
		public EditLocationsSelection getDialogVisibilitySelection()
		{
			return _dialogVisibilitySelection;
		}
		
		
		/**
		 * Runs after changes are pushed so isDirty reports false again; the dialog selections and
		 * pending visibility are left untouched.
		 */
		public void clearDirtyState()
		{
			newSceneName = null;
			_locationsSelection.clearDirtyState();
			_lightsSelection.clearDirtyState();
			_visibilitySelection.clearDirtyState();
		}
		
		/**
		 * Must run while newSceneName still holds the new scene's name, because setSceneId below
		 * replaces it with the previous scene's name or null. A second new scene with the same
		 * name replaces the earlier pending entry.
		 */
		public void finishedNewScene()
		{
			
			//save scene visisbility selection so it can be pushed to the director
			//once the director reports a new scene was added to the project.
			HashSet<Integer> visibilitySelection = _dialogVisibilitySelection.getSelectedRoomIds();
			_pendingVisibility.put(newSceneName, visibilitySelection);
			
			setSceneId(_previousSceneId);
		}
		
		/**
		 * Location changes are not counted here; only the name, lights and visibility selections
		 * make the scene dirty.
		 */
		public boolean isDirty()
		{
			DirectorProject project = getProject();
			boolean nameDirty = false;
			if(project != null)
			{
				LightingScene scene = project.lightingSceneWithID(_sceneId);
				
				// The name counts only for a scene found in the project, so a new scene (id -1) is
				// never name-dirty; e.g. "Evening" edited to "Evening 2" compares nonzero and is
				// dirty.
				nameDirty = scene != null && newSceneName != null && newSceneName.compareTo(scene.getName()) != 0;
			}
			
			return nameDirty || _lightsSelection.isDirty() || _visibilitySelection.isDirty();
		}
		
		public boolean isSceneNew()
		{
			return _sceneId < 0;
		}
		
		/**
		 * Called when the director's scene list changes; each pending name that now resolves to a
		 * scene gets its visibility pushed under the real id, while names not found stay pending
		 * for a later update.
		 */
		public void onScenesListUpdated()
		{
			//look for pending visibility updates
			DirectorProject project = getProject();
			// Removals are collected and applied after the loop because removing from the map
			// while iterating its keySet would fail.
			List<String> elementsToRemove = new ArrayList<String>();
			if(project != null)
			{
				for(String sceneName : _pendingVisibility.keySet())
				{
					LightingScene scene = project.getAdvLightingSceneAgent().getSceneByName(sceneName);
					if(scene == null)
						continue;
					
					int sceneId = scene.getId();
					HashSet<Integer> selectedRooms = _pendingVisibility.get(sceneName);
					pushSceneVisibilityToDirector(sceneId, selectedRooms);
					
					elementsToRemove.add(sceneName);
				}
				
				//remove any visibility that was pushed
				for(String sceneName : elementsToRemove)
				{
					_pendingVisibility.remove(sceneName);
				}
			}
		}
		
		//init the locations dialog from the rooms of the currently selected lights
		public void resetDialogLocationsSelection()
		{
			// Seeds the locations dialog from the rooms of the committed lights, not from the
			// committed locations selection.
			Building building = _navigator.getCurrentBuilding();
			_dialogLocationsSelection.initializeSelection(EditLightingSceneActivity.this, _lightsSelection.getSelectedRoomIds(), _sceneId, building, false);
		}
		
		/**
		 * Builds the lights dialog from the rooms currently chosen in the locations dialog, so
		 * that selection must be set up first.
		 */
		public EditLightsSelection resetDialogLightsSelection()
		{
			Building building = _navigator.getCurrentBuilding();
			HashMap<LightBase, Integer> lightsIntenstities =  _lightsSelection.getSelectedLights();
			_dialogLightsSelection.initializeSelection(_dialogLocationsSelection.getSelectedRoomIds(), lightsIntenstities, building);
		
			return _dialogLightsSelection;
		}
		
		public void resetDialogVisibilitySelection()
		{
			Building building = _navigator.getCurrentBuilding();
			// Starts from the committed visibility rather than the room selection;
			// setDialogVisibilitySelectionByRoomSelection is the variant that copies the chosen
			// rooms.
			_dialogVisibilitySelection.initializeSelection(EditLightingSceneActivity.this,_visibilitySelection.getSelectedRoomIds(), _sceneId, building, true);
		}
		
		public void setDialogVisibilitySelectionByRoomSelection()
		{
			Building building = _navigator.getCurrentBuilding();
			HashSet<Integer> roomSelection = _dialogLocationsSelection.getSelectedRoomIds();
			_dialogVisibilitySelection.initializeSelection(EditLightingSceneActivity.this, roomSelection, _sceneId, building, true);
		}
		
		/**
		 * Enters new-scene mode: the id becomes -1, so all committed selections are reloaded
		 * without a scene.
		 */
		public void setNewScene()
		{
			//save the current scene id as the previous scene id so finishedNewScene() can return to it
			_previousSceneId = _sceneId;
			
			setSceneId(-1);
		}
		
		/**
		 * Reloads the three committed selections from the director's data for the given id; when
		 * no scene matches (for example -1), null collections are passed to each
		 * initializeSelection.
		 */
		public void setSceneId(int sceneId)
		{
			_sceneId = sceneId;
			
			DirectorProject project = getProject();
			if(project != null)
			{

				_navigator.getCurrentProject().getSites();

				HashMap lightsAndIntensities = null;
				HashSet<Integer> roomsWithLights = null;
				HashSet<Integer> visibleRooms = null;

				newSceneName = null;				
				LightingScene scene = project.lightingSceneWithID(_sceneId);
				if(scene != null)
				{
					newSceneName = new String(scene.getName());
					
					// Work out which devices are in the scene and which rooms they are in
					lightsAndIntensities = new HashMap<LightBase, Integer>();
					roomsWithLights = new HashSet<Integer>();
					visibleRooms = new HashSet<Integer>();
					
					int numRooms = project.numRooms();
					// A room counts as visible for the scene when the scene appears in that room's
					// own scene list.
					for(int roomCounter = 0; roomCounter < numRooms; roomCounter++)
					{
						Room room = project.roomAt(roomCounter);
						int numScenes = room.numLightingScenes();
						for(int sceneCount = 0; sceneCount < numScenes; sceneCount++)
						{
							LightingScene sceneInRoom = room.lightingSceneAt(sceneCount);
							int currentId = sceneInRoom.getId();
							if( currentId == _sceneId)
							{
								visibleRooms.add(room.getId());
							}
						}
					}
					
					// Each load id is tried as a light id first, then as a fan protocol id; loads
					// matching neither are dropped, so their rooms and intensities are not shown.
					int numLoads = scene.getNumLoads();
					for(int count = 0; count < numLoads; count++)
					{
						int loadID = scene.getLoadIdAt(count);
						int intensity = scene.getLoadIntensityAt(count);
						DirectorDevice light = project.lightWithID(loadID);
						
						if(light == null)
						{
							light = project.fanWithProtocolID(loadID);
						}

						if(light != null)
						{
							roomsWithLights.add(light.getRoomId());
							lightsAndIntensities.put(light, intensity);
						}
					}
				}

				Building building = _navigator.getCurrentBuilding();
				_locationsSelection.initializeSelection(EditLightingSceneActivity.this, roomsWithLights, _sceneId, building, false);
				_lightsSelection.initializeSelection(lightsAndIntensities, building);
				_visibilitySelection.initializeSelection(EditLightingSceneActivity.this, visibleRooms, _sceneId, building, true);

			}
		}

	}
	
	/**
	 * Holds all in-progress edits; it survives rotation through
	 * onRetainCustomNonConfigurationInstance and is restored in onCreate.
	 */
	private ViewState mCachedState = null;
	private RoomIndexer mRoomIndexer = null;
	
	/**
	 * Row views of the scenes list; the previous one lets onNo restore the highlight when the user
	 * declines switching scenes.
	 */
	private View mLastSceneSummaryView = null;
	private View mPreviousSummaryView = null;
	private confirmationState mConfirmationState = confirmationState.none;
	/**
	 * Scene to open if the user confirms leaving a dirty scene from a list click.
	 */
	private int mConfirmationSceneId = -1;
	
	/**
	 * Makes the scene's visibility match the selection exactly: every room in the project either
	 * gains it or loses it, so rooms absent from the selection stop showing the scene.
	 */
	private void pushSceneVisibilityToDirector(int sceneID, HashSet<Integer> locationsSelection)
	{
		DirectorProject project = getProject();
		if(project != null)
		{
			int numRooms = project.numRooms();
			for(int count = 0; count < numRooms; ++count)
			{
				Room room = project.roomAt(count);
				int roomId = room.getId();
				if(locationsSelection.contains(roomId))
				{
					room.addSceneVisibility(sceneID);
				}
				else
				{
					room.removeSceneVisibility(sceneID);
				}
			}
		}
	}
	
	/**
	 * Sends edits in a fixed order: rename, remove lights, add lights, change intensities, then
	 * visibility. It then asks the director for the scene again and clears the dirty flags, so the
	 * fragment re-reads a clean state.
	 */
	private void pushUpdatesToDirector()
	{
		DirectorProject project = getProject();
		if(project != null)
		{
			int sceneId = getCurrentSceneId();
			LightingScene currentScene = getCurrentScene();
			AdvLightingSceneAgent advLightingSceneAgent = project.getAdvLightingSceneAgent();
			
			//update scene name
			if(mCachedState.newSceneName != null)
			{
				if(mCachedState.newSceneName.compareTo(currentScene.getName()) != 0)
					advLightingSceneAgent.modifySceneSettings(sceneId, mCachedState.newSceneName);
			}
			
			//remove lights
			HashSet<LightBase> removedLights = getLightsSelection().getRemovedLightIds();
			HashSet<LightBase> addedLights = getLightsSelection().getAddedLights();
			
			Iterator<LightBase> lightIt = removedLights.iterator();
			while(lightIt.hasNext())
			{
				LightBase light = lightIt.next();
				int lightId = 0;
				// Fans are addressed by protocol device id and other lights by device id, matching
				// how setSceneId resolves load ids.
				if(light instanceof FanSpeedController)
				{
					lightId = light.getProtocolDeviceId();
				}
				else
				{
					lightId = light.getId();
				}

				advLightingSceneAgent.removeLightFromScene(sceneId, lightId);
			}
			
			//add lights
			lightIt = addedLights.iterator();
			while(lightIt.hasNext())
			{
				LightBase light = lightIt.next();
				int lightId = 0;
				if(light instanceof FanSpeedController)
				{
					lightId = light.getProtocolDeviceId();
				}
				else
				{
					lightId = light.getId();
				}

				advLightingSceneAgent.addLightToScene(sceneId, lightId);
			}
			
			//update state and rate
			HashMap<Integer, Integer> lightsWithIntensities =  getLightsSelection().getChangedIntensities();
			Iterator<Integer> it = lightsWithIntensities.keySet().iterator();
			while(it.hasNext())
			{
				int id = it.next();
				int intensity = lightsWithIntensities.get(id);
				
				LightBase device = project.lightWithID(id);
				
				// use the first element position if the light is not a member of the scene
				Integer elementPosition = 0;
				LightingScene.AdvancedSceneMemberElement element = null;
				
				// the last element of the scene member is the one that gets modified
				if( currentScene != null)
				{
					LightingScene.AdvancedSceneMember scene = currentScene.getElementByDeviceId(id);
					if( scene != null)
					{
						
						// The last element of the member is modified; e.g. 3 elements gives
						// position 2, and 0 elements falls back to position 0.
						Integer totalElements = scene.getTotalElements();
						
						if( totalElements > 0 )
						{
							elementPosition = totalElements - 1;
						}
						else
						{
							elementPosition = 0;
						}
						
						element = scene.getAtIndex(elementPosition);
					}
				}
				
				if(device instanceof FanSpeedController)
				{
					int protocolID = device.getProtocolDeviceId();
					// For example a fan with device id 12 and no protocol id is sent as 11.
					if(protocolID == -1)
					{
						//without a protocol ID the fan's ID is derived from its device ID minus one
						protocolID = device.getId() - 1;
					}
					
					advLightingSceneAgent.modifyElementOfLightOnScene(sceneId, protocolID, elementPosition, intensity, -1, -1);// no need set rate for fan
				}
				else
				{
					if(device.isDimmable())
					{
						// element is null when the light has no member in the scene; no rate is set then
						int rate = element != null? element.getRate():-1;
						int onDelay = -1;
						
						advLightingSceneAgent.modifyElementOfLightOnScene(sceneId, id, elementPosition, intensity, rate, onDelay);
					}
					else
					{
						advLightingSceneAgent.modifyElementOfLightOnScene(sceneId, id, elementPosition, intensity, -1, -1);
					}
				}
			}
			
			
			//update room visibility
			EditLocationsSelection visibilityUpdates = getVisibilitySelection();
			// Visibility is only pushed when changed, because pushSceneVisibilityToDirector
			// rewrites every room in the project.
			if(visibilityUpdates.isDirty()) 
			{
				HashSet<Integer> roomSelection = visibilityUpdates.getSelectedRoomIds();
				
				pushSceneVisibilityToDirector(sceneId, roomSelection);
			}
			
			// Refreshes the scene from the director so the cached scene reflects the changes just
			// sent.
			advLightingSceneAgent.getSceneFromDirector(sceneId);
			
			mCachedState.clearDirtyState();
			
			//let the fragment know that it should re-check it's save-ability
			if(this.mLightsListFragment != null)
				this.mLightsListFragment.refreshSavingState();
			
		}
	}
    
	/**
	 * Returns null when no director is connected; callers that use the project check for this
	 * first.
	 */
	public DirectorProject getProject()
	{
		DirectorProject project = null;
		Director director = _director;
		
		if(director != null)
		{
			project = director.getProject();
		}
		
		return project;
	}
	
	public int getCurrentSceneId()
	{
		return mCachedState.getSceneId();
	}
	
	public LightingScene getCurrentScene()
	{
		LightingScene scene = null;
		DirectorProject project = getProject();
		if(project != null)
		{
			scene = project.lightingSceneWithID(mCachedState.getSceneId());
		}
		
		return scene;
	}
	
	public EditLightingSceneStartFragment getLightsListFragment()
	{
		return mLightsListFragment;
	}
	
	public EditLightsSelection getLightsSelection()
	{
		return mCachedState.getLightsSelection();
	}
	
	public EditLocationsSelection getVisibilitySelection()
	{
		return mCachedState.getVisibilitySelection();
	}
	
	public EditLightsSelection getDialogLightsSelection()
	{
		return mCachedState.getDialogLightsSelection();
	}
	
	public EditLocationsSelection getDialogLocationsSelection()
	{
		return mCachedState.getDialogLocationsSelection();
	}
	
	public EditLocationsSelection getDialogVisibilitySelection()
	{
		return mCachedState.getDialogVisibilitySelection();
	}
	
	public EditLightsSelection resetDialogLightsSelection()
	{
		return mCachedState.resetDialogLightsSelection();
	}
	
	public void resetDialogLocationsSelection()
	{
		mCachedState.resetDialogLocationsSelection();
	}
	
	public void resetDialogVisibilitySelection()
	{
		mCachedState.resetDialogVisibilitySelection();
	}
	
	public void setDialogVisibilitySelectionByRoomSelection()
	{
		mCachedState.setDialogVisibilitySelectionByRoomSelection();
	}
	
	public void setEditSceneName(String name)
	{
		this.mCachedState.newSceneName = name;
	}
	
	/**
	 * Created lazily on first request and reused afterwards.
	 */
	public RoomIndexer getRoomIndexer()
	{
		if(mRoomIndexer == null)
		{
			mRoomIndexer = new RoomIndexer();
		}
		return mRoomIndexer;
	}
	
	/** 
	 * return the edited name of the current scene, or null if there is none
	 */
	public String getEditSceneName()
	{
		return this.mCachedState.newSceneName;
	}
	
	public boolean currentSceneIsNew()
	{
		return mCachedState.isSceneNew();
	}
	
	public boolean currentSceneIsDirty()
	{
		return mCachedState.isDirty();
	}
	
	@Override
	protected View getInnerContentView() 
	{
		View v = _layoutInflater.inflate(R.layout.activity_edit_lighting_scene, null);
		
		return v;
	}
	
	/**
	 * Fragments come from the layout. When a retained ViewState exists, the edit fragment is told
	 * the scene changed so it shows the restored scene and edits.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
       	super.onCreate(savedInstanceState);
       
       	mScenesListFragment = (EditScenesListFragment)this.getSupportFragmentManager().findFragmentById(R.id.fragment_scenes_list);	
    	mLightsListFragment = (EditLightingSceneStartFragment)this.getSupportFragmentManager().findFragmentById(R.id.fragment_edit_scene);
    	ViewState cachedState = (ViewState)this.getLastCustomNonConfigurationInstance();
    	if(cachedState == null)
    	{
    		mCachedState = new ViewState();
    	}
    	else
    	{
    		mCachedState = cachedState;
    		mLightsListFragment.selectedSceneChanged();
    	}
    	
    	this.setFragmentVisibility();
	}
	
	/**
	 * Asks for confirmation only when a scene is open in EDIT state with unsaved changes;
	 * otherwise it goes back, clears the selected scene and unhighlights the list row.
	 */
	@Override
	public void onBackPressed()
	{
		if(mCachedState.state == ViewState.EDIT && currentSceneIsDirty())
		{
			mConfirmationState = confirmationState.backPressed;
			ConfirmationDialog.show(this, this, null);
		}
		else
		{
			super.onBackPressed();
			mCachedState.setSceneId(-1);
			if(this.mScenesListFragment != null)
				this.mScenesListFragment.deselectView();
		}
	}
	
	
	/**
	 * Clears the whole back stack before arranging fragments. Landscape shows both panes; portrait
	 * shows only the list, then reopens the summary when a scene was being edited, for example
	 * after rotating.
	 */
	private void setFragmentVisibility() 
	{
	    android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
		android.support.v4.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
		
		int listCount = getProject().getLightingScenes().size();
		TextView tv = (TextView)(mLightsListFragment.getView().findViewById(R.id.screenTitle));
				
		fragmentManager.popBackStack(null, android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
			
		if(UiUtils.isInLandScapeMode(this))
		{	
			//bring up default landscape view with a list of scenes and an empty fragment container
			transaction.show(mScenesListFragment);
			transaction.show(mLightsListFragment);
			transaction.commit();
		}
		else
		{
			transaction.show(mScenesListFragment);
			transaction.hide(mLightsListFragment);
			transaction.commit();
			
			//if a scene is being edited, go look at the selected scene.
			if(mCachedState.state == ViewState.EDIT && mCachedState.getSceneId() >= 0)
			{
				showSceneSummaryFragment();
			}
		}
	}
	
	
	/**
	 * Added to the back stack so Back in portrait hides the summary and shows the list again.
	 */
	private void showSceneSummaryFragment() 
	{
		android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		
		transaction.hide(mScenesListFragment);
		transaction.show(mLightsListFragment);
		
		transaction.addToBackStack((String)null);
		transaction.commit();
	}
	
	/**
	 * Clears the selection and the back stack; in landscape the edit pane stays visible, so it is
	 * switched to its default view.
	 */
	private void returnToSelectSceneScreen()
	{
		this.mScenesListFragment.deselectView();
		mCachedState.setSceneId(-1);
		
		this.getSupportFragmentManager().popBackStack(null, android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
		if(UiUtils.isInLandScapeMode(this))
		{
			mLightsListFragment.showDefaultView();
		}
	}
	
	private EditScenesListFragment mScenesListFragment;
	private EditLightingSceneStartFragment mLightsListFragment;

	/**
	 * Loads the scene into the cached state before telling the fragment, so the fragment reads the
	 * new selections. Landscape only highlights the clicked row, portrait swaps panes.
	 */
	public void viewSceneSummary(int sceneID)
	{
		mCachedState.setSceneId(sceneID);
		mCachedState.state = ViewState.EDIT;
		
		mLightsListFragment.selectedSceneChanged();

		if(UiUtils.isInLandScapeMode(this))
		{
			this.mScenesListFragment.setSelectedView(this.mLastSceneSummaryView);
		}
		else
		{
			showSceneSummaryFragment();
		}
	}
	
	/**
	 * Hands the cached edits to the next instance after a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		return mCachedState;
	}
	
	/**
	 * The keyboard is hidden first so the dialog or list is not covered by it.
	 */
	public void onCancelClicked(View v)
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

		if(currentSceneIsDirty())
		{
			mConfirmationState = confirmationState.cancelButtonClicked;
			ConfirmationDialog.show(this, this, null);
		}
		else
		{
			this.returnToSelectSceneScreen();
		}
	}
	
	public void onBackOutFromSceneSelectionClicked(View v)
	{
		this.onBackPressed();
	}
	
	public void onSelectLightsClicked(View v)
	{
		// The locations dialog is re-seeded from the committed lights each time it opens,
		// discarding earlier unsaved dialog choices.
		this.resetDialogLocationsSelection();
		FragmentManager manager = getFragmentManager(); 
		EditLocationsSelectorFragment selector = new EditLocationsSelectorFragment();
		selector.show(manager, "EditLocationsSelectorFragment");
	}
	
	public void onSelectRoomVisibilityClicked(View v)
	{
		// Re-seeds the visibility dialog from the committed visibility before it opens.
		this.resetDialogVisibilitySelection();
		FragmentManager manager = getFragmentManager();
		EditRoomVisibilityDialogFragment visibilitySelector = new EditRoomVisibilityDialogFragment(false);
		visibilitySelector.show(manager, "EditRoomVisibilityDialogFragment");
	}
	
	public void addListenerToNameEditText(EditText editText)
	{
		this.mLightsListFragment.addListenerToNameEditText(editText);
	}

	public void onScenesListUpdated() 
	{
		mCachedState.onScenesListUpdated();
	}

	/**
	 * Opens a scene from the list; confirmation is needed only in landscape, where the edit pane
	 * stays visible while the list is clicked.
	 */
	public void onSceneClicked(int sceneId, View v) 
	{
		//keep a reference to the current and previous row. 
		//previous is used to reselect the previous row when the user declines the confirmation dialog.
		//current is used to select a row once the scene summary is shown.
		mPreviousSummaryView = mLastSceneSummaryView;
		mLastSceneSummaryView = v;

		// True when a confirmation dialog is shown; the scene then opens only through onYes.
		boolean showedOverlayError = false;
		FragmentManager manager = getFragmentManager();
		
		//in landscape mode a dirty scene needs confirmation before another scene is opened
		if(UiUtils.isInLandScapeMode(this) && currentSceneIsDirty())
		{
			//display confirmDialog which will open this scene if they say yes
			this.mConfirmationSceneId = sceneId;
			mConfirmationState = confirmationState.sceneListItemClicked;
			ConfirmationDialog.show(this, this, null);
			showedOverlayError = true;
		}
		else
		{
			mPreviousSummaryView = null;
		}

		if(!showedOverlayError)
		{
			boolean showErrorDialog = false;
			//show the dialog and don't switch the scene if the scene has cross building rooms
			DirectorProject project = getProject();
			LightingScene scene = null;
			
			if(project != null)
			{
				scene = project.lightingSceneWithID(sceneId);
				int numBuildings = project.numBuildings(); 
				// Scenes are checked for rooms spanning buildings only when the project has more
				// than one building.
				if(scene != null && numBuildings > 1)
				{
					ArrayList<Integer> ids = scene.getLoadIds();
					int numLoads = ids.size();
					
					// Lookups are skipped while consecutive loads share a room or floor. E.g.
					// loads in room 5 (floor 1, building 10) then room 9 (floor 2, building 20):
					// building 10 is recorded first, building 20 differs and the error dialog is
					// chosen.
					int previousRoomId = -1;
					int previousFloorId = -1;
					int previousBuildingId = -1;
					for(int id : ids)
					{
						DirectorDevice device = scene.getLoadWithId(id);
						if(device != null)
						{
							int roomId = device.getRoomId();
							if(roomId != previousRoomId)
							{
								previousRoomId = roomId;
								
								DirectorRoom room = (DirectorRoom)project.roomWithID(roomId);
								int floorId = room.getParentID();
								if(floorId != previousFloorId)
								{
									previousFloorId = floorId;
									
									DirectorFloor floor = (DirectorFloor)project.floorWithID(floorId);
									int buildingId = floor.getParentID();
									if(buildingId != previousBuildingId)
									{
										if(previousBuildingId == -1)
										{
											previousBuildingId = buildingId;
										}
										else
										{
											showErrorDialog = true;
											break;
										}
									}
								}
							}
						}
					}
				}
			}
			
			// A scene spanning buildings is not opened; the error dialog is shown with its name
			// instead.
			if(showErrorDialog)
				SceneSelectErrorDialog.show(manager, this, scene.getName());	
			else
				this.viewSceneSummary(sceneId);
		}
	}
	
	/**
	 * Called after rooms and lights are saved so the edit fragment redraws from the updated
	 * selections.
	 */
	public void onSaveRoomAndLightsClicked()
	{
		this.mLightsListFragment.selectedSceneChanged();
	}
	
	/**
	 * Enters new-scene mode before seeding the dialog, so the locations dialog starts from an
	 * empty lights selection.
	 */
	public void onAddSceneClicked(View v)
	{
		mCachedState.setNewScene();
		this.resetDialogLocationsSelection();
		
		FragmentManager manager = getFragmentManager(); 
		EditLocationsSelectorFragment selector = new EditLocationsSelectorFragment();
		selector.show(manager, "NavigationActivity");
	}
	
	public void onLearnClicked(View v)
	{
		mLightsListFragment.learnLightLevels();
	}
	
	public void onPreviewClicked(View v)
	{
		mLightsListFragment.previewLightLevels();
	}

	/**
	 * Creates the new scene from the lights and intensities chosen in the lights dialog.
	 */
	public void onAddSceneSaveClicked()
	{	
		//get lights selected for new scene
		HashMap<LightBase, Integer> sceneLightIntensities = this.getDialogLightsSelection().getSelectedLights();
		
		AdvLightingSceneAgent agent = this.getProject().getAdvLightingSceneAgent();
		if(agent != null)
		{
			// This state makes the following confirmation's yes take the cancelButtonClicked path.
			mConfirmationState = confirmationState.cancelButtonClicked;
			agent.addFullNewSceneToProject(mCachedState.newSceneName, sceneLightIntensities);
			
			// Captured before finishedNewScene, which replaces newSceneName while reloading the
			// previous scene.
			String sceneName = this.mCachedState.newSceneName;
			
			mCachedState.finishedNewScene();
			
			mLightsListFragment.selectedSceneChanged();
			
			ConfirmationDialog.show(this, this, sceneName);
		}
	}

	/**
	 * Carries out the action recorded in mConfirmationState once the user confirms.
	 */
	@Override
	public void onYes() 
	{
		switch(mConfirmationState)
		{
			case cancelButtonClicked:
				// Goes back first. In landscape the state follows whether a scene is still
				// selected, and the last clicked row stays highlighted.
				super.onBackPressed();
				
				boolean isScenesListFragmentVisible = mScenesListFragment.isVisible();
				if(UiUtils.isInLandScapeMode(this))
				{
					//in landscape mode keep the row of the last selected scene selected
					mCachedState.state = (mCachedState.getSceneId() < 0) ? ViewState.SCENE : ViewState.EDIT;
					mScenesListFragment.setSelectedView(mLastSceneSummaryView);
				}
				else
				{
					//in portrait mode the state follows whether the scenes list is visible
					mCachedState.state = (isScenesListFragmentVisible) ? ViewState.SCENE : ViewState.EDIT; 
				}
				break;
			case sceneListBackButtonClicked:
				this.returnToSelectSceneScreen();
				break;
			case sceneListItemClicked:
				this.viewSceneSummary(mConfirmationSceneId);
				break;
			// Leaves for the lighting list screen, started through the activity of the command
			// fragment by intent action.
			case backPressed:
				((CommandFragment)CommandFragment.getFragment(this)).getActivity()
						.startActivity(new Intent("com.galdetix.lightingandcomfort.LIGHTING_LIST_ACTIVITY"));
				break;
		}
		// Reset so a later dialog answer is not applied to this action.
		mConfirmationState = confirmationState.none;
		
		//need to update scene saving state in case the edit scene fragment is visisble
		if(this.mLightsListFragment != null)
			this.mLightsListFragment.refreshSavingState();
	}
	
	/**
	 * Called from the scene selection error dialog; returns to the list with no scene selected.
	 */
	@Override
	public void onReturn() 
	{
		returnToSelectSceneScreen();
	}
	
	@Override
	public void onNo()
	{
		// Only a declined list click needs undoing: the previously open scene's row is highlighted
		// again.
		if(mConfirmationState == confirmationState.sceneListItemClicked)
		{
			if(this.mPreviousSummaryView != null)
				this.mScenesListFragment.setSelectedView(this.mPreviousSummaryView);
		}
		
		mConfirmationState = confirmationState.none;
	}
	
	/**
	 * Without a project, nothing can be pushed, so the screen just returns to the list.
	 */
	public void onSaveClicked(View v)
	{	
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

	    DirectorProject project = this.getProject();
	    if(project != null)
	    {	
	    	// Empty name when the current scene is not found in the project, for example for a new
	    	// scene.
	    	String sceneName = "";
	    	LightingScene scene = this.getCurrentScene();
	    	if(scene != null)
	    	{
	    		sceneName = scene.getName();
	    	}

	    	//show the dialog and push the changed values of the scene to the Director
			mConfirmationState = confirmationState.cancelButtonClicked;
			ConfirmationDialog.show(this, this, sceneName);
			
			mCachedState.state = ViewState.EDIT; 
			this.pushUpdatesToDirector();
	    }
	    else
	    {
	    	this.returnToSelectSceneScreen();
	    }
	}
}
