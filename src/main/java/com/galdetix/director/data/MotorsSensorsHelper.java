/*
 * Sorts contact device types into fixed filter categories, then uses them to gather the matching
 * contact devices under a location or to test whether any exist there; it also turns a contact
 * type plus a closed flag into a state label. The category lists are static, built lazily by the
 * first getMotorSensorList or hasMotorSensorType call that needs them, and shared by later calls.
 * Both searches recurse through the Location tree: a Room is a leaf whose contact devices are
 * scanned, and any other location is descended via numChildren and childAt. The label helpers
 * switch on enum ordinals, so they depend on ContactDeviceType's declaration order.
 */
package com.galdetix.director.data;

import android.content.Context;

import com.galdetix.director.R;
import com.galdetix.director.device.ContactDevice;
import com.galdetix.director.device.Device;

import java.util.ArrayList;
import java.util.List;

public class MotorsSensorsHelper
{
    /**
     * Filter ids accepted by getMotorSensorList and hasMotorSensorType; any other value matches no
     * switch case, leaves the filter list null, and makes those methods return null and false
     * respectively.
     */
    public static final int COMFORT_FILTER_ID = 1;
    public static final int WATCH_FILTER_ID = 2;
    public static final int LISTEN_FILTER_ID = 3;
    public static final int SECURITY_FILTER_ID = 4;
    public static final int BLINDS_FILTER_ID = 5;
    public static final int ALL_TYPES_FILTER_ID = 6;
    /**
     * Cached type lists, one per single category, created on first use; the single-category cases
     * pass these shared instances straight to the tree walk, which only reads them.
     */
    static private ArrayList<ContactDevice.ContactDeviceType> _comfortList;
    static private ArrayList<ContactDevice.ContactDeviceType> _watchList;
    static private ArrayList<ContactDevice.ContactDeviceType> _listenList;
    static private ArrayList<ContactDevice.ContactDeviceType> _securityList;
    static private ArrayList<ContactDevice.ContactDeviceType> _blindsList;

    /**
     * Appends to list every contact device under loc whose type is in filterlist, depth first in
     * child order. loc must not be null, since a non-Room falls through to loc.numChildren; a
     * non-Room with no children adds nothing.
     */
    static private void addDevicesFromLocation(Location loc, List<Device> list, List<ContactDevice.ContactDeviceType> filterlist)
    {
        if(loc instanceof Room)
        {
            Room room = (Room)loc;
            for(int j = 0, jsize = room.numContactDevices(); j < jsize; ++j)
            {
                ContactDevice contactDevice = room.contactDeviceAt(j);
                // Null slots are skipped, and the equals-based contains check keeps a device that
                // is reachable twice from being added twice, at the cost of a linear scan of list
                // per match.
                if(contactDevice != null && filterlist.contains(contactDevice.getContactType()) && !list.contains(contactDevice))
                {
                    list.add(contactDevice);
                }
            }
        }
        else
        {
            int locSize = loc.numChildren();
            if(locSize > 0)
            {
                for(int k = 0; k < locSize; ++k)
                {
                    addDevicesFromLocation(loc.childAt(k), list, filterlist);
                }
            }
        }
    }

    /**
     * Creates the list on first call and clears it on later ones before refilling, so calling it
     * again never leaves duplicate entries; the same pattern holds for the comfort, security and
     * watch builders.
     */
    static private void createBlindsList()
    {
        if(_blindsList == null)
        {
            _blindsList = new ArrayList<ContactDevice.ContactDeviceType>();
        }
        else
        {
            _blindsList.clear();
        }

        _blindsList.add(ContactDevice.ContactDeviceType.blindsContactType);
        _blindsList.add(ContactDevice.ContactDeviceType.drapesContactType);
    }

    static private void createComfortList()
    {
        if(_comfortList == null)
        {
            _comfortList = new ArrayList<ContactDevice.ContactDeviceType>();
        }
        else
        {
            _comfortList.clear();
        }

        _comfortList.add(ContactDevice.ContactDeviceType.drivewayHeaterContactType);
        _comfortList.add(ContactDevice.ContactDeviceType.fanContactType);
        _comfortList.add(ContactDevice.ContactDeviceType.fountainContactType);
        _comfortList.add(ContactDevice.ContactDeviceType.fireplaceContactType);
        _comfortList.add(ContactDevice.ContactDeviceType.pumpContactType);
        _comfortList.add(ContactDevice.ContactDeviceType.radiantFloorContactType);
        _comfortList.add(ContactDevice.ContactDeviceType.sprinklerContactType);
    }

    static private void createListenList()
    {
        if(_listenList != null)
        {
            _listenList.clear();
        }
    }

    /**
     * Security is the largest category, nineteen types, so contains checks against it, and against
     * the merged all-types list, scan the most entries.
     */
    static private void createSecurityList()
    {
        if(_securityList == null)
        {
            _securityList = new ArrayList<ContactDevice.ContactDeviceType>();
        }
        else
        {
            _securityList.clear();
        }

        _securityList.add(ContactDevice.ContactDeviceType.contactSwitchContactType);
        _securityList.add(ContactDevice.ContactDeviceType.relayContactType); //relays
        _securityList.add(ContactDevice.ContactDeviceType.doorContactType); //doors
        _securityList.add(ContactDevice.ContactDeviceType.doorbellContactType);
        _securityList.add(ContactDevice.ContactDeviceType.doorLockContactType); //door locks
        _securityList.add(ContactDevice.ContactDeviceType.gateContactType); //gates
        _securityList.add(ContactDevice.ContactDeviceType.carbonMonoxideContactType);
        _securityList.add(ContactDevice.ContactDeviceType.drivewaySensorContactType);
        _securityList.add(ContactDevice.ContactDeviceType.garageDoorContactType); //garage doors
        _securityList.add(ContactDevice.ContactDeviceType.garageDoorRelayType); //garage door relays
        _securityList.add(ContactDevice.ContactDeviceType.glassBreakContactType); //break-glass sensors
        _securityList.add(ContactDevice.ContactDeviceType.heatDetectorContactType);
        _securityList.add(ContactDevice.ContactDeviceType.humiditySensorContactType);
        _securityList.add(ContactDevice.ContactDeviceType.irBeamContactType); //IR beam
        _securityList.add(ContactDevice.ContactDeviceType.motionSensorContactType);
        _securityList.add(ContactDevice.ContactDeviceType.pressureSensorContactType);
        _securityList.add(ContactDevice.ContactDeviceType.smokeDetectorContactType);
        _securityList.add(ContactDevice.ContactDeviceType.waterSensorContactType);
        _securityList.add(ContactDevice.ContactDeviceType.windowContactType); //windows
    }

    static private void createWatchList()
    {
        if(_watchList == null)
        {
            _watchList = new ArrayList<ContactDevice.ContactDeviceType>();
        }
        else
        {
            _watchList.clear();
        }

        _watchList.add(ContactDevice.ContactDeviceType.screenContactType);
        _watchList.add(ContactDevice.ContactDeviceType.liftContactType);
    }

    /**
     * Returns a new list of the contact devices under loc whose type belongs to the chosen
     * category, or null when filterId is unknown or its category list is missing or empty. For
     * example, filterId 5 on a location holding two Rooms that each contain one blinds and one fan
     * device yields a list of the two blinds devices, in room order. loc must not be null.
     */
    static public ArrayList<Device> getMotorSensorList(int filterId, Location loc)
    {
        ArrayList<Device> list = null;
        ArrayList<ContactDevice.ContactDeviceType> filterlist = null;

        switch(filterId)
        {
            case COMFORT_FILTER_ID:
                // Each category is built only while its field is null, so a repeated call reuses
                // the cached list instead of clearing and refilling it.
                if(_comfortList == null)
                {
                    createComfortList();
                }
                filterlist = _comfortList;
                break;
            case WATCH_FILTER_ID:
                if(_watchList == null)
                {
                    createWatchList();
                }
                filterlist = _watchList;
                break;
            case LISTEN_FILTER_ID:
                if(_listenList == null)
                {
                    createListenList();
                }
                filterlist = _listenList;
                break;
            case SECURITY_FILTER_ID:
                if(_securityList == null)
                {
                    createSecurityList();
                }
                filterlist = _securityList;
                break;
            case BLINDS_FILTER_ID:
                if(_blindsList == null)
                {
                    createBlindsList();
                }
                filterlist = _blindsList;
                break;
            // Makes sure every category exists, then merges them; with the lists as built here,
            // comfort, watch, security and blinds contribute 7, 2, 19 and 2 types.
            case ALL_TYPES_FILTER_ID:
                if(_comfortList == null)
                {
                    createComfortList();
                }
                if(_watchList == null)
                {
                    createWatchList();
                }
                if(_listenList == null)
                {
                    createListenList();
                }
                if(_securityList == null)
                {
                    createSecurityList();
                }
                if(_blindsList == null)
                {
                    createBlindsList();
                }

                // A fresh list receives the merged entries so the addAll calls below never grow
                // the cached category lists.
                filterlist = new ArrayList<ContactDevice.ContactDeviceType>();

                if(_comfortList != null)
                {
                    filterlist.addAll(_comfortList);
                }
                if(_watchList != null)
                {
                    filterlist.addAll(_watchList);
                }
                if(_listenList != null)
                {
                    filterlist.addAll(_listenList);
                }
                if(_securityList != null)
                {
                    filterlist.addAll(_securityList);
                }
                if(_blindsList != null)
                {
                    filterlist.addAll(_blindsList);
                }
                break;
        }

        // Returning null here, rather than an empty list, lets callers tell an unusable filter
        // apart from a location that simply has no matching devices.
        if(filterlist == null || filterlist.size() == 0)
        {
            return null;
        }

        list = new ArrayList<Device>();
        addDevicesFromLocation(loc, list, filterlist);

        return list;
    }

    /**
     * Reports true for six fixed ordinals, the same ones getStateStringFor maps to Open/Closed (3,
     * 6, 7, 9), Up/Down (13) and On/Off (19); inserting or reordering ContactDeviceType constants
     * shifts which types match here.
     */
    static public boolean closedStateIsActiveTextColor(ContactDevice.ContactDeviceType contactType)
    {
        // cases are ContactDeviceType ordinal values
        switch(contactType.ordinal())
        {
            case 3:
            case 6:
            case 7:
            case 9:
            case 13:
            case 19:
                return true;
        }

        return false;
    }

    /**
     * Picks a label pair by grouping ordinals, then chooses one side by closedState; with a
     * Context the text comes from string resources, without one the same words are returned as
     * English literals. For example, ordinal 4 with closedState true gives Locked, and ordinal 5,
     * which no case lists, falls to the default and gives Closed. Any ordinal beyond 28 also takes
     * the default.
     */
    static public String getStateStringFor(Context ctx, ContactDevice.ContactDeviceType contactType, boolean closedState)
    {
        String output;
        // cases are ContactDeviceType ordinal values
        switch(contactType.ordinal())
        {
            // Off - On
            case 2:
            case 8:
            case 10:
            case 11:
            case 12:
            case 15:
            case 16:
            case 17:
            case 20:
                // For this group a true closedState reads Off and false reads On.
                if(ctx != null)
                {
                    output = ctx.getString(closedState ? R.string.dir_motors_off : R.string.dir_motors_on);
                }
                else
                {
                    output = closedState ? "Off" : "On";
                }
                break;

            // Open - Closed
            case 3:
            case 6:
            case 7:
            case 9:
                // Here a true closedState reads Open and false reads Closed, the reverse of the
                // default branch.
                if(ctx != null)
                {
                    output = ctx.getString(closedState ? R.string.dir_motors_open : R.string.dir_motors_closed);
                }
                else
                {
                    output = closedState ? "Open" : "Closed";
                }
                break;

            // Locked - Unlocked
            case 4:
                {
                    if(ctx != null)
                    {
                        output = ctx.getString(closedState ? R.string.dir_motors_locked : R.string.dir_motors_unlocked);
                    }
                    else
                    {
                        output = closedState ? "Locked" : "Unlocked";
                    }
                }
                break;

            // Up - Down
            case 13:
            case 14:
                {
                    // A true closedState reads Up, false reads Down.
                    if(ctx != null)
                    {
                        output = ctx.getString(closedState ? R.string.dir_motors_up : R.string.dir_motors_down);
                    }
                    else
                    {
                        output = closedState ? "Up" : "Down";
                    }
                }
                break;

            // Alert - Normal
            case 18:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
                {
                    // Only the non-closed state gets a label; a true closedState returns an empty
                    // string in both the resource and literal paths.
                    if(ctx != null)
                    {
                        output = closedState ? "" : ctx.getString(R.string.dir_motors_alert);
                    }
                    else
                    {
                        output = closedState ? "" : "Alert";
                    }
                }
                break;

            // On - Off
            case 19:
                {
                    // Ordinal 19 maps the other way from the Off - On group: a true closedState
                    // reads On.
                    if(ctx != null)
                    {
                        output = ctx.getString(closedState ? R.string.dir_motors_on : R.string.dir_motors_off);
                    }
                    else
                    {
                        output = closedState ? "On" : "Off";
                    }
                }
                break;

            default:
                {
                    // Every ordinal not listed above, such as 0, 1 and 5, lands here, where a true
                    // closedState reads Closed.
                    if(ctx != null)
                    {
                        output = ctx.getString(closedState ? R.string.dir_motors_closed : R.string.dir_motors_open);
                    }
                    else
                    {
                        output = closedState ? "Closed" : "Open";
                    }
                }
                break;
        }

        return output;
    }

    /**
     * A Room answers directly via hasBlindDevices; any other location is searched child by child,
     * stopping at the first hit. Hidden Rooms are skipped only as children, so a hidden Room
     * passed in directly is still checked. loc must not be null.
     */
    static public boolean hasBlinds(Location loc)
    {
        if(loc instanceof Room)
        {
            return ((Room)loc).hasBlindDevices();
        }
        else
        {
            int locSize = loc.numChildren();
            if(locSize > 0)
            {
                for(int i = 0; i < locSize; ++i)
                {
                    Location child = loc.childAt(i);
                    if(child instanceof Room && ((Room)child).isHidden())
                    {
                        continue;
                    }
                    if(hasBlinds(child))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same category choice as getMotorSensorList, but answers with a short-circuiting search
     * instead of collecting, and treats a null loc or an unusable filterId as false.
     */
    static public boolean hasMotorSensorType(int filterId, Location loc)
    {
        if(loc == null)
        {
            return false;
        }

        ArrayList<ContactDevice.ContactDeviceType> filterlist = null;

        switch(filterId)
        {
            case COMFORT_FILTER_ID:
                if(_comfortList == null)
                {
                    createComfortList();
                }
                filterlist = _comfortList;
                break;
            case WATCH_FILTER_ID:
                if(_watchList == null)
                {
                    createWatchList();
                }
                filterlist = _watchList;
                break;
            case LISTEN_FILTER_ID:
                if(_listenList == null)
                {
                    createListenList();
                }
                filterlist = _listenList;
                break;
            case SECURITY_FILTER_ID:
                if(_securityList == null)
                {
                    createSecurityList();
                }
                filterlist = _securityList;
                break;
            case BLINDS_FILTER_ID:
                if(_blindsList == null)
                {
                    createBlindsList();
                }
                filterlist = _blindsList;
                break;
            case ALL_TYPES_FILTER_ID:
                if(_comfortList == null)
                {
                    createComfortList();
                }
                if(_watchList == null)
                {
                    createWatchList();
                }
                if(_listenList == null)
                {
                    createListenList();
                }
                if(_securityList == null)
                {
                    createSecurityList();
                }
                if(_blindsList == null)
                {
                    createBlindsList();
                }

                // Merged into a new list so the cached categories stay unchanged.
                filterlist = new ArrayList<ContactDevice.ContactDeviceType>();

                if(_comfortList != null)
                {
                    filterlist.addAll(_comfortList);
                }
                if(_watchList != null)
                {
                    filterlist.addAll(_watchList);
                }
                if(_listenList != null)
                {
                    filterlist.addAll(_listenList);
                }
                if(_securityList != null)
                {
                    filterlist.addAll(_securityList);
                }
                if(_blindsList != null)
                {
                    filterlist.addAll(_blindsList);
                }
                break;
        }

        if(filterlist == null || filterlist.size() == 0)
        {
            return false;
        }

        return isDeviceInLocation(loc, filterlist);
    }

    /**
     * Returns true at the first contact device under loc whose type is in filterlist, so the walk
     * can stop long before the whole tree is visited.
     */
    static private boolean isDeviceInLocation(Location loc, List<ContactDevice.ContactDeviceType> filterlist)
    {
        if(loc instanceof Room)
        {
            Room room = (Room)loc;
            for(int j = 0, jsize = room.numContactDevices(); j < jsize; ++j)
            {
                ContactDevice contactDevice = room.contactDeviceAt(j);
                if(contactDevice != null && filterlist.contains(contactDevice.getContactType()))
                {
                    return true;
                }
            }
        }
        else
        {
            int locSize = loc.numChildren();
            if(locSize > 0)
            {
                for(int k = 0; k < locSize; ++k)
                {
                    Location child = loc.childAt(k);
                    // A hidden child Room is not searched at all, so devices that only exist in
                    // hidden rooms do not count.
                    if(child instanceof Room && ((Room)child).isHidden())
                    {
                        continue;
                    }
                    if(isDeviceInLocation(child, filterlist))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
