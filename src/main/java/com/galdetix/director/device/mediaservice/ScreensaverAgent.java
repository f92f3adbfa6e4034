package com.galdetix.director.device.mediaservice;

import android.text.TextUtils;

import com.galdetix.corelib.os.HostUtils;
import com.galdetix.director.Director;
import com.galdetix.director.command.CommandFactory;
import com.galdetix.director.command.Parameter;
import com.galdetix.director.command.SendToDeviceCommand;
import com.galdetix.director.data.Variable;
import com.galdetix.director.device.DirectorDevice;
import com.galdetix.net.data.C4Error;
import com.galdetix.util.Ln;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Gets photos to display in the screensaver.
 *
 */
public class ScreensaverAgent extends DirectorDevice implements Director.DirectorListener
{
    private static final String TAG = "ScreensaverAgent";

    /* Tag sent by the screensaver agent when a new picture is available */
    private static final String TAG_PICTURE_UPDATED = "picture_updated";

    /* Extra data directory containing photos */
    private static final String DIR_PHOTOS = "/control4_pictures" + File.separator + "1920x1080_orig";

    /* Variable/commands for getting/setting the number of seconds to display a photo before transitioning */
    private static final int VAR_ID_PHOTO_TIMEOUT = 1000;
    private static final String CMD_SET_PHOTO_TIMEOUT = "SET_PHOTO_TIMEOUT";
    private static final String VAR_PHOTO_TIMEOUT = "PHOTO_TIMEOUT";

    /* Implement to receive callbacks */
    public interface ScreensaverAgentListener
    {
        public void onPhotoUpdated(String url);
    }

    // Listeners for ScreensaverAgent changes.
    private static Set<ScreensaverAgentListener> _listeners = new HashSet<ScreensaverAgentListener>();

    // URL of the photo announced in the last callback
    private static String imageUrl_;

    // Value of PHOTO_TIMEOUT - number of seconds to delay before switching to the next photo
    private static int photoTimeoutSeconds_;

    /**
     * Add an implementer of <code>ScreensaverAgentListener</code>.
     * @param listener
     */
    public void addScreensaverAgentListener(ScreensaverAgentListener listener)
    {
        // _listeners is static and shared by all agents, while the director subscription belongs
        // to this instance. The subscription is added on the first listener and dropped when
        // removeScreensaverAgentListener empties the set.
        if (_listeners.size() == 0)
        {
            _director.addDirectorListener(this);
        }

        if (!isRegisteredForEvents())
        {
            registerForEvents();
        }

        // A listener already in the set is not added twice.
        _listeners.add(listener);
    }

    /**
     * Get the current photo url we're on.
     * @return photo url
     */
    public String getCurrentImageUrl()
    {
        return imageUrl_;
    }

    /**
     * Get the number of seconds to wait before changing the photo.
     * @return PHOTO_TIMEOUT value
     */
    public int getPhotoTimeoutSeconds()
    {
        return photoTimeoutSeconds_;
    }

    @Override
    public void getUpdatedInfo()
    {
        super.getUpdatedInfo();

        if (!isRegisteredForEvents())
        {
            registerForEvents();
        }

        // Requests the timeout variable. onVariableChanged stores it when the matching variable is
        // reported.
        getVariable(VAR_ID_PHOTO_TIMEOUT);
    }

    @Override
    public void onAuthenticateFailure(String errorReturned)
    {
        // intentionally empty
    }

    @Override
    public void onAuthenticateSuccess()
    {
        // intentionally empty
    }

    @Override
    public void onConnected()
    {
        Ln.d(TAG, "ScreensaverAgent re-connected...");
    }

    @Override
    public void onDataToUI(Variable var, boolean success)
    {
        HashMap<String, String> map = var.getXmlTagsAndValues();

        // Only picture_updated is acted on. Other tags in the variable are ignored.
        if (map.keySet().contains(TAG_PICTURE_UPDATED))
        {
            try
            {
                String resourceName = map.get(TAG_PICTURE_UPDATED);
                // A missing or empty resource name leaves the current URL unchanged and notifies
                // no listener.
                if (TextUtils.isEmpty(resourceName))
                {
                    Ln.e("Director sent an empty \"picture_updated\" tag: %s", map.toString());
                    return;
                }

                URI imageUri = new URI("http", HostUtils.getDirectorAddress(), DIR_PHOTOS + "/" + resourceName, null);
                // Stored before notifying, so getCurrentImageUrl matches what the listeners
                // receive.
                imageUrl_ = imageUri.toASCIIString();

                // The set is iterated directly, so onPhotoUpdated must not add or remove
                // listeners.
                for (ScreensaverAgentListener listener : _listeners)
                {
                    Ln.d(TAG, "onDataToUI()");
                    listener.onPhotoUpdated(imageUrl_);
                }
            }
            catch (URISyntaxException urise)
            {
                Ln.e("Failed to create URL: ",urise);
            }
        }
    }

    @Override
    public void onDirectorDisabled()
    {
        Ln.d(TAG, "ScreensaverAgent Director disabled...");
    }

    @Override
    public void onDirectorEnabled()
    {
        Ln.d(TAG, "ScreensaverAgent Director enabled...");
    }

    @Override
    public void onDisconnected(boolean userInitiated, C4Error error)
    {
        Ln.d(TAG, "ScreensaverAgent disconnected...");
        // Events stay unregistered until onItemsRetrieved or a new listener registers again.
        unRegisterForEvents();
    }

    @Override
    public void onDisconnectDirectorEvents()
    {
        // intentionally empty
    }

    @Override
    public void onItemsRetrieved()
    {
        Ln.d(TAG, "ScreensaverAgent re-registering...");
        getUpdatedInfo();
        registerForEvents();
    }

    @Override
    public void onVariableChanged(Variable var, boolean success)
    {
        // Only this agent's own PHOTO_TIMEOUT variable is cached. A non-integer value throws
        // NumberFormatException.
        if (var.getDeviceID() == getId() && var.getId() == VAR_ID_PHOTO_TIMEOUT)
        {
            String timeout = var.getValue();
            photoTimeoutSeconds_ = Integer.parseInt(timeout);
        }
    }

    /**
     * Remove an implementer of <code>ScreensaverAgentListener</code>.
     * @param listener
     */
    public void removeScreensaverAgentListener(ScreensaverAgentListener listener)
    {
        _listeners.remove(listener);

        if (_listeners.size() == 0)
        {
            _director.removeDirectorListener(this);
            unRegisterForEvents();
        }
    }

    /**
     * Set the number of seconds to wait before changing the photo.
     * @param timeout new value in seconds
     */
    public void setPhotoTimeoutSeconds(int timeout)
    {
        SendToDeviceCommand sdc = CommandFactory.SendToDeviceProvider.get();
        sdc.setDeviceOrRoomID(getId());
        sdc.setAsync(true);
        sdc.setCommand(CMD_SET_PHOTO_TIMEOUT);
        sdc.setExtraParameters(new Parameter(VAR_PHOTO_TIMEOUT, timeout));
        // Cached before the asynchronous send, so the getter reflects the new value at once. A
        // later PHOTO_TIMEOUT change report overwrites it.
        photoTimeoutSeconds_ = timeout;
        _director.sendCommand(sdc);
    }
}
