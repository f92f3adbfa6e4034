package com.galdetix.listenandwatch.ui.mediaservice.listener;

import com.galdetix.director.device.mediaservice.ResponseBundle;

import java.util.ArrayList;
import java.util.Map;

/**
 * Callback for a command response: the response bundle arrives together with the list of item maps
 * tied to that response.
 */
public interface OnResponseListener {

    /**
     * The callback that will run when a command response is returned
     *
     * @param response                The command response bundle
     * @param remoteObjectHandleArray The collection Items  array
     */
    void onResponse(ResponseBundle response, ArrayList<Map<String, Object>> remoteObjectHandleArray);
}
