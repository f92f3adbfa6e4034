package com.galdetix.net.client;

/**
 * Default timeouts for clients.
 */
class Defaults {
    /**
     * Connect timeout in milliseconds.  45 seconds.
     */
    static final int CONNECT_TIMEOUT_MILLIS = 45 * 1000;

    /**
     * Read timeout in milliseconds.  20 seconds.
     */
    static final int READ_TIMEOUT_MILLIS = 20 * 1000;
	
}
