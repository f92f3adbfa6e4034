/*
 * Serializable contract every screen meets: an id, a data command and a refresh flag.
 */
package com.galdetix.director.device.mediaservice;

import java.io.Serializable;

public interface IScreen extends Serializable {
    public Command getDataCommand();

    public String getId();

    public boolean getRequiresRefresh();
}
