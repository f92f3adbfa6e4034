/*
 * Wires focus handling for list and grid item views: createOnFocusChangeListener captures its
 * arguments and routes every focus change to onFocusAtObjectIfNeeded, which acts only when focus
 * is gained. On focus it can click the view and play a navigation sound, then uses reflection to
 * read the value object from the view's tag and pass it to the fragment's onFocusAtObject method.
 */
package com.galdetix.lightingandcomfort.util;

import android.util.Log;
import android.view.SoundEffectConstants;
import android.view.View;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Helper utility class used to wrap repeated code either utilized in different adapters of lists and grids
 */
public class ViewHolderUtil {

    public static void createOnFocusChangeListener(final View view, final Boolean extendedActionObjectsExist, final Class viewHolderClass, final Class deviceClass, final Object fragment )
    {
        view.setOnFocusChangeListener( new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange( View v, boolean hasFocus )
            {
                // The captured view is used rather than v; both are the same object, because the
                // listener is installed on that view.
                ViewHolderUtil.onFocusAtObjectIfNeeded ( view, extendedActionObjectsExist, viewHolderClass, deviceClass, fragment, hasFocus );
            }
        } );
    }

    public static void onFocusAtObjectIfNeeded ( View view, Boolean extendedActionObjectsExist, Class viewHolderClass, Class deviceClass, Object fragment, Boolean hasFocus )
    {
        if( hasFocus )
        {
            // Both flags are Boolean objects, so a null value here or in hasFocus unboxes to a
            // NullPointerException.
            if( extendedActionObjectsExist )
            {
                view.performClick(); // show the buttons when focused
                view.playSoundEffect( SoundEffectConstants.NAVIGATION_LEFT ); //play the wanted sound effect onFocusChange
            }
            try
            {
                Object viewHolderObj = view.getTag();
                Log.i( "DEVTRACE", "ViewHolderUtil::createOnFocusChangeListener(): view holder obj=" + viewHolderObj );
                // A null tag or a tag of another class fails this check, and nothing further
                // happens.
                if( viewHolderClass.isInstance( viewHolderObj ) )
                {
                    // getMethod finds only public methods, inherited ones included; a view holder
                    // without a public getValueObject() ends in the NoSuchMethodException handler
                    // below.
                    Method rawSwitchGetDeviceMethod = viewHolderClass.getMethod( "getValueObject" );
                    Object deviceResult = rawSwitchGetDeviceMethod.invoke( viewHolderObj );
                    Log.i( "DEVTRACE", "ViewHolderUtil::createOnFocusChangeListener(): device result=" + deviceResult );
                    if( deviceClass.isInstance( deviceResult ) )
                    {
                        // The lookup needs a public onFocusAtObject whose parameter is declared
                        // exactly as Object; a method taking a narrower type would not match.
                        Method onFocusAtObjectValueMethod = fragment.getClass().getMethod( "onFocusAtObject", Object.class );
                        onFocusAtObjectValueMethod.invoke( fragment, deviceResult );
                    }
                }
            }
            catch( NoSuchMethodException e )
            {
                // Reflection failures are printed and swallowed, so the fragment is simply not
                // notified.
                e.printStackTrace();
            }
            catch( InvocationTargetException e )
            {
                e.printStackTrace();
            }
            catch( IllegalAccessException e )
            {
                e.printStackTrace();
            }
        }
    }
}
