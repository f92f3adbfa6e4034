/*
 * Builds an asynchronous SendToZoneManager request whose ADD_ROOMS device command carries a zone
 * ID and a room-ID string. Callers set both through the setters before calling getCommandString.
 */
package com.galdetix.director.command;

import intercom.logging.IntercomLogFormat;

public class JoinRoomsToZoneCommand extends Command {

    /**
     * Sent as the ROOM_IDS value exactly as given; no separator or format is imposed here.
     */
    protected String _roomIds;
    /**
     * Defaults to 0 when never set, and is then sent as MEDIAZONE_ID 0.
     */
    protected int _zoneId;

    @Override
    public String getCommandString(long nTransID) {
        return IntercomLogFormat.appendTwo(IntercomLogFormat.newBuilderWithLong(
                "<c4soap name=\"SendToZoneManager\" async=\"True\" seq=\"",
                nTransID,
                "\"><param type=\"string\" name=\"data\"><devicecommand><command>ADD_ROOMS</command><params><param><name>MEDIAZONE_ID</name><value type=\"string\"><static>")
                .append(_zoneId)
                .append("</static></value></param><param><name>ROOM_IDS</name><value type=\"string\"><static>"),
                _roomIds,
                "</static></value></param></params></devicecommand></param></c4soap>");
    }

    public String getRoomIds() {
        return _roomIds;
    }

    public int getZoneId() {
        return _zoneId;
    }

    public void setRoomIds(String ids) {
        _roomIds = ids;
    }

    public void setZoneId(int id) {
        _zoneId = id;
    }
}
