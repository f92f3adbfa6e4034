/*
 * Fills a pair of text views with a wake-up time. The time view gets the hour and minute formatted
 * as "HH:mm" for a 24-hour clock or "h:mm" for a 12-hour one. The AM/PM view is hidden for 24-hour
 * display, and otherwise shown with the localized AM or PM string picked from the 0–23 hour.
 */
package com.galdetix.hospitality.util;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.galdetix.hospitality.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class WakeupUtil
{
    /**
     * Takes the raw 0–23 hour: 0–11 map to AM and 12 and above to PM, so 12 reads PM and 0 reads
     * AM.
     */
    private static String getAmPmString( Context context, int wakeupHourNotNormalized )
    {
        if ( wakeupHourNotNormalized < 12 )
        {
            return context.getResources().getString( R.string.com_time_am );
        }
        else
        {
            return context.getResources().getString( R.string.com_time_pm );
        }
    }
    
    private static String getFormattedTime( int hour, int minute, boolean is24hrClock )
    {
        String timeFormatStr = getTimeFormatString( is24hrClock );
        // Fixed to Locale.US so the digits and pattern output do not change with the device
        // locale.
        SimpleDateFormat timeFormat = new SimpleDateFormat( timeFormatStr, Locale.US );
        // Only hour and minute are set on the current date-time; the date and seconds do not
        // matter because the pattern prints just hour and minute.
        Calendar calendar = Calendar.getInstance();
        calendar.set( Calendar.HOUR_OF_DAY, hour );
        calendar.set( Calendar.MINUTE, minute );
        
        return timeFormat.format( calendar.getTime() );
    }
    
    private static String getTimeFormatString( boolean is24hrClock )
    {
        if ( is24hrClock )
        {
            return "HH:mm";
        }
        else
        {
            // Example: hour 14, minute 5 gives "2:05" here, and "14:05" with the 24-hour pattern;
            // hour 0 gives "12:00"-style output in this pattern.
            return "h:mm";
        }
    }
    
    /**
     * Both views are always written. Example: 12-hour, hour 7, minute 30 shows "7:30" with a
     * visible "AM"; 24-hour, hour 19 shows "19:30" and hides the AM/PM view.
     */
    public static void updateWakeupTimeText( TextView timeTextView, TextView amPmTextView, boolean is24hrFormat,
            int wakeupHourNotNormalized, int wakeupMin )
    {
        String formattedTime = getFormattedTime( wakeupHourNotNormalized, wakeupMin, is24hrFormat );
        timeTextView.setText( formattedTime );
        
        if ( is24hrFormat )
        {
            amPmTextView.setVisibility( View.GONE );
        }
        else
        {
            amPmTextView.setVisibility( View.VISIBLE );
            // Uses the unconverted hour, so AM/PM follows the 0–23 value rather than the 12-hour
            // text shown.
            String amPmString = getAmPmString( amPmTextView.getContext(), wakeupHourNotNormalized );
            amPmTextView.setText( amPmString );
        }
    }
}
