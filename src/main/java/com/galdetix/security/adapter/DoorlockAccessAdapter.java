/*
 * Lists door locks as rows with a checkbox, a name and a hidden warning button, so a user's access
 * to each lock can be chosen. getView reuses or inflates a row, fetches the per-lock ViewHolder
 * from getHolder and passes both to bindDoorlockAccessView. That method fills the row from the
 * lock and from the user's schedule settings. setData replaces the whole list with a single change
 * notification.
 */
package com.galdetix.security.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.device.DoorLock;
import com.galdetix.security.R;

import java.util.List;

public class DoorlockAccessAdapter extends ArrayAdapter<DoorLock>
{
	private final Context mContext;
	/**
	 * Second entry of the schedule-type string array, or empty when the array has fewer than two
	 * entries; it is used in the warning dialog message.
	 */
	private final String mDateRangeStr;
	private final String mUnavailableStr;
	private final int mCurrentDeviceId;
	private LayoutInflater mInflater;
	/**
	 * Schedule settings of the user being edited; each bind reads them to decide whether a lock
	 * shows the warning button.
	 */
	private final DoorLock.UserInfo mUserInfo;
	/**
	 * One holder per lock ID, created on the first request and reused after that, so a lock keeps
	 * the same holder even when its row view changes.
	 */
	private final SparseArray<ViewHolder> mHolders = new SparseArray<ViewHolder>();
	private static final String TAG = "DoorlockAccessAdapter";

	public static class ViewHolder
	{
		public ImageButton accessWarningButton;
		public CheckBox isAccessCheckBox;
		public TextView doorlockNameText;
		public DoorLock doorLock;

		public void disconnectFromView()
		{
		}
	}

	public DoorlockAccessAdapter(Context context, int currentDeviceId, DoorLock.UserInfo userInfo)
	{
		super(context, -1);
		mContext = context;
		final String[] schedTypes = context.getResources().getStringArray(R.array.sec_doorlock_schedule_type);
		mDateRangeStr = (schedTypes != null && schedTypes.length > 1) ? schedTypes[1] : "";
		mUnavailableStr = context.getResources().getString(R.string.com_unavailable);
		mCurrentDeviceId = currentDeviceId;
		mUserInfo = userInfo;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getViewTypeCount()
	{
		// Every row uses the same layout, so any recycled view can be rebound to any position.
		return 1;
	}

	@Override
	public int getItemViewType(int position)
	{
		return 0;
	}

	protected void bindDoorlockAccessView(View view, final ViewHolder holder)
	{
		holder.doorlockNameText = (TextView) view.findViewById(R.id.doorlockAccessTextView);
		holder.accessWarningButton = (ImageButton) view.findViewById(R.id.doorlockAccessWarningImageButton);
		holder.isAccessCheckBox = (CheckBox) view.findViewById(R.id.doorlockAccessCheckBox);

		// Both controls are enabled only when UiUtils.isOnScreen() returns false. This must run
		// before the current-device branch below, which can disable the checkbox again.
		boolean offTouch = UiUtils.isOnScreen();
		holder.accessWarningButton.setEnabled(offTouch == false);
		holder.isAccessCheckBox.setEnabled(offTouch == false);

		holder.doorlockNameText.setText(holder.doorLock.getName());

		// Hidden on every bind because a recycled row may still show the warning from its previous
		// lock.
		holder.accessWarningButton.setVisibility(View.GONE);
		holder.accessWarningButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				new C4Dialog.C4SimpleDialogBuilder(mContext).setTitle(R.string.com_warning).setMessage(mDateRangeStr + " - " + mUnavailableStr).setCancellable(true).setPositiveTitle(R.string.com_ok).setIcon(R.drawable.act_ico_warning_on).create().show();
			}
		});


		// The current device's lock is always shown as granted and cannot be unchecked. For any
		// other lock, the warning appears only when the user has a restricted schedule of type
		// DATE_RANGE and the lock has no date-range schedule.
		if (holder.doorLock.getId() == mCurrentDeviceId)
		{
			holder.isAccessCheckBox.setChecked(true);
			holder.isAccessCheckBox.setEnabled(false);
		}
		else if ((mUserInfo.isRestrictedSchedule && !holder.doorLock.hasDateRangeSchedule()) && mUserInfo.scheduleType == DoorLock.ScheduleType.DATE_RANGE)
		{
			holder.accessWarningButton.setVisibility(View.VISIBLE);
		}

		view.setTag(holder);
	}

	protected View getDoorlockAccessView()
	{
		return mInflater.inflate(R.layout.doorlock_access_list_item, null);
	}

	/**
	 * Returns null for a null lock. The lock reference is refreshed on every call, so the holder
	 * points at the latest DoorLock object for that ID.
	 */
	public ViewHolder getHolder(DoorLock doorLock)
	{
		ViewHolder holder = null;
		if (doorLock != null)
		{
			holder = mHolders.get(doorLock.getId());
			if (holder == null)
			{
				holder = new ViewHolder();
				mHolders.put(doorLock.getId(), holder);
			}
			holder.doorLock = doorLock;
		}

		return holder;
	}

	protected LayoutInflater getInflater()
	{
		return mInflater;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		DoorLock doorLock = getItem(position);
		View newView;
		if (convertView == null)
		{
			newView = getDoorlockAccessView();
		}
		else
		{
			// A recycled row always carries a holder, because every path through getView tags the
			// view before returning it.
			ViewHolder holder = (ViewHolder) convertView.getTag();
			holder.disconnectFromView();
			// A row that showed another lock drops that lock's checked state.
			if (holder.doorLock.getId() != doorLock.getId())
			{
				((CheckBox) convertView.findViewById(R.id.doorlockAccessCheckBox)).setChecked(false);
			}
			newView = convertView;
		}

		ViewHolder holder = getHolder(doorLock);
		newView.setTag(holder);

		bindDoorlockAccessView(newView, holder);

		return newView;
	}

	public void setData(List<DoorLock> list)
	{
		clear();
		if (list != null)
		{
			// Items are added without per-item notifications, then one notify updates the list;
			// the clear() above still notifies on its own.
			setNotifyOnChange(false);
			for (DoorLock doorLock : list)
			{
				add(doorLock);
			}

			setNotifyOnChange(true);
			notifyDataSetChanged();
		}
	}

}
