/*
 * Reads and writes Android system properties by calling the static get and set of
 * android.os.SystemProperties through reflection. Failures are logged, not thrown: get then
 * returns an empty string and set changes nothing. setAndWaitForProperty writes a value and then
 * polls get once a second until the property shows the expected value.
 */
package com.galdetix.corelib.os;

import com.galdetix.corelib.log.Log;

import java.lang.reflect.Method;

public final class SystemProperties
{
    private SystemProperties()
    {
        super();
    }

    // Use reflection to access various the Android OS SystemProperties class.
    public static String get(String propertyName)
    {
        try
        {
            // Looks the class and method up again on every call; no reflective handle is cached.
            Class<?> classType = Class.forName("android.os.SystemProperties");
            if (classType != null)
            {
                Method getMethod = classType.getDeclaredMethod("get", String.class);
                if (getMethod != null)
                {
                    // The receiver is null because get is static.
                    String systemProperty = (String) getMethod.invoke(null, propertyName);
                    if (systemProperty == null)
                    {
                        // Always returns a non-null string, so callers such as
                        // setAndWaitForProperty can call equals on the result directly.
                        systemProperty = "";
                    }
                    return systemProperty;
                }
                else
                {
                    Log.errorS("Cannot reflect method get on class android.os.SystemProperties");
                }
            }
            else
            {
                Log.errorS("Cannot reflect android.os.SystemProperties");
            }
        }
        catch (Exception e)
        {
            Log.error("Exception during reflection: ", e);
        }
        return "";
    }

    // Use reflection to access various the Android OS SystemProperties class.
    public static void set(String propertyName, String propertyValue)
    {
        try
        {
            Class<?> classType = Class.forName("android.os.SystemProperties");
            if (classType != null)
            {
                Method setMethod = classType.getDeclaredMethod("set", String.class, String.class);
                if (setMethod != null)
                {
                    // Any failure here, including one raised by the platform set, is only logged,
                    // so the caller learns nothing unless it reads the value back.
                    setMethod.invoke(null, propertyName, propertyValue);
                }
                else
                {
                    Log.errorS("Cannot reflect method get on class android.os.SystemProperties");
                }
            }
            else
            {
                Log.errorS("Cannot reflect android.os.SystemProperties");
            }
        }
        catch (Exception e)
        {
            Log.error("Exception during reflection: ", e);
        }
    }

    /**
     * The expected value may differ from the written one. Trace with maxWaitSeconds 3: it sleeps
     * at limit 0, 1 and 2, breaks at 3, then checks once more and throws a RuntimeException on a
     * mismatch. A value of zero or less never sleeps.
     */
    public static void setAndWaitForProperty(String propertyName, String propertyValue, String expectedValue, int maxWaitSeconds)
    {
        SystemProperties.set(propertyName, propertyValue);

        int limit = 0;
        while (!SystemProperties.get(propertyName).equals(expectedValue))
        {
            if (limit < maxWaitSeconds)
            {
                try
                {
                    Thread.sleep(1000); // one second.
                }
                catch (InterruptedException e)
                {
                    // An interruption is logged and counted as one wait step, and polling
                    // continues.
                    Log.warn("Waiting for property interrupted: ", e);
                }
            }
            else
            {
                break;
            }
            limit++;
        }
        String afterValue = SystemProperties.get(propertyName);
        if (!afterValue.equals(expectedValue))
        {
            throw new RuntimeException("Timeout waiting for: " + propertyName + " property to be set too: "
                                       + expectedValue + " Current value is: " + afterValue);
        }
    }

}
