/*
 * Shows the lights of the scene being edited in a recycler widget bound to the editing activity.
 * It keeps the save and cancel buttons in step with whether that widget holds any rows.
 * onCreateView builds the widget, registers the data observer and passes the widget to the base
 * class through addWidget, while loadData does nothing here.
 */
package com.galdetix.lightingandcomfort.fragment;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.galdetix.android.ui.recycler.view.RvWidget;
import com.galdetix.android.ui.recycler.view.RvWidgetView;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.activity.EditLightingSceneActivity;
import com.galdetix.lightingandcomfort.recycler.EditLightsBinding;
import com.galdetix.lightingandcomfort.recycler.EditLightsViewHolder;

public class EditLightingScenesFragment extends LightsListFragmentBase
{
	private RvWidget<Integer, EditLightsViewHolder> mRvWidget;
    private RvWidgetView mRecyclerView;
    private TextView mEmptyTextView;
    
    /**
     * Updates the UI whenever the data set changes.
     */
    private final RecyclerView.AdapterDataObserver mOnDataSetObserver = new RecyclerView.AdapterDataObserver()
    {
        @Override
        public void onChanged()
        {
            final boolean portrait = !UiUtils.isInLandScapeMode(getActivity());
            // Example: with rows in landscape, save is visible but cancel stays invisible. With no
            // rows, both are hidden. INVISIBLE keeps the space the buttons take in the layout.
            final boolean hasData = mRvWidget.getDataRaw().size() > 0;
            // getView() is used directly, so change notifications are expected only while the
            // fragment's view exists.
            final Button save = (Button) getView().findViewById(R.id.save);
            final Button cancel = (Button) getView().findViewById(R.id.cancel);
            save.setVisibility(hasData ? View.VISIBLE : View.INVISIBLE);
            cancel.setVisibility(hasData && portrait ? View.VISIBLE : View.INVISIBLE);
        }
    };
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View root = inflater.inflate(R.layout.fragment_edit_scene_adjust_lights_start, null);
        mEmptyTextView = (TextView) root.findViewById(R.id.empty);
        mRecyclerView = (RvWidgetView) root.findViewById(R.id.recyclerView_lightingScenes_editLights);
        mRecyclerView.getRecycler().setFocusable(false);
        
        final EditLightsBinding binding = new EditLightsBinding((EditLightingSceneActivity)getActivity());
        mRvWidget = new RvWidget<Integer, EditLightsViewHolder>(mRecyclerView, binding);
        // The observer is attached before the widget is handed to the base class, so every later
        // data change updates the buttons.
        mRvWidget.registerAdapterDataObserver(mOnDataSetObserver);
        addWidget(mRvWidget, mRecyclerView);
        return root;
    }
    
    @Override
    protected void loadData()
    {
        
    }
}
