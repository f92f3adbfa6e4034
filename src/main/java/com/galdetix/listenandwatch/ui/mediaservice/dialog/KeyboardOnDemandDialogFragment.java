/*
 * Shows a one-field text dialog that asks for the value of an action's edit property and then
 * sends the action's command with it. The static show stores the action, selected item data and
 * device callback on a new fragment before adding it. initializeBuilder later titles the dialog
 * with the property's help text and pre-fills the field from the data. Pressing Done or Enter
 * writes the text into that same data map and sends the command, and in either case the dialog
 * closes and hides the keyboard.
 */
package com.galdetix.listenandwatch.ui.mediaservice.dialog;

import android.app.FragmentManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.android.ui.dialog.C4ThemedDialogFragment;
import com.galdetix.director.device.mediaservice.Action;
import com.galdetix.director.device.mediaservice.MediaServiceDevice;
import com.galdetix.listenandwatch.R;
import com.galdetix.listenandwatch.ui.mediaservice.activity.BaseMediaServiceActivity;
import com.galdetix.util.StringUtil;

import java.util.ArrayList;
import java.util.Map;

public class KeyboardOnDemandDialogFragment extends C4ThemedDialogFragment implements IMediaServiceDialogFragment
{
    public static final String TAG = "KeyboardOnDemandDialogFragment";
    
    private BaseMediaServiceActivity mActivity;
    private MediaServiceDevice mMediaServiceDevice;
	private Action mAction;
	private Map<String,Object> mSelectedData;
	MediaServiceDevice.Callback mCallback;

	/**
	 * Handles both the IME Done action and a hardware Enter key-down; returning true consumes the
	 * event, while false leaves other keys to default handling.
	 */
	private final TextView.OnEditorActionListener mTextFieldDoneActionListener = new TextView.OnEditorActionListener()
	{
		public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
		{
			if(actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ) 
			{
				CharSequence text = view.getText();
				
				// Empty input sends nothing but still closes the dialog.
				if(!TextUtils.isEmpty(text)) 
				{
					String propertyName = mAction.getEditProperty().getPropertyName();
					if(mSelectedData.containsKey(propertyName))
					{
						mSelectedData.remove(propertyName);
					}
					
					// Writes into the map passed to show, so the caller's data also holds the
					// entered value afterwards.
					mSelectedData.put(mAction.getEditProperty().getPropertyName(), text.toString());
					
					ArrayList<Map<String,Object>> params = new ArrayList<Map<String,Object>>(1);
					params.add(mSelectedData);
					
					// The command gets a one-element list, the same shape the actions dialog uses
					// when it sends item data.
					mMediaServiceDevice.sendToProtocol(mAction.getCommand(), params, mCallback);
				}
				dismiss();
				// Hides the soft keyboard using the edit field's window token.
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				return true;
			}
			return false;
		}
	};

	public KeyboardOnDemandDialogFragment() 
	{
		// Retains the instance so the action, data and callback, which live only in fields,
		// survive configuration changes.
		this.setRetainInstance(true);
	}

	private void setAction(Action action)
	{
		mAction = action;
	}

	private void setCallback(MediaServiceDevice.Callback callback)
	{
		mCallback = callback;
	}
	
	private void setSelectedData(Map<String,Object> selectedData)
	{
		mSelectedData = selectedData;
	}

	/**
	 * All three values are set before show because initializeBuilder reads the action and data;
	 * the action must have an edit property.
	 */
	public static void show( FragmentManager fragMgr, MediaServiceDevice.Callback callback, Action action, Map<String,Object> selectedData )
	{
		KeyboardOnDemandDialogFragment frag = new KeyboardOnDemandDialogFragment();
		frag.setAction(action);
		frag.setSelectedData( selectedData );
		frag.setCallback(callback);
		frag.show(fragMgr, TAG);
	}

    @Override
    protected void initializeBuilder()
    {
        // The hosting activity must be a BaseMediaServiceActivity, since the device is taken from
        // it.
        mActivity = (BaseMediaServiceActivity) getActivity();
        mMediaServiceDevice = mActivity.getMediaServiceDevice();
        View view = LayoutInflater.from( getActivity() ).inflate( R.layout.law_msp_keyboard_on_demand_dialog_fragment, null );
        
        EditText editText = (EditText) (view.findViewById(R.id.keyboard_input));
        editText.setOnEditorActionListener(mTextFieldDoneActionListener);
        
        builder = new C4Dialog.C4DialogBuilder(getActivity(), view);
        
        String helpText = mAction.getEditProperty().getHelpText();
        builder.setTitle(helpText);

		String value = null;
		String property = mAction.getEditProperty().getPropertyName();
		// Pre-fills the field with the property's current value, converted to text, when the data
		// holds one.
		if (property != null && mSelectedData != null)
		{
			Object object = mSelectedData.get(property);

			if (object != null)
			{
				value = StringUtil.convertObjectToString(object);
			}
		}

		if (value != null && value.length() > 0)
		{
			editText.setText(value);
			// Puts the cursor after the pre-filled text so typing appends to it.
			editText.setSelection(value.length());
		}

    }
    
    /**
     * Re-shows as a new instance with the same action, callback and data; without an action
     * nothing happens.
     */
    @Override
    public void show()
    {
        if( mAction != null )
        {
            show( getActivity().getFragmentManager(), mCallback, mAction, mSelectedData );
        }
    }
}
