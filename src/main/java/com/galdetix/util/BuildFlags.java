package com.galdetix.util;

/**
 * Place to declare constants about the build.
 *
 */
public class BuildFlags {
	
    // returns true when version checking is enabled
    public static boolean doVersionCheck(){ 
        // A fixed true. Together, the bounds below admit versions from 2.6 up to but not including
        // 3.0.
        return true;
    }
    
    // the controller can be no less than this version
    public static final SystemVersion MIN_VERSION_ALLOWED = SystemVersion.VERSION_2_6;
    
    // the control (Controller SW) cannot equal or exceed this amount
    public static final SystemVersion NEXT_VERSION_NOT_ALLOWED = SystemVersion.VERSION_3_0;
}
