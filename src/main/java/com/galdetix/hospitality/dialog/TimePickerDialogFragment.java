/*
 * Shows a time picker in a themed dialog, starting from the hour, minute and 12/24-hour mode
 * stored in its arguments by newInstance. Each change on the picker is written back into the same
 * arguments through setTime. So when the host's DialogClickListener is called, getHour and
 * getMinute already return the edited time. When UiUtils.isOnScreen is false the dialog gets OK
 * and Cancel buttons. Otherwise pressing Enter on the picker confirms and closes it.
 */
package com.galdetix.hospitality.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TimePicker;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.android.ui.dialog.C4ThemedDialogFragment;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.hospitality.R;
import com.galdetix.hospitality.activity.WakeupGoodnightBaseActivity;
import com.galdetix.hospitality.view.FocusableTimePicker;

public class TimePickerDialogFragment extends C4ThemedDialogFragment {

    public TimePickerDialogFragment() {

    }

    /**
     * All dialog state lives in the arguments bundle, so a recreated fragment rebuilds the same
     * picker from it.
     */
    public static TimePickerDialogFragment newInstance(String title, int hour, int minute, boolean is24hour) {

        TimePickerDialogFragment frag = new TimePickerDialogFragment();
        Bundle args = new Bundle();
        args.putInt("pickerType", WakeupGoodnightBaseActivity.TIME);
        args.putString("title", title);
        args.putInt("hour", hour);
        args.putInt("minute", minute);
        args.putBoolean("is24hour", is24hour);

        frag.setArguments(args);
        return frag;
    }

    private FocusableTimePicker setupTimePicker(View v) {

        FocusableTimePicker picker = (FocusableTimePicker) v.findViewById(R.id.time_picker);
        // The 12/24-hour mode is set before the hour and minute are applied.
        picker.setup(is24Hour());
        picker.setCurrentHour(getHour());
        picker.setCurrentMinute(getMinute());
        picker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {

                // Keeps the arguments in step with the picker, so a confirm callback reads the
                // time now shown rather than the initial one.
                TimePickerDialogFragment.this.setTime(hourOfDay, minute);

            }
        });
        return picker;
    }

    public int getHour() {
        return getArguments().getInt("hour");
    }

    public int getMinute() {
        return getArguments().getInt("minute");
    }

    @Override
    public void initializeBuilder() {

        View v = LayoutInflater.from(getActivity()).inflate(R.layout.time_picker_dialog, null);
        builder = new C4Dialog.C4DialogBuilder(getActivity(), v);
        builder.setCancellable(true)
                .setTitle(R.string.hos_select_wakeup_time)
                .setIsWindowResize(true);

        FocusableTimePicker picker = setupTimePicker(v);

        // Picks the confirm path: explicit OK/Cancel buttons when isOnScreen is false, and the
        // picker's Enter key otherwise.
        if (!UiUtils.isOnScreen()) {

            builder.setPositiveTitle(android.R.string.ok)
                    .setNegativeTitle(android.R.string.cancel)
                    .setNegativeListener(new C4Dialog.C4DialogListener() {
                        @Override
                        public void onClick(Dialog dialog, View view) {
                            ((DialogClickListener) getActivity()).onNegativeClick(TimePickerDialogFragment.this);
                            dismiss();
                        }
                    })
                    .setPositiveListener(new C4Dialog.C4DialogListener() {
                        @Override
                        public void onClick(Dialog dialog, View view) {
                            ((DialogClickListener) getActivity()).onPositiveClick(TimePickerDialogFragment.this);
                            dismiss();
                        }
                    });
        } else { // Confirm the selection and close as soon as Enter is pressed.
            // On this path there are no buttons, so Enter is the only way to confirm. The host
            // gets a positive click with the time already stored by setTime.
            picker.setOnEnterListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((DialogClickListener) getActivity()).onPositiveClick(TimePickerDialogFragment.this);
                    dismiss();
                }
            });
            builder.setCancellable(true);
        }
    }

    public boolean is24Hour() {
        return getArguments().getBoolean("is24hour");
    }

    /**
     * Overwrites the stored time without touching the picker view. The picker's change listener
     * also calls it on every edit.
     */
    public void setTime(int hour, int minute) {
        Bundle args = getArguments();
        args.putInt("hour", hour);
        args.putInt("minute", minute);
    }
}
