/*
 * Shows one door lock user row with the name, a zero-padded user ID, the active state, a schedule
 * summary and an optional edit icon. The constructor resolves the localized strings and view
 * references once. Each call to bind then fills the views for one user and gets the schedule text
 * from getSchedule. The edit icon is shown, and set to open LockUserActivity, only when
 * UiUtils.isOnScreen() is false and the lock reports that editing users is enabled. The hosting
 * activity must be a LockActivity, because the constructor casts to it and bind calls its
 * getDoorLock.
 */
package com.galdetix.security.recycler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdetix.android.ui.recycler.holder.FocusableViewHolder;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.device.DoorLock;
import com.galdetix.security.R;
import com.galdetix.security.activity.LockActivity;
import com.galdetix.security.activity.LockUserActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DoorlockUserItemViewHolder extends FocusableViewHolder
{
	private LockActivity mActivity;
	public TextView mName;
	public TextView mUserIdText;
	public TextView mActive;
	public TextView mSchedule;
	public View mImageContainer;
	public ImageView mImageView;
	private String mAlwaysStr;
	private String mActiveStr;
	private String mInactiveStr;
	private String[] mDaysOfWeek;
	private String mAllDayStr;
	private String mDailyStr;
	private Calendar mCalendar = Calendar.getInstance();

	public DoorlockUserItemViewHolder(Activity mActivity, View itemView)
	{
		super(itemView);

		// The cast throws ClassCastException for any other Activity type.
		this.mActivity = (LockActivity) mActivity;

		Resources mResources = mActivity.getResources();
		mActiveStr = mResources.getString(R.string.sec_doorlock_Active);
		mInactiveStr = mResources.getString(R.string.sec_doorlock_Inactive);
		mAlwaysStr = mResources.getString(R.string.sec_doorlock_Always);
		mDaysOfWeek = mResources.getStringArray(R.array.sec_doorlock_days_title);
		mAllDayStr = mResources.getString(R.string.sec_doorlock_all_day);
		// The first schedule-type entry labels a daily schedule that covers every day. An empty or
		// null array leaves that label as an empty string.
		String[] schedule_type = mResources.getStringArray(R.array.sec_doorlock_schedule_type);
		if (schedule_type != null && schedule_type.length > 0)
			mDailyStr = schedule_type[0];
		else
			mDailyStr = "";

		mName = (TextView) itemView.findViewById(R.id.name);
		mUserIdText = (TextView) itemView.findViewById(R.id.userId);
		mActive = (TextView) itemView.findViewById(R.id.active);
		mSchedule = (TextView) itemView.findViewById(R.id.schedule);
		mImageContainer = itemView.findViewById(R.id.editImageContainer);
		mImageView = (ImageView) itemView.findViewById(R.id.editImageView);

		InputMethodManager imm = (InputMethodManager) this.mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard for the window that holds this row's name view.
		imm.hideSoftInputFromWindow(mName.getWindowToken(), 0);
		
		// Sets the ID text's content type to numeric without replacing its other input state.
		mUserIdText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
	}

	/**
	 * Returns the always label for unrestricted users. Otherwise it builds a day or date part and
	 * appends a time part. For a daily user with only days[0] and days[2] set, the day part is
	 * mDaysOfWeek[0] and mDaysOfWeek[2] joined by a space. With a start of 00:00 and an end of
	 * 23:59 it then appends ", " and the all-day label.
	 */
	private String getSchedule(final DoorLock.UserInfo user)
	{
		String schedule = "";
		if (!user.isRestrictedSchedule)
			schedule = mAlwaysStr;
		else
		{
			if (user.scheduleType == DoorLock.ScheduleType.DAILY)
			{
				boolean everyday = true;
				// The loop stops at seven entries or at the end of the array, whichever comes
				// first. A shorter array whose entries are all true still counts as every day.
				for (int i=0; i<7; ++i)
				{
					if (i >= user.days.length)
						break;
					if (!user.days[i])
					{
						everyday = false;
						break;
					}
				}
				if (!everyday)
				{
					for (int i=0; i<7; ++i)
					{
						if (i >= user.days.length)
							break;
						if (user.days[i])
							schedule += (mDaysOfWeek[i] + " ");
					}
					// Drops the space left after the last day name. When no day is set, the day
					// part stays empty.
					schedule = schedule.trim();
				}
				else
					schedule = mDailyStr;
			}
			else if (user.scheduleType == DoorLock.ScheduleType.DATE_RANGE)
			{
				// Prints the month and day without leading zeros and a two-digit year. A null
				// start or end leaves that side blank around " - ".
				SimpleDateFormat sdf = new SimpleDateFormat("L/d/yy");
				if (user.startDate != null)
					schedule += sdf.format(user.startDate);
				schedule += " - ";
				if (user.endDate != null)
					schedule += sdf.format(user.endDate);
			}
			// Times.

			int start_hour = -1;
			int start_minute = -1;
			if (user.startTime != null)
			{
				mCalendar.setTime(user.startTime);
				start_hour = mCalendar.get(Calendar.HOUR_OF_DAY);
				start_minute = mCalendar.get(Calendar.MINUTE);
			}
			int end_hour = -1;
			int end_minute = -1;
			if (user.endTime != null)
			{
				mCalendar.setTime(user.endTime);
				end_hour = mCalendar.get(Calendar.HOUR_OF_DAY);
				end_minute = mCalendar.get(Calendar.MINUTE);
			}
			// Only hour and minute are compared, read in the calendar's default time zone. For
			// schedule types other than daily or date range, the day part is empty, so the text
			// starts with ", ".
			if (start_hour == 0 && start_minute == 0 && end_hour == 23 && end_minute == 59)  // All day.
				schedule += (", " + mAllDayStr);
			else
			{
				// Uses a 12-hour clock with a marker, for example 09:30 gives "9:30" plus the
				// locale's AM text. With no start time there is no leading comma and the text
				// begins with " - ".
				SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
				if (user.startTime != null)
					schedule += (", " + sdf.format(user.startTime));
				schedule += " - ";
				if (user.endTime != null)
					schedule += sdf.format(user.endTime);
			}
		}
		return schedule;
	}

	/**
	 * Fills every view from the focus object's user and sets the edit icon and its container to
	 * VISIBLE or GONE in the same call.
	 */
	public void bind(final DoorlockUserFocusObject focusObject)
	{
		final DoorLock.UserInfo mUser = focusObject.getUserInfo();
		boolean hasImageView = false;
		if (!UiUtils.isOnScreen())
		{
			DoorLock mDoorLock = mActivity.getDoorLock();

			if (mDoorLock != null && mDoorLock.isEditUserEnabled())
			{
				hasImageView = true;
				// The listener captures this bind's user, so rebinding the recycled holder
				// replaces it with the new user's listener.
				mImageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						Intent intent = new Intent(mActivity, LockUserActivity.class);
						// The device ID is read from the activity when the click happens, not when
						// the row is bound.
						intent.putExtra("com.galdetix.ui.DeviceId", mActivity.getDoorLock().getId());
						intent.putExtra("com.galdetix.security.UserId", mUser.userName);
						intent.putExtra("com.galdetix.security.Passcode", mUser.passcode);
						mActivity.startActivity(intent);
					}
				});
			}
			else
				mImageView.setClickable(false);
		}
		else
		{
			mImageView.setClickable(false);
		}

		mName.setText(mUser.userName);
		// Pads IDs below 10 to two digits, so ID 7 shows as "  (07)".
		mUserIdText.setText("  (" + String.format("%02d", mUser.userID) + ")");

		if (mUser.isActive)
			mActive.setText(mActiveStr);
		else
			mActive.setText(mInactiveStr);

		// Schedule.
		mSchedule.setText(getSchedule(mUser));

		// GONE removes the icon's space, so rows without editing collapse that area.
		mImageContainer.setVisibility(hasImageView ? View.VISIBLE : View.GONE);
		mImageView.setVisibility(hasImageView ? View.VISIBLE : View.GONE);

		// Lets code that only has the row view get back to its focus object.
		itemView.setTag(focusObject);
	}
}
