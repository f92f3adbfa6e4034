/*
 * Turns an exception into a screen to show. A ConnectionException caused by
 * INVALID_SYSTEM_PASSWORD opens the system's URI with an extra asking for the password. Any other
 * ConnectionException, and any other exception that is not an InterruptedException, opens the
 * dialog helper activity with an ErrorMessage. An InterruptedException shows nothing. Each launch
 * goes through startActivityIfNotBackgrounded, so nothing starts while the app is backgrounded.
 */
package com.galdetix.commonui.navigator;

import android.content.Context;
import android.content.Intent;

import com.galdetix.commonui.R;
import com.galdetix.commonui.dialog.ErrorMessage;
import com.galdetix.connection.ConnectionErrorCause;
import com.galdetix.connection.ConnectionException;
import com.galdetix.director.Control4System;
import com.galdetix.util.AppUtil;

import java.net.HttpURLConnection;

public class ReconnectExceptionHandler
{
    private final Context context;
    
    public ReconnectExceptionHandler(Context context)
    {
        this.context = context;
    }
    /**
     * When AppUtil reports the app backgrounded, the intent is dropped and this code does not keep
     * it for later.
     */
    private void startActivityIfNotBackgrounded(Intent intent) {
    	if(!AppUtil.hasApplicationBackgrounded(context))
    		context.startActivity(intent);
    }
    /**
     * The system argument is only used in the password case, to build the URI to view.
     */
    public void handleException(Control4System system, Exception e)
    {
        Intent intent;
        if (e instanceof ConnectionException)
        {
            ConnectionException connectionException = (ConnectionException) e;
            ErrorMessage errorMessage = ErrorMessage.newMessage(connectionException);
            if (connectionException.getConnectionErrorCause() == ConnectionErrorCause.INVALID_SYSTEM_PASSWORD)
            {
                intent = new Intent(Intent.ACTION_VIEW, system.toUri());
                intent.putExtra("com.galdetix.extras.SHOW_SYSTEM_PASSWORD", true);
                // setFlags replaces any earlier flags. NEW_TASK together with CLEAR_TASK empties
                // the existing task, so the system screen starts a fresh one.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivityIfNotBackgrounded(intent);
            }
            else
            {
                intent = new Intent("com.galdetix.app.activity.DIALOG_HELPER_ACTIVITY");
                intent.putExtra("com.galdetix.app.extras.ERROR_MESSAGE", errorMessage);
                // CLEAR_TOP reuses an existing dialog helper and clears the activities above it
                // instead of stacking a second copy; NEW_TASK lets a non-activity context start it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivityIfNotBackgrounded(intent);
            }
        }
        else if (!(e instanceof InterruptedException)) // if it's not an interruption, just go to the error screen
        {
            // Every failure that is not a ConnectionException is shown as a generic no-connection
            // error with HTTP 500 as its code.
            ErrorMessage errorMessage = ErrorMessage.newMessage(HttpURLConnection.HTTP_INTERNAL_ERROR, 0, R.string.com_no_connection_title, R.string.com_no_connection_message);

            intent = new Intent("com.galdetix.app.activity.DIALOG_HELPER_ACTIVITY");
            intent.putExtra("com.galdetix.app.extras.ERROR_MESSAGE", errorMessage);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivityIfNotBackgrounded(intent);
        }
    }
}
