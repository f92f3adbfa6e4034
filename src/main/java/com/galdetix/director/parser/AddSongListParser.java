/*
 * When the queueid tag closes, its text is read as an integer. The current room's digital audio is
 * asked to select that queue for the room and then to fetch all queues. Nothing happens when the
 * room has no digital audio.
 */
package com.galdetix.director.parser;

import com.galdetix.director.data.DirectorProject;
import com.galdetix.director.data.Room;
import com.galdetix.director.device.DirectorDigitalAudio;

import org.xmlpull.v1.XmlPullParser;

public class AddSongListParser extends ResponseParser {
    
    
    @Override
    public void didEndTag(String tag, XmlPullParser parser) {
        if (tag.equalsIgnoreCase("queueid")) {
            DirectorProject mobileProject = _director.getProject();
            Room currentRoom = mobileProject.getCurrentRoom();
            DirectorDigitalAudio audio = (DirectorDigitalAudio)currentRoom.getDigitalAudio();
            if (audio != null) {
                // Integer.parseInt throws NumberFormatException on empty or non-numeric text, and
                // nothing here catches it.
                int qid = Integer.parseInt(_currentTextBuilder.toString());
                audio.selectAudioQueue(qid, currentRoom.getId());
                audio.getAllAudioQueues();
            }

        }
        super.didEndTag(tag, parser);
    }
    
    @Override
    public void didStartTag(String tag, XmlPullParser parser)
    {
        super.didStartTag(tag, parser);
        
        if (tag.equalsIgnoreCase("queueid")) {
            setParseCurrentTag(true);
        }
    }
}
