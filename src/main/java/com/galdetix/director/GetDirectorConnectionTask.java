/*
 * A single-method contract that opens a Connection to a controller and may throw
 * ConnectionException.
 */
package com.galdetix.director;

import com.galdetix.connection.Connection;
import com.galdetix.connection.ConnectionException;

public interface GetDirectorConnectionTask
{
    public abstract Connection getConnection(Control4System controller, int interfaceType, boolean useRAS) throws ConnectionException;
}
