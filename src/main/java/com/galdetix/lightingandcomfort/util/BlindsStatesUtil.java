/*
 * Chooses the drawable for a blind's state by building a resource name and resolving it with
 * Resources.getIdentifier. The name is "shd_ico" followed by the primary blind's type, movement
 * type and level key. When there is a secondary blind, the same three parts follow for it. An
 * unknown level on either blind short-circuits to an unknown icon. A name that resolves to nothing
 * falls back to a default built from the primary blind's level alone.
 */
package com.galdetix.lightingandcomfort.util;

import android.content.Context;
import android.content.res.Resources;

import com.galdetix.director.device.blind.BlindDevice;
import com.galdetix.director.device.blind.BlindLevels;
import com.galdetix.util.Ln;

public class BlindsStatesUtil
{
    private static final String GROUP_STRING = "g";
    private static final String LEVEL_CLOSED_STRING = "c";
    private static final String LEVEL_OPEN_STRING = "o";
    private static final String LEVEL_PARTIALLY_OPEN_STRING = "b";
    private static final String LEVEL_SECONDARY_CLOSED_STRING = "sc";
    private static final String LEVEL_UNKNOWN_STRING = "u";
    private static final String RESOURCE_NAME_DEFAULT_INTS_STRING = "0_0";
    private static final String RESOURCE_NAME_IDENTIFIER_STRING = "shd_ico";

    /**
     * Tests open first, then closed, then partially open; if none holds, the key stays "c". A
     * closed blind whose current level equals the secondary closed level's value gets "sc" instead
     * of "c".
     */
    private static String appendLevelKey(BlindDevice blind, BlindLevels blindLevels)
    {
        String levelKey = LEVEL_CLOSED_STRING;

        if (blindLevels.isOpen())
            levelKey = LEVEL_OPEN_STRING;
        else if (blindLevels.isClosed())
        {
            levelKey = ((blindLevels.getSecondaryClosedLevel() != null) && (blind.getLevel() == blindLevels.getSecondaryClosedLevel().value)) ? LEVEL_SECONDARY_CLOSED_STRING : LEVEL_CLOSED_STRING;
        }
        else if (blindLevels.isPartiallyOpen())
            levelKey = LEVEL_PARTIALLY_OPEN_STRING;
        return levelKey;
    }

    /**
     * Builds "shd_ico_0_0_" plus a level key: "b" while moving, otherwise the appendLevelKey
     * result, or "c" when levels is null. A stopped open blind gives "shd_ico_0_0_o".
     */
    private static String constructDefaultResourceString(BlindDevice blind, BlindLevels levels)
    {
        String defaultLevelKey = LEVEL_CLOSED_STRING;

        if (blind.getIsMoving())
        {
            defaultLevelKey = LEVEL_PARTIALLY_OPEN_STRING;
        } else if ((!blind.getIsMoving()) && (levels != null))
        {
            defaultLevelKey = appendLevelKey(blind, levels);
        }

        StringBuilder builder = new StringBuilder(RESOURCE_NAME_IDENTIFIER_STRING);
        builder.append("_").append(RESOURCE_NAME_DEFAULT_INTS_STRING).append("_").append(defaultLevelKey);

        return builder.toString();
    }

    /**
     * Gives "shd_ico_u", with "g" appended when isBlindType(1) is true, giving "shd_ico_ug".
     */
    private static String constructUnknownResourceString(BlindDevice blind)
    {
        StringBuilder resourceNameBuilder = new StringBuilder(RESOURCE_NAME_IDENTIFIER_STRING);
        resourceNameBuilder.append("_").append(LEVEL_UNKNOWN_STRING);

        boolean isGroupType = blind.isBlindType(1);
        if (isGroupType) {
            resourceNameBuilder.append(GROUP_STRING);
        }
        return resourceNameBuilder.toString();
    }

    public static int getState(Context context, BlindDevice blind)
    {
        Resources resources = context.getResources();
        BlindDevice secondaryBlind = blind.getSecondaryBlind();

        //get the blindtype and movement type to determine which icon to use
        Integer primaryBlindType = blind.getBlindType();
        Integer primaryMovementType = blind.getMovementType();
        Integer secondaryBlindType = null;
        Integer secondaryMovementType = null;

        BlindLevels primaryLevels = blind.getLevels();
        BlindLevels secondaryLevels = null;

        int resource = 0;
        String resourceName;

        //primary blind check for unknown level
        if ((primaryLevels != null) && primaryLevels.isLevelUnknown()) {

            // Returns at once without the default fallback, so a missing unknown drawable yields
            // 0.
            resourceName = constructUnknownResourceString(blind);
            Ln.d("BlindsStatesUtil", "Unknown level resource = " + resourceName,
                    new Object[0]);

            resource = resources.getIdentifier(resourceName, "drawable",
                    context.getPackageName());
            return resource;
        }

        //build the resource name from the primary blind type, movement type and level
        StringBuilder nameBuilder = new StringBuilder(RESOURCE_NAME_IDENTIFIER_STRING);
        // For type 3 and movement 2 this gives "shd_ico_3_2". A null Integer is written as the
        // text "null" by String.valueOf.
        nameBuilder.append("_").append(String.valueOf(primaryBlindType)).append("_")
                .append(String.valueOf(primaryMovementType));

        String primaryBlindLevelKey = LEVEL_CLOSED_STRING;

        // A moving blind always shows the partially open key "b", whatever its stored levels say.
        if (blind.getIsMoving()) {
            primaryBlindLevelKey = LEVEL_PARTIALLY_OPEN_STRING;
        } else if ((!blind.getIsMoving()) && (primaryLevels != null)) {
            primaryBlindLevelKey = appendLevelKey(blind, primaryLevels);
        }

        nameBuilder.append("_").append(primaryBlindLevelKey);

        if (secondaryBlind != null) {
            secondaryBlindType = secondaryBlind.getBlindType();
            secondaryMovementType = secondaryBlind.getMovementType();
            secondaryLevels = secondaryBlind.getLevels();

            // An unknown secondary level discards the primary part already built and returns the
            // secondary blind's unknown icon.
            if ((secondaryLevels != null) && secondaryLevels.isLevelUnknown()) {

                resourceName = constructUnknownResourceString(secondaryBlind);
                Ln.d("BlindsStatesUtil", "Unknown level resource = " + resourceName,
                        new Object[0]);

                resource = resources.getIdentifier(resourceName, "drawable",
                        context.getPackageName());
                return resource;
            }

            // Continuing the example, "shd_ico_3_2_o" becomes "shd_ico_3_2_o_4_1_c" for a closed
            // secondary of type 4 and movement 1.
            nameBuilder.append("_").append(String.valueOf(secondaryBlindType)).append("_").append(String
                    .valueOf(secondaryMovementType));

            String secondaryBlindLevelKey = LEVEL_CLOSED_STRING;

            if (secondaryBlind.getIsMoving()) {
                secondaryBlindLevelKey = LEVEL_PARTIALLY_OPEN_STRING;
            } else if ((!secondaryBlind.getIsMoving()) && (secondaryLevels != null)) {
                secondaryBlindLevelKey = appendLevelKey(secondaryBlind, secondaryLevels);
            }

            nameBuilder.append("_").append(secondaryBlindLevelKey);
        }

        Ln.d("BlindsStatesUtil", new StringBuilder("Resource name = ").append(nameBuilder.toString()).toString(),
                new Object[0]);

        // getIdentifier returns 0 when no drawable has that name, which triggers the default
        // below.
        resource = resources.getIdentifier(nameBuilder.toString(), "drawable", context.getPackageName());
        if(resource==0){
            // The default ignores the secondary blind and both types; if it is also missing, 0 is
            // returned to the caller.
            resourceName = constructDefaultResourceString(blind, primaryLevels);
            Ln.d("BlindsStatesUtil", "Resource didn't exist default resource = " + resourceName,
                    new Object[0]);

            resource = resources.getIdentifier(resourceName, "drawable",
                    context.getPackageName());
        }
        return resource;
    }
}
