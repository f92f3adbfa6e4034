/*
 * Gives short, rate-limited vibrations that follow the system haptic feedback setting. start()
 * fetches the vibrator, reads the setting and registers an observer that re-reads it on change.
 * vibrate() can act only between start() and release(), and release() drops the vibrator and
 * unregisters the observer.
 */
package app.datepicker;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;

public class HapticFeedbackHelper {
    private final Context context;
    private boolean hapticEnabled;
    private long lastVibrateTime;
    private final ContentObserver settingsObserver;
    private Vibrator vibrator;

    public HapticFeedbackHelper(Context c) {
        this.context = c;
        this.settingsObserver = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                // A stored value of 1 enables vibration, while any other value, or a missing
                // setting read as 0, disables it.
                HapticFeedbackHelper.this.hapticEnabled = Settings.System.getInt(HapticFeedbackHelper.this.context.getContentResolver(), "haptic_feedback_enabled", 0) == 1;
            }
        };
    }

    public void release() {
        this.vibrator = null;
        this.context.getContentResolver().unregisterContentObserver(this.settingsObserver);
    }

    /* Vibrates briefly, at most once every 125 ms. */
    public void vibrate() {
        if (this.vibrator != null && this.hapticEnabled) {
            long now = SystemClock.uptimeMillis();
            // Time counts from the last actual vibration: after one at 1000 ms, a call at 1100 is
            // skipped and one at 1125 runs.
            if (now - this.lastVibrateTime >= 125) {
                this.vibrator.vibrate(5);
                this.lastVibrateTime = now;
            }
        }
    }

    public void start() {
        this.vibrator = (Vibrator) this.context.getSystemService("vibrator");
        this.hapticEnabled = Settings.System.getInt(this.context.getContentResolver(), "haptic_feedback_enabled", 0) == 1;
        Uri uri = Settings.System.getUriFor("haptic_feedback_enabled");
        this.context.getContentResolver().registerContentObserver(uri, false, this.settingsObserver);
    }
}
