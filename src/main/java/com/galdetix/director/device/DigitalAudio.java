/*
 * Device contract for audio queues: fetching them, selecting a queue entry by IDs, and looking
 * queues up by ID or by index.
 */
package com.galdetix.director.device;

import com.galdetix.director.audio.AudioQueue;

public interface DigitalAudio extends Device {

    boolean  getAllAudioQueues();
    boolean  getAllAudioQueuesShuffleAndRepeat();
    boolean  selectAudioQueue(int queueID, int entryID);
    int      numAudioQueues();
    AudioQueue audioQueueWithID(int queueID);
    AudioQueue audioQueueAt(int index);
}
