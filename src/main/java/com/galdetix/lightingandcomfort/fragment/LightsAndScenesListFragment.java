/*
 * Shows the current location's lights and its lighting scenes as two stacked lists, each filled by
 * its own loader (id 0 for lights, id 1 for scenes); both loaders restart from onStart, onResume
 * and location changes. Each list hides itself and its header, and shows its empty text, when its
 * loader returns nothing. Scene data also depends on the director's advanced lighting scene agent:
 * on resume or connect the fragment moves its scene listener to the project's current agent and
 * requests the full scene list, and when that completes the scenes loader restarts on the UI
 * thread. The isLightsLoaded flag links the two loaders so that toolbar focus moves on a scenes
 * load only after the lights have arrived.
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
import com.galdetix.android.ui.recycler.view.RvWidget;
import com.galdetix.android.ui.recycler.view.RvWidgetView;
import com.galdetix.commonui.util.RvUiUtils;
import com.galdetix.director.Director;
import com.galdetix.director.command.Command;
import com.galdetix.director.data.DirectorProject;
import com.galdetix.director.data.LightingScene;
import com.galdetix.director.data.Room;
import com.galdetix.director.device.AdvLightingSceneAgent;
import com.galdetix.director.device.BasicLightingSceneAgent;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.data.LightBridge;
import com.galdetix.lightingandcomfort.data.LightingScenesLoader;
import com.galdetix.lightingandcomfort.data.LightsLoader;
import com.galdetix.lightingandcomfort.recycler.BaseLightViewHolder;
import com.galdetix.lightingandcomfort.recycler.LightBaseBinding;
import com.galdetix.lightingandcomfort.recycler.LightingSceneBinding;
import com.galdetix.lightingandcomfort.recycler.LightingSceneViewHolder;
import com.galdetix.net.data.C4Error;

import java.util.List;

public class LightsAndScenesListFragment extends LightsListFragmentBase implements
        Director.DirectorListener {

    private TextView mLightsEmptyTextView;
    private RvWidgetView mLightsListRecyclerView;
    private RvWidget<LightBridge, BaseLightViewHolder> mRvLightsWidget;

    private TextView mScenesEmptyTextView;
    private RvWidgetView mScenesListRecyclerView;
    private RvWidget<LightingScene, LightingSceneViewHolder> mRvScenesWidget;

    private LightingSceneBinding mSceneBinding;
    /**
     * Agent that mLightingScenesListener is attached to; onConnected and onResume both remove the
     * listener from the previous agent before replacing this reference, and onPause removes it
     * without clearing the reference.
     */
    private AdvLightingSceneAgent mAdvLightingSceneAgent = null;
    private View lightsHeader;
    private View scenesHeader;
    /**
     * Reset on resume and whenever a lights loader is created, set when lights results arrive; the
     * scenes callback reads it so that focus is not taken before the lights list is filled.
     */
    private boolean isLightsLoaded = false;

    @Override
    protected void loadData() {
        loadLightsData();
        loadScenesData();
    }

    /**
     * Does nothing while detached or while getCurrentLocation returns null (no director or project
     * yet), since the loader needs both; restartLoader drops any earlier loader with the same id,
     * so repeated calls just start a fresh query.
     */
    private void loadLightsData() {
        if (isAdded() && getCurrentLocation() != null)
            getLoaderManager().restartLoader(0, null, mLightsLoaderCallback);
    }

    private void loadScenesData() {
        if (isAdded() && getCurrentLocation() != null)
            getLoaderManager().restartLoader(1, null, mScenesLoaderCallback);
    }

    /**
     * A new connection may come with a different project agent, so the listener is moved to it and
     * a full scene list is requested; completion of that request reaches
     * mGetScenesNotificationListener, which reloads the scenes.
     */
    @Override
    public void onConnected() {
        if (mAdvLightingSceneAgent != null) {
            mAdvLightingSceneAgent.removeLightingScenesListener(mLightingScenesListener);
        }
        mAdvLightingSceneAgent = mDirector.getProject().getAdvLightingSceneAgent();
        if (mAdvLightingSceneAgent != null) {
            mAdvLightingSceneAgent.addLightingScenesListener(mLightingScenesListener);
            mAdvLightingSceneAgent.getFullSceneList(mGetScenesNotificationListener);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_lights_and_scenes_list, container, false);
    }

    /**
     * Focus state is cleared on both lists before the base class stores the new id and calls
     * loadData.
     */
    @Override
    public void onLocationChange(int roomId) {
        mLightsListRecyclerView.clearFocusState();
        mScenesListRecyclerView.clearFocusState();
        super.onLocationChange(roomId);
    }

    @Override
    public void onPause() {
        super.onPause();
        mDirector.removeDirectorListener(this);
        if (mAdvLightingSceneAgent != null) {
            mAdvLightingSceneAgent.removeLightingScenesListener(mLightingScenesListener);
        }
    }

    /**
     * Clearing isLightsLoaded here means a scenes result that arrives before the restarted lights
     * loader reports cannot move focus.
     */
    @Override
    public void onResume() {
        super.onResume();
        isLightsLoaded = false;
        mDirector.addDirectorListener(this);
        if (mAdvLightingSceneAgent != null) {
            mAdvLightingSceneAgent.removeLightingScenesListener(mLightingScenesListener);
        }
        // With no project, the old agent reference is left unchanged and loadData below does
        // nothing, because getCurrentLocation returns null.
        DirectorProject project = mDirector.getProject();
        if (project != null) {
            mAdvLightingSceneAgent = project.getAdvLightingSceneAgent();
            if (mAdvLightingSceneAgent != null) {
                mAdvLightingSceneAgent.getFullSceneList(mGetScenesNotificationListener);
                mAdvLightingSceneAgent.addLightingScenesListener(mLightingScenesListener);
            }
        }
        loadData();
    }

    /**
     * onResume follows onStart and calls loadData again, so each loader is restarted twice when
     * the fragment comes to the foreground.
     */
    @Override
    public void onStart() {
        super.onStart();
        loadData();
    }

    /**
     * The scene binding is kept in a field so that mLightingScenesListener can forward change
     * ranges to it. Both section headers start hidden and are shown only by the loader callbacks
     * once their list has items.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        LightBaseBinding lightBase = new LightBaseBinding(getActivity(), this);
        mLightsListRecyclerView = (RvWidgetView) view.findViewById(R.id.lights_list_recycler_view);
        mLightsListRecyclerView.getRecycler().setFocusable(false);
        mLightsEmptyTextView = (TextView) view.findViewById(R.id.lights_list_empty_text);
        mRvLightsWidget = new RvWidget<>(mLightsListRecyclerView, lightBase);
        mRvLightsWidget.setColumnCount(1);

        mSceneBinding = new LightingSceneBinding(getActivity(), this);
        mScenesListRecyclerView = (RvWidgetView) view.findViewById(R.id.scenes_list_recycler_view);
        mScenesListRecyclerView.getRecycler().setFocusable(false);
        mScenesEmptyTextView = (TextView) view.findViewById(R.id.scenes_list_empty_text);
        mRvScenesWidget = new RvWidget<>(mScenesListRecyclerView, mSceneBinding);
        mRvScenesWidget.showHeaders(false);
        mRvScenesWidget.setColumnCount(1);
        mRvScenesWidget.setOnItemClickListener(new RvAdapter.OnItemClickListener<LightingScene>() {
            @Override
            public void onItemClicked(View view, LightingScene item) {
                // Relies on the clicked item view's tag holding its LightingSceneViewHolder; the
                // toggle is done by the holder, not by this fragment.
                LightingSceneViewHolder holder = (LightingSceneViewHolder) view.getTag();
                holder.toggleScene();
            }
        });

        lightsHeader = view.findViewById(R.id.header_fragment_lights_scenes_lights_list);
        ((TextView)lightsHeader.findViewById(R.id.textView_header_lights_scenes)).setText(R.string.lac_lights);
        lightsHeader.setVisibility(View.GONE);

        scenesHeader = view.findViewById(R.id.header_fragment_lights_scenes_scenes_list);
        ((TextView)scenesHeader.findViewById(R.id.textView_header_lights_scenes)).setText(R.string.lac_scenes);
        scenesHeader.setVisibility(View.GONE);

        addWidget(mRvLightsWidget, mLightsListRecyclerView);
        addWidget(mRvScenesWidget, mScenesListRecyclerView);

    }

    /**
     * Only onConnected acts among the DirectorListener callbacks; these remaining ones are
     * deliberately empty.
     */
    @Override
    public void onDirectorDisabled() {
        // ignore
    }

    @Override
    public void onItemsRetrieved() {
        // ignore
    }

    @Override
    public void onDisconnected(boolean isError, final C4Error error) {
        // ignore
    }

    @Override
    public void onAuthenticateSuccess() {
        // ignore
    }

    @Override
    public void onDisconnectDirectorEvents() {
        // ignore
    }

    @Override
    public void onAuthenticateFailure(String message) {
        // ignore
    }

    @Override
    public void onDirectorEnabled() {
    }

    /**
     * Only completion matters: the finished request leads to a reload of the scenes loader. When
     * the fragment has no activity (detached), the reload is skipped; otherwise it is posted with
     * runOnUiThread so the loader manager is used on the main thread.
     */
    private Command.NotificationListener mGetScenesNotificationListener = new Command.NotificationListener() {
        @Override
        public void onUpdate(String status) {
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onComplete() {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadScenesData();
                    }
                });
            }
        }
    };

    /**
     * Per-scene changes are forwarded to the binding as a range (start location and count),
     * without reloading. A full refresh instead re-requests the whole list, which ends in
     * loadScenesData through mGetScenesNotificationListener.
     */
    private BasicLightingSceneAgent.LightingScenesListener mLightingScenesListener = new BasicLightingSceneAgent.LightingScenesListener() {
        @Override
        public void onLightingScenesChanged(int location, int count) {
            if (mSceneBinding != null) {
                mSceneBinding.notifySceneChanged(location, count);
            }
        }

        @Override
        public void onLightingScenesRefreshed() {
            if (mAdvLightingSceneAgent != null) {
                mAdvLightingSceneAgent.getFullSceneList(mGetScenesNotificationListener);
            }
        }
    };

    private LoaderManager.LoaderCallbacks<List> mLightsLoaderCallback = new LoaderManager.LoaderCallbacks<List>() {

        @Override
        public Loader onCreateLoader(int i, Bundle bundle) {
            // Cleared at creation so that, while this loader is running, the scenes callback will
            // not take focus.
            isLightsLoaded = false;
            return new LightsLoader(getActivity(), getCurrentLocation());
        }

        @Override
        public void onLoaderReset(Loader loader) {
            mRvLightsWidget.clear();
        }

        // The focus decision is taken before setData replaces the list contents. A non-empty
        // result shows the list and the Lights header; an empty one shows only the empty text.
        @Override
        public void onLoadFinished(Loader loader, List list) {
            isLightsLoaded = true;
            boolean shouldFocus = RvUiUtils.isFocusOnLoad(mRvLightsWidget, list);

            if (list.size() > 0) {
                mLightsListRecyclerView.setVisibility(View.VISIBLE);
                mLightsEmptyTextView.setVisibility(View.GONE);
                lightsHeader.setVisibility(View.VISIBLE);
            }
            else {
                mLightsListRecyclerView.setVisibility(View.GONE);
                mLightsEmptyTextView.setVisibility(View.VISIBLE);
                lightsHeader.setVisibility(View.GONE);
            }

            // In-list headers are turned on only when the current location is not a Room.
            mRvLightsWidget.showHeaders(!(getCurrentLocation() instanceof Room));
            mRvLightsWidget.setData(list);

            if (shouldFocus) {
                onGetFocusFromToolbar();
            }

            // Requests a redraw of the recycler from any thread after the data swap.
            mRvLightsWidget.getRecyclerView().postInvalidate();
        }
    };

    private LoaderManager.LoaderCallbacks<List> mScenesLoaderCallback = new LoaderManager.LoaderCallbacks<List>() {

        @Override
        public Loader onCreateLoader(int i, Bundle bundle) {
            return new LightingScenesLoader(getActivity(), getCurrentLocation());
        }

        @Override
        public void onLoaderReset(Loader<List> loader) {
            mRvScenesWidget.clear();
        }

        // Uses the same visibility and header rules as the lights callback, but no redraw is
        // posted after setData.
        @Override
        public void onLoadFinished(Loader<List> loader, List list) {
            // Focus only when both the lights and scenes widgets allow it and the lights have loaded
            boolean shouldFocus = RvUiUtils.isFocusOnLoad(new RvWidget[]{mRvLightsWidget, mRvScenesWidget}, list) && isLightsLoaded;

            if (list.size() > 0) {
                mScenesListRecyclerView.setVisibility(View.VISIBLE);
                mScenesEmptyTextView.setVisibility(View.GONE);
                scenesHeader.setVisibility(View.VISIBLE);
            }
            else {
                mScenesListRecyclerView.setVisibility(View.GONE);
                mScenesEmptyTextView.setVisibility(View.VISIBLE);
                scenesHeader.setVisibility(View.GONE);
            }

            mRvScenesWidget.showHeaders(!(getCurrentLocation() instanceof Room));
            mRvScenesWidget.setData(list);
            if (shouldFocus) {
                onGetFocusFromToolbar();
            }
        }
    };
}
