/*
 * Represents one selectable broadcast result. When activated, it builds a SendToDevice request for
 * the current room that selects this result as audio or video media. The audio flag picks both the
 * inner command name and the media type constant that are sent. The director held by the base
 * class sends the request.
 */
package com.galdetix.director.broadcast;

import com.galdetix.director.Control4;
import com.galdetix.director.command.CommandFactory;
import com.galdetix.director.command.SendToDeviceCommand;
import com.galdetix.director.data.DirectorResult;
import com.galdetix.director.data.Room;

/**
 * A radio station or TV channel of a room. Activating it asks the current room to select it.
 */
public class DirectorBroadcast extends DirectorResult implements Broadcast {
    /**
     * Defaults to video: until setAudioOnly(true) is called, activation sends SELECT_VIDEO_MEDIA
     * with the video media type.
     */
    private boolean _isAudioOnly = false;
    private String _location;

    public DirectorBroadcast() {
        // Every broadcast reports thumbnail support through this flag, which is inherited from
        // DirectorResult.
        _supportsThumbnailImage = true;
    }

    @Override
    public boolean activateBroadcast() {
        // The null chain yields a room only when the director and project exist, so a non-null
        // room also means _director is usable at the sendCommand call below.
        Room room = _director != null && _director.getProject() != null ? _director.getProject().getCurrentRoom() : null;
        if (room == null) {
            return false;
        }
        String type = _isAudioOnly ? Control4.broadcastAudioMediaType : Control4.broadcastVideoMediaType;
        SendToDeviceCommand command = CommandFactory.SendToDeviceProvider.get();
        command.setAsync(true);
        command.setDeviceOrRoomID(room.getId());
        command.setCommand(_isAudioOnly ? "SELECT_AUDIO_MEDIA" : "SELECT_VIDEO_MEDIA");
        // Sends three inner params: this result's id as mediaid, the room id again as ROOM_ID, and
        // the media type. For example, id 12 in room 5 gives mediaid 12 and ROOM_ID 5.
        command.setExtraParameters("<param><name>mediaid</name><value type=\"INT\"><static>" + getId() + "</static></value></param>"
                + "<param><name>ROOM_ID</name><value type=\"INTEGER\"><static>" + room.getId() + "</static></value></param>"
                + "<param><name>type</name><value type=\"STRING\"><static>" + type + "</static></value></param>");
        // Returns sendCommand's result as is; because setAsync(true) was called, the request goes
        // out as SendToDeviceAsync.
        return _director.sendCommand(command);
    }

    @Override
    public String getLocation() {
        return _location;
    }

    public void setLocation(String location) {
        _location = location;
    }

    public boolean isAudioOnly() {
        return _isAudioOnly;
    }

    public void setAudioOnly(boolean audioOnly) {
        _isAudioOnly = audioOnly;
    }

    @Override
    protected String getResultType() {
        return "broadcast";
    }
}
