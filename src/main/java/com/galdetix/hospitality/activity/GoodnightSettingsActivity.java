/*
 * Shows and edits the goodnight scene settings, including the countdown minutes, a progress bar
 * and the blinds, lights and media options inherited from the wakeup/goodnight base screen.
 * onResume starts the settings manager, loads the goodnight settings and registers on the event
 * bus, and onPause reverses each of these steps. A GoodnightChangedEvent replaces the settings and
 * rebuilds the switch, timer and settings views, and a GoodnightTimerUpdateEvent only refreshes
 * the timer. The timer text opens a minute picker, and a confirmed choice is written back to the
 * settings. Enabling the scene runs a CountDownTimer that drains the progress bar, and disabling
 * it cancels the timer and fills the bar again.
 */
package com.galdetix.hospitality.activity;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import com.galdetix.bus.BusProvider;
import com.galdetix.hospitality.R;
import com.galdetix.hospitality.dialog.NumberPickerDialogFragment;
import com.galdetix.hospitality.event.GoodnightChangedEvent;
import com.galdetix.hospitality.event.GoodnightTimerUpdateEvent;
import com.galdetix.hospitality.event.ThermostatScaleChangedEvent;
import com.galdetix.hospitality.manager.settings.GoodnightSettings;
import com.galdetix.hospitality.manager.settings.WakeupGoodnightBaseSettings;

import java.util.ArrayList;
import java.util.List;

/*
* Goodnight scene settings that allows the user to configure the goodnight scene
*/
public class GoodnightSettingsActivity extends WakeupGoodnightBaseActivity {

    /**
     * With these three constants the picker offers 5, 10, and so on up to 60, which is 12 values
     * before any current value is inserted.
     */
    private static final int TIMER_MIN = 5;
    private static final int TIMER_MAX = 60;
    private static final int TIMER_STEP = 5;
    /**
     * The progress bar runs from 0 to this value, which gives a finer scale than percent for a
     * smooth drain on 100 ms ticks.
     */
    private static final int MAX_PROGRESS = 10000;

    private CountDownTimer countDownTimer;
    private GoodnightSettings goodnightSettings;
    private ProgressBar timerProgress;
    private View timeViewLayout;
    private TextView timeView;

    /**
     * Builds the picker's display strings so the current minute value is always among them, kept
     * in ascending order. Current 7: "5" is added, then at value 10 the checks 7>5 and 7<10 insert
     * "7", giving 5,7,10,...,60. Current 3: "3" goes first, giving 3,5,10,...,60. Current 10 is
     * already a step value, so 10<10 fails and it is not added twice.
     */
    private String[] generateMinutePickerValues() {

        List<String> minuteValues = new ArrayList<String>();

        int currentGoodnightMinuteValue = goodnightSettings.getGoodnightMin();

        if(currentGoodnightMinuteValue < TIMER_MIN) {
            minuteValues.add(String.valueOf(currentGoodnightMinuteValue));
        }
        for (int value = TIMER_MIN; value <= TIMER_MAX; value += TIMER_STEP) {
            // The size check keeps get(size-1) from running on an empty list when the first step
            // is reached.
            if(minuteValues.size() > 0
                && currentGoodnightMinuteValue > Integer.valueOf(minuteValues.get(minuteValues.size() - 1))
                && currentGoodnightMinuteValue < value) {
                minuteValues.add(String.valueOf(currentGoodnightMinuteValue));
            }
            minuteValues.add(String.valueOf(value));
        }
        return minuteValues.toArray(new String[minuteValues.size()]);
    }

    private void initializeTimer() {
        timerProgress.setMax(MAX_PROGRESS);
        timerProgress.setProgress(MAX_PROGRESS);
    }

    private void setTimerValue (int time) {
        goodnightSettings.setGoodnightMin(time);
        updateTimer();
    }

    private void setupTimer() {
        addViewToEnableList(timeViewLayout);
        addViewToEnableList(timeView, false);
        addViewToEnableList(findViewById(R.id.minutes_label), false);
        addViewToEnableList(timerProgress, false);
        updateTimerText();
        timeViewLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMinutePickerDialog();
            }
        });
    }

    private void showMinutePickerDialog() {
        String title = getString(R.string.hos_select_minutes);
        int currentGoodnightTimer = goodnightSettings.getGoodnightMin();
        // The picker's selection is read back in onPositiveClick as an index into these displayed
        // values, not as a minute count.
        DialogFragment minutePickerDialog = NumberPickerDialogFragment.newInstance(title, currentGoodnightTimer, 0, 0)
                .setRightLabel(getString(R.string.hos_minutes_label))
                .setDisplayedValues(generateMinutePickerValues());

        // pickerType tells onPositiveClick that this dialog is the minute picker; dialogs without
        // it fall through to the base class.
        minutePickerDialog.getArguments().putInt("pickerType", TIMER);
        minutePickerDialog.show(getFragmentManager(), "time_picker");
    }

    private void startTimer() {
        timerProgress.setMax(MAX_PROGRESS);
        // Progress starts at 0, and the first tick of updateTimerProgress then sets the real
        // remaining fraction.
        timerProgress.setProgress(0);
        updateTimerProgress();
    }

    private void stopTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        timerProgress.setProgress(MAX_PROGRESS);
    }

    private void updateTimer() {
        updateTimerProgress();
        updateTimerText();
    }

    /**
     * Any running timer is cancelled first so two timers never write to the bar together. The
     * remaining time is the chosen minutes minus the time since the last update. Progress is
     * remaining divided by the initial minutes, scaled to MAX_PROGRESS. Example: initial 30 and
     * current 30 with 6 minutes elapsed gives a 24-minute countdown whose first tick shows about
     * 24/30 × 10000 = 8000.
     */
    private void updateTimerProgress() {
        if (countDownTimer!= null) {
            countDownTimer.cancel();
        }
        final long lastUpdateMilli;
        // A last-update time of 0 is treated as no time elapsed, so the full minute value is
        // counted down.
        if (goodnightSettings.getLastGoodnightMinUpdate() != 0) {
            lastUpdateMilli = System.currentTimeMillis() - goodnightSettings.getLastGoodnightMinUpdate();
        } else {
            lastUpdateMilli = 0l;
        }
        long goodnightMinutes = minutesToMillis(goodnightSettings.getGoodnightMin()) - lastUpdateMilli;
        final long startMillis = minutesToMillis(goodnightSettings.getInitialGoodnightMin());
        countDownTimer = new CountDownTimer(goodnightMinutes, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                timerProgress.setProgress((int)((((double)millisUntilFinished)/startMillis)*(double)MAX_PROGRESS));
            }

            @Override
            public void onFinish() {
            }
        };
        countDownTimer.start();
    }

    private void updateTimerText() {
        int minutesLeft = goodnightSettings.getGoodnightMin();
        timeView.setText(String.valueOf(minutesLeft));
    }


    /**
     * Uses int arithmetic; the 60-minute picker maximum is 3,600,000 ms, which fits easily.
     */
    private int minutesToMillis(int minutes){
        return minutes * 60 * 1000;
    }

    @Override
    protected Drawable getBackgroundDrawable() {
        return getResources().getDrawable(R.drawable.goodnight_bg_gradient);
    }

    @Override
    @SuppressLint("InflateParams")
    protected View getInnerContentView() {
        return _layoutInflater.inflate(R.layout.goodnight_settings_activity, null);
    }

    @Override
    WakeupGoodnightBaseSettings getWakeupGoodnightSettings() {
        return goodnightSettings;
    }

    @Override
    void initializeBlindsText() {
        blindsSetting.setTextAndTags(R.string.hos_close_blinds);
    }

    @Override
    void initializeLightsText() {
        lightsSetting.setTextAndTags(R.string.hos_turn_lights_off);
    }

    @Override
    void initializeMediaText() {
        mediaSetting.setTextAndTags(R.string.hos_turn_media_off);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        timeViewLayout = findViewById(R.id.goodnight_timer_text_layout);
        timeView = (TextView) findViewById(R.id.goodnight_timer_text);
        timerProgress = (ProgressBar) findViewById(R.id.timer_progress);
        initializeTimer();
    }

    /**
     * runOnUiThread puts the view updates on the UI thread, whichever thread posts the bus event.
     */
    @Subscribe
    public void onGoodnightTimerUpdated(GoodnightTimerUpdateEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateTimer();
            }
        });
    }

    @Subscribe
    public void onNewGoodnightSettings(GoodnightChangedEvent event) {
        // The settings are assigned before the UI runnable is queued, so the setup calls below
        // read the new object.
        goodnightSettings = event.getGoodnightSettings();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setupSwitch();
                setupTimer();
                updateSettings();
                enableViews(goodnightSettings.isSceneEnabled());
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Setting the timer to null after cancelling lets later null checks see that no countdown
        // is active while paused.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        wakeupSettingsManager.stop(isFinishing());
        BusProvider.getBus().unregister(this);
    }

    @Override
    public void onPositiveClick(DialogFragment dialog) {
        Bundle args = dialog.getArguments();
        switch (args.getInt("pickerType", -1)) {
            case TIMER: {
                NumberPickerDialogFragment minutePickerFragment = (NumberPickerDialogFragment) dialog;
                int minuteSelectedValue = minutePickerFragment.getSelectedNumber();
                // The selected number is used as an index into the displayed strings, and the
                // string at that index is parsed into the minute value that is stored.
                setTimerValue(Integer.valueOf(minutePickerFragment.getDisplayedValues()[minuteSelectedValue]));
                break;
            }
            default: {
                super.onPositiveClick(dialog);
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        wakeupSettingsManager.start();
        // The settings are fetched before registering on the bus, so a handler that runs right
        // after registration has a settings object in place.
        goodnightSettings = wakeupSettingsManager.getGoodnightSettings();
        BusProvider.getBus().register(this);
    }

    @Override
    @Subscribe
    public void onThermostatScaleChanged(ThermostatScaleChangedEvent event) {
        super.onThermostatScaleChanged(event);
    }

    @Override
    void sceneEnabled(boolean enabled) {
        super.sceneEnabled(enabled);
        if (enabled) {
            startTimer();
        } else {
            stopTimer();
        }
    }

    @Override
    void setupCustomFocusNavigation() {
        super.setupCustomFocusNavigation();
        // Moving focus right from the timer text leads to the settings panel.
        timeViewLayout.setNextFocusRightId(R.id.settings_panel);
    }
}
