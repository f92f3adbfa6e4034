/*
 * Tells the user why a call cannot go through. The caller passes a Status enum as the
 * "com.galdetix.intercom.status" intent extra. onCreate wires the close button and then, if the
 * extra is present, picks the title text and icon for that status.
 */
package com.galdetix.intercom.activity.session;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdetix.intercom.R;

/**
 * Provides feedback for the user when a call is unavailable.
 *
 */
public class CallUnavailableActivity extends Activity
{
    private ImageView mStatusIcon;
    private TextView mTitleText;
    /**
     * Each constant carries a fixed int code. showBackgroundGraphics switches on that code rather
     * than on the constant itself.
     */
    public enum Status
    {
        DND(0),
        BUSY(1),
        OFFLINE(2),
        NO_STATIONS(3);

        private int value;

        Status(int value)
        {
            this.value = value;
        }

        /**
         * Scans all constants linearly and returns null for an unknown code, for example
         * fromValue(7). Callers must handle that null.
         */
        public static Status fromValue(int value)
        {
            for (Status status : Status.values())
            {
                if (status.getValue() == value)
                {
                    return status;
                }
            }
            return null;
        }

        public int getValue()
        {
            return value;
        }
    }

    private void init()
    {
        mTitleText = (TextView)findViewById(R.id.title_text);
        mStatusIcon = (ImageView)findViewById(R.id.unavailable_status_icon);
        View.OnClickListener closeListener = new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                // Closing behaves exactly like the back key, which finishes this activity by
                // default.
                onBackPressed();
            }
        };
        View closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener(closeListener);

    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_unavailable);
        init();

        Intent i = getIntent();
        if (i != null)
        {
            Bundle b = i.getExtras();
            // When the extra is missing, the screen keeps the layout's default title and icon.
            if (b != null && b.containsKey("com.galdetix.intercom.status"))
            {
                // The extra is stored as a Serializable enum and cast back. A value of any other
                // type would throw here.
                Status status = (Status) b.get("com.galdetix.intercom.status");
                showBackgroundGraphics(status);
            }
        }
    }

    /**
     * Updates the graphics representing the current status
     * of the remote intercom.
     *
     * @param status Current status of the call
     */
    public void showBackgroundGraphics(Status status){
        switch (status.getValue())
        {
            case 0:
                mTitleText.setText(R.string.intercom_do_not_disturb);
                mStatusIcon.setImageResource(R.drawable.int_broadcast_ico_donotdisturb);
                break;
            case 1:
                mTitleText.setText(R.string.intercom_station_busy);
                mStatusIcon.setImageResource(R.drawable.int_broadcast_ico_stationbusy);
                break;
            case 2:
                mTitleText.setText(R.string.intercom_station_offline);
                mStatusIcon.setImageResource(R.drawable.int_broadcast_ico_stationoffline);
                break;
            // NO_STATIONS reuses the offline icon but shows its own text.
            case 3:
                mTitleText.setText(R.string.intercom_no_stations_available);
                mStatusIcon.setImageResource(R.drawable.int_broadcast_ico_stationoffline);
                break;
        }
    }
}
