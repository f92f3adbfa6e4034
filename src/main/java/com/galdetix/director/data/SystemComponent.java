/*
 * Holds the fixed id of one controller component; the constructor sets it once and it never
 * changes.
 */
package com.galdetix.director.data;

/**
 * A system component of the project (an agent of the controller), known by its control name.
 */
public class SystemComponent
{
    private final int _componentId;

    public SystemComponent(int componentId)
    {
        _componentId = componentId;
    }

    public int getComponentId()
    {
        return _componentId;
    }
}
