/*
 * Plays the ring or the door chime from raw resources on the ring stream, holding at most one
 * MediaPlayer at a time. play stops any current sound, prepares a new player synchronously, sets
 * the ring stream volume from a percentage and starts playback. The ring loops until stop is
 * called, while the chime plays once and releases itself on completion. isPlaying reports whether
 * a player is held, not whether sound is actually running.
 */
package com.galdetix.intercom;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

public class IntercomRinger
{

    public boolean isPlaying()
    {
        return mPlayer != null;
    }

    public void play(Context context, int volume, boolean isDoorbell)
    {
        stop();
        boolean error = false;
        try
        {
            Resources resources = context.getResources();
            AssetFileDescriptor afd = resources.openRawResourceFd(isDoorbell ? com.galdetix.director.R.raw.doorchime : com.galdetix.director.R.raw.ring);
            // No player exists here, because stop has already cleared it.
            if (afd == null) return;
            mPlayer = new MediaPlayer();
            mPlayer.setAudioStreamType(AudioManager.STREAM_RING);
            mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The descriptor is closed once its range has been handed to the player.
            afd.close();
            mPlayer.prepare();
        }
        catch (IOException ex)
        {
            Log.d(TAG, "create failed:", ex);
            error = true;
        }
        catch (IllegalArgumentException ex)
        {
            Log.d(TAG, "create failed:", ex);
            error = true;
        }
        catch (SecurityException ex)
        {
            Log.d(TAG, "create failed:", ex);
            error = true;
        }
        catch (Resources.NotFoundException ex)
        {
            Log.d(TAG, "create failed: " + ex);
            error = true;
        }
        // After any of the caught failures, no player is kept and neither volume nor start is
        // applied.
        if (error)
        {
            mPlayer = null;
            return;
        }

        // This changes the device-wide ring stream volume, not just this player's.
        setAudioVolume(context, volume);
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                stop();
            }
        });

        mPlayer.start();

        // Only the ring is set to loop, so only the chime reaches the completion listener and
        // releases itself.
        if (!mPlayer.isLooping() && !isDoorbell)
        {
            mPlayer.setLooping(true);
        }
    }

    public void setAudioVolume(Context context, int volume)
    {
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        // percent to audiomanager value
        float scale = volume / 100.0f;
        // Example: volume 60 with a stream maximum of 7 gives 0.6 × 7 = 4.2, which rounds to 4.
        // Flags 0 means no volume UI is shown.
        int amVolume = Math.round(scale * audioManager.getStreamMaxVolume(AudioManager.STREAM_RING));
        audioManager.setStreamVolume(AudioManager.STREAM_RING, amVolume, 0);
    }

    public void stop()
    {
        if (mPlayer != null)
        {
            if (mPlayer.isLooping())
            {
                mPlayer.setLooping(false);
            }
            // After release the field is nulled, so isPlaying turns false and a second stop does
            // nothing.
            mPlayer.release();
            mPlayer = null;
        }
    }

    private static final String TAG = "IntercomRinger";

    private MediaPlayer mPlayer;
}
