package com.galdetix.listenandwatch.ui.mediaservice.recycler;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.device.mediaservice.Item;
import com.galdetix.director.device.mediaservice.Response;
import com.galdetix.director.device.mediaservice.SettingsControlButton;
import com.galdetix.listenandwatch.R;
import com.galdetix.listenandwatch.ui.mediaservice.activity.MediaServiceActivity;

/**
 * View holder used to control command buttons in the settings list.
 */
public class SettingsButtonViewHolder extends SettingsBaseViewHolder {
    /**
     * The tag on this button holds the bound control. The shared listeners read it when an event
     * happens, so they always act on the current item.
     */
    private Button mButton;

    /**
     * Public constructor. This will create a view holder for MSP settings button control.
     *
     * @param view The View containing the settings button item inflated from XML layout.
     */
    public SettingsButtonViewHolder(View view) {
        super(view);

        mButton = (Button) view.findViewById(R.id.button);

        addFocusableViews(mButton);
    }

    /**
     * Sets the view settings button item's data. For on screen devices it binds to a click listener and for
     * off screen it binds to a touch listener.
     *
     * @param item            The data collection containing a button to be shown to the user.
     * @param activity        The media service device activity class which the view holder will be displayed.
     * @param directorCache   The response holding the current settings data.
     * @param settingsHandler The handler that sends the button's command.
     */
    @Override
    public void bind(Item item, MediaServiceActivity activity, Response directorCache, ISettingsViewHolder settingsHandler) {
        super.bind(item, activity, directorCache, settingsHandler);

        // The item's setting control must be a SettingsControlButton, or the cast throws.
        SettingsControlButton button = ((SettingsControlButton) item.getSettingControl());

        mButton.setTag(button);
        mButton.setText(activity.getMediaServiceDevice().localizeText(button.getName()));
        //off screen devices(ex, controller) need to make a command right away, whereas on screen need to wait for click
        if (UiUtils.isOnScreen()) {
            mButton.setOnClickListener(mButtonClickListener);
        } else {
            mButton.setOnTouchListener(mButtonTouchListener);
        }
    }

    /**
     * Button click listener. On click the button's command is sent.
     */
    private final View.OnClickListener mButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            SettingsControlButton button = (SettingsControlButton) view.getTag();
            // Button commands carry no property name or value, so both are null.
            mSettingsHolder.sendSetting(button.getCommand(), null, null);
        }
    };

    /**
     * Button touch listener. On touch down the button takes focus and is clicked, on touch up the button's command
     * is sent.
     */
    private final View.OnTouchListener mButtonTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent event) {

            // Only down and up are handled. A cancelled gesture sends nothing.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    view.requestFocus();
                    view.performClick();
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    SettingsControlButton button = (SettingsControlButton) view.getTag();
                    // The command is sent on release, not on press.
                    mSettingsHolder.sendSetting(button.getCommand(), null, null);
                    break;
                }
            }
            // The event is not consumed, so the button's own touch handling still runs.
            return false;
        }
    };
}
