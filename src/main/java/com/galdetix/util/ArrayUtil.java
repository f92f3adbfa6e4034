/*
 * Finds the first index whose element equals a given object, returning -1 or a caller-supplied
 * default when none matches.
 */
package com.galdetix.util;

public class ArrayUtil
{
    public static int findSelectedIndex( Object[] objArray, Object selected )
    {
        return findSelectedIndex( objArray, selected, -1 );
    }
    
    public static int findSelectedIndex( Object[] objArray, Object selected, int defaultValue )
    {
        int length = objArray.length;
        for( int i = 0; i < length; i++ ) {
            // Calls equals on the element, so a null element or a null array throws.
            if( objArray[i].equals( selected )) {
                return( i );
            }
        }
        return defaultValue;
    }
}
