/*
 * Obtains director connections from a ConnectionBroker, choosing between two broker calls by a
 * flag; a shared, lazily created instance is also available.
 */
package com.galdetix.director;

import com.galdetix.connection.Connection;
import com.galdetix.connection.ConnectionBroker;
import com.galdetix.connection.ConnectionException;
import com.galdetix.connection.ConnectionRequest;

public class Control4GetDirectorConnectionTask implements GetDirectorConnectionTask {
	private static Control4GetDirectorConnectionTask instance;
	private final ConnectionBroker broker;

	public Control4GetDirectorConnectionTask(ConnectionBroker broker) {
		this.broker = broker;
	}

	/**
	 * Created on the first call only; later calls return it and ignore their broker argument.
	 */
	public static Control4GetDirectorConnectionTask getInstance(ConnectionBroker broker) {
		if (instance == null) {
			instance = new Control4GetDirectorConnectionTask(broker);
		}
		return instance;
	}

	@Override
	public Connection getConnection(Control4System system, int requestId, boolean requestSystem) throws ConnectionException {
		// False uses the four-argument call; true adds false and an empty string, both always for
		// the system's local address.
		if (!requestSystem)  {
			return broker.getConnection(system, ConnectionRequest.ConnectionType.DIRECTOR, system.getLocalAddress(), requestId);
		} else {
			return broker.getConnection(system, ConnectionRequest.ConnectionType.DIRECTOR, system.getLocalAddress(), requestId, false, "");
		}
	}
}
