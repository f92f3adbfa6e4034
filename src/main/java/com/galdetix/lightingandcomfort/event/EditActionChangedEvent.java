/*
 * Holds an edit-mode flag, false until setEditState is called, and a random UUID fixed at
 * construction, so that each event instance can be told apart.
 */
package com.galdetix.lightingandcomfort.event;

import java.util.UUID;

public class EditActionChangedEvent
{
    private boolean mIsInEditState = false;
    private UUID mUUID;

    public EditActionChangedEvent()
    {
        mUUID = UUID.randomUUID();
    }

    public boolean getEditState()
    {
        return mIsInEditState;
    }

    public UUID getUUID()
    {
        return mUUID;
    }

    public void setEditState(final boolean isInEditState)
    {
        this.mIsInEditState = isInEditState;
    }
}
