/*
 * Streams microphone audio over UDP on a worker thread. start() sets a volatile flag and spawns
 * the thread, and stream() records and sends until stop() clears the flag. It then stops and
 * releases the recorder and closes the socket.
 */
package com.galdetix.atv.client;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.galdetix.util.Ln;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URI;

/**
 * Push-to-talk voice: between start() and stop() the microphone is recorded as 16 kHz mono 16-bit
 * PCM and sent in UDP datagrams to the host and port of the talk URI.
 */
public class PushToTalk
{
    private static final String TAG = "PushToTalk";
    private static final int SAMPLE_RATE = 16000;

    private final URI mUri;
    /**
     * Volatile, so the worker thread sees a stop() made on another thread without locking.
     */
    private volatile boolean mTalking;

    public PushToTalk(URI uri)
    {
        mUri = uri;
    }

    public void start()
    {
        mTalking = true;
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                stream();
            }
        }, TAG).start();
    }

    public void stop()
    {
        mTalking = false;
    }

    private void stream()
    {
        // The buffer is the smallest size the platform accepts for this format, and each datagram
        // carries at most one buffer. A negative error code from getMinBufferSize makes the
        // allocation throw, and the exception is logged by the catch below.
        int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        byte[] buffer = new byte[size];
        try (DatagramSocket socket = new DatagramSocket())
        {
            // The URI needs an explicit port, because getPort() returns -1 otherwise and the
            // InetSocketAddress constructor then throws.
            InetSocketAddress target = new InetSocketAddress(mUri.getHost(), mUri.getPort());
            AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
            try
            {
                recorder.startRecording();
                while (mTalking)
                {
                    int read = recorder.read(buffer, 0, buffer.length);
                    // Zero or negative reads send nothing, and the loop reads again.
                    if (read > 0)
                    {
                        socket.send(new DatagramPacket(buffer, read, target));
                    }
                }
                recorder.stop();
            }
            finally
            {
                recorder.release();
            }
        }
        catch (IOException | RuntimeException e)
        {
            Ln.e(TAG, "Push to talk stopped", e);
        }
    }
}
