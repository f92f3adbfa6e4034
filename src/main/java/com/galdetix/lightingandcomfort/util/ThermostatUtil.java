package com.galdetix.lightingandcomfort.util;

import android.content.Context;
import android.content.res.Resources;
import android.widget.TextView;

import com.galdetix.director.device.Thermostat;
import com.galdetix.lightingandcomfort.R;

/**
 * Static helpers for thermostat screens. They convert between Kelvin and the UI unit, format
 * minutes past midnight, look up hold and humidifier labels, and pick which set point the simple
 * UI shows.
 */
public class ThermostatUtil
{
    /**
     * Return codes of usePointForSimpleUI. The set point branches below switch on these three
     * values.
     */
    public static final int SINGLE_SET_POINT = 1;
    public static final int HEAT_SET_POINT = 2;
    public static final int COOL_SET_POINT = 3;

    /**
     * Day numbering runs from Sunday = 0 to Saturday = 6.
     */
    public static final int DAY_OF_WEEK_SUNDAY = 0;
    public static final int DAY_OF_WEEK_MONDAY = 1;
    public static final int DAY_OF_WEEK_TUESDAY = 2;
    public static final int DAY_OF_WEEK_WEDNESDAY = 3;
    public static final int DAY_OF_WEEK_THURSDAY = 4;
    public static final int DAY_OF_WEEK_FRIDAY = 5;
    public static final int DAY_OF_WEEK_SATURDAY = 6;

    //temperature conversion assumes Kelvin as base.
    private static final double KELVIN_OFFSET = 273.15;
    private static final double FAHRENHEIT_OFFSET = 32.0;
    private static final double FAHRENHEIT_SCALE = 1.80;
    /**
     * Both bounds are exclusive, so exactly 120.0 or -460.0 is shown as "_ _" by the private
     * getRoundedTemperatureText.
     */
    private static final double ACCEPTABLE_TEMPERATURE_MAXIMUM = 120.0;
    private static final double ACCEPTABLE_TEMPERATURE_MINIMUM = -460.0;

    private static final String CELSIUS_UNIT = "C";
    private static final String FAHRENHEIT_UNIT = "F";

    /**
     * 12 is both the hour at which "pm" starts and the modulus for the 12-hour clock.
     */
    private static final int HALF_HOURS_IN_A_DAY = 12;
    private static final int MINUTES_IN_AN_HOUR = 60;

    //constants used for displaying the right string time
    private static final String DAY_PART_AM = "am";
    private static final String DAY_PART_PM = "pm";

    /**
     * With a sensor this returns the current temperature. Without one it returns the set point
     * chosen by usePointForSimpleUI.
     */
    public static double getCurrentTemperature( Thermostat thermostat )
    {
        Double returnValue = 0.0;

        if( !thermostat.hasTemperature() )
        {
            switch( ThermostatUtil.usePointForSimpleUI( thermostat ) )
            {
                case ThermostatUtil.SINGLE_SET_POINT:
                {
                    returnValue = thermostat.getSingleSetpoint();
                    break;
                }

                case ThermostatUtil.HEAT_SET_POINT:
                {
                    returnValue = thermostat.getHeatSetPoint();
                    break;
                }

                case ThermostatUtil.COOL_SET_POINT:
                {
                    returnValue = thermostat.getCoolSetPoint();
                    break;
                }

                default:
                    //nothing to do.
                    break;
            }

            // A set point of exactly 0.0 counts as unset, so the current temperature is used
            // instead.
            if( returnValue == 0.0 )
            {
                returnValue = thermostat.getCurrentTemperature();
            }
        }
        else
        {
            returnValue = thermostat.getCurrentTemperature();
        }

        return returnValue;
    }
    /**
     * Converts the value passed in the kelvin scale to the current UI unit
     * @param modelValue The value to be converted to the current unit
     * @param units The current units either CELSIUS_UNIT or FAHRENHEIT_UNIT
     * @return The converted value based on the current units.
     */
    public static double getTemperatureForUnit( double modelValue, String units )
    {
        // Example: 295.15 K becomes 22.0 C, and then 71.6 F when the unit is Fahrenheit.
        double temperature = modelValue;

        //temperature is [stated as] in Kelvin.
        //offset first, then adjust scale
        temperature -= ThermostatUtil.KELVIN_OFFSET; //[now is Celsius]

        // Only the first character is checked, ignoring case, so "f" and "Fahrenheit" both select
        // Fahrenheit. A null or empty unit, or any other unit, leaves the value in Celsius. The
        // length check keeps substring from throwing.
        if( ( ( units ) != null ) && ( units.length() > 0 ) )
        {
            if( ThermostatUtil.FAHRENHEIT_UNIT.equalsIgnoreCase( units.substring( 0, 1 ) ) )
            {
                temperature = ( temperature * ThermostatUtil.FAHRENHEIT_SCALE ) + ThermostatUtil.FAHRENHEIT_OFFSET; //[now is Fahrenheit]
            }
        }

        return temperature;
    }
    /**
     * Converts the value passed in the current UI scale to the kelvin unit
     * @param modelValue The value to be convert to kelvin
     * @param units The current scale, either CELSIUS_UNIT or FAHRENHEIT_UNIT
     * @return The converted value in kelvin
     */
    public static double getKelvinFromUnit( double modelValue, String units )
    {
        // Inverse of getTemperatureForUnit. Fahrenheit must be turned into Celsius before the
        // Kelvin offset is added. Example: 71.6 F becomes 22.0 C, then 295.15 K.
        double temperature = modelValue;

        if( ( ( units ) != null ) && ( units.length() > 0 ) )
        {
            if( ThermostatUtil.FAHRENHEIT_UNIT.equalsIgnoreCase( units.substring( 0, 1 ) ) )
            {
                temperature = ( temperature - ThermostatUtil.FAHRENHEIT_OFFSET ) / ThermostatUtil.FAHRENHEIT_SCALE ; //[now is Celsius]
            }
        }

        temperature += ThermostatUtil.KELVIN_OFFSET; //[now is Kelvin]

        return temperature;
    }
    /**
     * This method retrieves the current hour portion of the time passed in minutes from midnight.
     * @param displayTime The current display time in minutes past midnight
     * @return The current hour of that minutes past midnight.
     */
    public static int getTimeHourPart( int displayTime )
    {
        // Integer division truncates, so 615 gives 10.
        return( displayTime/ MINUTES_IN_AN_HOUR );
    }
    /**
     * This method retrieves the current minute portion of the time passed in minutes from midnight.
     * @param displayTime The current display time in minutes past midnight
     * @return The current minute of the hour based off of the current minutes past midnight.
     */
    public static int getTimeMinutePart( int displayTime )
    {
        // 615 gives 15. A negative input gives a negative remainder.
        return( displayTime % MINUTES_IN_AN_HOUR );
    }
    /**
     * This method retrieves a formatted time string from the hour and minute passed in.
     * @param hour The current hour
     * @param minute The current minute.
     * @param is24HourFormat A boolean that determines whether 24hour is represented. False represents a 12hour format.
     * @return The formatted time string relevant to the hour and minute values passed in.
     */
    public static String getDisplayTime( int hour, int minute, boolean is24HourFormat )
    {
        // The day part is chosen before the hour is reduced mod 12, so 12:xx is "pm" and 0:xx is
        // "am".
        String dayPart = DAY_PART_AM;
        if( hour >= HALF_HOURS_IN_A_DAY )
        {
            dayPart = DAY_PART_PM;
        }

        if( !is24HourFormat )
        {
            // 13 becomes 1. Hour 0 stays 0 here and is shown as 12 below, so 0:05 reads "12:05
            // am".
            hour = hour % HALF_HOURS_IN_A_DAY;
        }
        String timeDisplay;
        if( is24HourFormat )
        {
            // The hour has no leading zero, so 9:05 is shown as "9:05".
            timeDisplay = String.format( "%d:%02d", hour, minute );
        }
        else
        {
            int displayHour = hour;
            if( hour <= 0 )
            {
                displayHour = HALF_HOURS_IN_A_DAY;
            }

            timeDisplay = String.format( "%d:%02d %s", displayHour, minute, dayPart );
        }

        return( timeDisplay );
    }
    /**
     * This method retrieves a formatted time string from the total minutes passed in.
     * @param totalMinutes The current minutes past midnight
     * @param is24HourFormat A boolean that determines whether 24hour is represented. False represents a 12hour format.
     * @return The formatted time string relevant to the total minutes values passed in.
     */
    public static String getDisplayTime( int totalMinutes, boolean is24HourFormat )
    {
        // Example: 1425 minutes gives 23:45, which is "11:45 pm" in 12-hour format.
        int hour = getTimeHourPart( totalMinutes );
        int minute = getTimeMinutePart( totalMinutes );

        return( getDisplayTime( hour, minute, is24HourFormat ) );
    }
    /**
     * This method retrieves the relevant hold mode string based on the current hold mode index also takes into
     * consideration the custom hold mode strings of the current model.
     * @param holdModeIndex The index of the current hold mode.
     * @param currentThermostat The current selected thermostat
     * @param resources The resources used to look up the vacation and off strings.
     * @return The string value of the current hold mode based on the rules listed above.
     */
    public static String getHoldModeString( int holdModeIndex, Thermostat currentThermostat, Resources resources )
    {
        String returnValue;
        // The custom hold modes are looked up with the same index, so index 0 is never requested
        // from the thermostat.
        if( holdModeIndex == Thermostat.holdMode_VACATION )
        {
            // Vacation is not considered a "hold mode" so add it manually at index 0
            returnValue = resources.getString( R.string.lac_thermostat_hold_vacation );
        }
        else
        {
            returnValue = currentThermostat.getHoldCustomModeString( holdModeIndex );
        }
        // A null custom string for this index is shown as the "off" label.
        if( returnValue == null )
        {
            returnValue = resources.getString( R.string.lac_thermostat_hold_off );
        }
        return returnValue;
    }
    /**
     * This method retrieves the id for the relevant humidifier mode string based on the humidifier mode value passed in.
     * @param humidifierMode A numerical value representing the current selected humidifier mode
     *                            0 = Auto, 1 = Dehumdify and 2 = Humidify
     * @return The relevant resource id to be displayed in string form.
     */
    public static int getHumidifierModeStringResourceId( int humidifierMode )
    {
        // Any mode outside 0 to 2 is shown as "off".
        int resourceId = R.string.lac_thermostat_humidifier_off;
        switch( humidifierMode )
        {
            case Thermostat.humidifierMode_AUTO:
            {
                resourceId = R.string.lac_thermostat_humidifier_auto;
                break;
            }
            case Thermostat.humidifierMode_DEHUMIDIFY:
            {
                resourceId = R.string.lac_thermostat_dehumidify;
                break;
            }
            case Thermostat.humidifierMode_HUMIDIFY:
            {
                resourceId = R.string.lac_thermostat_humidify;
                break;
            }
            default:
                break;
        }
        return resourceId;
    }
    /**
     * This method is used to determine if the current system mode for the thermostat requires the simple mode UI.
     * @param currentThermostat The current selected thermostat
     * @return Returns true if the simple mode UI should be used otherwise returns false
     */
    public static boolean needToShowSimpleUI( Thermostat currentThermostat )
    {
        // A null thermostat gives false. The simple UI needs no presets, no hold modes and a
        // single set point.
        boolean returnValue = false;

        if( currentThermostat != null )
        {
            if( !currentThermostat.canPreset() &&
                    !currentThermostat.hasHoldModes() &&
                    currentThermostat.hasSingleSetpoint() )
            {
                returnValue = true;
            }
        }

        return returnValue;
    }
    /**
     * This static method is responsible for updating a popup's temperature value based on the current temperature units
     * and the resolution of the thermostat.
     * @param popupTemperatureTextView The correlating text view associated with the temperature popup.
     * @param currentThermostat The current thermostat for display
     * @param activityContext The current activity context
     */
    public static void updateTemperatureText( TextView popupTemperatureTextView, Thermostat currentThermostat, Context activityContext )
    {
        popupTemperatureTextView.setText( getRoundedTemperatureText( currentThermostat, activityContext ) );
    }
    /**
     * This static method formats a String from a temperature value rounded to the given temperature resolution.
     * If the resolution has a fractional part the tenths place is kept in the formatted String, otherwise the value
     * is shown as a whole number. Temperatures outside the acceptable range are shown as "_ _".
     * @param temperature The temperature value to be formatted into a String
     * @param temperatureRes The temperature resolution used to determine the format of the formatted string.
     * @return The formatted String value resulting from the parameters passed in.
     */
    private static String getRoundedTemperatureText( double temperature, double temperatureRes )
    {
        String returnValue;

        // A resolution with a fractional part keeps the tenths place in our formatting.
        boolean doesTemperatureUnitHaveTenths = ( ( Math.ceil( temperatureRes ) - temperatureRes ) > 0.0 );

        if( ( temperature > ACCEPTABLE_TEMPERATURE_MINIMUM ) && ( temperature < ACCEPTABLE_TEMPERATURE_MAXIMUM ) )
        {
            double temperatureValue = 0;

            if( doesTemperatureUnitHaveTenths )
            {
                // Steps up from the whole number below in resolution increments while the next
                // half step is still at or below the temperature. Ties round up. Example with
                // resolution 0.5: 21.3 goes 21.0 to 21.5, and 21.2 stays 21.0.
                temperatureValue = Math.floor( temperature );
                while( ( temperatureValue + ( temperatureRes / 2 ) ) <= temperature  )
                {
                    // Each step is rounded to tenths so repeated additions such as 0.1 do not
                    // build up floating-point error.
                    temperatureValue = Math.round( ( temperatureValue + temperatureRes ) * 10.0 ) / 10.0;
                }
            }
            else
            {
                temperatureValue = Math.round( temperature );
            }

            if( doesTemperatureUnitHaveTenths )
            {
                // A whole value still prints with ".0", for example "21.0".
                returnValue = Double.toString( temperatureValue );
            }
            else
            {
                returnValue = Long.toString( Math.round( temperatureValue ) );
            }
        }
        else
        {
            returnValue = "_ _";
        }

        return( returnValue );
    }

    /**
     * A negative set point is shown as "--". A resolution below 1.0, including 0 or a negative
     * value, rounds to one decimal place (21.46 becomes "21.5"). Otherwise the value is rounded to
     * a whole number.
     */
    public static void setSetpointValue( TextView popupTemperatureTextView, double setPoint, double setpointRes )
    {
        if( setPoint < 0.00 )
        {
            popupTemperatureTextView.setText( "--" );
        }
        else
        {
            if( setpointRes < 1.00 )
            {
                setPoint = Math.round( setPoint * 10 ) / (double)10;
                popupTemperatureTextView.setText( Double.toString( setPoint ) );
            }
            else
            {
                popupTemperatureTextView.setText( Long.toString( Math.round( setPoint ) ) );
            }

        }
    }

    /**
     * Same branching as getRoundedTemperatureText(Thermostat, Context), but with no
     * acceptable-range check, so out-of-range values are still printed.
     */
    public static String getResFormattedValue( Thermostat currentThermostat, Context activityContext )
    {
        String returnValue = "_ _";

        if( currentThermostat.getIsConnected() )
        {
            if( currentThermostat.hasTemperature() == true )
            {
                returnValue = getResFormattedValue( currentThermostat.getCurrentTemperature(), currentThermostat.getCurrentTemperatureRes() );
            }
            else
            {
                // The comparison is exact against the localized "off" resource string, so the HVAC
                // mode text must match it exactly.
                if( ( currentThermostat.getHvacMode() != null ) && ( currentThermostat.getHvacMode().equals( activityContext.getResources().getString( R.string.dir_thermostat_off ) ) ) )
                {
                    returnValue = "_ _";
                }
                else
                {
                    switch( ThermostatUtil.usePointForSimpleUI( currentThermostat ) )
                    {
                        case ThermostatUtil.SINGLE_SET_POINT:
                        {
                            returnValue = getResFormattedValue( currentThermostat.getSingleSetpoint(), currentThermostat.getSingleSetpointRes() );
                            break;
                        }

                        case ThermostatUtil.HEAT_SET_POINT:
                        {
                            returnValue = getResFormattedValue( currentThermostat.getHeatSetPoint(), currentThermostat.getHeatSetpointRes() );
                            break;
                        }

                        case ThermostatUtil.COOL_SET_POINT:
                        {
                            returnValue = getResFormattedValue( currentThermostat.getCoolSetPoint(), currentThermostat.getCoolSetpointRes() );
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }

        return returnValue;
    }

    /**
     * Builds the display text for the thermostat's current temperature, or for the set point used by the simple UI
     * when the thermostat has no temperature sensor.
     * @param currentThermostat The current thermostat for display
     * @param activityContext The current activity context
     * @return The rounded temperature text, or "_ _" when disconnected or switched off.
     */
    public static String getRoundedTemperatureText( Thermostat currentThermostat, Context activityContext )
    {
        // Stays "_ _" when disconnected, when the HVAC mode equals the "off" string, or when out
        // of range.
        String returnValue = "_ _";

        if( currentThermostat.getIsConnected() )
        {
            if( currentThermostat.hasTemperature() == true )
            {
                returnValue = getRoundedTemperatureText( currentThermostat.getCurrentTemperature(), currentThermostat.getCurrentTemperatureRes() );
            }
            else
            {
                if( ( currentThermostat.getHvacMode() != null ) && ( currentThermostat.getHvacMode().equals( activityContext.getResources().getString( R.string.dir_thermostat_off ) ) ) )
                {
                    returnValue = "_ _";
                }
                else
                {
                    switch( ThermostatUtil.usePointForSimpleUI( currentThermostat ) )
                    {
                        case ThermostatUtil.SINGLE_SET_POINT:
                        {
                            returnValue = getRoundedTemperatureText( currentThermostat.getSingleSetpoint(), currentThermostat.getSingleSetpointRes() );
                            break;
                        }

                        case ThermostatUtil.HEAT_SET_POINT:
                        {
                            returnValue = getRoundedTemperatureText( currentThermostat.getHeatSetPoint(), currentThermostat.getHeatSetpointRes() );
                            break;
                        }

                        case ThermostatUtil.COOL_SET_POINT:
                        {
                            returnValue = getRoundedTemperatureText( currentThermostat.getCoolSetPoint(), currentThermostat.getCoolSetpointRes() );
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }

        return returnValue;
    }

    public static String getResFormattedValue( double temperature, double temperatureRes )
    {
        String returnValue = "0";

        double temperatureValue = getResRoundedValue( temperature, temperatureRes );

        // The tenths test here is independent of the rounding rule. A resolution of 1.5 rounds to
        // a whole number but prints as "22.0".
        boolean doesTemperatureUnitHaveTenths = ( ( temperatureRes - (int)temperatureRes ) > 0.0 );
        if( doesTemperatureUnitHaveTenths )
        {
            returnValue = Double.toString( temperatureValue );
        }
        else
        {
            returnValue = Long.toString( Math.round( temperatureValue ) );
        }

        return( returnValue );
    }
    /**
     * This static method is responsible for rounding the passed in temperature to that of the resolution passed in.
     * Fractional resolutions step up from the whole number below the temperature, rounding each step to the tenth
     * place; other resolutions round to the nearest whole number.
     * @param temperature The temperature value to be rounded.
     * @param temperatureRes The resolution for which the temperature value is being rounded to.
     * @return The temperature rounded to the resolution.
     */
    public static double getResRoundedValue( double temperature, double temperatureRes )
    {
        double temperatureValue = temperature;

        // Only a resolution strictly between 0 and 1 takes the stepping path. Excluding 0 keeps
        // the loop from never advancing. Example with resolution 0.5: 72.7 goes 72.0 to 72.5, then
        // stops because 72.75 is above 72.7.
        boolean isDoubleResolution = ( temperatureRes > 0.0 && temperatureRes < 1.0 );
        if( isDoubleResolution )
        {
            temperatureValue = Math.floor( temperature );
            while( ( temperatureValue + ( temperatureRes / 2 ) ) <= temperature  )
            {
                temperatureValue = Math.round( ( temperatureValue + temperatureRes ) * 10.0 ) / 10.0;
            }
        }
        else
        {
            temperatureValue = Math.round( temperature );
        }

        return( temperatureValue );
    }

    /***
     * Determines which set point the simple UI reads: the single set point when the thermostat has one, otherwise
     * the heat or cool set point matching the current mode. In auto mode an HVAC state of 2 selects the heat set
     * point and an HVAC state of 1 selects the cool set point; everything else falls back to the single set point.
     */
    public static int usePointForSimpleUI( Thermostat thermostat )
    {
        // A single set point wins over any mode, so heat or cool checks only apply to dual set
        // point thermostats.
        int returnValue;

        if( thermostat.hasSingleSetpoint() )
        {
            returnValue = ThermostatUtil.SINGLE_SET_POINT;
        }
        else if( thermostat.isInHeatMode() )
        {
            returnValue = ThermostatUtil.HEAT_SET_POINT;
        }
        else if( thermostat.isInCoolMode() )
        {
            returnValue = ThermostatUtil.COOL_SET_POINT;
        }
        else if( thermostat.isInAutoMode() )
        {
            // In auto mode, HVAC state 2 selects the heat set point.
            if( thermostat.getHvacState() == Thermostat.hvacState_HEAT )
            {
                returnValue = ThermostatUtil.HEAT_SET_POINT;
            }
            else
            {
                // HVAC state 1 selects the cool set point. Any other state falls back to the
                // single set point.
                if (thermostat.getHvacState() == Thermostat.hvacState_COOL)
                {
                    returnValue = ThermostatUtil.COOL_SET_POINT;
                }
                else
                {
                    returnValue = ThermostatUtil.SINGLE_SET_POINT;
                }
            }
        }
        else
        {
            // Modes other than heat, cool or auto fall back to the single set point.
            returnValue = ThermostatUtil.SINGLE_SET_POINT;
        }

        return returnValue;
    }
}
