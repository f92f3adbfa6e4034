/*
 * Collects scenes, each with a hidden flag, in insertion order and sends them to the device
 * _locationID as an async SET_LIGHT_SCENE_ORDER command. Each scene's position in the list becomes
 * its order number, starting at 1. The inner devicedata XML is passed through
 * StringUtil.addEncodedXMLCharacters before it is embedded as the static value. Call addScene for
 * every scene first; getCommandString reads the list without changing it.
 */
package com.galdetix.director.command;

import intercom.logging.IntercomLogFormat;

import com.galdetix.util.StringUtil;

import java.util.ArrayList;

public class SetSceneOrderCommand extends RoomCommand {
    /**
     * Kept in insertion order with no repeated scene ID; list position decides the order value
     * sent.
     */
    private ArrayList<SceneVisibility> mSceneOrder = new ArrayList<SceneVisibility>();

    private class SceneVisibility {
        public Integer sceneId = -1;
        public boolean isHidden = false;

        public SceneVisibility(Integer deviceId, boolean hidden) {
            this.sceneId = deviceId;
            this.isHidden = hidden;
        }

        /**
         * Equality uses only sceneId, so the hidden flag is ignored when checking for duplicates.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof SceneVisibility) {
                SceneVisibility other = (SceneVisibility) o;
                return other.sceneId == null ? this.sceneId == null : other.sceneId.equals(this.sceneId);
            }
            return false;
        }
    }

    public void addScene(int sceneId, boolean hidden) {
        SceneVisibility scene = new SceneVisibility(sceneId, hidden);
        // A repeated scene ID is dropped, which keeps its first position and hidden flag. For
        // example, addScene(5, true) then addScene(5, false) leaves one entry, which is hidden.
        if (!mSceneOrder.contains(scene)) {
            mSceneOrder.add(scene);
        }
    }

    @Override
    public String getCommandString(long nTransID) {
        StringBuilder builder = new StringBuilder();
        builder.append("<c4soap name=\"SendToDeviceAsync\" async=\"1\" seq=\"" + nTransID + "\">");
        builder.append("<param name=\"iddevice\" type=\"number\">" + _locationID + "</param>");
        builder.append("<param name=\"data\" type=\"string\">");
        IntercomLogFormat.appendFour(builder, "<devicecommand>", "<command>SET_LIGHT_SCENE_ORDER</command>", "<params>", "<param>");
        builder.append("<name>DEVICE_DATA_XML</name>");
        builder.append("<value type=\"XML\">");
        builder.append("<static>");

        StringBuilder device = new StringBuilder();
        device.append("<devicedata>");
        for (int i = 0, j = mSceneOrder.size(); i < j; i++) {
            SceneVisibility current = mSceneOrder.get(i);
            int hiddenQuery = current.isHidden ? 1 : 0;

            device.append("<device>");
            device.append("<deviceid>"+current.sceneId+"</deviceid>");
            // Example: three scenes are sent with order 1, 2 and 3, in the order they were added.
            device.append("<order>"+(i+1)+"</order>");
            device.append("<hidden>"+hiddenQuery+"</hidden>");
            device.append("</device>");
        }
        device.append("</devicedata>");

        String formedDeviceData = device.toString();
        // The devicedata block is built separately so that only it goes through the encoding step,
        // not the surrounding envelope.
        formedDeviceData = StringUtil.addEncodedXMLCharacters(formedDeviceData);
        builder.append(formedDeviceData);

        builder.append("</static>");
        builder.append("</value>");

        // Closes, in reverse order, the four elements opened before the name element.
        IntercomLogFormat.appendFour(builder, "</param>", "</params>", "</devicecommand>", "</param>");
        builder.append("</c4soap>");

        return builder.toString();
    }
}
