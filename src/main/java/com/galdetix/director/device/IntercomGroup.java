/*
 * Keeps a named intercom group's local device list in step with an IntercomAgent, so each add,
 * remove, rename or delete updates the fields here and forwards the same change to the agent. save
 * chooses its path by groupId: -1 means the group does not exist yet, so it creates it by name and
 * then adds each device one at a time; any other id replaces the group's devices in one call.
 * Devices are matched by id, not by object identity.
 */
package com.galdetix.director.device;

import com.galdetix.util.Ln;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class IntercomGroup
{
    private final String TAG = IntercomGroup.class.getSimpleName();

    private List<IntercomDevice> intercomDeviceList = new ArrayList<IntercomDevice>();
    private String groupName;
    /**
     * -1 marks a group not yet created on the agent; save depends on this value to choose between
     * creating and updating.
     */
    private int groupId = -1;

    private void addDevice(IntercomAgent agent, IntercomDevice device)
    {
        intercomDeviceList.add(device);

        // The agent's boolean result is ignored here, so the local list gains the device even if
        // the agent call fails.
        agent.addDeviceToGroup(getGroupId(), getGroupName(), device.getId());
    }

    private boolean addDevices(IntercomAgent agent)
    {
        boolean ret = false;

        if(getIntercomDeviceList() != null)
        {
            Iterator<IntercomDevice> iterator = getIntercomDeviceList().iterator();
            while(iterator.hasNext())
            {
                IntercomDevice device = iterator.next();
                // Stops at the first device the agent rejects and returns false; devices already
                // added before it stay in the group on the agent's side.
                if(!agent.addDeviceToGroup(getGroupId(), getGroupName(), device.getId()))
                {
                    Ln.e(TAG, "Intercom group save failed: Could not add intercom to group");
                    return ret;
                }
            }

            ret = true;
        }
        else
        {
            Ln.e(TAG, "Intercom group save failed: No devices to add");
        }

        return ret;
    }

    private void removeDevice(IntercomAgent agent, IntercomDevice device)
    {
        //remove the device from our list
        IntercomDevice deleteDevice = null;
        for(IntercomDevice intercomDevice: intercomDeviceList)
        {
            // Compares ids, so a different object with the same id still counts as this device and
            // is the one removed.
            if(intercomDevice.getId() == device.getId())
            {
                deleteDevice = intercomDevice;
                break;
            }
        }
        intercomDeviceList.remove(deleteDevice);

        //remove this device from the group
        agent.deleteDeviceFromGroup(getGroupId(), getGroupName(), device.getId());
    }

    public boolean addOrRemoveIntercomDevice(IntercomAgent agent, IntercomDevice device)
    {
        boolean addedToGroup = false;
        // Toggles membership and returns the new state: for a device with id 7 already in the list
        // it is removed and false is returned; otherwise it is added and true is returned.
        if(hasDevice(device))
        {
            removeDevice(agent, device);
            addedToGroup = false;
        }
        else
        {
            addDevice(agent, device);
            addedToGroup = true;
        }

        return addedToGroup;
    }

    public boolean delete(IntercomAgent agent)
    {
        return agent.deleteGroup(getGroupId());
    }

    public int getGroupId()
    {
        return groupId;
    }

    public String getGroupName()
    {
        return groupName;
    }

    public List<IntercomDevice> getIntercomDeviceList()
    {
        return intercomDeviceList;
    }

    public boolean hasDevice(IntercomDevice device)
    {
        boolean ret = false;

        for(IntercomDevice groupDevice: getIntercomDeviceList())
        {
            if(groupDevice.getId() == device.getId())
            {
                ret = true;
                break;
            }
        }

        return ret;
    }

    public void renameGroup(IntercomAgent agent, String newName)
    {
        // The agent is contacted only when the name actually changes; passing the current name
        // does nothing.
        if(!getGroupName().equals(newName))
        {
            setGroupName(newName);
            agent.renameGroup(getGroupId(), newName);
        }
    }

    public boolean save(IntercomAgent agent)
    {
        boolean saved = false;

        if(getGroupName() == null)
        {
            Ln.e(TAG, "Intercom group save failed: GroupName was null");
            return saved;
        }

        if(getGroupId() == -1)
        {
            if(agent.createGroupWithName(getGroupName()))
            {
                // The group is created by name first, and only then are the devices added one by
                // one using the current groupId.
                saved = addDevices(agent);
            }
            else
            {
                Ln.e(TAG, String.format("Could not create group with name %s", getGroupName()));
            }
        }
        else
        {
            // For an existing group the whole current list is sent in a single call, keyed by
            // group name rather than id.
            saved = agent.setGroupDevices(getGroupName(), getIntercomDeviceList());
        }

        return saved;
    }

    public void setGroupId(int groupId)
    {
        this.groupId = groupId;
    }

    public void setGroupName(String groupName)
    {
        this.groupName = groupName;
    }

    /**
     * Replaces the list reference itself, so later adds and removes change the list that was
     * passed in.
     */
    public void setIntercomDeviceDeviceList(List<IntercomDevice> intercomDeviceList)
    {
        this.intercomDeviceList = intercomDeviceList;
    }
}
