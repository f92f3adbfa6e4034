/*
 * Receives a room key command with an extra int and returns a boolean.
 */
package com.galdetix.lightingandcomfort.event;

import com.galdetix.util.RoomKeyCommand;

public interface OnRoomKeyListener {
    boolean onKeyCommand(RoomKeyCommand.Command command, int extra);
}
