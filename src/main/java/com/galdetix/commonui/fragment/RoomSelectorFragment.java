/*
 * Shows a dialog that lists the current project's locations, taken from the injected Navigator, as
 * floors and rooms or as sites and buildings, with a toggle row to switch between the two lists.
 * showRoomSelector sets the shared static state (context, full-screen flag, default-room mode)
 * before the fragment exists. The fragment then reads its arguments in onCreate, builds the list
 * and adapter in onCreateView, and refills the list for the current mode on every onResume.
 * Picking a building switches back to floors and rooms. Picking a room is reported to the
 * IRoomSelector observer or closes the dialog.
 */
package com.galdetix.commonui.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galdetix.commonui.R;
import com.galdetix.commonui.adapter.RoomSelectorAdapter;
import com.galdetix.commonui.component.PinnedSectionListView;
import com.galdetix.commonui.navigator.Navigator;
import com.galdetix.commonui.objects.FakeLocation;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.Control4Director;
import com.galdetix.director.data.Building;
import com.galdetix.director.data.Floor;
import com.galdetix.director.data.Location;
import com.galdetix.director.data.Project;
import com.galdetix.director.data.Room;
import com.galdetix.director.data.Site;
import com.galdetix.util.Ln;
import com.google.inject.Inject;

import roboguice.RoboGuice;

public class RoomSelectorFragment extends DialogFragment implements AdapterView.OnItemClickListener,
        View.OnClickListener
{
	private static final String IS_BUILDING_VIEW_VISIBLE = "isLastVisitedVisible";
	private static final String IS_FULL_SCREEN = "isFullScreen";
	private static final String IS_DEFAULT_ROOM_MODE = "isDefaultRoomMode";
	private static final String DO_BUILDING_CHECK = "doBuildingCheck";


	private static final String LOG = "RoomSelectorFragmentLog";

	private LinearLayout ll_toggle_container;
	PinnedSectionListView mPinnedListView;

	/**
	 * True while the list shows sites and buildings. onClick flips it, a building click clears it,
	 * and it is saved and restored with the instance state.
	 */
	private boolean mIsBuildingsViewVisiable = false;
	/**
	 * Whether the toggle row may be shown at all. It is true only when the project has more than
	 * one site or more than one building.
	 */
	private boolean mDoBuildingCheck = false;

	private View				mRootView;
	private RoomSelectorAdapter	mAdapter;
	/**
	 * Static, so it is shared by every instance. showRoomSelector sets it, and
	 * addLastVisitedLocation uses it to build the last-visited entry.
	 */
	private static Context		mContext;
	private IRoomSelector		iRoomSelector;
	/**
	 * These flags are static, so each call to showRoomSelector overwrites them for every instance,
	 * including a retained one.
	 */
	private static boolean		mIsFullScreen;
	private static boolean		mIsDefaultRoomMode;
	/**
	 * Once set, later refills, which clear the adapter first, do not add the last-visited entry
	 * again. Only onAttach clears it.
	 */
	private static boolean mLastVisitedItemAdded;
	private static int			mDefaultRoomId;

	private Project				mCurrentProject;
	private Site				mCurrentSite;
	private Building			mCurrentBuilding;
	private Floor				mCurrentFloor;
	private Room				mCurrentRoom;
	private TextView			mTitle;

	@Inject protected Navigator	mNavigator;

	public static final String TAG = "RoomSelectorTag";
	/**
	 * Holds the selected row's background while the toggle row has focus, so it can be put back
	 * when focus leaves.
	 */
	private Drawable mTopListBackground;
	/**
	 * Does nothing before injection has run, so the cached location fields keep their previous
	 * values.
	 */
	protected void updateFromNavigator()
	{
		if ( mNavigator == null )
		{
			return;
		}
		mCurrentProject = mNavigator.getCurrentProject();
		mCurrentSite = mNavigator.getCurrentSite();
		mCurrentBuilding = mNavigator.getCurrentBuilding();
		mCurrentFloor = mNavigator.getCurrentFloor();
		mCurrentRoom = mNavigator.getCurrentRoom();
	}

	/**
	 * Callback for room selection events
	 */
	public interface IRoomSelector
	{
		public void onRoomSelected( Room room );

		public void onRoomSelectorClosed();
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// Read mode from arguments
		mIsDefaultRoomMode = getArguments().getBoolean( IS_DEFAULT_ROOM_MODE, mIsDefaultRoomMode );

		// The instance survives configuration changes, which is why onDestroyView clears the
		// dialog's dismiss message.
		setRetainInstance( true );
		// Injection has to happen here, before onCreateView, because updateFromNavigator returns
		// early while mNavigator is null.
		RoboGuice.getInjector( getActivity() ).injectMembers( this );
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		mRootView = inflater.inflate( R.layout.com_fragment_room_selector, container, false );
		ll_toggle_container = (LinearLayout)mRootView.findViewById( R.id.ll_toggle_container );

		// Update
		updateFromNavigator();

		// Removing the fragment only commits a transaction, so the view is still built below. The
		// later steps therefore allow mCurrentProject to be null.
		if ( mCurrentProject == null )
		{
			Ln.d( TAG, "Process was closed in background. Closing room picker" );
			removeRoomSelector( getActivity() );
		}

		// In default-room mode the adapter preselects mDefaultRoomId. Otherwise it preselects the
		// last-visited id.
		int selectedItemId = ( mIsDefaultRoomMode ) ? mDefaultRoomId : Control4Director.DEFAULT_ROOM_LAST_VISITED_ID;
		mPinnedListView = (PinnedSectionListView)mRootView.findViewById( R.id.pinnedListView );
		mPinnedListView.setChoiceMode( ListView.CHOICE_MODE_SINGLE );
		mAdapter = new RoomSelectorAdapter( getActivity(), mCurrentRoom, mPinnedListView,
				mIsDefaultRoomMode, selectedItemId );
		mPinnedListView.setAdapter( mAdapter );
		mPinnedListView.setOnItemClickListener( this );
		mPinnedListView.requestFocus();

		mTitle = (TextView)mRootView.findViewById( R.id.txt_title );

		ll_toggle_container.setOnClickListener( this );
		ll_toggle_container.setOnFocusChangeListener( mll_toggle_container_focus );

		mDoBuildingCheck = mCurrentProject != null && shouldShowBuildingsButton( mCurrentProject );

		return mRootView;
	}

	/**
	 * When the toggle row gains focus, the selected list row's highlight is replaced. A checked
	 * row gets the check background, and its padding is re-applied because setting a background
	 * drawable can replace the view's padding. An unchecked row becomes transparent.
	 */
	private final View.OnFocusChangeListener mll_toggle_container_focus = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			View selectedChildView = mPinnedListView.getSelectedView();
			if (selectedChildView == null)
				return;
			int selectedChildPaddingLeft = selectedChildView.getPaddingLeft();
			int selectedChildPaddingTop = selectedChildView.getPaddingTop();
			int selectedChildPaddingRight = selectedChildView.getPaddingRight();
			int selectedChildPaddingBottom = selectedChildView.getPaddingBottom();
			
			boolean isChecked = mPinnedListView.isItemChecked(mPinnedListView.getSelectedItemPosition());
			if (hasFocus) {
				mTopListBackground = selectedChildView.getBackground();
				if (isChecked) {
					selectedChildView.setBackgroundResource(R.drawable.c4_list_item_background_check);
					selectedChildView.setPadding(selectedChildPaddingLeft, selectedChildPaddingTop, selectedChildPaddingRight, selectedChildPaddingBottom);
				} else {
					selectedChildView.setBackgroundResource(R.color.transparent);
				}
			} else {
				// Restores the background saved on focus gain, if one was saved.
				if (mPinnedListView != null && mTopListBackground != null) {
					selectedChildView.setBackground(mTopListBackground);
				}
			}
		}
	};
	
	@Override
	public void onClick(View v)
	{
		// Both branches set the same adapter again before refilling it, which resets the list
		// view's state. While buildings are shown the toggle row is hidden, but only when building
		// switching is allowed at all.
		if ( v.getId() == R.id.ll_toggle_container )
		{
			// Toggle between buildings and floors/rooms
			if ( mIsBuildingsViewVisiable )
			{
				mPinnedListView.setAdapter( mAdapter );
				showFloorsAndRooms();
			}
			else
			{
				mPinnedListView.setAdapter( mAdapter );
				showSitesAndBuildings();
			}

			mIsBuildingsViewVisiable = !mIsBuildingsViewVisiable;
			if ( mDoBuildingCheck )
			{
				ll_toggle_container.setVisibility( mIsBuildingsViewVisiable ? View.INVISIBLE : View.VISIBLE );
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Update
		updateFromNavigator();

		if ( mCurrentProject == null )
		{
			Ln.d( TAG, "No project set, closing room picker" );
			removeRoomSelector( getActivity() );
			return;
		}

		// The list is rebuilt on every resume because the Navigator's current location may have
		// changed while the dialog was hidden.
		if ( mIsBuildingsViewVisiable )
		{
			showSitesAndBuildings();
		}
		else
		{
			showFloorsAndRooms();
		}

		// Example: a project with one site and three buildings gives numBuildings() = 3 > 1, so
		// the toggle row is visible while floors and rooms are shown and invisible while buildings
		// are shown.
		ll_toggle_container.setVisibility( ( mDoBuildingCheck && !mIsBuildingsViewVisiable ) ? View.VISIBLE : View.INVISIBLE );
	}

	/**
	 * Binds the activity as callback if it implements IRoomSelector
	 */
	@Override
	public void onAttach(Activity activity)
	{
		// An activity that implements IRoomSelector replaces any observer set by showRoomSelector.
		// Clearing the last-visited flag afterwards lets the next fill add that entry again.
		super.onAttach(activity);
		if ( activity instanceof IRoomSelector )
		{
			iRoomSelector = (IRoomSelector)activity;
		}

		// Reset
		mLastVisitedItemAdded = false;
	}

	/**
	 * Notifies the callback that the selector was closed
	 */
	@Override
	public void onDetach()
	{
		super.onDetach();
		if ( iRoomSelector != null )
		{
			iRoomSelector.onRoomSelectorClosed();
		}
	}

	@Override
	public void onSaveInstanceState( Bundle bundle )
	{
		super.onSaveInstanceState( bundle );

		// The full-screen and mode flags are static. They are saved here so they can be written
		// back in onViewStateRestored after the process is recreated.
		bundle.putBoolean( IS_FULL_SCREEN, mIsFullScreen );
		bundle.putBoolean( IS_BUILDING_VIEW_VISIBLE, mIsBuildingsViewVisiable );
		bundle.putBoolean( IS_DEFAULT_ROOM_MODE, mIsDefaultRoomMode );
		bundle.putBoolean( DO_BUILDING_CHECK, mDoBuildingCheck );
	}

	@Override
	public void onViewStateRestored( Bundle savedInstanceState )
	{
		super.onViewStateRestored( savedInstanceState );

		// The bundle is null on first creation, and then the values set by showRoomSelector and
		// onCreate stay as they are.
		if ( savedInstanceState != null )
		{
			mIsFullScreen = savedInstanceState.getBoolean( IS_FULL_SCREEN );
			mIsBuildingsViewVisiable = savedInstanceState.getBoolean( IS_BUILDING_VIEW_VISIBLE );
			mIsDefaultRoomMode = savedInstanceState.getBoolean( IS_DEFAULT_ROOM_MODE );
			mDoBuildingCheck = savedInstanceState.getBoolean( DO_BUILDING_CHECK );
		}
	}

	@Override
	public void onDestroyView()
	{
		// While the instance is retained, clearing the dismiss message keeps the dialog from
		// sending its dismissal when only the view is torn down.
		if ( getDialog() != null && getRetainInstance() )
		{
			getDialog().setDismissMessage( null );
		}
		super.onDestroyView();
	}

	/**
	 * @param context
	 */
	public static void showRoomSelector( Activity context )
	{
		// No observer, normal mode, and a default room id of -1.
		showRoomSelector( context, null, false, -1 );
	}


	/**
	 * Show helper showing all rooms in the project
	 *
	 * @param context
	 */
	public static void showRoomSelector( Activity context, IRoomSelector observer, boolean defaultRoomMode, int defaultRoomId )
	{
		// Any selector already shown under TAG is removed in the same transaction that shows the
		// new one, so only one exists at a time. show() commits the transaction.
		FragmentManager fragmentManager = context.getFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();

		Fragment prev = fragmentManager.findFragmentByTag( TAG );
		if (prev != null) {
			ft.remove( prev );
		}

		// Remember context
		mContext = context;

		// Configure behaviour
		Bundle mBundle = new Bundle();
		mBundle.putBoolean( IS_DEFAULT_ROOM_MODE, defaultRoomMode );

		RoomSelectorFragment roomSelector = new RoomSelectorFragment();
		roomSelector.setArguments( mBundle );
		// The observer is stored only in the field, not in the arguments, so it does not survive
		// recreation unless onAttach sets it again.
		roomSelector.iRoomSelector = observer;

		// Tablets get a popup whose size is set in onStart. Other devices get a full-screen
		// dialog.
		if ( UiUtils.isTablet( context ) )
		{
			// Show as popup
			mIsFullScreen = false;
			roomSelector.setStyle( DialogFragment.STYLE_NO_FRAME, R.style.C4SemiTransparent );

			ft.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_FADE );
			roomSelector.show( ft, TAG );
		}
		else
		{

			// Show as full screen
			mIsFullScreen = true;
			roomSelector.setStyle( DialogFragment.STYLE_NO_FRAME, R.style.C4FragmentDialogTheme );
			roomSelector.show( ft, TAG );
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		setCancelable( true );

		if ( getDialog() != null )
		{
			getDialog().setCanceledOnTouchOutside( true );
		}

		// Only the popup form is resized, to the dimensions from resources.
		if ( !mIsFullScreen )
		{
			int width = getResources().getDimensionPixelSize( R.dimen.com_room_selector_width );
			int height = getResources().getDimensionPixelSize( R.dimen.com_room_selector_height );
			getDialog().getWindow().setLayout( width, height );
		}
	}

	/**
	 * Remove room selector overlay
	 *
	 * @param activity
	 */
	public static void removeRoomSelector( Activity activity )
	{
		// A null activity, or a fragment that is not found or not added, leaves everything
		// unchanged. The removal commits asynchronously.
		if ( activity == null )
		{
			return;
		}
		FragmentManager fManager = activity.getFragmentManager();
		FragmentTransaction fTransaction = fManager.beginTransaction();
		Fragment fragment = fManager.findFragmentByTag( RoomSelectorFragment.TAG );

		if ( fragment != null && fragment.isAdded() )
		{
			fTransaction.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_FADE );
			fTransaction.remove( fragment );
			fTransaction.commit();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{

		Object object = mAdapter.getItem( position );

		// In the buildings list only Building items react. In the rooms list only Room items
		// react, and only when an observer is set. Other items, such as floor headers, are
		// ignored.
		if ( mIsBuildingsViewVisiable )
		{
			// Buildings are visible
			if ( object instanceof Building )
			{
				Building building = (Building)object;
				// The chosen building becomes the Navigator's current building, and the list
				// switches back to its floors and rooms.
				mNavigator.setCurrentBuilding( building );
				mCurrentBuilding = building;
				mPinnedListView.setAdapter( mAdapter );
				showFloorsAndRooms();
				mIsBuildingsViewVisiable = false;
			}

		}
		else
		{

			// Rooms and floors are visible
			if ( iRoomSelector != null )
			{

				// Room Clicked
				if ( object instanceof Room )
				{

					Room room = (Room)object;

					// New room, otherwise we clicked on active one
					if ( mCurrentRoom != room )
					{

						// Inform observer about new selected room
						iRoomSelector.onRoomSelected( room );
					}
					else
					{

						// Clicked on already active room
						if ( mIsDefaultRoomMode )
						{
							iRoomSelector.onRoomSelected( room );
						}
						else
						{
							removeRoomSelector( getActivity() );
						}
					}
				}
			}
		}

		// Same toggle visibility rule as in onClick.
		if ( mDoBuildingCheck )
		{
			ll_toggle_container.setVisibility( mIsBuildingsViewVisiable ? View.INVISIBLE : View.VISIBLE );
		}

	}

	/**
	 * Returns if the project has more than 1 site or more than 1 building
	 * This denotes if the building toggle button is visible or not
	 *
	 * @param project
	 * @return
	 */
	private static boolean shouldShowBuildingsButton( Project project )
	{
		return project.numSites() > 1 || project.numBuildings() > 1;
	}

	/**
	 * Display list of floors and rooms
	 */
	private void showFloorsAndRooms()
	{

		// Without a building, the list falls back to the current floor's rooms, or to every room
		// in the project.
		if ( mCurrentBuilding == null )
		{

			// Defaults to show room list without building
			showRooms();
			mPinnedListView.requestFocus();
			mAdapter.updateSelectedItem();
			return;
		}

		// Adds the building's floors and the rooms under them. Example: a building with one floor
		// of four rooms lists only those four rooms. A building with two floors lists floor,
		// rooms, floor, rooms.
		addChildrenFromLocation( mAdapter, mCurrentBuilding, true );

		// Update title
		mTitle.setText( getResources().getString( R.string.com_change_room ) );

		mPinnedListView.requestFocus();
		mAdapter.updateSelectedItem();
	}

	private void showRooms()
	{

		// With no current floor, every room in the project is listed without floor grouping.
		if ( mCurrentFloor != null )
		{

			// Shows room of current floor
			addChildrenFromLocation( mAdapter, mCurrentFloor );
		}
		else
		{

			// Otherwise shows all rooms of the project
			addRoomsFromProject( mAdapter, mCurrentProject );
		}

		// Update title
		mTitle.setText( getResources().getString( R.string.com_change_room ) );

		mPinnedListView.requestFocus();
		mAdapter.updateSelectedItem();
	}

	/**
	 * Show sites and buildings
	 */
	private void showSitesAndBuildings()
	{

		// With no project, the list falls back to the current site's children, or otherwise to the
		// project's room list.
		if ( mCurrentProject == null )
		{

			// Currently not in project
			showBuildings();
			mPinnedListView.requestFocus();
			mAdapter.updateSelectedItem();
			return;
		}

		// Lists the project's sites, each followed by its buildings. A project with a single site
		// lists only that site's buildings.
		addChildrenFromLocation( mAdapter, mCurrentProject, true );

		// Update title
		mTitle.setText( getResources().getString( R.string.com_change_building ) );

		mPinnedListView.requestFocus();
		mAdapter.updateSelectedItem();
	}

	private void showBuildings()
	{

		if ( mCurrentSite != null )
		{

			// Within a site
			addChildrenFromLocation( mAdapter, mCurrentSite );
		}
		else
		{
			// Not within a site
			addRoomsFromProject( mAdapter, mCurrentProject );
		}

		// Update title
		mTitle.setText( getResources().getString( R.string.com_change_building ) );

		mPinnedListView.requestFocus();
		mAdapter.updateSelectedItem();
	}

	/**
	 * HELPER METHODS
	 * 
	 * @param adapter
	 * @param location
	 */
	private static void addChildrenFromLocation( RoomSelectorAdapter adapter, Location location )
	{
		addChildrenFromLocation( adapter, location, false );
	}

	/**
	 * Notification is turned off while the adapter is cleared and refilled, then
	 * notifyDataSetChanged runs once. The last-visited entry, when added, comes first.
	 */
	private static void addChildrenFromLocation( RoomSelectorAdapter adapter, Location location, boolean addRecursively )
	{

		adapter.setNotifyOnChange( false );
		adapter.clear();
		addLastVisitedLocation( mContext, adapter );
		getChildren( adapter, location, addRecursively );
		adapter.notifyDataSetChanged();
	}

	/**
	 * Adds the children of a location to the adapter, descending one level
	 * further when adding recursively
	 * 
	 * @param adapter
	 * @param location
	 * @param addRecursively
	 */
	private static void getChildren( RoomSelectorAdapter adapter, Location location, boolean addRecursively )
	{

		// In recursive mode, a lone child that has a parent (its parent ID is not -1) is left out,
		// and its children are listed instead.
		Ln.d( LOG, "Adding children from location: " + location.getName() );
		Ln.d( LOG, "Location has " + location.numChildren() + " children" );

		int count = location.numChildren();
		for ( int i = 0; i < count; i++ )
		{

			Location child = location.childAt( i );
			Ln.d( LOG, "Adding child location: " + child.getName() );

			// When adding recursively, a lone child that has a parent is not listed itself
			if ( count == 1 && child.getParentID() != -1 && addRecursively )
			{
				// Skip the lone child
			}
			else
			{
				// Add child
				adapter.add( child );
			}

			// Only the top level descends. The nested call passes false, so entries come from at
			// most two levels below the given location.
			if ( addRecursively )
			{
				if ( child.numChildren() > 0 )
				{

					getChildren( adapter, child, false );
				}
			}
		}
	}

	private static void addRoomsFromProject( RoomSelectorAdapter adapter, Project project )
	{
		adapter.setNotifyOnChange( false );
		adapter.clear();
		addLastVisitedLocation( mContext, adapter );
		// Rooms are added in the project's own order, with no grouping.
		int count = project.numRooms();

		for ( int i = 0; i < count; i++ )
		{
			Room room = project.roomAt( i );
			adapter.add( room );
		}
		adapter.notifyDataSetChanged();
	}

	private static void addLastVisitedLocation( Context context, RoomSelectorAdapter adapter )
	{
		// Adds at most one last-visited entry, and only in default-room mode, between resets of
		// the flag in onAttach.
		if ( mIsDefaultRoomMode && !mLastVisitedItemAdded )
		{
			mLastVisitedItemAdded = true;
			adapter.add( new FakeLocation( context ) );
		}
	}
}
