/*
 * Static version constants laid out like android.os.Build. VERSION reports API level 101, which
 * equals C4_OS_2_8_0, along with its release string. VERSION_CODES gives each C4 OS release an
 * int. All fields are non-final, so they can be reassigned.
 */
package com.galdetix.corelib.os;

/**
 * Shadow of android.os.Build.
 * 
 */
public final class Build
{
    private Build() {}

    /**
     * Shadow of android.os.Build.VERSION
     * 
     */
    public static class VERSION
    {
        public static int API_INT = 101;

        public static String RELEASE = "2.8.0.1";

        public static int MIN_C4_OS = VERSION_CODES.C4_OS_2_8_0;
    }

    /**
     * Shadow of android.os.Build.VERSION_CODES
     * 
     */
    public static class VERSION_CODES
    {
        public static int C4_OS_2_7_0 = 100;

        public static int C4_OS_2_8_0 = 101;

        public static int C4_OS_2_8_1 = 102;

        public static int C4_OS_CURRENT_VERSION = VERSION_CODES.C4_OS_2_8_0;

    }
}
