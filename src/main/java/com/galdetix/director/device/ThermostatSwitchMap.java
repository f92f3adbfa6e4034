package com.galdetix.director.device;

/**
 * Declares no members, and is visible only inside com.galdetix.director.device.
 */
class ThermostatSwitchMap
{
}
