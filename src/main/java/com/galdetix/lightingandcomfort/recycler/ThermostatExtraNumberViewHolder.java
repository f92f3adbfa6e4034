/*
 * Runs a stepper row where the down and up buttons, or D-pad left and right, change the extra's
 * numeric value by resolutionValue. ThermostatUtil rounds and formats each result, which is
 * clamped to minimumValue or maximumValue and shown in value_text. Each step stores the new value
 * in the extra and reposts a delayed runnable, so a quick series of steps sends one command 750 ms
 * after the last step. bind must run before any step because it creates the listeners, the
 * runnable and the handler.
 */
package com.galdetix.lightingandcomfort.recycler;

import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galdetix.director.device.Thermostat;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.activity.ThermostatActivity;
import com.galdetix.lightingandcomfort.fragment.ThermostatExtrasFragment;
import com.galdetix.lightingandcomfort.util.ThermostatUtil;
import com.galdetix.util.Ln;

public class ThermostatExtraNumberViewHolder extends ThermostatExtraBaseViewHolder
{
    private View.OnClickListener mDownClickListener;

    private View.OnClickListener mUpClickListener;

    /**
     * Sends the extra; every step removes it and posts it again, so only the last step in a burst
     * triggers a send.
     */
    private Runnable numberSliderSetRunnable;

    /**
     * Created in bind with the Looper of the calling thread, so the runnable runs on that thread.
     */
    private Handler numberSliderSetHandler;

    public ThermostatExtraNumberViewHolder(View itemView, int viewType, ThermostatActivity activity, Thermostat thermostat, ThermostatExtrasFragment thermostatExtrasFragment)
    {
        super(itemView, viewType, activity, thermostat, thermostatExtrasFragment);
    }

    @Override
    public void bind(Object... data)
    {
        super.bind(data);

        /**
        * Sends the changed number value to the thermostat.
        */
        numberSliderSetRunnable = new Runnable() {
            @Override
            public void run() {
                try
                {
                    // Sends the extra as it stands when the delay ends, so it carries the latest
                    // stepped value. Exceptions here are swallowed.
                    mThermostat.sendThermostatExtrasCommand(mExtraObject);
                }
                catch (Exception e){}
            }
        };
        numberSliderSetHandler = new Handler();

        mDownClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onClickDown(v);
            }
        };

        mUpClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onClickUp(v);
            }
        };

        // An empty value is replaced before the first step parses it. With minimumValue 10 it
        // becomes "10", and with no minimum it becomes "0". getExtrasValue must not be null here,
        // because length() is called on it.
        if (mExtraObject.getExtrasValue().length() == 0)
        {
            if (mExtraObject.minimumValue != null)
            {
                mExtraObject.setExtrasValue(mExtraObject.minimumValue.toString());
            }
            else
            {
                mExtraObject.setExtrasValue("0");
            }
        }

        populateNumberSliderComponent(itemView, mExtraObject.getExtrasValue(), mDownClickListener, mUpClickListener);

        // Only key-down presses of D-pad left and right are handled. Every other key returns
        // false, so the framework keeps processing it, for example to move focus. The button
        // passed in lets updateNumberSliderComponent find value_text through the button's parent.
        itemView.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                boolean handled = false;

                if (event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    {
                        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
                        {
                            onClickDown((ImageButton) v.findViewById(R.id.down_button));
                            handled = true;
                        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
                        {
                            onClickUp((ImageButton) v.findViewById(R.id.up_button));
                            handled = true;
                        }
                    }
                }
                return handled;
            }
        });
    }

    private void onClickDown(View view)
    {
        try
        {
            // For example, value "21.5" with resolutionValue 0.5 gives 21.0, which is then rounded
            // to the resolution.
            Double numberValue = Double.parseDouble(mExtraObject.getExtrasValue()) - mExtraObject.resolutionValue;
            numberValue = ThermostatUtil.getResRoundedValue(numberValue, mExtraObject.resolutionValue);

            // Clamps to the lower bound: with minimumValue 21.5, a step down from 21.5 stays at
            // 21.5.
            if (numberValue < mExtraObject.minimumValue)
            {
                numberValue = mExtraObject.minimumValue;
            }

            mExtraObject.setExtrasValue(ThermostatUtil.getResFormattedValue(numberValue, mExtraObject.resolutionValue));

            updateNumberSliderComponent(view, mExtraObject.getExtrasValue());

            // Removing before posting restarts the 750 ms delay, so rapid presses push the send
            // back rather than queuing several sends.
            numberSliderSetHandler.removeCallbacks(numberSliderSetRunnable);
            numberSliderSetHandler.postDelayed(numberSliderSetRunnable, 750);
        }
        catch (NumberFormatException e)
        {
            Ln.w("Thermostat Extras Number Slider", e);
        }
    }

    private void onClickUp(View view)
    {
        try
        {
            Double numberValue = Double.parseDouble(mExtraObject.getExtrasValue()) + mExtraObject.resolutionValue;
            numberValue = ThermostatUtil.getResRoundedValue(numberValue, mExtraObject.resolutionValue);

            // Clamps to the upper bound: with maximumValue 30 and resolutionValue 0.5, a step up
            // from 30 stays at 30.
            if (numberValue > mExtraObject.maximumValue)
            {
                numberValue = mExtraObject.maximumValue;
            }

            mExtraObject.setExtrasValue(ThermostatUtil.getResFormattedValue(numberValue, mExtraObject.resolutionValue));

            updateNumberSliderComponent(view, mExtraObject.getExtrasValue());

            numberSliderSetHandler.removeCallbacks(numberSliderSetRunnable);
            numberSliderSetHandler.postDelayed(numberSliderSetRunnable, 750);
        }
        catch (NumberFormatException e)
        {
            Ln.w("Thermostat Extras Number Slider", e);
        }
    }

    /**
     * Wires both buttons to the given listeners, shows the value and enables all three views. The
     * layout must contain down_button, up_button and value_text, or the casts and calls fail.
     */
    private void populateNumberSliderComponent(View view, String value, View.OnClickListener downClickListener, View.OnClickListener upClickListener)
    {
        if (view != null)
        {
            ImageButton button = (ImageButton) view.findViewById(R.id.down_button);
            button.setOnClickListener(downClickListener);

            button = (ImageButton) view.findViewById(R.id.up_button);
            button.setOnClickListener(upClickListener);

            TextView textView = (TextView) view.findViewById(R.id.value_text);
            textView.setText(value);

            button = (ImageButton) view.findViewById(R.id.down_button);
            button.setEnabled(true);
            textView = (TextView) view.findViewById(R.id.value_text);
            textView.setEnabled(true);
            button = (ImageButton) view.findViewById(R.id.up_button);
            button.setEnabled(true);
        }
    }

    private void updateNumberSliderComponent(View view, String value)
    {
        if (view != null)
        {
            // The view passed in is a step button, so value_text is looked up in the button's
            // parent; the buttons and value_text must share that container.
            View container = (View) view.getParent();
            TextView textView = ((TextView) container.findViewById(R.id.value_text));
            textView.setText(value);
        }
    }
}
