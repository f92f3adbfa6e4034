/*
 * Shows a full-screen screensaver that keeps the screen on and displays the clock, the date, an
 * unlock button, and the current room's song title, artist, album and art. A Runnable reposts
 * itself once a second. On each tick it updates the clock, hides the header after ten seconds and
 * refreshes the media fields from the navigator. While the header is hidden, it also moves the
 * media block to a random spot every thirty seconds. Tapping the screen brings the header back and
 * re-centers the media block, and the unlock button finishes the activity. The wake lock is
 * acquired in onResume and released in onPause, so those two calls stay paired.
 */
package com.galdetix.app.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.galdetix.app.R;
import com.galdetix.commonui.navigator.Navigator;
import com.galdetix.director.data.Room;
import com.galdetix.util.Ln;
import com.google.inject.Inject;

import java.util.Random;

import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.InjectView;

public class ScreensaverActivity extends RoboFragmentActivity
{
    /**
     * The header stays up for this many milliseconds. The tick hides it only once strictly more
     * than this has passed since _headerVisibleStartTime, so with a 1 s tick it disappears at
     * around 11 s.
     */
    private static final long HIDE_ELAPSED_TIME = 10000;
    /**
     * While the header is hidden, the media block moves once more than this many milliseconds have
     * passed since _lastMoveMediaInfoTime.
     */
    private static final long MOVE_MEDIA_ELAPSED_TIME = 30000;
    /**
     * Delay between refresh ticks, so the clock text is at most about a second stale.
     */
    private static final long TICK_TIME = 1000;
    private static final String TAG = "ScreensaverActivity";
    /**
     * A dim wake lock that turns the screen on when acquired. ON_AFTER_RELEASE lets the screen
     * stay on briefly after release instead of going dark at once.
     */
    private static final int WAKE_LOCK_FLAGS = PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE | PowerManager.ACQUIRE_CAUSES_WAKEUP;

    private long _headerVisibleStartTime;
    private long _lastMoveMediaInfoTime;
    /**
     * _mediaInfoX and _mediaInfoY hold the last position given to the media block. layoutMediaInfo
     * overwrites them with the centered spot while the header is visible, and otherwise reuses the
     * random values chosen by the tick.
     */
    private int _mediaInfoX;
    private int _mediaInfoY;
    /**
     * Starts true because the layout initially shows the header. onCreate stamps the matching
     * start time, so the ten-second countdown begins at creation.
     */
    private boolean _headerVisible = true;
    private PowerManager.WakeLock _screenBrightWakeLock;
    /**
     * Created on the UI thread, so _refresh runs there and may touch views directly.
     */
    private final Handler _handler = new Handler();
    private final Random _random = new Random(System.currentTimeMillis());

    @Inject
    private Navigator _navigator;
    @Inject
    private PowerManager _powerManager;

    @InjectView(R.id.frame)
    private View _frameLayout;
    @InjectView(R.id.time_layout)
    private View _timeLayout;
    @InjectView(R.id.time)
    private TextView _time;
    @InjectView(R.id.date)
    private TextView _date;
    @InjectView(R.id.unlock_layout)
    private View _unlockLayout;
    @InjectView(R.id.unlock)
    private Button _unlock;
    @InjectView(R.id.media_info)
    private View _mediaInfoLayout;
    @InjectView(R.id.icon)
    private ImageView _iconImage;
    @InjectView(R.id.song)
    private TextView _song;
    @InjectView(R.id.artist)
    private TextView _artist;
    @InjectView(R.id.album)
    private TextView _album;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Ln.d("Creating ScreenSaver activity");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        setContentView(R.layout.home_screensaver);
        // View sizes are zero until layout, so the media block is positioned again after every
        // layout pass. The listener is removed in onDestroy.
        _frameLayout.getViewTreeObserver().addOnGlobalLayoutListener(_globalLayoutListener);
        _frameLayout.setOnClickListener(_clickListener);
        _unlock.setOnClickListener(_unlockClickListener);
        _screenBrightWakeLock = _powerManager.newWakeLock(WAKE_LOCK_FLAGS, "ScreensaverActivity");
        // Both timers start now. The first random move therefore needs the header hidden and more
        // than 30 s since creation.
        _headerVisibleStartTime = _lastMoveMediaInfoTime = System.currentTimeMillis();
        // The first tick runs synchronously so the clock, date and media are filled before
        // display; every later tick is posted by the previous one.
        _refresh.run();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Ln.d("Destroying ScreenSaver activity");
        if (_screenBrightWakeLock != null) {
            _screenBrightWakeLock = null;
        }
        _frameLayout.getViewTreeObserver().removeGlobalOnLayoutListener(_globalLayoutListener);
        // Stops the self-reposting tick. Otherwise the handler would keep running it against this
        // destroyed activity.
        _handler.removeCallbacks(_refresh);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Ln.d("Pausing ScreenSaver activity");
        // Paired with the acquire in onResume, so the screen is held on only while this activity
        // is in the foreground.
        _screenBrightWakeLock.release();
        _navigator.activityPaused();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Ln.d("Resuming ScreenSaver activity");
        _screenBrightWakeLock.acquire();
        _navigator.activityResumed();
        // Only the centered position is recomputed here; a hidden header keeps the block at its
        // random position.
        if (_headerVisible) {
            layoutMediaInfo();
        }
    }

    private void layoutMediaInfo()
    {
        if (_headerVisible) {
            // Centering example: a 1280x800 frame and a 400x200 block give x = 440 and y = 300. A
            // block larger than the frame gets a negative offset.
            _mediaInfoX = (int) ((_frameLayout.getWidth() - _mediaInfoLayout.getWidth()) / 2f);
            _mediaInfoY = (int) ((_frameLayout.getHeight() - _mediaInfoLayout.getHeight()) / 2f);
        }
        // AbsoluteLayout parameters place the block at absolute pixel coordinates within its
        // parent.
        AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, _mediaInfoX, _mediaInfoY);
        _mediaInfoLayout.setLayoutParams(layoutParams);
    }

    private final ViewTreeObserver.OnGlobalLayoutListener _globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
    {
        @Override
        public void onGlobalLayout()
        {
            layoutMediaInfo();
        }
    };

    private final Runnable _refresh = new Runnable()
    {
        @Override
        public void run()
        {
            final long curTime = System.currentTimeMillis();
            _time.setText(DateFormat.format("h:mm", curTime));
            _date.setText(DateFormat.format("EEEE, MMMM d", curTime));
            // Runs once per showing. Setting _headerVisible to false stops this block from
            // repeating on every tick.
            if (_headerVisible && (curTime - _headerVisibleStartTime) > HIDE_ELAPSED_TIME) {
                _headerVisible = false;
                _timeLayout.setVisibility(View.GONE);
                _unlockLayout.setVisibility(View.GONE);
                Ln.d("Hiding header & lock button");
            }
            // If the navigator or room is null, the previous texts stay as they are. Only a room
            // without media info hides the three text views.
            if (_navigator != null) {
                final Room room = _navigator.getCurrentRoom();
                if (room != null) {
                    final Room.MediaInfo mediaInfo = room.getCurrentMediaInfo();
                    if (mediaInfo != null) {
                        _song.setVisibility(View.VISIBLE);
                        _artist.setVisibility(View.VISIBLE);
                        _album.setVisibility(View.VISIBLE);
                        _song.setText(mediaInfo.getTitle());
                        _artist.setText(mediaInfo.getArtist());
                        _album.setText(mediaInfo.getAlbum());
                        // Picasso loads the art into the icon asynchronously and falls back to the
                        // error drawable if loading fails. With no URL, the fallback is set
                        // directly.
                        if (!TextUtils.isEmpty(mediaInfo.getImageUrl())) {

                            RequestCreator imageRequest = Picasso.with(ScreensaverActivity.this).load(mediaInfo.getImageUrl());
                            imageRequest.error(R.drawable.c4);
                            imageRequest.into(_iconImage, null);
                        } else {
                            _iconImage.setImageDrawable(getResources().getDrawable(R.drawable.c4));
                        }
                    } else {
                        _song.setVisibility(View.GONE);
                        _artist.setVisibility(View.GONE);
                        _album.setVisibility(View.GONE);
                    }
                }
            }
            // The block moves only while the header is hidden, because a visible header keeps it
            // centered.
            if (!_headerVisible && (curTime - _lastMoveMediaInfoTime) > MOVE_MEDIA_ELAPSED_TIME) {
                // nextInt needs a positive bound, hence the max with 1. abs keeps the bound
                // positive when the block is larger than the frame. Example: a 1280-wide frame and
                // a 400-wide block give x in 0..879.
                _mediaInfoX = _random.nextInt(Math.max(Math.abs(_frameLayout.getWidth() - _mediaInfoLayout.getWidth()), 1));
                _mediaInfoY = _random.nextInt(Math.max(Math.abs(_frameLayout.getHeight() - _mediaInfoLayout.getHeight()), 1));
                layoutMediaInfo();
                // Resetting the timestamp here keeps moves at least 30 s apart.
                _lastMoveMediaInfoTime = curTime;
            }
            _handler.postDelayed(_refresh, TICK_TIME);
        }
    };

    private final View.OnClickListener _clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View unused)
        {
            // Taps while the header is already shown do nothing, so they don't restart the
            // countdown.
            if (!_headerVisible) {
                Ln.d("Screensaver clicked, showing header");
                _timeLayout.setVisibility(View.VISIBLE);
                _unlockLayout.setVisibility(View.VISIBLE);
                _headerVisible = true;
                layoutMediaInfo();
                // Restarting the countdown gives another ten seconds before the tick hides the
                // header again.
                _headerVisibleStartTime = System.currentTimeMillis();
            }
        }
    };

    private final View.OnClickListener _unlockClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View unused)
        {
            Ln.d("Unlock button clicked, finishing home_screensaver");
            ScreensaverActivity.this.finish();
        }
    };
}
