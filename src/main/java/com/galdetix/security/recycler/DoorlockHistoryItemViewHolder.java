/*
 * Fills one door lock history row with the entry's message, date, time and source. When the holder
 * is on a tablet or in on-screen mode, a row flagged as first shows all four texts bold and
 * underlined. Every other row shows plain text, and an empty source is replaced by a localized
 * unknown-source string. Tablet and on-screen mode are checked once, when the holder is created,
 * and not again on each bind.
 */
package com.galdetix.security.recycler;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import com.galdetix.android.ui.recycler.holder.FocusableViewHolder;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.device.DoorLock;
import com.galdetix.security.R;

/**
 * The view holder for a single door lock history entry
 */
public class DoorlockHistoryItemViewHolder extends FocusableViewHolder {
    private TextView mMessage;
    private TextView mDate;
    private TextView mTime;
    private TextView mSource;
    private boolean mDisplayFirstRow;
    private String mUnknownStr;

    public DoorlockHistoryItemViewHolder(Activity activity, View itemView) {
        super(itemView);
        // Computed once per holder; the styling in bind also needs the object's own first-row
        // flag.
        mDisplayFirstRow = UiUtils.isTablet(activity) || UiUtils.isOnScreen();
        mUnknownStr = activity.getString(R.string.sec_doorlock_history_unknown_source);
        mMessage = (TextView) itemView.findViewById(R.id.message);
        mDate = (TextView) itemView.findViewById(R.id.date);
        mTime = (TextView) itemView.findViewById(R.id.time);
        mSource = (TextView) itemView.findViewById(R.id.source);

    }

    public void bind(DoorlockHistoryFocusObject obj) {
        DoorLock.HistoryInfo info = obj.getHistoryInfo();
        // With no history info nothing is set, so a reused view keeps the texts of the entry it
        // showed before.
        if (info == null) {
            return;
        }

        // Example: on a phone outside on-screen mode, a first-row entry still gets plain text,
        // because both conditions must hold.
        if (mDisplayFirstRow && obj.isFirstRow()) {
            SpannableString spanString;
            spanString = new SpannableString(info.message);
            // Each span covers the whole string, from 0 to its length.
            spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
            spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, spanString.length(), 0);
            mMessage.setText(spanString);
        }
        else {
            mMessage.setText(info.message);
        }

        if (mDisplayFirstRow && obj.isFirstRow()) {
            SpannableString spanString;
            spanString = new SpannableString(info.date);
            spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
            spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, spanString.length(), 0);
            mDate.setText(spanString);
        }
        else {
            mDate.setText(info.date);
        }

        if (mDisplayFirstRow && obj.isFirstRow()) {
            SpannableString spanString;
            spanString = new SpannableString(info.time);
            spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
            spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, spanString.length(), 0);
            mTime.setText(spanString);
        }
        else {
            mTime.setText(info.time);
        }

        if (mDisplayFirstRow && obj.isFirstRow()) {
            SpannableString spanString;
            spanString = new SpannableString(info.source);
            spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
            spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, spanString.length(), 0);
            mSource.setText(spanString);
        }
        else if (TextUtils.isEmpty(info.source)) {
			mSource.setText(mUnknownStr);
		}
        else {
            mSource.setText(info.source);
        }
    }
}
