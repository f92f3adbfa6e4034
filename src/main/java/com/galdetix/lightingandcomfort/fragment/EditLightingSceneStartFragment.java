/*
 * Shows the lights of the scene being edited as a recycler list, and keeps the scene title, name
 * error text and Save/Cancel buttons in step with it. The host EditLightingSceneActivity holds the
 * shared state: current scene, light selection, edit name and dirty flag. Every method reads that
 * state through getActivity(). onStart calls selectedSceneChanged and onResume calls loadData, and
 * both restart a loader that builds the list from the activity's ordered selection.
 * previewLightLevels pushes the stored intensities out to the devices, and learnLightLevels copies
 * the devices' current intensities back into the selection.
 */
package com.galdetix.lightingandcomfort.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galdetix.android.ui.recycler.object.RvSection;
import com.galdetix.android.ui.recycler.view.RvWidget;
import com.galdetix.android.ui.recycler.view.RvWidgetView;
import com.galdetix.commonui.util.RvUiUtils;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.data.DirectorProject;
import com.galdetix.director.data.LightingScene;
import com.galdetix.director.data.Location;
import com.galdetix.director.data.Project;
import com.galdetix.director.device.BasicLightingSceneAgent;
import com.galdetix.director.device.Device;
import com.galdetix.director.device.LightBase;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.activity.EditLightingSceneActivity;
import com.galdetix.lightingandcomfort.data.EditLightsLoader;
import com.galdetix.lightingandcomfort.data.EditLightsSelection;
import com.galdetix.lightingandcomfort.recycler.EditLightsBinding;
import com.galdetix.lightingandcomfort.recycler.EditLightsViewHolder;

import java.util.ArrayList;
import java.util.List;

public class EditLightingSceneStartFragment extends LightsListFragmentBase
    implements LoaderManager.LoaderCallbacks<List<RvSection<Integer>>>, Device.OnDeviceUpdateListener
{
    /**
     * Limits are compared with TextPaint.measureText results in truncateTextWidthIfTooLong, so
     * they are pixel widths for the title; landscape gets the narrower limit.
     */
    static final int PORTRAIT_WIDTH_LIMIT  = 270;
    static final int LANDSCAPE_WIDTH_LIMIT = 240;

    private EditLightsBinding         mLightBinding;
    private EditLightsLoader          mEditLightsLoader;
    private RvWidgetView              mRecyclerView;
    private RvWidget<Integer, EditLightsViewHolder> mRvWidget;
    private TextView                  mEmptyTextView;

    /**
     * Handed to runOnUiThread by onDeviceUpdated, so the list redraw runs on the UI thread
     * whatever thread delivered the device update.
     */
    private final Runnable mUpdateLights = new Runnable()
    {
        public void run()
        {
            mRvWidget.notifyChanged();
        }
    };

    /**
     * Only afterTextChanged acts, so the whole edited text is validated once per change; attach it
     * to an input with addListenerToNameEditText.
     */
    private final TextWatcher mNameChangedWatcher = new TextWatcher()
    {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void afterTextChanged(Editable s)
        {
            validateSceneName(s.toString());
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }
    };

    public void addListenerToNameEditText(EditText editText)
    {
        editText.addTextChangedListener(mNameChangedWatcher);
    }

    /**
     * Enables Save purely from the activity's dirty flag and does not look at the name;
     * validateSceneName adds the name check.
     */
    public void refreshSavingState()
    {
        EditLightingSceneActivity activity = (EditLightingSceneActivity) getActivity();
        boolean isDirty = activity.currentSceneIsDirty();

        setSavingState(isDirty);
    }

    private void setSavingState(boolean isEnabled)
    {
        // Needs the fragment's view, so it must not run before onCreateView or after the view is
        // destroyed.
        Button saveButton = (Button) getView().findViewById(R.id.save);

        saveButton.setEnabled(isEnabled);
        // The disabled state is shown by switching the text to the border colour.
        saveButton.setTextColor(isEnabled ? getResources().getColor(R.color.edit_scene_edit_button_foreground_color) : getResources().getColor(R.color.edit_scene_edit_button_border_color));
    }

    /**
     * Sorts the name into three cases: empty gives the wrong-size error, unused gives valid with
     * no message, and anything else gives the already-exists message with the name filled in. Only
     * a valid name reaches the title and the activity, so the activity keeps its last valid name
     * while the input is invalid.
     */
    private void validateSceneName(String sceneName)
    {
        TextView errorText = (TextView) getView().findViewById(R.id.nameErrorText);
        boolean validName = false;
        String errorMessage;

        if (sceneName.length() == 0 )
        {
            errorMessage = getResources().getString(R.string.lac_edit_scene_name_wrong_size);
            validName = false;
        }
        else if (isSceneNameUnique(sceneName))
        {
            errorMessage = "";
            validName = true;
        }
        else
        {
            errorMessage = String.format(getResources().getString(R.string.lac_edit_scene_name_already_exists), sceneName);
            validName = false;
        }

        EditLightingSceneActivity activity = (EditLightingSceneActivity) getActivity();

        if (validName)
        {
            TextView titleText = (TextView) getView().findViewById(R.id.screenTitle);

            titleText.setText(sceneName);
            truncateTextWidthIfTooLong(titleText);

            activity.setEditSceneName(sceneName);
        }

        // Save stays disabled for a valid name unless the activity also reports unsaved changes.
        setSavingState(validName && activity.currentSceneIsDirty() ? true : false);

        // findViewById returns null when the layout lacks this view, so the error display is
        // skipped rather than crashing.
        if (errorText != null)
        {
            errorText.setText(errorMessage);
            int visibility;
            if (validName)
                visibility = View.GONE;
            else
                visibility = View.VISIBLE;

            errorText.setVisibility(visibility);
        }
    }

    /**
     * Returns true when either argument is null, or when the name equals the current scene's own
     * name, so keeping a scene's name is accepted. Otherwise the name must be absent from both the
     * advanced and the basic scene agents. Example: editing "Evening" and typing "Evening" returns
     * true without a lookup, while typing "Dinner" when the basic agent holds "Dinner" returns
     * false.
     */
    private boolean isSceneNameUnique(String sceneName)
    {
        EditLightingSceneActivity editLightingSceneActivity = (EditLightingSceneActivity)getActivity();
        LightingScene thisScene = editLightingSceneActivity.getCurrentScene();

        boolean result = true;

        if (sceneName != null && thisScene != null)
        {
            if (!sceneName.equals(thisScene.getName()))
            {
                BasicLightingSceneAgent advSceneAgent = mDirector.getProject().getAdvLightingSceneAgent();
                BasicLightingSceneAgent basicSceneAgent = mDirector.getProject().getBasicLightingSceneAgent();
                result = true;

                if (advSceneAgent != null)
                {
                    if (advSceneAgent.getSceneByName(sceneName) != null)
                    {
                        result = false;
                    }
                }

                if (basicSceneAgent != null)
                {
                    // Using &= keeps a false already set by the advanced agent check.
                    result &= (basicSceneAgent.getSceneByName(sceneName) == null);
                }
            }
        }

        return result;
    }

    /**
     * Shortens the shown title with a trailing "..." until its measured width fits the
     * orientation's limit.
     */
    private void truncateTextWidthIfTooLong(TextView textView)
    {
        String textViewTitle = textView.getText().toString();

        int startXPos;

        if (UiUtils.isInLandScapeMode(getActivity()))
        {
            startXPos = LANDSCAPE_WIDTH_LIMIT;
        }
        else
        {
            startXPos = PORTRAIT_WIDTH_LIMIT;
        }

        TextPaint textPaint = textView.getPaint();
        float textWidth = textPaint.measureText(textViewTitle);

        while ( textWidth > startXPos )
        {
            // Each pass slices the view's unchanged original text, four characters shorter than
            // the current candidate, then adds three dots, so the candidate shrinks by one
            // character per pass. Example: a 20-character title becomes 16 characters plus "..."
            // (19), then 15 plus "..." (18), until it fits.
            textViewTitle = textView.getText().subSequence(0, textViewTitle.length() - 4) + "...";
            textWidth = textPaint.measureText(textViewTitle);
        }

        textView.setText(textViewTitle);
    }

    /**
     * Refresh the fragment notifying its loading object
     */
    @Override
    protected void loadData()
    {
        // Reloads only while attached and while a building can be resolved; restartLoader with id
        // 0 replaces the previous loader, so onCreateLoader reads the current selection again.
        if (isAdded() && (getCurrentLocation() != null))
        {
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    @Override
    public Loader<List<RvSection<Integer>>> onCreateLoader(int id, Bundle args)
    {
        EditLightingSceneActivity activity = ((EditLightingSceneActivity)getActivity());

        List<Integer> lights;
        // A negative scene id hands the loader an empty list; otherwise it gets the selection's
        // lights in their stored order.
        if (activity.getCurrentSceneId() >= 0)
        {
            lights = activity.getLightsSelection().getSelectedLightsOrdered();
        }
        else
        {
            lights = new ArrayList<>();
        }

        mEditLightsLoader = new EditLightsLoader(activity, lights);
        return mEditLightsLoader;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_edit_scene_adjust_lights_start, null);

        mEmptyTextView = (TextView) root.findViewById(R.id.empty);
        mRecyclerView = (RvWidgetView) root.findViewById(R.id.recyclerView_lightingScenes_editLights);

        // Keeps the inner RecyclerView itself from taking focus.
        mRecyclerView.getRecycler().setFocusable(false);

        mLightBinding = new EditLightsBinding((EditLightingSceneActivity)getActivity());
        mRvWidget = new RvWidget<Integer, EditLightsViewHolder>(mRecyclerView, mLightBinding);
        // Paired with the unregister call in onDestroy.
        mRvWidget.registerAdapterDataObserver(mOnDataSetObserver);

        addWidget(mRvWidget, mRecyclerView);

        return root;
    }

    @Override
    public void onLoadFinished(Loader<List<RvSection<Integer>>> listLoader, List<RvSection<Integer>> list)
    {
        // Evaluated before setData replaces the widget's data.
        boolean refocus = RvUiUtils.isFocusOnLoad(mRvWidget, list);

        // Counts sections rather than lights, so the empty message shows only when the loader
        // returned no sections.
        if (list.size() > 0)
        {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyTextView.setVisibility(View.GONE);
        }
        else
        {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyTextView.setVisibility(View.VISIBLE);
        }

        mRvWidget.setData(list);

        if (refocus)
        {
            onGetFocusFromToolbar();
        }

        // The redraw is posted so it runs on a later pass of the UI message loop, after setData's
        // updates.
        mRvWidget.getRecyclerView().post(new Runnable()
        {
            @Override
            public void run()
            {
                mRvWidget.getRecyclerView().invalidate();
            }
        });
    }

    @Override
    public void onLoaderReset(Loader<List<RvSection<Integer>>> listLoader)
    {
        // The loader argument is unused, which lets showDefaultView call this with null.
        mRvWidget.clear();
    }

    /**
     * Obtain the current building of the project
     */
    @Override
    public Location getCurrentLocation()
    {
        Project project = mDirector.getProject();
        // Walks from the current room to its parent floor and then to that floor's parent
        // building.
        return project.buildingWithID(project.floorWithID(project.getCurrentRoom().getParentID()).getParentID());
    }

    @Override
    public void onResume()
    {
        super.onResume();

        loadData();
        // The list is reloaded and focus is requested on every resume.
        onGetFocusFromToolbar();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Re-syncs title, empty text, list and Save state each time the fragment becomes visible.
        selectedSceneChanged();
    }

    @Override
    public void onDeviceUpdated(Device device)
    {
        Activity activity = getActivity();
        if (activity != null)
        {
            activity.runOnUiThread(mUpdateLights);
        }
    }

    @Override
    public void onDestroy()
    {
        // The observer is removed before the base teardown so it stops reacting to adapter
        // changes.
        mRvWidget.unregisterAdapterDataObserver(mOnDataSetObserver);

        super.onDestroy();
    }

    /**
     * Does nothing unless project, activity, selection and at least one section are all present;
     * only the first section is read. Light ids that the project does not know are skipped.
     * Example: section [12, 15] with stored intensities 80 and 0 sets light 12 to 80 and light 15
     * to 0.
     */
    public void previewLightLevels()
    {
        DirectorProject project = mDirector.getProject();
        EditLightingSceneActivity activity = (EditLightingSceneActivity)getActivity();
        EditLightsSelection lights = null;

        if (activity != null)
        {
            lights = activity.getLightsSelection();
        }

        List<RvSection<Integer>> allLights = mRvWidget.getDataRaw();
        LightBase light = null;

        int lightId = 0;
        int lightIntensity = 0;

        if (project != null && activity != null && lights != null && allLights != null && allLights.size() > 0)
        {
            RvSection<Integer> rvSection = allLights.get(0);
            int numLights = rvSection.size();
            for (int i = 0; i < numLights; i++)
            {
                lightId = rvSection.get(i);

                light = project.lightWithID(lightId);

                if (null != light)
                {
                    //! set last known intensity
                    lightIntensity = lights.getLightIntensity(lightId);

                    light.changeIntensity(lightIntensity);
                }
            }
        }
    }

    /**
     * Mirror of previewLightLevels: reads each known light's current device intensity from the
     * first section into the selection, then redraws the rows. refreshSavingState runs even when
     * the guard skipped everything.
     */
    public void learnLightLevels()
    {
        DirectorProject project = mDirector.getProject();
        EditLightingSceneActivity activity = (EditLightingSceneActivity)getActivity();
        EditLightsSelection lights = null;

        if (activity != null)
        {
            lights = activity.getLightsSelection();
        }

        List<RvSection<Integer>> allLights = mRvWidget.getDataRaw();
        LightBase light = null;

        int lightId = 0;
        int lightIntensity = 0;

        if (project != null && activity != null && lights != null && allLights != null && allLights.size() > 0)
        {
            RvSection<Integer> rvSection = allLights.get(0);
            int numLights = rvSection.size();
            for (int i = 0; i < numLights; i++)
            {
                lightId = rvSection.get(i);

                light = project.lightWithID(lightId);

                if (null != light)
                {
                    //! set last known intensity
                    lightIntensity = light.getIntensity();

                    lights.setLightIntensity(lightId, lightIntensity);
                }
            }

            mRvWidget.notifyChanged();
            mRvWidget.getRecyclerView().post(new Runnable()
            {
                @Override
                public void run()
                {
                    mRvWidget.getRecyclerView().invalidate();
                }
            });
        }

        refreshSavingState();
    }

    /**
     * The title is updated only when a scene is selected; with none, the old title stays and the
     * empty message is blanked.
     */
    public void selectedSceneChanged()
    {
        EditLightingSceneActivity activity = (EditLightingSceneActivity)getActivity();
        TextView sceneNameTextView = (TextView) getView().findViewById(R.id.screenTitle);
        LightingScene selectedScene = activity.getCurrentScene();

        if (selectedScene != null)
        {
            sceneNameTextView.setText(selectedScene.getName());
            mEmptyTextView.setText(R.string.lac_no_lights_included_in_scene);
        }
        else
        {
            mEmptyTextView.setText("");
        }

        loadData();

        refreshSavingState();
    }

    /**
     * Clears the list and the title without restarting the loader.
     */
    public void showDefaultView()
    {
        onLoaderReset(null);

        TextView sceneNameTextView = (TextView) getView().findViewById(R.id.screenTitle);
        sceneNameTextView.setText("");
    }

    /**
     * Button visibility follows the section count: Save shows with at least one section. Cancel
     * shows only in portrait with sections present. INVISIBLE keeps each button's space in the
     * layout.
     */
    private final RecyclerView.AdapterDataObserver mOnDataSetObserver = new RecyclerView.AdapterDataObserver()
    {
        @Override
        public void onChanged()
        {
            boolean inLandScapeMode = UiUtils.isInLandScapeMode(getActivity());
            int numLights = mRvWidget.getDataRaw().size();

            boolean scenesPresent = numLights > 0 ? true : false;

            Button saveButton = (Button)getView().findViewById(R.id.save);
            Button cancelButton = (Button)getView().findViewById(R.id.cancel);

            saveButton.setVisibility(scenesPresent ? View.VISIBLE : View.INVISIBLE);
            cancelButton.setVisibility((inLandScapeMode || !scenesPresent) ? View.INVISIBLE : View.VISIBLE);
        }
    };
}
