package com.galdetix.commonui.component;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.galdetix.commonui.adapter.FairlySimpleLocationsAdapter;
import com.galdetix.director.data.Building;
import com.galdetix.director.data.Location;
import com.galdetix.director.data.Project;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper class that aims to take all the bloat that comes with creating an Android spinner,
 * ListView, or whatever else and bridge it into creating a single type for locations.
 *
 * This class has a lot of building to make the target happen. Long story short, you really
 * just have to call LocationsSelectorBuilder.with(Activity) which will give you the
 * type to call load(Location).into(Spinner) for your basic location spinners. If you are
 * wanting a more involved view like a RecyclerView, you must implement your own Target and
 * pass it or use adapter(builtYourAdapter).build(). If you implement your own adapter, you
 * must call setLocations(locations) and then call either getCount() + getItem() on your
 * adapter to get either your filtered and/or searched List&lt;Location&gt; to pass to your
 * own view somehow.
 */
public class LocationsSelectorBuilder {
    private final Activity mActivity;
    private LocationsFilter mFilter;

    public LocationsSelectorBuilder(Activity activity) {
        if (activity == null) {
            throw new NullPointerException("Activity cannot be null!");
        }
        mActivity = activity;
    }

    /**
     * Finds the nearest building that the item given is under.
     *
     * @param location The location to find the root building for
     * @return The root building that the location is under or null if this location isn't a child
     * under a building
     */
    public static Location findRootBuilding(Location location, Project project) {
        // Walks up the parent chain through the project until a Building is found. Returns null
        // when the location is null or the chain ends without one. The project is only used once
        // the location is neither null nor a Building.
        if (location == null) {
            return null;
        } else if (location instanceof Building) {
            return location;
        } else {
            return findRootBuilding(project.locationWithID(location.getParentID()), project);
        }
    }

    /**
     * Finds the position in the adapter to select for a given selected Location.
     *
     * @param location        The Location we are searching for
     * @param spinnerAdapter The spinner adapter to search through
     * @return The position in the spinner adapter to select or -1 if no position could be found
     * for the given location
     */
    private static int findSelectedPosition(Location location, SpinnerAdapter spinnerAdapter) {
        int position = -1;

        // ArrayAdapter.getPosition matches with equals(), while the loop below matches only the
        // same instance with ==. The same location can therefore be found by one adapter type and
        // not the other.
        if (spinnerAdapter instanceof ArrayAdapter<?>) {
            //noinspection unchecked
            position = ((ArrayAdapter<Location>) spinnerAdapter).getPosition(location);
        } else {
            int n = spinnerAdapter.getCount();
            for (int i = 0; i < n; i++) {
                if (spinnerAdapter.getItem(i) == location) {
                    position = i;
                    break;
                }
            }
        }

        // Stays -1 when no item matched.
        return position;
    }

    public static LocationsSelectorBuilder with(Activity activity) {
        return new LocationsSelectorBuilder(activity);
    }

    public LocationsAdapterBuilder load(Location rootLocation) {
        return load(rootLocation, null);
    }

    public LocationsAdapterBuilder loadAllRooms(Project project, LocationsFilter filter) {
        // The filter lives on this builder and is replaced by every load call. load(Location)
        // without a filter clears any earlier one.
        mFilter = filter;

        List<Location> locations = new ArrayList<>();

        // Gives a flat list of the project's rooms in roomAt() order, without their parent
        // locations.
        int n = project.numRooms();
        for (int i = 0; i < n; i++) {
            Location location = project.roomAt(i);
            maybeAddLocation(location, locations);
        }

        return new LocationsAdapterBuilder(mActivity, locations);
    }

    public LocationsAdapterBuilder loadFromCurrentBuilding(Project project) {
        return loadFromCurrentBuilding(project, null);
    }

    public LocationsAdapterBuilder load(Location rootLocation, LocationsFilter filter) {
        if (rootLocation == null) {
            throw new NullPointerException("Root location cannot be null!");
        }

        mFilter = filter;

        List<Location> locations = new ArrayList<>();

        loadLocations(rootLocation, locations);

        return new LocationsAdapterBuilder(mActivity, locations);
    }

    public LocationsAdapterBuilder loadFromCurrentBuilding(Project project, LocationsFilter filter) {
        if (project == null) {
            throw new NullPointerException("Project cannot be null!");
        }

        // A null current room, or one not under any building, falls back to every room in the
        // project.
        Location rootBuilding = findRootBuilding(project.getCurrentRoom(), project);

        if (rootBuilding == null) {
            return loadAllRooms(project, filter);
        } else {
            return load(rootBuilding, filter);
        }
    }

    /**
     * Adds the parent before its children. The filter is checked for each location on its own, so
     * children are still visited when their parent is rejected.
     */
    private void loadLocations(Location location, List<Location> locations) {
        maybeAddLocation(location, locations);

        for (int i = 0, count = location.numChildren(); i < count; i++) {
            Location child = location.childAt(i);
            // A child with its own children is added by the recursive call's first step, so it
            // must not also be added here.
            if (child.numChildren() > 0) {
                loadLocations(child, locations);
            } else {
                maybeAddLocation(child, locations);
            }
        }
    }

    /**
     * With no filter, every location is kept.
     */
    private void maybeAddLocation(Location location, List<Location> locations) {
        if (mFilter == null || mFilter.includeLocation(location)) {
            locations.add(location);
        }
    }

    private static abstract class TargetBase implements Target {
        protected final OnLocationSelectedListener mListener;

        public TargetBase(OnLocationSelectedListener listener) {
            mListener = listener;
        }
    }

    private static final class SpinnerTarget extends TargetBase {
        private final Spinner mSpinner;
        private final AdapterView.OnItemSelectedListener mOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Assumes every adapter item is a Location; any other type fails the cast.
                mListener.onLocationSelected((Location) parent.getItemAtPosition(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // A cleared selection is reported as null, so listeners must accept null.
                mListener.onLocationSelected(null);
            }
        };

        public SpinnerTarget(Spinner spinner, OnLocationSelectedListener listener) {
            super(listener);
            mSpinner = spinner;
        }

        @Override
        public void build() {
            // Registering the listener happens only here, not in configure(), so the spinner
            // reports nothing until build() is called on the returned target.
            mSpinner.setOnItemSelectedListener(mOnItemSelectedListener);
        }

        @Override
        public Target configure(LocationsAdapter adapter) {
            mSpinner.setAdapter(adapter);
            return this;
        }

        @Override
        public Target selectedItem(Location location) {
            if (location == null) {
                throw new NullPointerException("Selected location cannot be null!");
            }

            // Reads the adapter already set on the spinner, so configure() must run before this or
            // the search covers the wrong items.
            int position = findSelectedPosition(location, mSpinner.getAdapter());
            // Passing false selects without animating.
            mSpinner.setSelection(position, false);

            return this;
        }
    }

    public interface LocationsAdapter extends SpinnerAdapter, ListAdapter {
        void setLocations(List<Location> locations);

        void setIsLocationSelectedDeterminer(IsLocationSelectedDeterminer isLocationSelectedDeterminer);
    }

    public interface LocationsFilter {
        /**
         * Checks if this location is able to be added to the adapter of selectable locations
         * @param location The location to check
         * @return true if it can be added or false if it shouldn't be added to the adapter
         */
        boolean includeLocation(Location location);
    }

    public interface IsLocationSelectedDeterminer {
        boolean isLocationSelected(Location location);
    }

    public interface OnLocationSelectedListener {
        void onLocationSelected(Location location);
    }

    public static final class LocationsAdapterBuilder {
        private final Activity mActivity;
        private final List<Location> mLocations;
        private LocationsAdapter mAdapter;
        private IsLocationSelectedDeterminer mIsLocationSelectedDeterminer;

        public LocationsAdapterBuilder(Activity activity, List<Location> locations) {
            mActivity = activity;
            mLocations = locations;
        }

        public LocationsAdapterBuilder adapter(LocationsAdapter adapter) {
            if (adapter == null) {
                throw new NullPointerException("LocationsAdapter cannot be null!");
            }

            mAdapter = adapter;
            // Sets the locations at once so the adapter is usable before build(). build() sets
            // them again.
            mAdapter.setLocations(mLocations);

            return this;
        }

        /**
         * Returns an adapter that's ready to set to your list of locations.
         * If you have called adapter() then that adapter is returned here
         * with the list of locations set. If you haven't set an adapter yet
         * then this method will create you a Fairly Simple adapter for your
         * location list types. This won't be all the customizable if for example
         * you give your own adapter through adapter() but go with the defaults
         * once you've called build().
         *
         * @return A ready-to-use LocationsAdapter for your list
         */
        public LocationsAdapter build() {
            // Without a prior adapter() call, the default FairlySimpleLocationsAdapter is created
            // once and kept for later calls.
            if (mAdapter == null) {
                mAdapter = new FairlySimpleLocationsAdapter(mActivity);
            }

            mAdapter.setLocations(mLocations);

            return mAdapter;
        }

        public Target into(int spinnerId, OnLocationSelectedListener listener) {
            // Looks the view up in the activity's current layout, so this only works after its
            // content view is set.
            View view = mActivity.findViewById(spinnerId);
            if (view == null) {
                throw new InvalidParameterException("Invalid view ID for spinner!");
            } else if (!(view instanceof Spinner)) {
                throw new InvalidParameterException("Invalid view type! Either use a Spinner or Spinner or custom Target class");
            }
            return into((Spinner) view, listener);
        }

        public LocationsAdapterBuilder isLocationSelectedDeterminer(IsLocationSelectedDeterminer isLocationSelectedDeterminer) {
            mIsLocationSelectedDeterminer = isLocationSelectedDeterminer;
            return this;
        }

        public Target into(Spinner spinner, OnLocationSelectedListener listener) {
            if (spinner == null) {
                throw new NullPointerException("Spinner cannot be null!");
            } else if (listener == null) {
                throw new NullPointerException("OnLocationSelectedListener cannot be null!");
            }
            return into(new SpinnerTarget(spinner, listener));
        }

        public Target into(Target target) {
            if (target == null) {
                throw new NullPointerException("Target cannot be null!");
            }

            // Builds the default adapter only when none was given or built yet.
            if (mAdapter == null) {
                mAdapter = build();
            }

            // Applied on every into() call, so a null determiner also replaces one set earlier.
            mAdapter.setIsLocationSelectedDeterminer(mIsLocationSelectedDeterminer);

            // Returns the target from configure(). The target's build() is not called here.
            return target.configure(mAdapter);
        }
    }

    public interface Target {
        /**
         * Called by the caller after configure(). For spinners this is where selection events
         * start reaching the listener.
         */
        void build();

        Target configure(LocationsAdapter adapter);
        Target selectedItem(Location location);
    }
}
