/*
 * Lists lighting scenes for editing and keeps the list in step with the controller. Connection
 * callbacks and onResume attach one scene listener to the basic and advanced scene agents. A scene
 * refresh asks the advanced agent for its full list; when that completes, the host activity is
 * told and loadData restarts the loader. onLoadFinished sorts each section's scene ids by name,
 * switches between the list and the empty text, and hands the sections to the recycler widget.
 * Clicks and setSelectedView mark the chosen row through the shared binding, and onPause detaches
 * the listeners.
 */
package com.galdetix.lightingandcomfort.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdetix.android.ui.recycler.RvAdapter;
import com.galdetix.android.ui.recycler.object.RvSection;
import com.galdetix.android.ui.recycler.view.RvWidget;
import com.galdetix.android.ui.recycler.view.RvWidgetView;
import com.galdetix.commonui.util.RvUiUtils;
import com.galdetix.director.Director;
import com.galdetix.director.command.Command;
import com.galdetix.director.data.DirectorProject;
import com.galdetix.director.data.LightingScene;
import com.galdetix.director.device.AdvLightingSceneAgent;
import com.galdetix.director.device.BasicLightingSceneAgent;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.activity.EditLightingSceneActivity;
import com.galdetix.lightingandcomfort.data.EditLightingScenesLoader;
import com.galdetix.lightingandcomfort.recycler.EditLightingSceneBinding;
import com.galdetix.lightingandcomfort.recycler.EditLightingSceneViewHolder;
import com.galdetix.net.data.C4Error;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Fragment showing lighting scenes in the edit flow.
 * TODO lsit objects are 'List' not List<Integers>.
 */
public class EditScenesListFragment extends LightsListFragmentBase implements LoaderManager.LoaderCallbacks<List>, Director.DirectorListener
{
    private static final String TAG = "EditScenesListFragment";
    /**
     * Both agents are read from the project in onViewCreated and again on each connect. Either may
     * be null, so every use is guarded.
     */
    private BasicLightingSceneAgent mBasicLightingSceneAgent = null;
    private AdvLightingSceneAgent mAdvLightingSceneAgent = null;
    private TextView mEmptyTextView;
    private RvWidgetView mRecyclerView;
    private RvWidget<Integer, EditLightingSceneViewHolder> mRvWidget;
    /**
     * Tracks the selected row holder, and is shared by the click handler, setSelectedView and
     * deselectView.
     */
    private EditLightingSceneBinding mSceneBinding;

    /**
     * One listener instance is registered with both agents, so removing it by reference in
     * onPause, onConnected and onDisconnected undoes both registrations.
     */
    private BasicLightingSceneAgent.LightingScenesListener mLightingScenesListener = new BasicLightingSceneAgent.LightingScenesListener()
    {
        // The index range is ignored, and any change redraws the whole widget. Nothing is posted
        // once getActivity returns null.
        @Override
        public void onLightingScenesChanged(int iStartingIndex, int iSceneCount)
        {
            // Send the refresh up to the UI thread.
            Activity activity = getActivity();
            if (activity != null)
            {
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mRvWidget.notifyChanged();
                    }
                });
            }
        }

        // A refresh does not update rows directly. It fetches the full advanced list, and that
        // fetch's completion reloads through mGetScenesNotificationListener.
        @Override
        public void onLightingScenesRefreshed()
        {
            // Update the advanced scene list
            if (mAdvLightingSceneAgent != null)
            {
                mAdvLightingSceneAgent.getFullSceneList(mGetScenesNotificationListener);
            }
        }
    };

    // Once the full scene list has been retrieved, notify the activity and reload the data.
    private Command.NotificationListener mGetScenesNotificationListener = new Command.NotificationListener()
    {
        @Override public void onStart() {}
        @Override public void onUpdate(String s) {}
        // onScenesListUpdated runs on whichever thread delivers completion, and only loadData is
        // posted. The cast requires the host to be an EditLightingSceneActivity.
        @Override
        public void onComplete()
        {
            // The reload is posted to the UI thread.
            EditLightingSceneActivity activity = (EditLightingSceneActivity) getActivity();
            if(activity != null)
            {
                activity.onScenesListUpdated();
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        loadData();
                    }
                });
            }
        }
    };

    /**
     * Clears the row selection held by the binding, so onViewCreated must have run first.
     */
    public void deselectView()
    {
        mSceneBinding.deselectCurrentHolder();
    }

    @Override
    protected void loadData()
    {
        // Skipped until the fragment is attached and a current location is known. restartLoader
        // with id 0 replaces any load still running, so the newest scene data is what arrives in
        // onLoadFinished.
        if(isAdded() && getCurrentLocation() != null)
        {
            // The callback is 'this' here so onLoadFinished will be called in this class.
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    /**
     * Listeners are removed from the old agents before the project is asked again, because a
     * reconnect may hand back different agent objects and the old ones would keep calling back
     * into this fragment.
     */
    @Override
    public void onConnected()
    {
        if(mBasicLightingSceneAgent != null)
            mBasicLightingSceneAgent.removeLightingScenesListener(mLightingScenesListener);

        if(mAdvLightingSceneAgent != null)
            mAdvLightingSceneAgent.removeLightingScenesListener(mLightingScenesListener);

        DirectorProject directorProject = mDirector.getProject();
        mBasicLightingSceneAgent = directorProject.getBasicLightingSceneAgent();
        mAdvLightingSceneAgent = directorProject.getAdvLightingSceneAgent();

        // attach the scene listeners
        if(mBasicLightingSceneAgent != null)
            mBasicLightingSceneAgent.addLightingScenesListener(mLightingScenesListener);

        // Update the advanced scene list.
        if(mAdvLightingSceneAgent != null)
        {
            mAdvLightingSceneAgent.addLightingScenesListener(mLightingScenesListener);
            // Unlike the same fetch in onResume, this one does not show the loading view.
            mAdvLightingSceneAgent.getFullSceneList(mGetScenesNotificationListener);
        }
    }

    /**
     * The agent fields are kept, so onResume can attach to them again when the Director reports it
     * is connected.
     */
    @Override
    public void onDisconnected(boolean graceful, C4Error reason)
    {
        // Whenever the connection has been lost, clean up
        if(mBasicLightingSceneAgent != null)
            mBasicLightingSceneAgent.removeLightingScenesListener(mLightingScenesListener);

        if(mAdvLightingSceneAgent != null)
            mAdvLightingSceneAgent.removeLightingScenesListener(mLightingScenesListener);
    }

    /**
     * The remaining Director callbacks need no action in this fragment.
     */
    @Override
    public void onDisconnectDirectorEvents() {}

    @Override
    public void onDirectorDisabled() {}

    @Override
    public void onDirectorEnabled() {}

    @Override
    public void onItemsRetrieved() {}

    @Override
    public void onAuthenticateSuccess() {}

    @Override
    public void onAuthenticateFailure(String error) {}

    /**
     * Handle the fragment creation.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_select_lighting_scene_edit, container, false);
        mEmptyTextView = (TextView) view.findViewById(R.id.empty);
        mRecyclerView = (RvWidgetView) view.findViewById(R.id.recyclerView_lightingScenes_editLights);
        return view;
    }

    /**
     * Everything onResume attaches is detached here, so a paused fragment gets no scene or
     * connection callbacks.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        // unregister for the networking events
        mDirector.removeDirectorListener(this);
        // Stop listening to the scene agents
        if(mBasicLightingSceneAgent != null)
            mBasicLightingSceneAgent.removeLightingScenesListener(mLightingScenesListener);

        if(mAdvLightingSceneAgent != null)
            mAdvLightingSceneAgent.removeLightingScenesListener(mLightingScenesListener);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Listen for connection events; if we are already connected, attach the scene listeners right away.
        mDirector.addDirectorListener(this);
        // When not yet connected, onConnected does the attaching and the first fetch instead.
        if(mDirector.isConnected())
        {
            if(mBasicLightingSceneAgent != null)
                mBasicLightingSceneAgent.addLightingScenesListener(mLightingScenesListener);

            if(mAdvLightingSceneAgent != null)
            {
                mAdvLightingSceneAgent.addLightingScenesListener(mLightingScenesListener);
                // re-sync scene list
                mAdvLightingSceneAgent.getFullSceneList(mGetScenesNotificationListener);
                // The loading view stays up until onLoadFinished hides it. The empty text is
                // hidden so both are not shown at once.
                mRvWidget.showLoadingView(true);
                mEmptyTextView.setVisibility(View.GONE);
            }
        }
        onGetFocusFromToolbar();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The binding is built here with the advanced agent as known at this moment, before any
        // connection callback has run.
        DirectorProject directorProject = mDirector.getProject();
        mBasicLightingSceneAgent = directorProject.getBasicLightingSceneAgent();
        mAdvLightingSceneAgent = directorProject.getAdvLightingSceneAgent();
        // The recycler stays unfocusable until the base class's requestFocusOnWidget turns focus
        // on for a non-empty list.
        mRecyclerView.getRecycler().setFocusable(false);
        mSceneBinding = new EditLightingSceneBinding(mAdvLightingSceneAgent, getActivity());
        mRvWidget = new RvWidget<Integer, EditLightingSceneViewHolder>(mRecyclerView, mSceneBinding);
        mRvWidget.setOnItemClickListener(new RvAdapter.OnItemClickListener<Integer>()
        {
            @Override
            public void onItemClicked(View view, Integer sceneId)
            {
                // Each row view carries its view holder as its tag. The selection is set before
                // the activity is told, and the cast assumes the host is
                // EditLightingSceneActivity.
                EditLightingSceneViewHolder holder = (EditLightingSceneViewHolder) view.getTag();
                mSceneBinding.setSelectedHolder(holder);
                ((EditLightingSceneActivity) getActivity()).onSceneClicked(sceneId, view);
            }
        });
        // Registering with the base class lets key commands and toolbar focus reach this list.
        // Adding the same pair again is ignored.
        addWidget(mRvWidget, mRecyclerView);
    }

    /**
     * Selects a row by its view as a click would, but without calling back into the activity.
     */
    public void setSelectedView(View view)
    {
        EditLightingSceneViewHolder holder = (EditLightingSceneViewHolder) view.getTag();
        mSceneBinding.setSelectedHolder(holder);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle bundle)
    {
        // The id and bundle are unused, and the loader reads from the current project.
        return new EditLightingScenesLoader(getActivity(), mDirector.getProject());
    }

    @Override
    public void onLoadFinished(Loader loader, List data)
    {
        // Decided before setData, so the check sees the widget as it was before this load.
        boolean focusOnLoad = RvUiUtils.isFocusOnLoad(mRvWidget, data);
        // The raw List is treated as sections of scene ids, and each section is sorted in place
        // before display. For example, ids named "porch", "Den" and one with no name end up as
        // Den, porch, then the unnamed one.
        for(RvSection rvSection : (List<RvSection>)data)
        {
            Collections.sort(rvSection.getContent(), new SceneComparator(mAdvLightingSceneAgent));
        }
        // The size counts sections, not scenes, so a list of empty sections still hides the empty
        // text.
        if(data.size() > 0)
        {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyTextView.setVisibility(View.GONE);
        }
        else
        {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyTextView.setVisibility(View.VISIBLE);
        }
        mRvWidget.showLoadingView(false);
        mRvWidget.setData(data);
        if(focusOnLoad)
        {
            onGetFocusFromToolbar();
        }
    }

    @Override
    public void onLoaderReset(Loader<List> loader)
    {
        // Drops the widget's rows so it keeps no data from the reset loader.
        mRvWidget.clear();
    }

    /**
     * Orders scene ids by the name the advanced agent reports for each, ignoring case, and puts
     * ids with no scene or no name last.
     */
    private static class SceneComparator implements Comparator<Integer>
    {
        private final AdvLightingSceneAgent advLightingSceneAgent;
        public SceneComparator(AdvLightingSceneAgent advLightingSceneAgent)
        {
            this.advLightingSceneAgent = advLightingSceneAgent;
        }

        private boolean isValid(LightingScene scene)
        {
            return scene != null && scene.getName() != null;
        }

        @Override
        public int compare(Integer sceneALightId, Integer sceneBLightId)
        {
            LightingScene sceneA = advLightingSceneAgent.getSceneById(sceneALightId);
            LightingScene sceneB = advLightingSceneAgent.getSceneById(sceneBLightId);
            // Scenes without a name sort after named ones
            if(!isValid(sceneA) && !isValid(sceneB)) return 0;
            if(isValid(sceneA) && !isValid(sceneB)) return -1;
            if(!isValid(sceneA) && isValid(sceneB)) return 1;

            // Both scenes are valid here. For example, "kitchen" against "Attic" gives a positive
            // result, so Attic comes first, and "Den" ties with "den".
            return sceneA.getName().compareToIgnoreCase(sceneB.getName());
        }
    }
}
