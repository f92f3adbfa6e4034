/*
 * Shows a single list of lights for the current location, using the fragment itself as the loader
 * callbacks for loader id 0. The list starts with a loading view that the first finished load
 * hides, and it switches to two columns when the base class reports tablet landscape. Reloads come
 * from resume, location changes handled by the base class, and room-dirty notifications.
 */
package com.galdetix.lightingandcomfort.fragment;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;

import com.galdetix.android.ui.recycler.view.RvWidget;
import com.galdetix.android.ui.recycler.view.RvWidgetView;
import com.galdetix.director.data.Room;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.data.LightBridge;
import com.galdetix.lightingandcomfort.data.LightsLoader;
import com.galdetix.lightingandcomfort.recycler.BaseLightViewHolder;
import com.galdetix.lightingandcomfort.recycler.LightBaseBinding;

import java.util.List;

public class LightsListFragment extends LightsListFragmentBase
        implements LoaderManager.LoaderCallbacks<List> {
    public static final String CHECK_FOR_TABLET_LANDSCAPE = "check_tablet_landscape";
    private RvWidget<LightBridge, BaseLightViewHolder> mRvWidget;
    private RvWidgetView mRecyclerView;
    private LightsLoader mLoader;
    private LightBaseBinding mLightBinding = null;

    @Override
    protected void loadData() {
        if (isAdded() && getCurrentLocation() != null)
            getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * super runs first because the base class reads the arguments and sets the tablet and
     * landscape flags that isTwoColumn uses. mRvWidget was built in onViewCreated, which runs
     * before this callback.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (isTwoColumn()) {
            mRvWidget.setColumnCount(2);
        } else {
            mRvWidget.setColumnCount(1);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Unlike the combined fragment, every finished load asks for toolbar focus and posts a redraw,
     * whether or not the list is empty.
     */
    @Override
    public void onLoadFinished(Loader loader, List list) {
        mRvWidget.showHeaders(!(getCurrentLocation() instanceof Room));
        mRvWidget.setData(list);
        mRvWidget.showLoadingView(false);
        onGetFocusFromToolbar();
        mRvWidget.getRecyclerView().postInvalidate();
    }

    @Override
    public Loader onCreateLoader(int i, Bundle bundle) {
        mLoader = new LightsLoader(getActivity(), getCurrentLocation());
        return mLoader;
    }

    @Override
    public void onLoaderReset(Loader loader) {
        mRvWidget.clear();
    }

    @Override
    public void onLocationChange(int roomId) {
        mRecyclerView.clearFocusState();
        super.onLocationChange(roomId);
    }

    /**
     * The base class subscribes to location changes before the loader is restarted here.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadData();
    }

    /**
     * The reload is posted with runOnUiThread so that restartLoader runs on the main thread.
     */
    @Override
    public void onRoomIsDirtyChanged() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadData();
            }
        });
    }

    /**
     * The loading view stays on until the first onLoadFinished. An empty result shows the
     * no-lights text through the widget rather than a separate view.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView = (RvWidgetView) view.findViewById(R.id.light_list_recycler_view);
        mRecyclerView.getRecycler().setFocusable(false);
        mLightBinding = new LightBaseBinding(getActivity(), this);
        mRvWidget = new RvWidget<>(mRecyclerView, mLightBinding);
        mRvWidget.setNoResultsText(R.string.lac_no_lights_available);
        mRvWidget.showLoadingView(true);

        addWidget(mRvWidget, mRecyclerView);
    }
}
