/*
 * Callback for room key commands; returning true stops further dispatch.
 */
package com.galdetix.listenandwatch.ui.listener;

import com.galdetix.util.RoomKeyCommand;

public interface OnKeyListener {
    boolean onKeyCommand(RoomKeyCommand.Command command, int keyAction);
}
