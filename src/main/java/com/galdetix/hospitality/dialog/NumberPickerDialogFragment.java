/*
 * Shows a number wheel in a dialog and keeps the chosen value in the fragment's arguments under
 * "value", which getSelectedNumber returns. newInstance stores title, value and range.
 * setDisplayedValues and setRightLabel may be chained on before the dialog is built, and
 * setDisplayedValues turns the range into indexes into the given labels. initializeBuilder
 * inflates the layout and configures the picker from the arguments. Depending on
 * UiUtils.isOnScreen, it then either adds OK and Cancel buttons or lets a click on the picker
 * confirm. Results reach the host through the DialogClickListener the activity must implement.
 */
package com.galdetix.hospitality.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.android.ui.dialog.C4ThemedDialogFragment;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.hospitality.R;

public class NumberPickerDialogFragment extends C4ThemedDialogFragment
{
    public static NumberPickerDialogFragment newInstance(String title, int value, int minValue, int maxValue)
    {
        NumberPickerDialogFragment fragment = new NumberPickerDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putInt("value", value);
        bundle.putInt("minValue", minValue);
        bundle.putInt("maxValue", maxValue);
        fragment.setArguments(bundle);
        
        return fragment;
    }

    private NumberPicker setupNumberPicker(View view)
    {
        Bundle extras = getArguments();

        NumberPicker numberPicker = (NumberPicker) view.findViewById(R.id.number_picker);
        
        // The picker's first child is treated as its text field; making it unfocusable with no
        // input type leaves the wheel as the only way to change the value.
        View numberPickerInputField = numberPicker.getChildAt(0);
        if (numberPickerInputField instanceof EditText)
        {
            numberPickerInputField.setFocusable(false);
            EditText editText = (EditText) numberPickerInputField;
            editText.setInputType(InputType.TYPE_NULL);
        }

        numberPicker.setFocusable(true);
        numberPicker.requestFocus();
        // Max is set before min; when the arguments lack them, the range defaults to 0 through 100
        // and the value to 0.
        numberPicker.setMaxValue(extras.getInt("maxValue", 100));
        numberPicker.setMinValue(extras.getInt("minValue", 0));
        numberPicker.setValue(extras.getInt("value", 0));
        // With no wrapping, scrolling stops at the ends of the range.
        numberPicker.setWrapSelectorWheel(false);
        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
        {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal)
            {
                picker.requestFocus();
                // Each change is saved straight into the arguments, so getSelectedNumber sees it
                // even before the dialog is confirmed.
                getArguments().putInt("value", newVal);
            }
        });

        String[] displayValues = extras.getStringArray("displayedValues");
        if (displayValues != null)
        {
            // Labels replace the numbers on the wheel; setDisplayedValues has already set the
            // range to match the array length.
            numberPicker.setDisplayedValues(displayValues);
        }
        
        TextView rightLabel = (TextView) view.findViewById(R.id.right_label);
        String rightLabelString = getArguments().getString("rightLabel");
        if (TextUtils.isEmpty(rightLabelString) == false)
        {
            rightLabel.setText(rightLabelString);
            rightLabel.setVisibility(View.VISIBLE);
        }
        else
        {
            rightLabel.setVisibility(View.GONE);
        }
        
        return numberPicker;
    }
    
    public String[] getDisplayedValues()
    {
        return getArguments().getStringArray("displayedValues");
    }

    public int getSelectedNumber()
    {
        return getArguments().getInt("value");
    }

    @Override
    public void initializeBuilder()
    {
        Bundle extras = getArguments();

        Context context = getActivity();
        final View view = LayoutInflater.from(context).inflate(R.layout.number_picker, null);
        final NumberPicker picker = setupNumberPicker(view);

        builder = new C4Dialog.C4DialogBuilder(context, view);
        builder.setTitle(extras.getString("title")).setIsWindowResize(true);

        // When isOnScreen is false, the dialog gets OK and Cancel buttons; otherwise a click on
        // the picker confirms, and the dialog is made cancellable instead of offering a Cancel
        // button.
        boolean changeUi = UiUtils.isOnScreen();

        if (!changeUi)
        {
            builder.setPositiveTitle(android.R.string.ok).setNegativeTitle(android.R.string.cancel).setNegativeListener(new C4Dialog.C4DialogListener()
            {
                @Override
                public void onClick(Dialog dialog, View v)
                {
                    ((DialogClickListener) getActivity()).onNegativeClick(NumberPickerDialogFragment.this);
                    
                    dismiss();
                }
            }).setPositiveListener(new C4Dialog.C4DialogListener()
            {
                @Override
                public void onClick(Dialog dialog, View v)
                {
                    ((DialogClickListener) getActivity()).onPositiveClick(NumberPickerDialogFragment.this);
                    
                    dismiss();
                }
            });
        }
        else
        {
            picker.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ((DialogClickListener) getActivity()).onPositiveClick(NumberPickerDialogFragment.this);
                    
                    dismiss();
                }
            });

            builder.setCancellable(true);
        }
    }

    /**
     * Must be called after newInstance, since it writes into the existing arguments, and every
     * label must parse as an integer. The range becomes 0 to length minus 1, and the stored value
     * is replaced by the index of the label equal to it. For example, value 15 with labels 5, 10
     * and 15 gives min 0, max 2 and value 2. With no matching label the value stays as it was, and
     * with duplicates the last match wins.
     */
    public NumberPickerDialogFragment setDisplayedValues(String[] displayedValues)
    {
        Bundle bundle = getArguments();
        
        int minValue = 0;
        bundle.putInt("minValue", minValue);
        bundle.putInt("maxValue", displayedValues.length - 1);
        bundle.putStringArray("displayedValues", displayedValues);
        
        int selectedValue = bundle.getInt("value");
        for (int i = 0; i < displayedValues.length; ++i)
        {
            if (selectedValue == Integer.valueOf(displayedValues[i]))
            {
                bundle.putInt("value", i);
            }
        }

        return this;
    }

    public NumberPickerDialogFragment setRightLabel(String unitName)
    {
        // Shown to the right of the wheel; an empty or absent label hides that view.
        getArguments().putString("rightLabel", unitName);
        
        return this;
    }
}
