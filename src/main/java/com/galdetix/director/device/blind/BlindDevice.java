package com.galdetix.director.device.blind;

import com.galdetix.director.device.Device;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public interface BlindDevice extends Device {
    /**
     * The movement constants (0-5) and the blind type constants (0-10) share numbers, e.g. 0 is
     * both OPEN_CLOSE_MOVEMENT and SHADE_TYPE. An int alone can't tell which set it is from.
     */
    public static final int OUT_TO_IN_MOVEMENT = 3;

    public static final int RIGHT_TO_LEFT_MOVEMENT = 5;
    public static final int LEFT_TO_RIGHT_MOVEMENT = 4;
    /**
     * BlindLevels uses this as its default unknown level and derives its default various level
     * from it, giving -2.
     */
    public static final int UNKNOWN = -1;

    boolean down();

    List<BlindDevice> getBlindGroup();

    int getBlindType();

    boolean getCanStop();

    boolean getHasLevelSupport();

    boolean getIsMoving();

    int getLevel();

    boolean getLevelDiscrete();

    int getLevelPrevious();

    int getLevelTarget();

    BlindLevels getLevels();

    int getMovementType();

    BlindDevice getNextBlind();

    BlindDevice getPreviousBlind();

    int getRampRate();

    BlindDevice getSecondaryBlind();

    int getTimeElapsed();

    boolean isBlindType(int type);

    boolean isMovementType(int type);

    /**
     * Send the blind to the requested level.
     * 
     * @param level a value relative to BlindLevels.min and BlindLevels.max.
     */
    boolean setLevelTarget(int level);

    boolean stop();

    String localizeText(String in);
    boolean toggle();
    boolean up();
    
    /** An event sent when a blind level changes. */
    public class BlindLevelChangedEvent {
        public BlindDevice device;
        public int level;
        public int levelTarget;
        public int rampRate;
    }

    /** An event sent when the blind device settings change. */
    public class BlindSetupChangedEvent {
        public BlindSetupChangedEvent(BlindDevice blind) {
            this.device = blind;
        }

        public BlindDevice device;
    }

    /** This is the type of blind. */
    @Retention(RetentionPolicy.SOURCE)
    @interface BlindDeviceType {
    }

    public static final int UP_TO_DOWN_MOVEMENT = 1;
    public static final int SHADE_TYPE = 0;
    public static final int SHUTTER_TYPE = 5;
    public static final int GROUP_TYPE = 1;
    public static final int AWNING_TYPE = 8;
    public static final int DOOR_TYPE = 9;
    public static final int SCREEN_TYPE = 10;

    /** This is the type of movement used by the shade. */
    @Retention(RetentionPolicy.SOURCE)
    @interface BlindMovementType {
    }

    public static final int BLIND_TYPE = 2;
    public static final int LOUVER_TYPE = 3;
    public static final int CURTAIN_TYPE = 4;
    public static final int BLACKOUT_TYPE = 6;
    public static final int OPAQUE_GLASS_TYPE = 7;

    public static final int OPEN_CLOSE_MOVEMENT = 0;

    public static final int DOWN_TO_UP_MOVEMENT = 2;
}
