/*
 * Keeps the location shared by the lights fragments: the id starts at -1, is taken from the
 * project's current room on first read, and is then replaced by location-change events. On resume
 * the fragment subscribes to whichever source its host offers (a NavigationActivity that is also a
 * LocationChangeWatcher, or the lighting dialog of a DialogHelperActivity), and on pause it
 * unsubscribes from that same kind of source. A change to a new non-negative id calls the
 * subclass's loadData. Tablet and landscape flags are read once in onActivityCreated, and only
 * when the arguments ask for it.
 */
package com.galdetix.lightingandcomfort.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galdetix.commonui.activity.NavigationActivity;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.Control4Director;
import com.galdetix.director.data.DirectorProject;
import com.galdetix.director.data.Location;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.activity.DialogHelperActivity;
import com.galdetix.lightingandcomfort.activity.LocationChangeWatcher;
import com.galdetix.lightingandcomfort.event.OnLocationChangeListener;
import com.google.inject.Inject;

public abstract class LightsListFragmentBase extends LACBaseFragment implements OnLocationChangeListener {

    public static final String CHECK_FOR_TABLET_LANDSCAPE = "check_tablet_landscape";

    /**
     * -1 means no location chosen yet; getCurrentLocation fills it lazily.
     */
    private int mCurrentLocationID = -1;
    private boolean mCheckTabletLandscape = false;
    private boolean mIsTablet = false;
    private boolean mIsLandscape = false;
    private LocationChangeWatcher mWatcher;

    @Inject protected Control4Director mDirector;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_lights_list, container, false);
    }

    /**
     * Returns null when there is no director or project. On the first call with a project, the id
     * is copied from the project's current room: for example, -1 becomes 5 if room 5 is current.
     * Later calls keep 5 even if the project's current room changes, until onLocationChange stores
     * another id.
     */
    public Location getCurrentLocation() {
        if (mDirector != null) {
            DirectorProject project = mDirector.getProject();
            if (project != null) {
                if (mCurrentLocationID < 0) {
                    mCurrentLocationID = project.getCurrentRoomId();
                }
                return project.locationWithID(mCurrentLocationID);
            }
        }
        return null;
    }

    /**
     * Both flags stay false unless the arguments set CHECK_FOR_TABLET_LANDSCAPE, so without that
     * argument the answer is always false.
     */
    public boolean isTwoColumn() {
        return mIsLandscape && mIsTablet;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mCheckTabletLandscape = bundle.getBoolean(CHECK_FOR_TABLET_LANDSCAPE, false);
        }
        if (mCheckTabletLandscape) {
            mIsTablet = UiUtils.isTablet(getActivity());
            mIsLandscape = UiUtils.isInLandScapeMode(getActivity());
        }
    }

    /**
     * Negative ids and repeats are ignored: with the current id 5, an event for 5 does nothing,
     * while an event for 7 stores 7 and reloads. If the fragment is not added, 7 is still stored
     * and is used by the next loadData.
     */
    @Override
    public void onLocationChange(int roomId) {
        if (roomId >= 0 && mCurrentLocationID != roomId) {
            mCurrentLocationID = roomId;
            if (isAdded()) {
                loadData();
            }
        }
    }

    /**
     * Mirrors onResume. The watcher reference is kept after removal, and a NavigationActivity that
     * never registered leaves mWatcher null.
     */
    @Override
    public void onPause() {
        super.onPause();

        FragmentActivity activity = getActivity();

        if (activity instanceof NavigationActivity) {
            if (mWatcher != null) {
                mWatcher.removeOnLocationChangeListener(this);
            }
        } else if (activity instanceof DialogHelperActivity) {
            LightingDialog lightingDialog = ((DialogHelperActivity) activity).getLightingDialog();
            if (lightingDialog != null) {
                lightingDialog.removeOnLocationChangeListener(this);
            }
        }
    }

    /**
     * A NavigationActivity that is not a LocationChangeWatcher, or a dialog host with no lighting
     * dialog, leaves the fragment without location updates.
     */
    @Override
    public void onResume() {
        super.onResume();

        FragmentActivity activity = getActivity();

        if (activity instanceof NavigationActivity) {
            NavigationActivity nav = (NavigationActivity) getActivity();

            if (nav instanceof LocationChangeWatcher) {
                mWatcher = (LocationChangeWatcher) nav;
                mWatcher.addOnLocationChangeListener(this);
            }
        } else if (activity instanceof DialogHelperActivity) {
            LightingDialog lightingDialog = ((DialogHelperActivity) activity).getLightingDialog();
            if (lightingDialog != null) {
                lightingDialog.addOnLocationChangeListener(this);
            }
        }
    }

    /**
     * Called on location changes and by subclasses; implementations are expected to do nothing
     * until the fragment is added and a location exists.
     */
    protected abstract void loadData();

    /**
     * Default ignores the notification; LightsListFragment overrides it to reload.
     */
    @Override
    public void onRoomIsDirtyChanged() {
        // no-op
    }
}
