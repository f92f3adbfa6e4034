/*
 * Holds one shared int constant; the private constructor prevents instantiation.
 */
package com.galdetix.commonui.constants;

public final class NotificationConstants
{
    public static final int CONFIG_COMPLETED = 1;

    private NotificationConstants() {}
}
