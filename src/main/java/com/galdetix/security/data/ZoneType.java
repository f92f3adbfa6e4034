/*
 * Maps a numeric zone type to nine resource ids used to show a zone: a state label, description
 * and action strings for the open and closed states, plus an open and a closed icon. getInstance
 * turns codes 1 to 15 into constants and anything else into Unknown. The state, icon and message
 * methods choose among the stored ids from open, bypassed and controllable flags. Motion and the
 * detector types store 0 in their description and action slots, so the message lookup can return 0
 * for them.
 */
package com.galdetix.security.data;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.galdetix.security.R;

public enum ZoneType {

    /**
     * Fallback for unrecognized codes; it carries the same resources as ContactSensor.
     */
    Unknown(R.string.sec_zone_open,
            R.string.sec_zone_close_to_arm,
            R.string.sec_zone_press_to_close,
            R.string.sec_zone_press_to_close,
            R.string.sec_zone_closed,
            R.string.sec_zone_ready,
            R.string.sec_zone_press_to_open,
            R.drawable.mtr_ico_contactswitch_on,
            R.drawable.mtr_ico_contactswitch_off),

    /**
     * Arguments follow the constructor order: open label, open description, open controllable,
     * open bypass, closed label, closed description, closed controllable, open icon, closed icon.
     */
    ContactSensor(
            R.string.sec_zone_open,
            R.string.sec_zone_close_to_arm,
            R.string.sec_zone_press_to_close,
            R.string.sec_zone_press_to_close,
            R.string.sec_zone_closed,
            R.string.sec_zone_ready,
            R.string.sec_zone_press_to_open,
            R.drawable.mtr_ico_contactswitch_on,
            R.drawable.mtr_ico_contactswitch_off),

    /**
     * Differs from InteriorDoor only in its open controllable string, which asks to close the
     * door.
     */
    ExteriorDoor(
            R.string.sec_zone_open,
            R.string.sec_zone_door_is_open,
            R.string.sec_zone_press_to_close_door,
            R.string.sec_zone_press_to_close,
            R.string.sec_zone_closed,
            R.string.sec_zone_door_ready,
            R.string.sec_zone_press_to_open,
            R.drawable.mtr_ico_door_open,
            R.drawable.mtr_ico_door_closed),

    ExteriorWindow(
            R.string.sec_zone_open,
            R.string.sec_zone_close_window,
            R.string.sec_zone_press_to_close,
            R.string.sec_zone_press_to_close,
            R.string.sec_zone_closed,
            R.string.sec_zone_window_ready,
            R.string.sec_zone_press_to_open,
            R.drawable.mtr_ico_windowcontactsensor_open,
            R.drawable.mtr_ico_windowcontactsensor_closed),

    InteriorDoor(
            R.string.sec_zone_open,
            R.string.sec_zone_door_is_open,
            R.string.sec_zone_press_to_close,
            R.string.sec_zone_press_to_close,
            R.string.sec_zone_closed,
            R.string.sec_zone_door_ready,
            R.string.sec_zone_press_to_open,
            R.drawable.mtr_ico_door_open,
            R.drawable.mtr_ico_door_closed),

    /**
     * Zero in the description and action slots means no string is stored; only the state labels
     * and icons are set.
     */
    MotionSensor(
            R.string.sec_zone_motion,
            0,
            0,
            0,
            R.string.sec_zone_normal,
            0,
            0,
            R.drawable.mtr_ico_motionsensor_alert,
            R.drawable.mtr_ico_motionsensor_online),

    Fire(
            R.string.sec_zone_fire,
            0,
            0,
            0,
            R.string.sec_zone_normal,
            0,
            0,
            R.drawable.mtr_ico_fireplace_on,
            R.drawable.mtr_ico_fireplace_off),

    Gas(
            R.string.sec_zone_gas,
            0,
            0,
            0,
            R.string.sec_zone_normal,
            0,
            0,
            R.drawable.mtr_ico_codetector_alert,
            R.drawable.mtr_ico_contactswitch_off),

    CO(
            R.string.sec_zone_co,
            0,
            0,
            0,
            R.string.sec_zone_normal,
            0,
            0,
            R.drawable.mtr_ico_codetector_alert,
            R.drawable.mtr_ico_codetector_online),

    Heat(
            R.string.sec_zone_heat,
            0,
            0,
            0,
            R.string.sec_zone_normal,
            0,
            0,
            R.drawable.mtr_ico_heatdetector_on,
            R.drawable.mtr_ico_heatdetector_off),

    Water(
            R.string.sec_zone_water,
            0,
            0,
            0,
            R.string.sec_zone_normal,
            0,
            0,
            R.drawable.mtr_ico_watersensor_alert,
            R.drawable.mtr_ico_watersensor_online),

    Smoke(
            R.string.sec_zone_smoke,
            0,
            0,
            0,
            R.string.sec_zone_normal,
            0,
            0,
            R.drawable.mtr_ico_smokedetector_alert,
            R.drawable.mtr_ico_smokedetector_online),

    Pressure(
            R.string.sec_zone_pressure,
            0,
            0,
            0,
            R.string.sec_zone_normal,
            0,
            0,
            R.drawable.mtr_ico_pressuresensor_alert,
            R.drawable.mtr_ico_pressuresensor_online),

    GlassBreak(
            R.string.sec_zone_glass_break,
            0,
            0,
            0,
            R.string.sec_zone_normal,
            0,
            0,
            R.drawable.mtr_ico_glassbreakdetector_alert,
            R.drawable.mtr_ico_glassbreakdetector_online),

    Gate(
            R.string.sec_zone_open,
            R.string.sec_zone_gate_open,
            R.string.sec_zone_press_to_close,
            R.string.sec_zone_press_to_close,
            R.string.sec_zone_closed,
            R.string.sec_zone_gate_closed,
            R.string.sec_zone_press_to_open,
            R.drawable.mtr_ico_electricgate_open,
            R.drawable.mtr_ico_electricgate_closed),

    Garage(
            R.string.sec_zone_open,
            R.string.sec_zone_garage_open,
            R.string.sec_zone_press_to_close,
            R.string.sec_zone_press_to_close,
            R.string.sec_zone_closed,
            R.string.sec_zone_garage_closed,
            R.string.sec_zone_press_to_open,
            R.drawable.mtr_ico_garagedoor_open,
            R.drawable.mtr_ico_garagedoor_closed);

    /**
     * Each field holds an Android resource id; 0 marks a slot the type does not use.
     */
    private int _open;
    private int _openDesc;
    private int _openControllable;
    private int _openBypass;
    private int _closed;
    private int _closedDesc;
    private int _closedControllable;
    private int _openIcon;
    private int _closedIcon;

    ZoneType(int open, int openDesc, int openControllable, int openBypass,
             int closed, int closedDesc, int closedControllable, int openIcon, int closedIcon) {
        _open = open;
        _openDesc = openDesc;
        _openControllable = openControllable;
        _openBypass = openBypass;
        _closed = closed;
        _closedDesc = closedDesc;
        _closedControllable = closedControllable;
        _openIcon = openIcon;
        _closedIcon = closedIcon;
    }

    /**
     * Translates the numeric type code into a constant; for example 9 returns Heat, while 0, 16 or
     * a negative code return Unknown.
     */
    public static ZoneType getInstance(int value)
    {
        switch(value)
        {
            case 1:
                return ContactSensor;
            case 2:
                return ExteriorDoor;
            case 3:
                return ExteriorWindow;
            case 4:
                return InteriorDoor;
            case 5:
                return MotionSensor;
            case 6:
                return Fire;
            case 7:
                return Gas;
            case 8:
                return CO;
            case 9:
                return Heat;
            case 10:
                return Water;
            case 11:
                return Smoke;
            case 12:
                return Pressure;
            case 13:
                return GlassBreak;
            case 14:
                return Gate;
            case 15:
                return Garage;
            default:
                return Unknown;
        }
    }

    public int getOpenId() { return _open; }
    public int getOpenDescId() { return _openDesc; }
    public int getOpenControllableId() { return _openControllable; }
    public int getOpenBypassId() { return _openBypass; }
    public int getClosedId() { return _closed; }
    public int getClosedDescId() { return _closedDesc; }
    public int getClosedControllableId() { return _closedControllable; }
    public int getOpenIconId() { return _openIcon; }
    public int getClosedIconId() { return _closedIcon; }

    /**
     * Returns the short state label id, such as sec_zone_open or sec_zone_normal, ignoring bypass
     * and control flags.
     */
    public int getStateId(boolean isOpen)
    {
        if(isOpen)
        {
            return _open;
        }
        else
        {
            return _closed;
        }
    }

    /**
     * Loads the open or closed icon from the given resources each time it is called.
     */
    public Drawable getIcon(Resources r, boolean isOpen)
    {
        if(isOpen)
        {
            return r.getDrawable(_openIcon);
        }
        else
        {
            return r.getDrawable(_closedIcon);
        }
    }

    /**
     * A closed zone always gets its closed description. An open zone gets the open description
     * when not controllable, otherwise the bypass or controllable string. For example, an open,
     * controllable, unbypassed ExteriorDoor gives sec_zone_press_to_close_door, while an open
     * MotionSensor gives 0 for any flags.
     */
    public int getMessageId(boolean isBypassed, boolean isOpen, boolean isControllable)
    {
        if(isOpen)
        {
            if(isControllable)
            {
                // Bypass is checked only for open, controllable zones; in every other case it has
                // no effect.
                if(isBypassed)
                {
                    return _openBypass;
                }
                else
                {
                    return _openControllable;
                }
            }
            else
            {
                return _openDesc;
            }
        }
        else
        {
            return _closedDesc;
        }
    }
}
