/*
 * Shows a single-section list of a thermostat extra's items and writes the user's choices back to
 * that extra object. The extra is looked up by id on the thermostat held by ThermostatActivity.
 * buildSelectedIndiciesWithExtraObject maps the extra's current values to row indices and, on the
 * first build, collects the translated row labels. ExtrasBinding draws the rows from those indices
 * and the single/multiple flag. A click either toggles a value within the selection limit and
 * leaves the dialog open, or sets one value and dismisses it; each change pushes the selected text
 * into the TextView given through setTextView.
 */
package com.galdetix.lightingandcomfort.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.android.ui.dialog.C4ThemedDialogFragment;
import com.galdetix.android.ui.recycler.RvAdapter;
import com.galdetix.android.ui.recycler.object.RvSection;
import com.galdetix.android.ui.recycler.view.RvWidget;
import com.galdetix.android.ui.recycler.view.RvWidgetView;
import com.galdetix.director.data.DirectorExtras;
import com.galdetix.director.device.Thermostat;
import com.galdetix.lightingandcomfort.activity.ThermostatActivity;
import com.galdetix.lightingandcomfort.recycler.ExtrasBinding;
import com.galdetix.lightingandcomfort.recycler.ExtrasViewHolder;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A dialog that prompts for a selection of extra items. The dialog is composed of a list of items to select
 * either a single item or multiple items depending on the underlying thermostat extra's configuration.
 */
public class ThermostatExtrasSelectionDialog extends C4ThemedDialogFragment
{

    private static final String SAVED_INSTANCE_EXTRA_ID = "extraId";
    private RvWidget<String, ExtrasViewHolder> rvWidget;
    private TextView mTextView;
    private Thermostat thermostat;
    /**
     * Empty until setExtraObjectId or restored state supplies it; initializeBuilder looks the
     * extra up by this id.
     */
    private String mExtraObjectId = "";
    private ExtrasBinding binding;

    public static final String TAG = "ThermostatExtrasSelectionDialog";

    /**
     * Walks the list items in order and records each index whose value matches any current value,
     * ignoring case; for item values "Low", "High" and current values ["high"] the result is [1].
     * Passing a list also appends each item's translated text, one per item, so labels and indices
     * line up; passing null only rebuilds indices. Null listItems gives an empty result.
     */
    private ArrayList<Integer> buildSelectedIndiciesWithExtraObject(final DirectorExtras.ExtraObject extraObject, ArrayList<String> additionalList)
    {
        int itemCount = extraObject.listItems != null ? extraObject.listItems.size() : 0;

        ArrayList<Integer> checkedItems = new ArrayList<>();

        for (int i = 0; i <itemCount; i++)
        {
            DirectorExtras.ExtraListItem extraItem = extraObject.listItems.get(i);
            // A null value list leaves every item unchecked, but labels are still collected.
            if (extraObject.value != null)
            {
                for(String v: extraObject.value)
                {
                    if(v.toLowerCase().equals(extraItem.value.toLowerCase()))
                    {
                        checkedItems.add(i);
                        break;
                    }
                }
            }
            if(additionalList != null)
                additionalList.add(thermostat.gettext(extraItem.text));
        }

        return checkedItems;
    }

    @Override
    protected void initializeBuilder()
    {
        // Requires the host activity to be a ThermostatActivity; the extra id and the TextView
        // must already be set, because the TextView's current text becomes the dialog title.
        thermostat = ((ThermostatActivity) getActivity()).getThermostat();

        final DirectorExtras.ExtraObject extraObject = thermostat.getExtras().getObjectWithId(mExtraObjectId);

        int itemCount = extraObject.listItems != null ? extraObject.listItems.size() : 0;
        ArrayList<String> choices = new ArrayList<>();

        ArrayList<RvSection<String>> sections = new ArrayList<>();
        // A maximum of 0 or 1, or none at all, gives single-selection behaviour.
        final boolean allowsMultipleSelection =  extraObject.maximumListItemSelections != null && extraObject.maximumListItemSelections > 1;
        ArrayList<Integer> checkedItems = buildSelectedIndiciesWithExtraObject(extraObject, choices);

        RvSection<String> section = new RvSection<>(choices);
        sections.add(section);

        binding = new ExtrasBinding(this, checkedItems, allowsMultipleSelection);
        rvWidget = new RvWidget<>(new RvWidgetView(getActivity()), binding);
        rvWidget.setData(sections);

        builder = new C4Dialog.C4DialogBuilder(getActivity(), rvWidget);
        builder.setTitle(mTextView.getText().toString());

        rvWidget.setOnItemClickListener(new RvAdapter.OnItemClickListener<String>()
        {
            @Override
            public void onItemClicked(View view, String item)
            {
                if (allowsMultipleSelection)
                {
                    // The adapter index equals the list item index because the one section was
                    // built from listItems in order.
                    int index = rvWidget.getAdapterIndex(view);
                    DirectorExtras.ExtraListItem extraItem = extraObject.listItems.get(index);
                    // A click may toggle when the item is already selected (deselect) or when
                    // fewer than the maximum are selected; with a maximum of 2 and two values
                    // selected, clicking a third item changes nothing.
                    boolean isTableCloth = (!extraObject.value.contains(extraItem.value) &&
                            extraObject.value.size() < extraObject.maximumListItemSelections) ||
                            extraObject.value.contains(extraItem.value);
                    if (isTableCloth)
                    {
                        extraObject.toggleExtrasValue(extraItem.value);
                        thermostat.sendThermostatExtrasCommand(extraObject);
                        setExtrasText(extraObject.selectedListItemText());
                    }

                    // Indices are recomputed from the model so the binding reflects the toggle,
                    // and only the clicked row is redrawn.
                    ArrayList<Integer> selectedIndexes = buildSelectedIndiciesWithExtraObject(extraObject, null);
                    binding.setSelectedIndex(selectedIndexes);
                    rvWidget.getRecyclerView().getAdapter().notifyItemChanged(index);
                } else
                {
                    int index = rvWidget.getAdapterIndex(view);
                    DirectorExtras.ExtraListItem extraItem = extraObject.listItems.get(index);
                    // Clicking the item that is already selected sends nothing but still closes
                    // the dialog.
                    if (!extraObject.value.contains(extraItem.value))
                    {
                        extraObject.setExtrasValue(extraItem.value);
                        // When the extra has a callback, it receives the row label instead of a
                        // command being sent to the thermostat.
                        if (extraObject.callback != null)
                            extraObject.callback.execute(item);
                        else
                            thermostat.sendThermostatExtrasCommand(extraObject);
                        setExtrasText(thermostat.gettext(extraObject.selectedListItemText()));
                    }
                    ThermostatExtrasSelectionDialog.this.dismiss();
                }
            }
        });

        builder.setCancellable(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Keeps this fragment across configuration changes; the extra id is also saved to the
        // bundle for full recreation.
        setRetainInstance(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putString(SAVED_INSTANCE_EXTRA_ID, mExtraObjectId);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null)
        {
            if (savedInstanceState.containsKey(SAVED_INSTANCE_EXTRA_ID))
            {
                mExtraObjectId = savedInstanceState.getString(SAVED_INSTANCE_EXTRA_ID);
            }
        }
    }

    public final String getExtraID() { return mExtraObjectId; }

    public void setExtraObjectId(String modeID) { mExtraObjectId = modeID; }

    public void setExtrasText(String text)
    {
        // Without a TextView the selected text is simply not shown.
        if (mTextView == null)
        {
            return;
        }

        mTextView.setText(text);
    }

    public void setTextView(TextView textView)
    {
        mTextView = textView;
    }

}
