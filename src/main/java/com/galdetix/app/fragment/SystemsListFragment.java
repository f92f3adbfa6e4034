/*
 * Lists the saved systems from the systems content provider, loaded in the background by a
 * CursorLoader. When a row is tapped, it passes that row's _ID and display_name to the hosting
 * activity, which must implement OnSystemSelectedListener. In split-pane mode, each finished load
 * selects a row. The first time a director is available, it picks the row matching the director's
 * open system; after that it uses the remembered position. In single-pane mode, a long press opens
 * a contextual action mode whose Edit item launches an ACTION_EDIT intent for that row. The
 * instance is retained, and the selected position and the open-system-check flag are saved with
 * the instance state.
 */
package com.galdetix.app.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.ResourceCursorAdapter;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdetix.app.R;
import com.galdetix.commonui.util.ApplicationUtil;
import com.galdetix.director.Control4Director;
import com.galdetix.director.Control4System;
import com.galdetix.provider.HomeControlContract;
import com.galdetix.util.SystemVersion;

public class SystemsListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
    public static final String TAG = "SystemsListFragment";

    /**
     * Argument key for the system id that the adapter marks as connected; onCreate reads it with a
     * default of -1.
     */
    private static final String CONNECTED_SYSTEM_ID = "connected_system_id";

    /**
     * Argument key for the split-pane flag.
     */
    private static final String SPLIT_PLANE_MODE = "split_plane_mode";

    /**
     * Saved-state key for mSelectedPosition.
     */
    private static final String SELECTED_POSITION = "selected_position";

    /**
     * Saved-state key for mDidSystemSetCheck.
     */
    private static final String DID_SYSTEM_SET_CHECK = "system_set_check";

    /**
     * The adapter compares this with each row's _ID to set the row's check mark.
     */
    private long mConnectedSystemId;

    private OnSystemSelectedListener mListener;
    
    private CursorAdapter mAdapter;
    
    /**
     * When true, selection leaves the row checked and each load auto-selects a row; when false,
     * long press starts the action mode instead.
     */
    private boolean mSplitPane = false;
    
    /**
     * This is either the last selected row or ListView.INVALID_POSITION after an out-of-range
     * selection. It starts at 0, so a split-pane load that falls back to it selects the first row.
     */
    private int mSelectedPosition = 0;
    
    /**
     * Non-null while the contextual action mode is showing; the long-press listener refuses to
     * start another one then.
     */
    private ActionMode mActionMode;

    /**
     * Set only by the one-argument constructor; when null, setToCurrentSystemPosition skips the
     * open-system lookup.
     */
    private Control4Director mDirector;
    
    /**
     * Becomes true once the open-system lookup has been tried, so later loads re-select
     * mSelectedPosition instead.
     */
    private boolean mDidSystemSetCheck = false;
    
    public static SystemsListFragment newInstance(boolean splitPane, long connectedSystemId, Control4Director director)
    {
        final SystemsListFragment f = new SystemsListFragment(director);
        final Bundle args = new Bundle();
        // These arguments are read back in onCreate; the director goes into the field, not the
        // bundle.
        args.putLong(CONNECTED_SYSTEM_ID, connectedSystemId);
        args.putBoolean(SPLIT_PLANE_MODE, splitPane);
        f.setArguments(args);
        return f;
    }

    public SystemsListFragment(Control4Director director)
    {
        mDirector = director;
    }

    /**
     * The framework uses this constructor to re-create the fragment; mDirector stays null here.
     */
    public SystemsListFragment()
    {
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        
        // This makes sure that the container activity has implemented the OnSystemSelectedListener interface
        // If not, it throws an exception.
        if (activity instanceof OnSystemSelectedListener)
        {
            mListener = (OnSystemSelectedListener) activity;
        }
        else
        {
            throw new ClassCastException("Activity must implement OnSystemSelectedListener.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Lets onCreateOptionsMenu add the add-system item.
        setHasOptionsMenu(true);
        // Keeps this object, including mDirector and the selection fields, across activity
        // re-creation.
        setRetainInstance(true);

        // Requires arguments as set by newInstance; getArguments() returns null otherwise.
        mConnectedSystemId = getArguments().getLong(CONNECTED_SYSTEM_ID, -1);
        mSplitPane = getArguments().getBoolean(SPLIT_PLANE_MODE, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        setEmptyText(getString(R.string.home_no_systems_available));

        // The adapter starts without a cursor; rows appear when onLoadFinished swaps one in.
        mAdapter = new SystemsListAdapter(getActivity(), mConnectedSystemId);
        setListAdapter(mAdapter);

        ListView list = getListView();
        // The long-press action mode is only offered in single-pane mode.
        if (!mSplitPane)
        {
            list.setOnItemLongClickListener(mSystemLongClickListener);
        }
        // Single choice makes setItemChecked leave at most one row checked.
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        if (savedInstanceState != null)
        {
            // Restores the position and flag written in onSaveInstanceState.
            mSelectedPosition = savedInstanceState.getInt(SELECTED_POSITION, 0);
            mDidSystemSetCheck = savedInstanceState.getBoolean(DID_SYSTEM_SET_CHECK, false);
        }

        // Shows the progress indicator instead of the list until the first load finishes.
        setListShown(false);
        // initLoader reuses an existing loader with id 0 and delivers its data again if it already
        // has some.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // The inflated menu supplies menu_add_system, which onOptionsItemSelected handles.
        inflater.inflate(R.menu.menu_systems, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt(SELECTED_POSITION, mSelectedPosition);
        outState.putBoolean(DID_SYSTEM_SET_CHECK, mDidSystemSetCheck);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        onSystemSelected(position);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle)
    {
        // No selection, arguments or sort order, so every system row comes back in the provider's
        // default order.
        return new CursorLoader(
                getActivity(),
                HomeControlContract.Systems.CONTENT_URI, 
                Query.PROJECTION, 
                null, 
                null, 
                null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
    {
        // swapCursor does not close the old cursor, because the CursorLoader owns and closes its
        // cursors.
        mAdapter.swapCursor(cursor);
        // Auto-selection needs at least one row, because onSystemSelected reads the cursor at the
        // chosen position.
        if (mSplitPane && mAdapter.getCount() > 0)
        {
            setToCurrentSystemPosition();
        }
        
        setListShown(true);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // Drops the adapter's reference before the loader closes its cursor.
        mAdapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
        case R.id.menu_add_system:
            onAddSystemSelected();
            return true;
        }
        
        return super.onOptionsItemSelected(item);
    }

    private void onAddSystemSelected()
    {
        // Whichever activity handles ACTION_INSERT on the systems URI creates the new system.
        startActivity(new Intent(Intent.ACTION_INSERT, HomeControlContract.Systems.CONTENT_URI));
    }

    /**
     * Unchecks the previous row and ends any action mode first. For an in-range position, it
     * records the position and reports that row's _ID and display_name to the listener. For
     * example, position 3 with 2 rows sets INVALID_POSITION and does not call the listener.
     */
    private void onSystemSelected(int position)
    {
        ListView listView = getListView();
        // The open action mode is finished only when a previous position is recorded.
        if (mSelectedPosition != ListView.INVALID_POSITION)
        {
            listView.setItemChecked(mSelectedPosition, false);
            if (mActionMode != null)
            {
                mActionMode.finish();
            }
        }
        
        if (position >= 0 && position < listView.getCount())
        {
            mSelectedPosition = position;
            // Only split-pane mode keeps the chosen row checked; single-pane mode passes false.
            listView.setItemChecked(mSelectedPosition, mSplitPane);
            
            // getItem returns the adapter's cursor, already moved to this position.
            Cursor cursor = (Cursor) mAdapter.getItem(position);
            mListener.onSystemSelected(
                    cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)), 
                    cursor.getString(cursor.getColumnIndex("display_name")));
        }
        else
        {
            mSelectedPosition = ListView.INVALID_POSITION;
        }
    }
    
    private void onSystemEditSelected()
    {
        // Reads the row that the long-press listener checked.
        int position = getListView().getCheckedItemPosition();
        if (position != ListView.INVALID_POSITION)
        {
            Cursor cursor = (Cursor) mAdapter.getItem(position);
            // The edit URI is built from the row's _ID, and the display name goes along as
            // EXTRA_TITLE.
            Intent intent = new Intent(Intent.ACTION_EDIT, HomeControlContract.Systems.buildSystemUri(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID))));
            intent.putExtra(Intent.EXTRA_TITLE, cursor.getString(cursor.getColumnIndex("display_name")));
            startActivity(intent);
        }
    }

    private final ActionMode.Callback mActionModeCallback = new ActionMode.Callback()
    {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            MenuInflater inflater = mode.getMenuInflater();
            // Provides the menu_edit item handled in onActionItemClicked.
            inflater.inflate(R.menu.menu_systems_context, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            return false; // Return false if nothing is done
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {
            switch (item.getItemId()) {
            case R.id.menu_edit:
                // This must run before mode.finish(), because onDestroyActionMode unchecks the row
                // that onSystemEditSelected reads.
                onSystemEditSelected();
                mode.finish();
                return true;

            default:
                return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
            // Unchecks the long-pressed row and clears mActionMode so a later long press can open
            // a new mode.
            getListView().setItemChecked(mSelectedPosition, false);
            mActionMode = null;
        }
    };

    private final OnItemLongClickListener mSystemLongClickListener = new OnItemLongClickListener()
    {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
        {
            // While a mode is already open, the long press is left unconsumed.
            if (mActionMode != null)
            {
                return false;
            }
            
            // Start the CAB using the ActionMode.Callback defined above
            mSelectedPosition = position;
            // Checking the row lets onSystemEditSelected find it through getCheckedItemPosition.
            getListView().setItemChecked(mSelectedPosition, true);
            mActionMode = getActivity().startActionMode(mActionModeCallback);
            view.setSelected(true);
            return true;
        }
    };

    /**
     * The host activity implements this and receives the chosen row's _ID and display_name.
     */
    public interface OnSystemSelectedListener
    {
        public void onSystemSelected(long controllerId, String controllerName);
    }

    /**
     * Columns are read by name with getColumnIndex, so every name used in bindView and the
     * selection handlers must appear here.
     */
    public interface Query
    {
        String[] PROJECTION = {
                BaseColumns._ID,
                "display_name",
                "local_address",
                "remote_access_enabled",
                "director_version"
        };
    }

    /**
     * This is an inner class so bindView can call the fragment's getString.
     */
    public class SystemsListAdapter extends ResourceCursorAdapter
    {
        private final long mConnectedSystemId;

        public SystemsListAdapter(Context context, long connectedSystemId)
        {
            // Starts with no cursor and no auto-requery; the loader supplies cursors.
            super(context, R.layout.home_list_item_system, null, false);
            mConnectedSystemId = connectedSystemId;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            CheckedTextView text1 = (CheckedTextView) view.findViewById(android.R.id.text1);
            TextView text2 = (TextView) view.findViewById(android.R.id.text2);
            ImageView selectedIcon = (ImageView) view.findViewById(android.R.id.selectedIcon);

            text1.setText(cursor.getString(cursor.getColumnIndex("display_name")));
            
            String address = cursor.getString(cursor.getColumnIndex("local_address"));
            // A null or empty local address shows the incomplete-system message instead.
            text2.setText(TextUtils.isEmpty(address) ? getString(R.string.home_system_incomplete_message) : address);

            long systemId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
            boolean isConnected = systemId == mConnectedSystemId;

            text1.setChecked(isConnected);

            // A value of 1 shows the remote-access icon; any other value shows the home icon.
            boolean enhancedConnection = cursor.getInt(cursor.getColumnIndex("remote_access_enabled")) == 1;
            selectedIcon.setImageResource(enhancedConnection ? R.drawable.ico_ras_connect : R.drawable.ico_ras_home);

            String version = cursor.getString(cursor.getColumnIndex("director_version"));
            // This check runs after the address is set, so an invalid version replaces the address
            // or incomplete message with the unsupported-system text.
            ApplicationUtil.VersionResult result = ApplicationUtil.isVersionValid(SystemVersion.getParsedVersion(version));
            if(result == ApplicationUtil.VersionResult.VERSION_INVALID)
            {
                text2.setText(getString(R.string.com_upgrade_unsupported_system) + " " + getString(R.string.com_upgrade_unsupported_system_delete));
            }
        }
    }
    
    /**
     * After the open-system check has run, or with no director, it re-selects mSelectedPosition.
     * Otherwise it scans every row for the open system's id. For example, open system id 7 at row
     * 2 calls onSystemSelected(2). If nothing matches, this load selects nothing, and later loads
     * use mSelectedPosition.
     */
    private void setToCurrentSystemPosition()
    {
        if(mDidSystemSetCheck || mDirector == null) {
            onSystemSelected(mSelectedPosition);
        }
        else {
            // The flag is set before the lookup, so a lookup that finds nothing is not retried.
            mDidSystemSetCheck = true;
            Control4System system = mDirector.getOpenSystem();
            if(system != null) {
                final long currentSystem = system.getId();
                for (int i =0; i < mAdapter.getCount(); ++i )
                {
                    Cursor cursor = (Cursor) mAdapter.getItem(i);
                    long item = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
                    // The scan does not stop at a match, so with duplicate ids the last matching
                    // row stays selected.
                    if(item == currentSystem)
                    {
                        onSystemSelected(i);
                    }
                }
            }
        }
    }
}
