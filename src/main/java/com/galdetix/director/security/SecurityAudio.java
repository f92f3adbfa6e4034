/*
 * Plays short tones on one audio stream through MediaPlayer and sets that stream's volume through
 * AudioManager. initPlayer stores the context and stream, and the constructor calls it with the
 * starting value of mType. startAudio stops any current tone, picks a raw resource for the audio
 * type, prepares a new player, clamps and applies the volume, then starts playback. Types other
 * than ZONE_OPEN and ZONE_CLOSE loop until stopAudio is called, while those two chimes play once
 * and their completion listener releases the player.
 */
package com.galdetix.director.security;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.galdetix.director.R;
import com.galdetix.util.Ln;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class SecurityAudio {

    public static final String TAG = SecurityAudio.class.getSimpleName();

    public static final int NO_AUDIO = 0;
    public static final int ENTRY_DELAY = 1;
    public static final int EXIT_DELAY = 2;
    public static final int ZONE_OPEN = 3;
    public static final int ZONE_CLOSE = 4;
    public static final int EMERGENCY = 5;
    /**
     * Stream type passed to AudioManager and MediaPlayer; it starts at ZONE_CLOSE's value, 4,
     * which the constructor passes to initPlayer.
     */
    private int mType = ZONE_CLOSE;
    public static final int MAXIMUM_VOLUME_DEFAULT = 7;
    private AudioManager mAudioManager;
    private Context mContext;
    private MediaPlayer mPlayer;
    int mAudioType = ZONE_OPEN;

    @Retention(RetentionPolicy.SOURCE)
    public @interface AudioType { }

    public SecurityAudio(Context context) {
        initPlayer(context, mType);
    }

    /**
     * Entry delay, exit delay and emergency share the one-second beep; every other value,
     * including unknown ones, gets the three-beep sound.
     */
    private int getAudioId(@AudioType int audioType) {
        switch (audioType){
            case ENTRY_DELAY:
            case EXIT_DELAY:
            case EMERGENCY:
                return R.raw.sec_beep_for_1_second;
            case NO_AUDIO:
            case ZONE_OPEN:
            case ZONE_CLOSE:
            default:
                return R.raw.sec_3_beeps;
        }
    }

    public int getMaxVolume() {
        // Falls back to 7 when initPlayer has not supplied an AudioManager.
        return (mAudioManager != null) ? mAudioManager.getStreamMaxVolume(mType) : MAXIMUM_VOLUME_DEFAULT;
    }

    public void initPlayer(Context context, int stream) {
        mContext = context;
        mType = stream;
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    public boolean isPlaying() {
        // True as soon as a player exists, before and after start; only stopAudio or a failed
        // setup sets it back to null.
        return mPlayer != null;
    }

    public boolean isZoneChime() {
        return mAudioType == ZONE_OPEN || mAudioType == ZONE_CLOSE;
    }

    /**
     * Clamps to the range from 0 to the stream maximum: with a maximum of 7, a request of 10
     * becomes 7 and -3 becomes 0.
     */
    public void setAudioVolume(int volume) {
        if ((mAudioManager == null) || (mContext == null)) {
            Ln.d(TAG, "Call initPlayer before setting audio volume");
            return;
        }
        int maxVol = getMaxVolume();
        if (volume > maxVol) {
            volume = maxVol;
        }
        if (volume < 0) {
            volume = 0;
        }
        // Flags 0 changes the volume of the whole stream without showing any volume UI.
        mAudioManager.setStreamVolume(mType, volume, 0);
    }

    public void startAudio(int volume, @AudioType final int audioType) {
        Ln.d(TAG, "StartAudio");
        // Releasing the previous player first keeps at most one player alive at a time.
        stopAudio();
        int errorStatus = 0;

        try {
            int audioId = getAudioId(audioType);
            AssetFileDescriptor afd = mContext.getResources().openRawResourceFd(audioId);
            if(afd != null) {
                mAudioType = audioType;
                mPlayer = new MediaPlayer();
                mPlayer.setAudioStreamType(mType);
                mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The player is already given the descriptor, offset and length, so the descriptor
                // is closed right after setDataSource.
                afd.close();
                mPlayer.prepare();
            } else {
                Ln.d(TAG, "AssetFileDescriptor = null");
                return;
            }
        } catch (IOException ex) {
            errorStatus = 1;
            Ln.d(TAG, "create failed:", ex);
        } catch (IllegalArgumentException ex) {
            errorStatus = 1;
            Ln.d(TAG, "create failed:", ex);
        } catch (SecurityException ex) {
            errorStatus = 1;
            Ln.d(TAG, "create failed:", ex);
        } catch (Resources.NotFoundException ex) {
            errorStatus = 1;
            Ln.d(TAG, "create failed: " + ex);
        }
        // Any caught setup failure leaves mPlayer null, so the method returns before the volume is
        // set or playback starts.
        if (errorStatus != 0) {
            Ln.d(TAG, "player == null");
            mPlayer = null;
            return;
        }

        setAudioVolume(volume);

        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Ln.d(TAG, "setOnCompletionListener");
                // Completion fires only for a player that is not looping, so it is what ends zone
                // chimes.
                stopAudio();
            }
        });

        Ln.d(TAG, "start audio");
        mPlayer.start();
        //prevent looping for zone chimes
        if(!mPlayer.isLooping() && !isZoneChime()){
            mPlayer.setLooping(true);
        }
    }

    public void stopAudio() {
        if (mPlayer != null) {
            Ln.d(TAG, "stopAudio");
            if (mPlayer.isLooping()) {
                mPlayer.setLooping(false);
            }
            mPlayer.release();
            mPlayer = null;
            mAudioType = NO_AUDIO;
        }
    }
}
