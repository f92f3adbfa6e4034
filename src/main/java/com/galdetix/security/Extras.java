package com.galdetix.security;

/**
 * Intent extras that can be passed within the app
 */
public interface Extras {
    /**
     * Package-prefixed key, the usual naming convention for Android extras.
     */
    public static final String PARTITION_ID = "com.galdetix.security.PartitionId";
}
