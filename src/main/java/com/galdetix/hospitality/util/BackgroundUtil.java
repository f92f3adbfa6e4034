/*
 * Sets an activity window's background. It either takes a Drawable directly or loads a JPEG by
 * name from the app's assets, under the backgrounds directory. A load failure is logged and leaves
 * the current background unchanged.
 */
package com.galdetix.hospitality.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Window;

import com.galdetix.util.Ln;

import java.io.IOException;
import java.io.InputStream;

public class BackgroundUtil
{
    
    private static final String TAG = BackgroundUtil.class.getSimpleName();
    
    private static final String BACKGROUND_ASSET_DIRECTORY = "backgrounds/";
    private static final String BACKGROUND_FILE_EXT = ".jpg";
    
    private static String getBackgroundFileName( String bgName )
    {
        // Example: bgName "lobby" gives "backgrounds/lobby.jpg"; the name is used as given, with
        // no check for separators or an existing extension.
        return BACKGROUND_ASSET_DIRECTORY + bgName + BACKGROUND_FILE_EXT;
    }
    
    /**
     * Returns null instead of throwing when the asset cannot be opened, so callers must check the
     * result.
     */
    private static Drawable loadBackgroundFromAssets( Context context, String bgFileName )
    {
        try
        {
            InputStream is = context.getAssets().open( bgFileName );
            // Decodes the stream with no source name; the result can be null if the data is not an
            // image Drawable can read.
            return Drawable.createFromStream( is, null );
        }
        catch ( IOException e )
        {
            Ln.e( TAG, "Failed to load background drawable from assets", e );
            return null;
        }
    }
    
    public static void setActivityBackground( Activity activity, String bgName )
    {
        String bgFileName = getBackgroundFileName( bgName );
        Drawable bgDrawable = loadBackgroundFromAssets( activity, bgFileName );
        // On a missing or unreadable asset the window keeps whatever background it had.
        if ( bgDrawable != null )
        {
            setActivityBackground( activity, bgDrawable );
        }
    }
    
    public static void setActivityBackground( Activity activity, Drawable drawable )
    {
        Window window = activity.getWindow();
        // Replaces the window background directly, so it shows behind all of the activity's views.
        window.setBackgroundDrawable( drawable );
    }
    
}
