/*
 * Shows one audio zone as a list row and forwards the row's mute, power and volume buttons to the
 * bound Zone. The title is the current track and artist, and the subtitle is the audio source
 * name. bind recomputes all the text and attaches the listeners. The listeners read mZone when the
 * event fires, so they act on the zone bound most recently. UiUtils.isOnScreen() decides whether
 * the volume buttons get single-pulse clicks or a press-and-hold ramp driven by a Handler.
 */
package com.galdetix.listenandwatch.ui.zones.recycler;

import android.app.Dialog;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.audio.Zone;
import com.galdetix.director.data.Room;
import com.galdetix.director.device.Device;
import com.galdetix.listenandwatch.R;
import com.galdetix.service.PreferenceService;

public class ZoneItemViewHolder extends BaseItemViewHolder {

    /**
     * Shared by the up and down touch listeners. It is set on press, cleared on release, and
     * checked by the ramp runnable before each start.
     */
    private boolean mIsRamping = false;
    private Zone mZone;

    private final View.OnClickListener mZonePowerOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // When the preference is set, a cancellable yes/no dialog is shown every time,
            // whatever the zone's power state, and only its positive button calls turnOff. When
            // the preference is not set, the zone is turned off at once.
            if (mPreferences.shouldConfirmRoomOff()) {
                String title = v.getContext().getResources().getString(R.string.law_zones_zone_off_confirmation_title);
                String message = v.getContext().getResources().getString(R.string.law_zones_zone_off_confirmation_message);
                new C4Dialog.C4SimpleDialogBuilder(v.getContext()).setCancellable(true).setTitle(title).setMessage(message)
                        .setPositiveTitle(R.string.com_yes)
                        .setPositiveListener(new C4Dialog.C4DialogListener() {
                                                 @Override
                                                 public void onClick(Dialog dialog, View v) {
                                                     mZone.turnOff();
                                                     dialog.dismiss();
                                                 }
                                             }
                        )
                        .setNegativeTitle(R.string.com_no)
                        .create()
                        .show();
            } else {
                mZone.turnOff();
            }
        }
    };

    private final View.OnClickListener mZoneMuteOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Zones with discrete mute are sent the opposite of their current mute state; other
            // zones receive a toggle.
            if (mZone.hasDiscreetMute()) {
                mZone.mute(!mZone.isMuted());
            } else {
                mZone.muteToggle();
            }
        }
    };

    private final View.OnClickListener mZoneVolumeUpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mZone.pulseVolumeUp();
        }
    };

    private final View.OnClickListener mZoneVolumeDownClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mZone.pulseVolumeDown();
        }
    };

    private final View.OnTouchListener mUpListener = new VolumeTouchListener(true);

    private final View.OnTouchListener mDownListener = new VolumeTouchListener(false);

    public ZoneItemViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bind(Object o, PreferenceService preferences) {
        super.bind(o, preferences);
        mZone = (Zone) o;
        String subtitle = "";
        Room.MediaInfo zoneMediaInfo;
        Device audioSource;
        // The subtitle prefers the digital audio source device and falls back to getDevice(); it
        // stays empty when both are null.
        if (mZone.getDigitalAudioSourceDevice() != null) {
            audioSource = mZone.getDigitalAudioSourceDevice();
        } else {
            audioSource = mZone.getDevice();
        }
        if (audioSource != null) {
            subtitle = audioSource.getName();
        }

        zoneMediaInfo = mZone.getZoneMediaInfo();
        // Builds the title from the media info. Title "Song" and artist "Band" give "Song - Band",
        // and an artist alone gives " - Band". No media info, or both fields empty, leaves the
        // title empty.
        StringBuilder title = new StringBuilder();
        if (zoneMediaInfo != null) {
            if (!TextUtils.isEmpty(zoneMediaInfo.getTitle())) {
                // title
                title.append(zoneMediaInfo.getTitle());
            }
            if (!TextUtils.isEmpty(zoneMediaInfo.getArtist())) {
                // artist
                title.append(" - ");
                title.append(zoneMediaInfo.getArtist());
            }
        }

        // Without track text, the source name becomes the title and the subtitle is hidden. If the
        // name is empty too, setTitle hides the title view.
        if (!TextUtils.isEmpty(title)) {
            setTitle(title.toString());
            setSubtitle(subtitle);
        } else {
            setTitle(subtitle);
            mSubtitle.setVisibility(View.GONE);
        }

        if (mZone.hasDiscreetMute() && mZone.isMuted()) {
            mMute.setImageResource(R.drawable.btn_media_muteon);
        } else {
            mMute.setImageResource(R.drawable.btn_media_mute);
        }

        // Zones never show a volume level, so the label is cleared on every bind.
        mVolume.setText("");

        mMute.setOnClickListener(mZoneMuteOnClickListener);
        mPower.setOnClickListener(mZonePowerOnClickListener);

        // When UiUtils.isOnScreen() is true, each click sends one pulse; when it is false, the
        // press-and-hold touch listeners are attached.
        if (UiUtils.isOnScreen()) {
            mVolumeUp.setOnClickListener(mZoneVolumeUpClickListener);
            mVolumeDown.setOnClickListener(mZoneVolumeDownClickListener);
        } else {
            mVolumeUp.setOnTouchListener(mUpListener);
            mVolumeDown.setOnTouchListener(mDownListener);
        }
    }

    /**
     * Each press sends one pulse, then after VOLUME_INITIAL_DELAY (500 ms) starts a continuous
     * change that release stops. Holding from 0 ms to 1200 ms gives a pulse at 0,
     * startChangingVolume at 500 and at 1000, and stopChangingVolume at 1200. Releasing at 300 ms
     * cancels the pending post, so only the pulse is sent.
     */
    private class VolumeTouchListener implements View.OnTouchListener {

        private final boolean isVolumeUp;

        private boolean isRunning = false;
        /**
         * Uses the Looper of the thread that constructs the holder.
         */
        private Handler handler = new Handler();

        /**
         * Runs again after each VOLUME_INITIAL_DELAY while mIsRamping holds, and sets isRunning so
         * the release path knows a start was sent.
         */
        private Runnable rampRunnable = new Runnable() {
            @Override
            public void run() {
                if (mIsRamping) {
                    isRunning = true;

                    mZone.startChangingVolume(isVolumeUp);
                    handler.postDelayed(rampRunnable, VOLUME_INITIAL_DELAY);
                }
            }
        };

        VolumeTouchListener(boolean isVolumeUp) {
            this.isVolumeUp = isVolumeUp;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Drops any leftover post, so a new press starts a single fresh chain.
                    handler.removeCallbacks(rampRunnable);
                    if (isVolumeUp) {
                        mZone.pulseVolumeUp();
                    } else {
                        mZone.pulseVolumeDown();
                    }
                    mIsRamping = true;
                    handler.postDelayed(rampRunnable, VOLUME_INITIAL_DELAY);
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                // Every ending gesture clears the flag and the pending post; the stop call goes
                // out only if a start was sent.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    mIsRamping = false;
                    handler.removeCallbacks(rampRunnable);

                    if (isRunning) {
                        mZone.stopChangingVolume(isVolumeUp);
                    }
                    isRunning = false;

                    break;
            }
            // The event is never consumed, so the view's own touch handling still runs.
            return false;
        }
    }
}
