package com.galdetix.listenandwatch.ui.zones.recycler;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdetix.android.ui.recycler.holder.FocusableViewHolder;
import com.galdetix.listenandwatch.R;
import com.galdetix.service.PreferenceService;

/**
 * Shared row for zones and rooms. It holds the title, subtitle, mute, volume and power views, plus
 * the S-curve constants for volume ramping.
 */
public class BaseItemViewHolder extends FocusableViewHolder {
    private static String TAG = BaseItemViewHolder.class.getSimpleName();

    protected static final double VOLUME_SCURVE_TOTAL_TIME = 4.0; // number of seconds for the ramping timer to achieve full ramp rate
    protected static final double VOLUME_SCALE_FACTOR = 3.0; // defines the steepness of the S-Curve, larger values mean a steeper curve needs less time to achieve the full ramp rate
    protected static final double VOLUME_MAX_TIME = 6.0; // defines the upper limit of the S-Curve, larger values mean less time spent at low ramping intervals
    protected static final double VOLUME_MIN_TIME = -6.0; // defines the lower limit of the S-Curve, larger values mean less time spend at high ramping intervals
    protected static final double VOLUME_CLICKS_PER_SECOND = 4.0; // speed at which the system can receive commands
    protected static final long VOLUME_INITIAL_DELAY = 500; // ms of hold before start of ramp rate

    protected boolean mIsPulsing = false;
    protected long mSCurveStartTime = 0; // ramping start time in millis since epoch
    protected double mStartInterval = 1; // ramping speed in seconds at the start of ramping
    protected double mDestinationInterval; // ramping speed at the end of ramping
    protected double mTotalInterval; // the difference between the starting interval and the destination interval
    protected View mView;
    protected TextView mTitle;
    protected TextView mSubtitle;
    protected ImageView mMute;
    protected ImageView mVolumeDown;
    protected TextView mVolume;
    protected ImageView mVolumeUp;
    protected ImageView mPower;
    protected PreferenceService mPreferences;

    public BaseItemViewHolder(View itemView) {
        super(itemView);

        setParentFocusable(false);

        mView = itemView;
        mTitle = (TextView) itemView.findViewById(R.id.title);
        mSubtitle = (TextView) itemView.findViewById(R.id.subtitle);
        mMute = (ImageView) itemView.findViewById(R.id.volume_mute);
        mVolumeDown = (ImageView) itemView.findViewById(R.id.volume_down);
        mVolume = (TextView) itemView.findViewById(R.id.volume_level);
        mVolumeUp = (ImageView) itemView.findViewById(R.id.volume_up);
        mPower = (ImageView) itemView.findViewById(R.id.power);

        addFocusableViews(mMute, mVolumeDown, mVolumeUp, mPower);

    }

    /**
     * Takes an object and binds it to the view holder
     * @param o object to bind
     */
    protected void bind(Object o, PreferenceService preferences) {
        mPreferences = preferences;
    }
    /**
     * Used to determine the time the timer should pause between volume ramp commands.
     *
     * @return time in millis to pause between commands
     */
    protected double getTimerInterval() {
        // Elapsed time is cut to whole seconds, so the interval changes in one-second steps.
        long timeDifference = (System.currentTimeMillis() - mSCurveStartTime) / 1000;
        double a = VOLUME_MIN_TIME;
        double b = VOLUME_SCALE_FACTOR;
        // The curve input runs from VOLUME_MIN_TIME (-6) upward by VOLUME_SCALE_FACTOR (3) each
        // second. It is -6 at 0 s, 0 at 2 s and 6 at 4 s.
        double t = b * (double) timeDifference + a;
        // The logistic value goes from about 0.0025 through 0.5 to about 0.9975, so the curve is
        // nearly complete by VOLUME_SCURVE_TOTAL_TIME.
        double h = 1 / (1 + Math.exp(-t));
        h *= mTotalInterval;
        // For example, with mStartInterval 1 and mTotalInterval 0.75, the pause shrinks from about
        // 998 ms at 0 s to 625 ms at 2 s, and to about 252 ms at 4 s.
        return (mStartInterval - h) * Double.valueOf(1000);
    }

    /**
     * Null or empty text hides the subtitle but keeps its old text. The null check lets this run
     * on layouts without a subtitle view.
     */
    public void setSubtitle(final String text) {

        if (mSubtitle != null) {
            if (!TextUtils.isEmpty(text)) {
                mSubtitle.setText(text);
                mSubtitle.setVisibility(View.VISIBLE);
            } else {
                mSubtitle.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Same rule as setSubtitle: empty text hides the title instead of showing a blank line.
     */
    public void setTitle(final String text) {
        if (mTitle != null) {
            if (!TextUtils.isEmpty(text)) {
                mTitle.setText(text);
                mTitle.setVisibility(View.VISIBLE);
            } else {
                mTitle.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void setViewAsLoading() {
        Context context = mView.getContext();
        setTitle(context.getResources().getString(R.string.loading));
    }
}
