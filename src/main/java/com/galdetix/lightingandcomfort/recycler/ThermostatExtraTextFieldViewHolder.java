/*
 * Binds one text-valued thermostat extra to an EditText in a recycler row, and keeps the soft
 * keyboard in step with the field's focus. Each bind swaps the TextWatcher, so typed text is
 * copied into the current extra object. Pressing Done on the keyboard sends that object through
 * the thermostat and clears focus. Gaining focus shows the keyboard and losing it hides it. Where
 * UiUtils.isOnScreen() holds, Escape also dismisses the keyboard.
 */
package com.galdetix.lightingandcomfort.recycler;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.data.DirectorExtras;
import com.galdetix.director.device.Thermostat;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.activity.ThermostatActivity;
import com.galdetix.lightingandcomfort.fragment.ThermostatExtrasFragment;

import java.util.HashMap;

public class ThermostatExtraTextFieldViewHolder extends ThermostatExtraBaseViewHolder
{
    private EditText mEditText;
    /**
     * Holds the watcher attached to each EditText so that the same instance can be detached on
     * rebind. In the shown code the only key is mEditText, so the map has at most one entry.
     */
    protected HashMap<EditText, TextWatcher> mTextChangedListenersMap;

    /**
     * Requests the keyboard again on every global layout pass of the view tree it is registered
     * with. immResultReceiver detaches it once the keyboard is reported visible.
     */
    private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            showKeyboard();
        }
    };

    /**
     * The Handler is built on the thread running the constructor and needs that thread to have a
     * Looper; onReceiveResult is delivered through it. The callback returns false, so messages get
     * the Handler's normal handling.
     */
    private ResultReceiver immResultReceiver = new ResultReceiver(new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            return false;
        }
    })) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            // RESULT_SHOWN and RESULT_UNCHANGED_SHOWN both mean the keyboard is visible, so either
            // one stops further layout-driven show requests.
            if(resultCode == InputMethodManager.RESULT_SHOWN || resultCode == InputMethodManager.RESULT_UNCHANGED_SHOWN) {
                // removeOnGlobalLayoutListener exists only from API 16; older releases need the
                // deprecated spelling.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mEditText.getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
                } else {
                    mEditText.getViewTreeObserver().removeGlobalOnLayoutListener(onGlobalLayoutListener);
                }

            }
        }
    };

    public ThermostatExtraTextFieldViewHolder(View view, int layout, ThermostatActivity activity, Thermostat device, ThermostatExtrasFragment fragment)
    {
        super(view,layout,activity,device,fragment);
        mEditText = (EditText)view.findViewById(R.id.thermostatExtrasEditText);
        mTextChangedListenersMap = new HashMap<EditText,TextWatcher>();
        addFocusableViews(mEditText);
        // mEditTextKeyListener is declared below this constructor, but as an instance field
        // initializer it is already assigned before this body runs.
        if(UiUtils.isOnScreen()) {
            mEditText.setOnKeyListener(mEditTextKeyListener);
        }
        mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus) {
                    if(UiUtils.isOnScreen()) {
                        // Moves the caret to the end of the existing text so that typing appends;
                        // for a value of "abc" the cursor lands at index 3.
                        mEditText.setSelection(mEditText.getText().length());
                    }
                    showKeyboard();
                } else {
                    hideSoftKeyboard();
                }
            }
        });
    }

    private View.OnKeyListener mEditTextKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Acts on key release only. Escape is consumed only when the keyboard is judged
            // visible; otherwise the event passes on.
            if(event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ESCAPE) {
                if(isKeyboardShown()) {
                    hideSoftKeyboard();
                    // Moving focus to the row makes the EditText lose focus, which the focus
                    // listener also answers with hideSoftKeyboard.
                    itemView.requestFocus();
                    return true;
                }
            }
            return false;
        }
    };

    /**
     * Estimates keyboard visibility from how far the visible window frame ends above the root
     * view's bottom. With density 2.0 the threshold is 256 px. A root bottom of 1920 and a frame
     * bottom of 1200 give a difference of 720, so the method returns true.
     */
    private boolean isKeyboardShown() {
        View rootView = mEditText.getRootView();
        Rect r = new Rect();

        rootView.getWindowVisibleDisplayFrame(r);

        DisplayMetrics dm = rootView.getResources().getDisplayMetrics();

        /** Height diff (in pixels) of screen according to the keyboard visibility */
        float heightDiff = rootView.getBottom() - r.bottom;

        /** Convert the dp to pixels */
        return heightDiff > 128 * dm.density;
    }

    private void addTextChangedListener(EditText editText, final DirectorExtras.ExtraObject extraObject)
    {
        TextWatcher textWatcher = new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                String currentText = s.toString();
                // Writing only when the text differs skips setter calls for unchanged values, such
                // as the setText in bind that reproduces the stored value.
                if(!currentText.contentEquals(extraObject.getExtrasValue()))
                    extraObject.setExtrasValue(currentText);
            }
        };
        editText.addTextChangedListener(textWatcher);
        mTextChangedListenersMap.put(editText,textWatcher);
        // setOnEditorActionListener replaces any listener from an earlier bind, so only the
        // current extraObject is sent. Returning false lets the editor's default Done handling
        // still run.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    mThermostat.sendThermostatExtrasCommand(extraObject);
                    mEditText.clearFocus();
                }
                return false;
            }
        });
    }

    private void removeTextChangedListener(EditText editText)
    {
        // A null field, or one with no recorded watcher, is ignored.
        if(editText!=null && mTextChangedListenersMap.containsKey(editText)) {
            editText.removeTextChangedListener(mTextChangedListenersMap.get(editText));
            mTextChangedListenersMap.remove(editText);
        }
    }

    @Override
    public void bind(Object... objects) {
        super.bind(objects);
        // Order matters: the old watcher comes off before setText. Otherwise the programmatic text
        // change would be written into the extra object from this recycled holder's previous bind.
        removeTextChangedListener(mEditText);
        mEditText.setText(mExtraObject.getExtrasValue());
        addTextChangedListener(mEditText,mExtraObject);
    }

    public void hideSoftKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager)mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS leaves a keyboard that was shown with SHOW_FORCED in place.
        inputMethodManager.hideSoftInputFromWindow(mEditText.getApplicationWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public void showKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager)mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT marks this as a request not made directly by the user. The outcome arrives
        // asynchronously in immResultReceiver.
        inputMethodManager.showSoftInput(mEditText,InputMethodManager.SHOW_IMPLICIT,immResultReceiver);
    }
}
