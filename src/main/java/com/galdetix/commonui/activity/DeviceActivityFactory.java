/*
 * Turns a Device into an implicit Intent for the screen that controls it, or null when there is
 * none. Each call first logs an analytics event named after the device type, then picks an action
 * string by the type's enum ordinal. Intents built here carry only an action, so the platform
 * resolves the target activity. The device id is added as an extra that DeviceActivity reads, and
 * the flags are set to FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.galdetix.commonui.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.galdetix.director.data.Room;
import com.galdetix.director.device.Device;
import com.galdetix.util.Analytics;
import com.galdetix.util.Ln;

import java.util.HashMap;
import java.util.Map;

public class DeviceActivityFactory
{
    /**
     * Same as the three-argument form with a null room; the room is not used in building the
     * intent.
     */
    public static Intent createDeviceIntent(Context context, Device device)
    {
        return createDeviceIntent(context, device, null);
    }

    /**
     * Builds an intent with just an action and no component; each flag is ORed in turn, and null
     * flags add nothing. Every caller here passes null.
     */
    private static Intent getImplicitIntent(String action, int[] flags)
    {
        try
        {
            Intent i = new Intent();
            i.setAction(action);
            if(flags != null)
            {
                for(int x = 0; x < flags.length; x++)
                {
                    i.addFlags(flags[x]);
                }
            }
            return i;
        }
        catch (ActivityNotFoundException e)
        {
            Ln.e("Intent failed to trigger " + e);
            return null;
        }
    }

    /**
     * Returns null for a null device, before any logging, and for ordinal 26, which leaves the
     * intent null after logging.
     */
    public static Intent createDeviceIntent(Context context, Device device, Room room)
    {
        Intent intent = null;

        if (device == null)
        {
            return null;
        }

        Device.DeviceType devType = device.getDeviceType();

        Map<String, String> loggingParams = new HashMap<String, String>();
        loggingParams.put("Device_Name", device.getName());
        // The event name is "Submenu " followed by the enum constant's name, and it is logged even
        // when no intent comes back.
        String eventName = "Submenu " + devType.name();
        Analytics.getInstance().logEvent(context, eventName, loggingParams);

        // The activity is chosen by the ordinal of the device type
        switch (devType.ordinal())
        {
            // Ordinals follow the order in which DeviceType declares its constants, so adding or
            // moving a constant changes which screen each type opens.
            case 1:
                intent = getImplicitIntent("com.galdetix.lightingandcomfort.THERMOSTAT_ACTIVITY", null);
                break;

            case 26:
                break;

            case 39:
                intent = getImplicitIntent("com.galdetix.lightingandcomfort.BLINDS_ACTIVITY", null);
                break;

            case 3:
                intent = getImplicitIntent("com.galdetix.listenandwatch.TV_ACTIVITY", null);
                break;

            // Several ordinals share one action, so ordinal 20 opens the same cable box screen as
            // ordinal 4.
            case 4:
            case 20:
                intent = getImplicitIntent("com.galdetix.listenandwatch.CABLE_BOX_ACTIVITY", null);
                break;

            case 5:
                intent = getImplicitIntent("com.galdetix.security.SECURITY_DEVICE_ACTIVITY", null);
                break;

            case 6:
                intent = getImplicitIntent("com.galdetix.security.IP_CAMERA_ACTIVITY", null);
                break;

            case 7:
                intent = getImplicitIntent("com.galdetix.listenandwatch.MY_MUSIC_ACTIVITY", null);
                break;

            case 8:
                intent = getImplicitIntent("com.galdetix.listenandwatch.IPOD_ACTIVITY", null);
                break;

            case 10:
            case 13:
            case 14:
            case 18:
                intent = getImplicitIntent("com.galdetix.listenandwatch.DVD_ACTIVITY", null);
                break;

            case 11:
                intent = getImplicitIntent("com.galdetix.commonui.MOTORS_SENSORS_ACTIVITY", null);
                break;

            case 12:
                intent = getImplicitIntent("com.galdetix.listenandwatch.VCR_ACTIVITY", null);
                break;

            case 15:
                intent = getImplicitIntent("com.galdetix.listenandwatch.MY_MOVIES_ACTIVITY", null);
                break;

            case 16:
                intent = getImplicitIntent("com.galdetix.listenandwatch.TV_CHANNELS_LIST_ACTIVITY", null);
                break;

            case 17:
                intent = getImplicitIntent("com.galdetix.listenandwatch.RADIO_STATIONS_LIST_ACTIVITY", null);
                break;

            case 19:
                intent = getImplicitIntent("com.galdetix.security.IP_CAMERA_LIST_ACTIVITY", null);
                break;

            case 21:
            case 22:
                intent = getImplicitIntent("com.galdetix.listenandwatch.TUNER_ACTIVITY", null);
                break;

            case 23:
                intent = getImplicitIntent("com.galdetix.listenandwatch.RECEIVER_ACTIVITY", null);
                break;

            case 24:
                intent = getImplicitIntent("com.galdetix.listenandwatch.ZONES_LIST_ACTIVITY", null);
                break;

            // Any ordinal not listed, including ones added to the enum later, goes to the
            // feature-not-supported screen instead of null.
            default:
                intent = getImplicitIntent("com.galdetix.app.activity.FEATURE_NOT_SUPPORTED_ACTIVITY", null);
                break;
        }

        if (intent != null)
        {
            // The key must match the @InjectExtra name in DeviceActivity, which requires this
            // extra.
            intent.putExtra("com.galdetix.ui.DeviceId", device.getId());
            // setFlags replaces all flags already on the intent, including any that
            // getImplicitIntent added.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        return intent;
    }
}
