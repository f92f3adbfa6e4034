package com.galdetix.listenandwatch.ui.mediaservice.listener;

import com.galdetix.director.device.mediaservice.Response;

import java.util.ArrayList;
import java.util.Map;

/**
 * Defines callback methods to be executed when a action or command is sent to / received from the director.
 */
public interface OnActionCommandListener {
    /**
     * The callback that will run if the action or command is cancelled.
     */
    void actionCommandCanceled();

    /**
     * The callback that will run when the action or command is verify as being sent to the director. This is where
     * the UI will typically indicate progress to the user.
     */
    void actionCommandSent();

    /**
     * The callback that will run when the action or command has been verified by the director to have occurred. This
     * method also returns any errors or actions that the director may have communicated as well as the item data
     * connected to the response.
     *
     * @param response       The response object received by the director. Contains actions and errors.
     * @param responseBundle The list of item data connected to the response.
     */
    void actionOnDefaultCommand(Response response, ArrayList<Map<String, Object>> responseBundle);
}
