/*
 * Shows a dialog fragment with a Lights tab and a Scenes tab, each backed by a child list fragment
 * that it adds to its fragment manager under the tab's tag, and tracks which location those lists
 * show. A switch flips between the navigator's current room and current building, and the chosen
 * location ID is pushed to every registered OnLocationChangeListener; a listener also gets the
 * current ID the moment it registers. The last selected tab is stored in default shared
 * preferences and restored when the view is built. When no back-stack entry named TAG remains, a
 * back-stack listener removes whichever child fragments exist and unregisters itself.
 */
package com.galdetix.lightingandcomfort.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.galdetix.commonui.component.LightSwitch;
import com.galdetix.commonui.navigator.Navigator;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.activity.LocationChangeWatcher;
import com.galdetix.lightingandcomfort.data.LightBridge;
import com.galdetix.lightingandcomfort.event.OnLocationChangeListener;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

/**
 * Lights dialog with a TabHost holding two tabs, one for Lights and one for Scenes.
 */
public class LightingDialog extends DialogFragment implements LocationChangeWatcher
{
    /**
     * Preference key holding the tag of the last selected tab, written by the tab change listener
     * and read in onCreateView.
     */
    private static final String CURRENT_TAB_KEY = "current_tab";
    /**
     * Bundle key for mShowAllRooms, so the room or building choice survives a saved instance
     * state.
     */
    private static final String SHOW_ALL_ROOMS_KEY = "show_all_rooms";

    public static final String LIGHTS_TAB_TAG = "lights";
    public static final String SCENES_TAB_TAG = "scenes";
    /**
     * Name the back-stack listener matches against entry names to decide whether this dialog is
     * still on the stack.
     */
    public static final String TAG = "lighting_dialog";

    /**
     * Child list fragments are either found by tab tag in the fragment manager or created and
     * added in onViewCreated, and the back-stack listener removes them again.
     */
    private LightsListFragment mLights;
    private LightingScenesListFragment mScenes;

    /**
     * True shows the whole building and false shows only the current room; this decides which ID
     * goes into mCurrentLocationID.
     */
    private boolean mShowAllRooms = false;
    private List<OnLocationChangeListener> mListeners = new ArrayList<OnLocationChangeListener>();
    /**
     * Holds the building ID when mShowAllRooms is set and the current room ID otherwise; every
     * location listener receives this value.
     */
    private int mCurrentLocationID;

    private View mLightsTab;
    private View mScenesTab;

    @Inject
    private Navigator mNavigator;

    private final CompoundButton.OnCheckedChangeListener mRoomChangeListener =
            new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            // Any check change flips the flag without reading isChecked, so the flag and the
            // switch agree only because onCreateView seeds the switch from the flag.
            onToggleCurrentAllRoomSelected();
        }
    };

    private final View.OnClickListener mOkClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            dismiss();
        }
    };

    private final TabHost.OnTabChangeListener mTabChangeListener = new TabHost.OnTabChangeListener()
    {
        @Override
        public void onTabChanged(String incomingTag)
        {
            saveCurrentTab(incomingTag);
        }
    };

    private final View.OnTouchListener mContainerTouchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent)
        {
            // Every touch on the activity container, which onResume routes here, closes the dialog
            // wherever it lands.
            dismiss();
            return true; // Consume the touch--nothing farther behind will be affected
        }
    };

    private final FragmentManager.OnBackStackChangedListener mBackStackChangeListener =
            new FragmentManager.OnBackStackChangedListener()
    {
        @Override
        public void onBackStackChanged()
        {
            FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager != null)
            {
                boolean lightDialogInStack = false;

                // Look through stack to see if we are already in it.
                int entryCount = fragmentManager.getBackStackEntryCount();
                // Entries are matched only by name, so this dialog counts as present only if it
                // was pushed onto the back stack under TAG.
                for (int i = 0; i < entryCount; i++)
                {
                    String backStackEntryName = fragmentManager.getBackStackEntryAt(i).getName();
                    if (TAG.equals(backStackEntryName))
                    {
                        lightDialogInStack = true;
                        break;
                    }
                }

                if (lightDialogInStack)
                {
                    // User selected something on top of us but still exists
                }
                else
                {
                    FragmentTransaction fragmentTransaction;

                    // We are not in the backstack. Remove everything we added
                    if (mLights != null)
                    {
                        // Each removal is its own committed transaction, and a null field means
                        // that child was never set up, so there is nothing to remove.
                        fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.remove(mLights);
                        fragmentTransaction.commit();
                    }

                    if (mScenes != null)
                    {
                        fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.remove(mScenes);
                        fragmentTransaction.commit();
                    }

                    // Just me, remove listener
                    fragmentManager.removeOnBackStackChangedListener(this);
                }
            }
        }
    };

    /**
     * Inflates the tab indicator layout and fills its standard title and icon views from the given
     * string and drawable resource IDs. The layout needs views with android.R.id.title and
     * android.R.id.icon, otherwise findViewById returns null and setText throws.
     */
    private static View getNewTabView(Context context, int titleID, int iconID)
    {
        View view = View.inflate(context, R.layout.com_tab_indicator_c4, null);
        TextView tv = (TextView) view.findViewById(android.R.id.title);
        ImageView iv = (ImageView) view.findViewById(android.R.id.icon);

        tv.setText(titleID);
        iv.setImageResource(iconID);

        return view;
    }

    private void notifyOnLocationChangeListeners()
    {
        // Listeners are called in registration order, on the caller's thread, with the same
        // current ID.
        for(OnLocationChangeListener listener : mListeners)
        {
            listener.onLocationChange(mCurrentLocationID);
        }
    }

    private void onToggleCurrentAllRoomSelected()
    {
        // For example, if mShowAllRooms was false it becomes true, and the building ID replaces
        // the room ID before listeners are notified.
        mShowAllRooms = !mShowAllRooms;
        mCurrentLocationID = (mShowAllRooms) ? mNavigator.getCurrentBuilding().getId() : mNavigator.getCurrentRoom().getId();
        notifyOnLocationChangeListeners();
    }

    /**
     * Commits the tag synchronously, so the next onCreateView can restore it.
     */
    private void saveCurrentTab(String tag)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(CURRENT_TAB_KEY, tag);
        editor.commit();
    }

    @Override
    public void addOnLocationChangeListener(OnLocationChangeListener listener)
    {
        // A listener already in the list is ignored, so registering twice neither duplicates
        // callbacks nor re-sends the ID. A new listener gets the current ID at once, so it can
        // load without waiting for a change.
        if(!mListeners.contains(listener))
        {
            mListeners.add(listener);
            listener.onLocationChange(mCurrentLocationID);
        }
    }

    @Override
    public void dismiss()
    {
        // After closing the dialog it also runs the activity's back action, so the OK button, an
        // outside touch and any other dismiss all navigate back as well.
        super.dismiss();
        getActivity().onBackPressed();
    }

    public Navigator getNavigator()
    {
        return mNavigator;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The instance is retained across configuration changes, so mListeners, the flag and the
        // child references outlive the view.
        setRetainInstance(true);

        // The saved flag wins when a bundle exists; otherwise the field keeps its current value,
        // which is false on a fresh instance.
        mShowAllRooms = savedInstanceState != null ?
                savedInstanceState.getBoolean(SHOW_ALL_ROOMS_KEY, mShowAllRooms) :
                mShowAllRooms;

        // Needs the injected navigator to be set already, because it reads the current building or
        // room here.
        mCurrentLocationID = (mShowAllRooms) ? mNavigator.getCurrentBuilding().getId() : mNavigator.getCurrentRoom().getId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final FragmentActivity context = getActivity();

        View rootView = inflater.inflate(R.layout.lights_dialog, null);

        TabHost infoTabHost = (TabHost) rootView.findViewById(android.R.id.tabhost);
        // A TabHost found by ID must be set up before tabs can be added to it.
        infoTabHost.setup();

        // Wire up the toggle to show all room lights
        LightSwitch roomSwitch = (LightSwitch) rootView.findViewById(R.id.current_all_toggle);
        // The toggle is optional in the layout, while the OK button below is assumed to be
        // present.
        if (roomSwitch != null)
        {
            // The checked state is set before the listener is attached, so restoring it does not
            // flip mShowAllRooms.
            roomSwitch.setChecked(mShowAllRooms);
            roomSwitch.setOnCheckedChangeListener(mRoomChangeListener);
        }

        // Wire up the ok button to dismiss the dialog
        Button okButton = (Button) rootView.findViewById(R.id.ok);
        okButton.setOnClickListener(mOkClickListener);

        // Setup each tab object
        mLightsTab = getNewTabView(context, R.string.lac_lights, R.drawable.icon_lights);
        mScenesTab = getNewTabView(context, R.string.lac_scenes, R.drawable.icon_scenes);

        // Setup each content fragment for the tabHost to use
        infoTabHost.addTab(infoTabHost.newTabSpec(LIGHTS_TAB_TAG).setIndicator(mLightsTab).setContent(R.id.lights_fragment));
        infoTabHost.addTab(infoTabHost.newTabSpec(SCENES_TAB_TAG).setIndicator(mScenesTab).setContent(R.id.scenes_fragment));

        // Show the last selected tab
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to the Lights tab when nothing has been saved.
        String initialLaunchMode = prefs.getString(CURRENT_TAB_KEY, LIGHTS_TAB_TAG);
        infoTabHost.setCurrentTabByTag(initialLaunchMode);

        // Attached only after the initial tab is selected, so restoring the tab does not rewrite
        // the preference.
        infoTabHost.setOnTabChangedListener(mTabChangeListener);

        return rootView;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Removes the container touch listener set in onResume, so taps reach the activity
        // normally while the dialog is paused.
        getActivity().findViewById(R.id.container).setOnTouchListener(null);
        LightBridge.clearMap();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Push the touch listener to the container which will eat any taps outside of our touchable areas.
        // This will take care of dismissing the dialog.
        getActivity().findViewById(R.id.container).setOnTouchListener(mContainerTouchListener);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Only the room or building flag is saved; onCreate recomputes the location ID from it.
        savedInstanceState.putBoolean(SHOW_ALL_ROOMS_KEY, mShowAllRooms);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        FragmentManager fragmentManager = getFragmentManager();
        // Children are looked up by tab tag first, so a retained or recreated dialog reuses
        // fragments already in the manager instead of adding duplicates.
        mLights = (LightsListFragment) fragmentManager.findFragmentByTag(LIGHTS_TAB_TAG);
        mScenes = (LightingScenesListFragment) fragmentManager.findFragmentByTag(SCENES_TAB_TAG);
        FragmentTransaction fragmentTransaction;

        if (mLights == null)
        {
            mLights = new LightsListFragment();

            // Add lights fragment to the tabhost
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.lights_fragment, mLights, LIGHTS_TAB_TAG);
            fragmentTransaction.commit();
        }

        if (mScenes == null)
        {
            mScenes = new LightingScenesListFragment();

            // Add scenes fragment to the tabhost
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.scenes_fragment, mScenes, SCENES_TAB_TAG);
            fragmentTransaction.commit();
        }

        // Update for a room change if necessary
        int navRoomID = mNavigator.getCurrentRoom().getId();
        // In single-room mode, a room change made while the dialog's view was gone refreshes the
        // ID and notifies listeners. For example, a stored ID of 12 and a navigator room of 15
        // sets 15 and notifies. In building mode nothing changes here.
        if (!mShowAllRooms && navRoomID != mCurrentLocationID)
        {
            mCurrentLocationID = navRoomID;
            notifyOnLocationChangeListeners();
        }

        // Added on each view creation; the listener removes itself only once no back-stack entry
        // named TAG remains.
        getFragmentManager().addOnBackStackChangedListener(mBackStackChangeListener);
    }

    @Override
    public void removeOnLocationChangeListener(OnLocationChangeListener listener)
    {
        mListeners.remove(listener);
    }
}
