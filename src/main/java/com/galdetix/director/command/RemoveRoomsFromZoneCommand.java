/*
 * Builds the parent's request text, then swaps the single command element by plain string
 * replacement. This depends on the parent emitting exactly <command>ADD_ROOMS</command>; any other
 * text passes through unchanged.
 */
package com.galdetix.director.command;

/**
 * JoinRoomsToZoneCommand's request with REMOVE_ROOMS in place of ADD_ROOMS.
 */
public class RemoveRoomsFromZoneCommand extends JoinRoomsToZoneCommand {
    @Override
    public String getCommandString(long nTransID) {
        return super.getCommandString(nTransID).replace("<command>ADD_ROOMS</command>", "<command>REMOVE_ROOMS</command>");
    }
}
