/*
 * Chooses the icon for a contact device from its contact type, its closed flag and whether it
 * reports any state, and for door locks also from the lock and battery status of a separate lock
 * object. One method switches on the contact type, tests the two flags, and returns one of a set
 * of cached drawables. Each drawable is loaded through get() from the app resources the first time
 * its branch is reached, then kept in its own field, so later calls with the same outcome return
 * the same instance. The helper holds a Context for its whole life and keeps no other state.
 */
package com.galdetix.commonui.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.galdetix.commonui.R;
import com.galdetix.director.device.ContactDevice;
import com.galdetix.director.device.DoorLock;

/**
 * One instance can serve any number of devices. Its cache grows as new type and state combinations
 * are seen and is never emptied, so it lasts as long as the helper does.
 */
public class ContactDeviceDrawableHelper implements DrawableHelper {
    /**
     * Only get() reads this, to reach the resources behind every icon.
     */
    private Context context;

    /**
     * Lazily filled cache: every field below starts null, is set by the first call that selects
     * it, and is reused after that. The names pair an open and a closed state for each device
     * type. Which resource a field holds is set only by the line that loads it in getDrawableFor.
     */
    private Drawable mClosedDoor;
    private Drawable mOpenDoor;
    private Drawable mClosedWindow;
    private Drawable mOpenWindow;
    private Drawable mClosedBlinds;
    private Drawable mOpenBlinds;
    private Drawable mClosedDrapes;
    private Drawable mOpenDrapes;
    private Drawable mClosedLift;
    private Drawable mOpenLift;
    private Drawable mClosedScreen;
    private Drawable mOpenScreen;
    /**
     * The two garage door fields are shared by the relay case and the contact case. Whichever case
     * runs first loads the drawable, and the other case reuses it.
     */
    private Drawable mClosedGarageDoor;
    private Drawable mOpenGarageDoor;
    private Drawable mClosedGate;
    private Drawable mOpenGate;
    private Drawable mClosedDrivewayHeater;
    private Drawable mOpenDrivewayHeater;
    private Drawable mClosedRadiantFloor;
    private Drawable mOpenRadiantFloor;
    private Drawable mClosedRelay;
    private Drawable mOpenRelay;
    private Drawable mClosedContactSwitch;
    private Drawable mOpenContactSwitch;
    private Drawable mClosedDoorLock;
    private Drawable mOpenDoorLock;
    /**
     * These four fields and the two fault fields serve only the door lock case. They split the
     * locked and unlocked icons by battery level and by a lock fault reported on the DoorLock
     * argument.
     */
    private Drawable mBatteryWarningLockedDoorLock;
    private Drawable mBatteryCriticalLockedDoorLock;
    private Drawable mBatteryWarningUnlockedDoorLock;
    private Drawable mBatteryCriticalUnlockedDoorLock;
    private Drawable mStatusFaultLockedDoorLock;
    private Drawable mStatusFaultUnlockedDoorLock;

    /**
     * Second group of cached pairs, filled in the same lazy way as the fields above.
     */
    private Drawable mOpenFountain;
    private Drawable mClosedFountain;
    private Drawable mOpenFireplace;
    private Drawable mClosedFireplace;
    private Drawable mOpenFan;
    private Drawable mClosedFan;
    private Drawable mOpenSprinkler;
    private Drawable mClosedSprinkler;
    private Drawable mClosedPump;
    private Drawable mOpenPump;
    private Drawable mClosedDrivewaySensor;
    private Drawable mOpenDrivewaySensor;
    private Drawable mClosedWaterSensor;
    private Drawable mOpenWaterSensor;
    private Drawable mClosedHeatDetector;
    private Drawable mOpenHeatDetector;
    private Drawable mClosedSmokeDetector;
    private Drawable mOpenSmokeDetector;
    private Drawable mClosedCarbonMonoxide;
    private Drawable mOpenCarbonMonoxide;
    private Drawable mClosedGlassBreak;
    private Drawable mOpenGlassBreak;
    private Drawable mClosedHumiditySensor;
    private Drawable mOpenHumiditySensor;
    private Drawable mClosedIRBeam;
    private Drawable mOpenIRBeam;
    private Drawable mClosedPressureSensor;
    private Drawable mOpenPressureSensor;
    private Drawable mClosedMotionSensor;
    private Drawable mOpenMotionSensor;
    private Drawable mClosedDoorbell;
    private Drawable mOpenDoorbell;

    /**
     * Nothing is loaded here. Each drawable is read from resources only when getDrawableFor first
     * needs it.
     */
    public ContactDeviceDrawableHelper(Context context) {
        this.context = context;
    }

    /**
     * Resolves a drawable id against the context's resources on every call and caches nothing
     * itself. getDrawableFor avoids repeat loads by storing the result in a field. An id that is
     * not a drawable resource makes Resources throw NotFoundException.
     */
    @Override
    public Drawable get(int res) {
        return context.getResources().getDrawable(res);
    }

    /**
     * Every case tests isClosed() together with hasStateInfo(), and the first branch needs both to
     * hold. A device that reports no state therefore always takes the else branch, whatever
     * isClosed() says. Cases written as "not closed" fall back to the closed-named field, and
     * cases written as "closed" fall back to the open-named field. The result is a shared cached
     * instance, so bounds or alpha set on it by one caller are seen by every other holder. The
     * DoorLock argument is read only in the door lock case and may be null.
     */
    @Override
    public Drawable getDrawableFor(ContactDevice device, DoorLock doorLock) {
        // device must not be null, because its contact type is read before any check.
        switch (device.getContactType()) {
            // The door tests the closed flag, so a door with no state info gets mOpenDoor.
            // Example: isClosed true and hasStateInfo false gives mOpenDoor, not mClosedDoor.
            case doorContactType:
                if (device.isClosed() && device.hasStateInfo()) {
                    if (mClosedDoor == null) mClosedDoor = get(R.drawable.mtr_ico_door_open);
                    return mClosedDoor;
                } else {
                    if (mOpenDoor == null) mOpenDoor = get(R.drawable.mtr_ico_door_closed);
                    return mOpenDoor;
                }
            // The window tests the open reading, so a window with no state info gets
            // mClosedWindow, the same as a closed one. Blinds below follow the same pattern.
            case windowContactType:
                if (device.isClosed() == false && device.hasStateInfo()) {
                    if (mOpenWindow == null) mOpenWindow = get(R.drawable.mtr_ico_windowcontactsensor_open);
                    return mOpenWindow;
                } else {
                    if (mClosedWindow == null) mClosedWindow = get(R.drawable.mtr_ico_windowcontactsensor_closed);
                    return mClosedWindow;
                }
            case blindsContactType:
                if (device.isClosed() == false && device.hasStateInfo()) {
                    if (mOpenBlinds == null) mOpenBlinds = get(R.drawable.mtr_ico_blinds_open);
                    return mOpenBlinds;
                } else {
                    if (mClosedBlinds == null) mClosedBlinds = get(R.drawable.mtr_ico_blinds_closed);
                    return mClosedBlinds;
                }
            // Drapes test the closed flag like the door, so unknown state selects mOpenDrapes.
            case drapesContactType:
                if (device.isClosed() && device.hasStateInfo()) {
                    if (mClosedDrapes == null) mClosedDrapes = get(R.drawable.mtr_ico_drapes_open);
                    return mClosedDrapes;
                } else {
                    if (mOpenDrapes == null) mOpenDrapes = get(R.drawable.mtr_ico_drapes_closed);
                    return mOpenDrapes;
                }
            // The lift and the screen below use up and down icons. The lift tests the closed flag
            // and the screen tests the open reading, so with no state info the lift gets mOpenLift
            // and the screen gets mClosedScreen.
            case liftContactType:
                if (device.isClosed() && device.hasStateInfo()) {
                    if (mClosedLift == null) mClosedLift = get(R.drawable.mtr_ico_motorizedlift_up);
                    return mClosedLift;
                } else {
                    if (mOpenLift == null) mOpenLift = get(R.drawable.mtr_ico_motorizedlift_down);
                    return mOpenLift;
                }
            case screenContactType:
                if (device.isClosed() == false && device.hasStateInfo()) {
                    if (mOpenScreen == null) mOpenScreen = get(R.drawable.mtr_ico_motorizedscreen_down);
                    return mOpenScreen;
                } else {
                    if (mClosedScreen == null) mClosedScreen = get(R.drawable.mtr_ico_motorizedscreen_up);
                    return mClosedScreen;
                }
            // The relay type shows mOpenGarageDoor only for a confirmed open reading. Closed or
            // unknown state shows mClosedGarageDoor.
            case garageDoorRelayType:
                if (device.isClosed() == false && device.hasStateInfo()) {
                    if (mOpenGarageDoor == null) mOpenGarageDoor = get(R.drawable.mtr_ico_garagedoor_open);
                    return mOpenGarageDoor;
                } else {
                    if (mClosedGarageDoor == null) mClosedGarageDoor = get(R.drawable.mtr_ico_garagedoor_closed);
                    return mClosedGarageDoor;
                }
            // This case uses the same two fields as the relay case, but in the reverse pairing. A
            // confirmed open reading returns mClosedGarageDoor, and a closed or unknown reading
            // returns mOpenGarageDoor.
            case garageDoorContactType:
                if (device.isClosed() == false && device.hasStateInfo()) {
                    if (mClosedGarageDoor == null) mClosedGarageDoor = get(R.drawable.mtr_ico_garagedoor_closed);
                    return mClosedGarageDoor;
                } else {
                    if (mOpenGarageDoor == null) mOpenGarageDoor = get(R.drawable.mtr_ico_garagedoor_open);
                    return mOpenGarageDoor;
                }
            // The gate follows the closed-flag pattern, so unknown state selects mOpenGate.
            case gateContactType:
                if (device.isClosed() && device.hasStateInfo()) {
                    if (mClosedGate == null) mClosedGate = get(R.drawable.mtr_ico_electricgate_open);
                    return mClosedGate;
                } else {
                    if (mOpenGate == null) mOpenGate = get(R.drawable.mtr_ico_electricgate_closed);
                    return mOpenGate;
                }
            // Heaters, relays and the later on/off devices map a confirmed open reading to the on
            // icon. Closed or unknown state gives the off icon.
            case drivewayHeaterContactType:
                if (device.isClosed() == false && device.hasStateInfo()) {
                    if (mOpenDrivewayHeater == null) mOpenDrivewayHeater = get(R.drawable.mtr_ico_drivewayheater_on);
                    return mOpenDrivewayHeater;
                } else {
                    if (mClosedDrivewayHeater == null) mClosedDrivewayHeater = get(R.drawable.mtr_ico_drivewayheater_off);
                    return mClosedDrivewayHeater;
                }
            case radiantFloorContactType:
                if (device.isClosed() == false && device.hasStateInfo()) {
                    if (mOpenRadiantFloor == null) mOpenRadiantFloor = get(R.drawable.mtr_ico_radiantfloor_on);
                    return mOpenRadiantFloor;
                } else {
                    if (mClosedRadiantFloor == null) mClosedRadiantFloor = get(R.drawable.mtr_ico_radiantfloor_off);
                    return mClosedRadiantFloor;
                }
            case relayContactType:
                if (device.isClosed() == false && device.hasStateInfo()) {
                    if (mOpenRelay == null) mOpenRelay = get(R.drawable.mtr_ico_relay_on);
                    return mOpenRelay;
                } else {
                    if (mClosedRelay == null) mClosedRelay = get(R.drawable.mtr_ico_relay_off);
                    return mClosedRelay;
                }
            // The lock icon is picked in two steps. First the open reading chooses the unlocked or
            // locked side, then the DoorLock status picks a variant on that side. Within each side
            // the checks run in the order fault, battery warning, battery critical, plain, and the
            // first match wins. Example: an unlocked lock with status FAULT and battery CRITICAL
            // returns mStatusFaultUnlockedDoorLock.
            case doorLockContactType:
                if (device.isClosed() == false && device.hasStateInfo()) {
                    // A null doorLock fails every check here, so the plain unlocked icon is used.
                    if (doorLock != null && doorLock.getLockStatus() == DoorLock.LockStatus.FAULT) {
                        if (mStatusFaultUnlockedDoorLock == null) mStatusFaultUnlockedDoorLock = get(R.drawable.sec_lck_unlocked_warn);
                        return mStatusFaultUnlockedDoorLock;
                    }
                    else if (doorLock != null && doorLock.getBatteryStatus() == DoorLock.BatteryStatus.WARNING) {
                        if (mBatteryWarningUnlockedDoorLock == null) mBatteryWarningUnlockedDoorLock = get(R.drawable.sec_lck_unlocked_low);
                        return mBatteryWarningUnlockedDoorLock;
                    }
                    else if (doorLock != null && doorLock.getBatteryStatus() == DoorLock.BatteryStatus.CRITICAL) {
                        if (mBatteryCriticalUnlockedDoorLock == null) mBatteryCriticalUnlockedDoorLock = get(R.drawable.sec_lck_unlocked_rep);
                        return mBatteryCriticalUnlockedDoorLock;
                    } else {
                        if (mOpenDoorLock == null) mOpenDoorLock = get(R.drawable.sec_lck_unlocked);
                        return mOpenDoorLock;
                    }
                } else {
                    // This side is also taken when the device reports no state, so an unknown lock
                    // is shown as locked, with the same fault and battery variants.
                    if (doorLock != null && doorLock.getLockStatus() == DoorLock.LockStatus.FAULT) {
                        if (mStatusFaultLockedDoorLock == null) mStatusFaultLockedDoorLock = get(R.drawable.sec_lck_locked_warn);
                        return mStatusFaultLockedDoorLock;
                    }
                    else if (doorLock != null && doorLock.getBatteryStatus() == DoorLock.BatteryStatus.WARNING) {
                        if (mBatteryWarningLockedDoorLock == null) mBatteryWarningLockedDoorLock = get(R.drawable.sec_lck_locked_low);
                        return mBatteryWarningLockedDoorLock;
                    }
                    else if (doorLock != null && doorLock.getBatteryStatus() == DoorLock.BatteryStatus.CRITICAL) {
                        if (mBatteryCriticalLockedDoorLock == null) mBatteryCriticalLockedDoorLock = get(R.drawable.sec_lck_locked_rep);
                        return mBatteryCriticalLockedDoorLock;
                    } else {
                        if (mClosedDoorLock == null) mClosedDoorLock = get(R.drawable.sec_lck_locked);
                        return mClosedDoorLock;
                    }
                }
            // Detectors and sensors from here on map a confirmed open reading to the alert or on
            // icon, and anything else to the online or off icon.
            case heatDetectorContactType:
                if (device.isClosed() == false && device.hasStateInfo()) {
                    if (mOpenHeatDetector == null) mOpenHeatDetector = get(R.drawable.mtr_ico_heatdetector_on);
                    return mOpenHeatDetector;
                } else {
                    if (mClosedHeatDetector == null) mClosedHeatDetector = get(R.drawable.mtr_ico_heatdetector_off);
                    return mClosedHeatDetector;
                }
            case waterSensorContactType:
                if (device.isClosed() == false && device.hasStateInfo()) {
                    if (mOpenWaterSensor == null) mOpenWaterSensor = get(R.drawable.mtr_ico_watersensor_alert);
                    return mOpenWaterSensor;
                } else {
                    if (mClosedWaterSensor == null) mClosedWaterSensor = get(R.drawable.mtr_ico_watersensor_online);
                    return mClosedWaterSensor;
                }
            // The driveway sensor follows the same on/off rule: unknown state shows
            // mClosedDrivewaySensor.
            case drivewaySensorContactType:
                if (device.isClosed() == false && device.hasStateInfo()) {
                    if (mOpenDrivewaySensor == null) mOpenDrivewaySensor = get(R.drawable.mtr_ico_drivewaysensor_on);
                    return mOpenDrivewaySensor;
                } else {
                    if (mClosedDrivewaySensor == null) mClosedDrivewaySensor = get(R.drawable.mtr_ico_drivewaysensor_off);
                    return mClosedDrivewaySensor;
                }
            case fountainContactType:
                if (device.isClosed() == false && device.hasStateInfo()) {
                    if (mOpenFountain == null) mOpenFountain = get(R.drawable.mtr_ico_fountain_on);
                    return mOpenFountain;
                } else {
                    if (mClosedFountain == null) mClosedFountain = get(R.drawable.mtr_ico_fountain_off);
                    return mClosedFountain;
                }
            case fireplaceContactType:
                if (device.isClosed() == false && device.hasStateInfo()) {
                    if (mOpenFireplace == null) mOpenFireplace = get(R.drawable.mtr_ico_fireplace_on);
                    return mOpenFireplace;
                } else {
                    if (mClosedFireplace == null) mClosedFireplace = get(R.drawable.mtr_ico_fireplace_off);
                    return mClosedFireplace;
                }
            case fanContactType:
                if (device.isClosed() == false && device.hasStateInfo()) {
                    if (mOpenFan == null) mOpenFan = get(R.drawable.mtr_ico_fan_on);
                    return mOpenFan;
                } else {
                    if (mClosedFan == null) mClosedFan = get(R.drawable.mtr_ico_fan_off);
                    return mClosedFan;
                }
            // The sprinkler and pump test the closed flag, so with no state info the sprinkler
            // gets mOpenSprinkler and the pump gets mOpenPump.
            case sprinklerContactType:
                if (device.isClosed() && device.hasStateInfo()) {
                    if (mClosedSprinkler == null) mClosedSprinkler = get(R.drawable.mtr_ico_sprinklers_off);
                    return mClosedSprinkler;
                } else {
                    if (mOpenSprinkler == null) mOpenSprinkler = get(R.drawable.mtr_ico_sprinklers_on );
                    return mOpenSprinkler;
                }
            case pumpContactType:
                if (device.isClosed() && device.hasStateInfo()) {
                    if (mClosedPump == null) mClosedPump = get(R.drawable.mtr_ico_pump_on);
                    return mClosedPump;
                } else {
                    if (mOpenPump == null) mOpenPump = get(R.drawable.mtr_ico_pump_off);
                    return mOpenPump;
                }
            // The smoke, carbon monoxide, glass break, humidity, IR beam and pressure cases all
            // need a confirmed open reading to show the alert icon. Unknown state shows the online
            // icon.
            case smokeDetectorContactType:
                if (device.isClosed() == false && device.hasStateInfo()) {
                    if (mOpenSmokeDetector == null) mOpenSmokeDetector = get(R.drawable.mtr_ico_smokedetector_alert);
                    return mOpenSmokeDetector;
                } else {
                    if (mClosedSmokeDetector == null) mClosedSmokeDetector = get(R.drawable.mtr_ico_smokedetector_online);
                    return mClosedSmokeDetector;
                }
            case carbonMonoxideContactType:
                if (device.isClosed() == false && device.hasStateInfo()) {
                    if (mOpenCarbonMonoxide == null) mOpenCarbonMonoxide = get(R.drawable.mtr_ico_codetector_alert);
                    return mOpenCarbonMonoxide;
                } else {
                    if (mClosedCarbonMonoxide == null) mClosedCarbonMonoxide = get(R.drawable.mtr_ico_codetector_online);
                    return mClosedCarbonMonoxide;
                }
            case glassBreakContactType:
                if (device.isClosed() == false && device.hasStateInfo()) {
                    if (mOpenGlassBreak == null) mOpenGlassBreak = get(R.drawable.mtr_ico_glassbreakdetector_alert);
                    return mOpenGlassBreak;
                } else {
                    if (mClosedGlassBreak == null) mClosedGlassBreak = get(R.drawable.mtr_ico_glassbreakdetector_online);
                    return mClosedGlassBreak;
                }
            case humiditySensorContactType:
                if (device.isClosed() == false && device.hasStateInfo()) {
                    if (mOpenHumiditySensor == null) mOpenHumiditySensor = get(R.drawable.mtr_ico_humiditysensor_alert);
                    return mOpenHumiditySensor;
                } else {
                    if (mClosedHumiditySensor == null) mClosedHumiditySensor = get(R.drawable.mtr_ico_humiditysensor_online);
                    return mClosedHumiditySensor;
                }
            case irBeamContactType:
                if (device.isClosed() == false && device.hasStateInfo()) {
                    if (mOpenIRBeam == null) mOpenIRBeam = get(R.drawable.mtr_ico_irbeam_alert);
                    return mOpenIRBeam;
                } else {
                    if (mClosedIRBeam == null) mClosedIRBeam = get(R.drawable.mtr_ico_irbeam_online);
                    return mClosedIRBeam;
                }
            case pressureSensorContactType:
                if (device.isClosed() == false && device.hasStateInfo()) {
                    if (mOpenPressureSensor == null) mOpenPressureSensor = get(R.drawable.mtr_ico_pressuresensor_alert);
                    return mOpenPressureSensor;
                } else {
                    if (mClosedPressureSensor == null) mClosedPressureSensor = get(R.drawable.mtr_ico_pressuresensor_online);
                    return mClosedPressureSensor;
                }
            // The motion sensor tests the closed flag, so a sensor with no state info shows
            // mOpenMotionSensor, the alert icon, rather than the online one.
            case motionSensorContactType:
                if (device.isClosed() && device.hasStateInfo()) {
                    if (mClosedMotionSensor == null) mClosedMotionSensor = get(R.drawable.mtr_ico_motionsensor_online);
                    return mClosedMotionSensor;
                } else {
                    if (mOpenMotionSensor == null) mOpenMotionSensor = get(R.drawable.mtr_ico_motionsensor_alert);
                    return mOpenMotionSensor;
                }
            // The doorbell also tests the closed flag, so unknown state selects mOpenDoorbell.
            case doorbellContactType:
                if (device.isClosed() && device.hasStateInfo()) {
                    if (mClosedDoorbell == null) mClosedDoorbell = get(R.drawable.mtr_ico_doorbell_on);
                    return mClosedDoorbell;
                } else {
                    if (mOpenDoorbell == null) mOpenDoorbell = get(R.drawable.mtr_ico_doorbell_off);
                    return mOpenDoorbell;
                }
            // Any contact type without its own case lands here and shares the contact switch pair.
            // A confirmed open reading gives the on icon, and closed or unknown state gives the
            // off icon.
            default:
                if (device.isClosed() == false && device.hasStateInfo()) {
                    if (mOpenContactSwitch == null) mOpenContactSwitch = get(R.drawable.mtr_ico_contactswitch_on);
                    return mOpenContactSwitch;
                } else {
                    if (mClosedContactSwitch == null) mClosedContactSwitch = get(R.drawable.mtr_ico_contactswitch_off);
                    return mClosedContactSwitch;
                }
        }
    }
}
