/*
 * Lists lighting scenes for the current location in a recycler widget, loading them through a
 * LightingScenesLoader that loadData restarts. While resumed, it listens for director events and,
 * when the project has an AdvLightingSceneAgent, registers a scenes listener with that agent and
 * requests the full scene list. When that request completes, a reload is posted to the UI thread
 * and the loader restarts. Row-range changes go straight to the binding, a refresh triggers
 * another full-list request, and clicking a row toggles that scene through its view holder.
 */
package com.galdetix.lightingandcomfort.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;

import com.galdetix.android.ui.recycler.RvAdapter;
import com.galdetix.android.ui.recycler.view.RvWidget;
import com.galdetix.android.ui.recycler.view.RvWidgetView;
import com.galdetix.director.Director;
import com.galdetix.director.command.Command;
import com.galdetix.director.data.DirectorProject;
import com.galdetix.director.data.LightingScene;
import com.galdetix.director.data.Room;
import com.galdetix.director.device.AdvLightingSceneAgent;
import com.galdetix.director.device.BasicLightingSceneAgent;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.data.LightingScenesLoader;
import com.galdetix.lightingandcomfort.recycler.LightingSceneBinding;
import com.galdetix.lightingandcomfort.recycler.LightingSceneViewHolder;
import com.galdetix.net.data.C4Error;

import java.util.Comparator;
import java.util.List;

public class LightingScenesListFragment extends LightsListFragmentBase
        implements LoaderManager.LoaderCallbacks<List>, Director.DirectorListener
{
    private static final String TAG = "LightingScenesListFragment";

    private LightingSceneBinding mSceneBinding;
    private RvWidget<LightingScene, LightingSceneViewHolder> mRvWidget;
    private RvWidgetView mRecyclerView;
    
    /**
     * Posted from the command callback, so loadData always runs on the UI thread, whatever thread
     * reports completion.
     */
    private final Runnable                              mReloadLights                       = new Runnable()
    {
        @Override
        public void run()
        {
            loadData();
        }
    };

    /**
     * The agent the scenes listener is currently registered with, or null; it is kept so the same
     * listener can be removed before registering again.
     */
    private AdvLightingSceneAgent                      mAdvLightingSceneAgent                    = null;

    private BasicLightingSceneAgent.LightingScenesListener mLightingScenesListener         =
            new BasicLightingSceneAgent.LightingScenesListener()
    {
        @Override
        public void onLightingScenesChanged(int changeFirst, int changeLast)
        {
            // Changes that arrive before onViewCreated has built the binding are dropped.
            if (mSceneBinding != null)
            {
                mSceneBinding.notifySceneChanged(changeFirst, changeLast);
            }
        }

        @Override
        public void onLightingScenesRefreshed()
        {
            // A refresh is answered by fetching the full list again, which then reloads through
            // onComplete.
            if (mAdvLightingSceneAgent != null)
            {
                mAdvLightingSceneAgent.getFullSceneList(mGetScenesNotificationListener);
            }
        }
    };

    private Command.NotificationListener         mGetScenesNotificationListener 	= new Command.NotificationListener()
    {
        @Override
        public void onStart()
        {
            // nothing to do here
        }

        @Override
        public void onUpdate (String msg)
        {
            // nothing to do here
        }

        @Override
        public void onComplete()
        {
            // If the fragment is detached when the command finishes, no reload is posted.
            Activity activity = getActivity ();
            if (activity != null)
            {
                activity.runOnUiThread (mReloadLights);
            }
        }
    };

    @Override
    protected void loadData()
    {
        // Restarting loader 0 discards any load in progress and starts a new one for the current
        // location. Nothing happens while detached or before a location is set.
        if (isAdded() && getCurrentLocation() != null)
        {
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Headers stay off until a load finishes; onLoadFinished then turns them on for locations
        // that are not a Room.
        mRvWidget.showHeaders(false);
        boolean isTwoColumn = isTwoColumn();
        mRvWidget.setColumnCount (isTwoColumn ? 2 : 1);
    }

    @Override
    public void onAuthenticateFailure(String why)
    {

    }

    @Override
    public void onAuthenticateSuccess()
    {

    }

    @Override
    public void onConnected()
    {
        // If we are already connected, remove the listener so we don't get multiple ones
        if (mAdvLightingSceneAgent != null)
        {
            mAdvLightingSceneAgent.removeLightingScenesListener (mLightingScenesListener);
        }

        // Add a new listener to the newly found AdvLightingSceneAgent
        mAdvLightingSceneAgent = mDirector.getProject ().getAdvLightingSceneAgent();
        if (mAdvLightingSceneAgent != null)
        {
            // Registering before requesting the list means a refresh during the request is still
            // seen.
            mAdvLightingSceneAgent.addLightingScenesListener(mLightingScenesListener);
            mAdvLightingSceneAgent.getFullSceneList(mGetScenesNotificationListener);
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args)
    {
        Context context = getActivity();
        // The loader captures the location when it is created, which is why loadData restarts it
        // instead of reusing it.
        return new LightingScenesLoader(context, getCurrentLocation());
    }
    
    @Override
    public void onDirectorDisabled()
    {
    }

    @Override
    public void onDirectorEnabled()
    {
    }

    @Override
    public void onDisconnectDirectorEvents()
    {
    }

    @Override
    public void onDisconnected(boolean retrying, C4Error error)
    {
    }

    @Override
    public void onItemsRetrieved()
    {
    }

    @Override
    public void onLoaderReset(Loader loader)
    {
        // Empties the widget once the loader's data is no longer valid.
        mRvWidget.clear();
    }

    @Override
    public void onLocationChange(int id)
    {
        // Focus state from the old location's rows is cleared before the base class handles the
        // new location.
        mRecyclerView.clearFocusState();

        super.onLocationChange(id);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Director and agent listeners are dropped while paused, and onResume adds them back.
        mDirector.removeDirectorListener(this);

        if (mAdvLightingSceneAgent != null)
        {
            mAdvLightingSceneAgent.removeLightingScenesListener (mLightingScenesListener);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        mDirector.addDirectorListener(this);

        // If we are already connected, remove the listener so we don't get multiple ones
        if (mAdvLightingSceneAgent != null)
        {
            mAdvLightingSceneAgent.removeLightingScenesListener (mLightingScenesListener);
        }

        // Add a new listener to the newly found AdvLightingSceneAgent
        DirectorProject project = mDirector.getProject ();
        // Without a project, no agent is looked up and only loadData runs, which still needs a
        // current location to do anything.
        if (project != null)
        {
            mAdvLightingSceneAgent = project.getAdvLightingSceneAgent ();
            if (mAdvLightingSceneAgent != null)
            {
                mAdvLightingSceneAgent.getFullSceneList (mGetScenesNotificationListener);
                mAdvLightingSceneAgent.addLightingScenesListener (mLightingScenesListener);
            }
        }
        loadData();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView = (RvWidgetView) view.findViewById (R.id.light_list_recycler_view);
        mRecyclerView.getRecycler().setFocusable (false);

        mSceneBinding = new LightingSceneBinding(getActivity(), this);
        mRvWidget = new RvWidget<LightingScene, LightingSceneViewHolder>(mRecyclerView, mSceneBinding);
        mRvWidget.setNoResultsText(R.string.lac_no_scenes_available);
        // The loading view stays up until onLoadFinished hands over the data.
        mRvWidget.showLoadingView(true);
        mRvWidget.setOnItemClickListener(new RvAdapter.OnItemClickListener<LightingScene>()
        {
            @Override
            public void onItemClicked (View v, LightingScene scene)
            {
                // Relies on each row view carrying its LightingSceneViewHolder as its tag.
                LightingSceneViewHolder vh = (LightingSceneViewHolder) v.getTag ();
                vh.toggleScene();
            }
        });

        addWidget(mRvWidget, mRecyclerView);
    }

    @Override
    public void onLoadFinished(Loader loader, List data)
    {
        // Headers appear for any location that is not a Room.
        mRvWidget.showHeaders(!(getCurrentLocation() instanceof Room));
        mRvWidget.setData(data);
        mRvWidget.showLoadingView(false);

        onGetFocusFromToolbar();
    }

    private static class SceneComparator implements Comparator<LightingScene>
    {
        private boolean isValid(LightingScene scene)
        {
            return scene != null && scene.getName() != null;
        }

        @Override
        public int compare(LightingScene lhs, LightingScene rhs)
        {
            boolean isValidlhs = isValid(lhs);
            boolean isValidrhs = isValid(rhs);

            if (!isValidlhs && !isValidrhs)
            {
                return -1;
            }
            if (isValidlhs && !isValidrhs) {
                return 0;
            }
            if (!isValidlhs && isValidrhs)
            {
                return 1;
            }

            return lhs.getName().compareToIgnoreCase(rhs.getName());
        }
    }
}
