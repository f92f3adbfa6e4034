/*
 * Adapts a GoodnightScene to GoodnightSettings. The base class serves the shared members from the
 * same scene object, and this class adds the goodnight-minute members, each forwarding one call to
 * the scene and storing nothing itself.
 */
package com.galdetix.hospitality.manager.settings;

import com.galdetix.director.device.hospitality.GoodnightScene;

public class GoodnightSettingsImpl extends WakeupGoodnightBaseSettingsImpl implements GoodnightSettings
{
    /**
     * Kept with its concrete type so the goodnight-only getters and setters can be called without
     * a cast.
     */
    private GoodnightScene scene;

    public GoodnightSettingsImpl( GoodnightScene scene )
    {
        super( scene );
        this.scene = scene;
    }

    @Override
    public int getGoodnightMin()
    {
        return scene.getGoodnightMin();
    }

    @Override
    public int getInitialGoodnightMin()
    {
        return scene.getInitialGoodnightMin();
    }

    @Override
    public long getLastGoodnightMinUpdate()
    {
        return scene.getLastGoodnightMinUpdateTime();
    }

    @Override
    public void setGoodnightMin( int minutes )
    {
        scene.setGoodnightMin( minutes );
    }
}
