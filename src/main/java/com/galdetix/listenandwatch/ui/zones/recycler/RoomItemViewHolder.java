/*
 * Shows one room in the zones list as a row with its name, a mute icon, an optional volume
 * percentage, and power and volume buttons, and sends those buttons' actions to the bound Room.
 * bind stores the Room and attaches the listeners. Every listener reads mRoom when the event
 * fires, so a recycled holder acts on the room bound last. The volume buttons use either single
 * clicks or press-and-hold touch listeners, which pulse once and then start and stop a continuous
 * volume change through a Handler.
 */
package com.galdetix.listenandwatch.ui.zones.recycler;

import android.app.Dialog;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.data.Room;
import com.galdetix.listenandwatch.R;
import com.galdetix.service.PreferenceService;

public class RoomItemViewHolder extends BaseItemViewHolder {

    /**
     * Set on press and cleared on release by both touch listeners of this holder. The ramp
     * runnable checks it before starting a volume change, so a release that comes before the
     * delayed post runs cancels the ramp.
     */
    private boolean mIsRamping = false;
    private Room mRoom;

    private final View.OnClickListener mRoomPowerOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Asks for confirmation only when the preference requires it and the room reports
            // power on; in every other case turnOffRoom is called at once. The dialog is
            // cancellable, and only its positive button turns the room off.
            if (mPreferences.shouldConfirmRoomOff()) {
                if (mRoom.isPowerOn()) {
                    String title = v.getContext().getResources().getString(R.string.com_room_off_confirmation_title);
                    // The message is the localized text followed by ": ", the room name and a
                    // question mark, for example "...: Kitchen?".
                    String message = v.getContext().getResources().getString(R.string.com_room_off_confirmation_message) + ": " + mRoom.getName() + "?";
                    new C4Dialog.C4SimpleDialogBuilder(v.getContext()).setCancellable(true).setTitle(title).setMessage(message)
                            .setPositiveTitle(R.string.com_yes)
                            .setPositiveListener(new C4Dialog.C4DialogListener() {
                                                     @Override
                                                     public void onClick(Dialog dialog, View v) {
                                                         mRoom.turnOffRoom();
                                                         dialog.dismiss();
                                                     }
                                                 }
                            )
                            .setNegativeTitle(R.string.com_no)
                            .create()
                            .show();
                } else {
                    mRoom.turnOffRoom();
                }

            } else {
                mRoom.turnOffRoom();
            }
        }
    };

    private final View.OnClickListener mRoomMuteOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With discrete mute the room is sent an explicit state, the opposite of isMuted();
            // otherwise only a toggle command is sent.
            if (mRoom.hasDiscreetMute()) {
                mRoom.mute(!mRoom.isMuted());
            } else {
                mRoom.muteToggle();
            }
        }
    };

    private final View.OnTouchListener mUpListener = new VolumeTouchListener(true);

    private final View.OnTouchListener mDownListener = new VolumeTouchListener(false);

    /**
     * Used instead of the touch listeners when UiUtils.isOnScreen() is true. Each click sends one
     * pulse, and clicks are ignored while no room is bound.
     */
    private final View.OnClickListener mRoomVolumeUpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mRoom != null) {
                mRoom.pulseVolumeUp();
            }
        }
    };

    private final View.OnClickListener mRoomVolumeDownClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mRoom != null) {
                mRoom.pulseVolumeDown();
            }
        }
    };

    public RoomItemViewHolder(View itemView) {
        super(itemView);

        // A left padding of 100 pixels moves the title text right; the top, right and bottom
        // padding are set to zero.
        mTitle.setPadding(100, 0, 0, 0);
    }

    @Override
    public void bind(Object o, PreferenceService preferences) {
        // Each time the holder is reused, the title, mute icon, volume text and listeners are set
        // again from the Room. The muted icon is shown only when the room supports discrete mute
        // and reports itself muted.
        super.bind(o, preferences);
        mRoom = (Room) o;
        setTitle(mRoom.getName());
        if (mRoom.hasDiscreetMute() && mRoom.isMuted()) {
            mMute.setImageResource(R.drawable.btn_media_muteon);
        } else {
            mMute.setImageResource(R.drawable.btn_media_mute);
        }

        if (mRoom.hasDiscreetVolume()) {
            // Discrete volume shows the current level with a percent sign, so 40 becomes "40%".
            // Otherwise the label is blanked, so no value from a recycled row remains.
            mVolume.setText(mRoom.getCurrentVolume() + "%");
        } else {
            mVolume.setText("");
        }

        mMute.setOnClickListener(mRoomMuteOnClickListener);
        mPower.setOnClickListener(mRoomPowerOnClickListener);

        // Chooses between plain clicks and press-and-hold ramping for the two volume buttons.
        if (UiUtils.isOnScreen()) {
            mVolumeUp.setOnClickListener(mRoomVolumeUpClickListener);
            mVolumeDown.setOnClickListener(mRoomVolumeDownClickListener);
        } else {
            mVolumeUp.setOnTouchListener(mUpListener);
            mVolumeDown.setOnTouchListener(mDownListener);
        }
    }

    /**
     * Turns a press on a volume button into one immediate pulse and, after VOLUME_INITIAL_DELAY, a
     * continuous change that stops on release. Trace: a press at 0 ms pulses and posts the
     * runnable for 500 ms. The runnable runs at 500 ms, calls startChangingVolume and posts itself
     * again for 1000 ms. A release at 1200 ms removes the pending post and, because isRunning is
     * set, calls stopChangingVolume. A release at 300 ms removes the post before it runs, so only
     * the single pulse is sent.
     */
    private class VolumeTouchListener implements View.OnTouchListener {

        private final boolean isVolumeUp;

        private boolean isRunning = false;
        /**
         * Created without a Looper argument, so it posts to the thread that constructs the holder.
         */
        private Handler handler = new Handler();

        /**
         * Posts itself again after each VOLUME_INITIAL_DELAY while mIsRamping stays true, calling
         * startChangingVolume on each run. isRunning records that a start was sent, so the release
         * path knows to send a stop.
         */
        private Runnable rampRunnable = new Runnable() {
            @Override
            public void run() {
                if (mIsRamping) {
                    isRunning = true;

                    mRoom.startChangingVolume(isVolumeUp);
                    handler.postDelayed(rampRunnable, VOLUME_INITIAL_DELAY);
                }
            }
        };

        VolumeTouchListener(boolean isVolumeUp) {
            this.isVolumeUp = isVolumeUp;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // With no room bound, the event is ignored and left to the view.
            if (mRoom == null) {
                return false;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Clears any post left from an earlier press, so only one ramp chain runs per
                    // listener.
                    handler.removeCallbacks(rampRunnable);
                    if (isVolumeUp) {
                        mRoom.pulseVolumeUp();
                    } else {
                        mRoom.pulseVolumeDown();
                    }
                    mIsRamping = true;
                    handler.postDelayed(rampRunnable, VOLUME_INITIAL_DELAY);
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                // Release, cancel and touch outside all end the ramp the same way. A stop is sent
                // only if a start went out, so short taps never send one.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    mIsRamping = false;
                    handler.removeCallbacks(rampRunnable);

                    if (isRunning) {
                        mRoom.stopChangingVolume(isVolumeUp);
                    }
                    isRunning = false;

                    break;
            }
            // Returning false never consumes the event, which leaves it to the view's own touch
            // handling.
            return false;
        }
    }
}
