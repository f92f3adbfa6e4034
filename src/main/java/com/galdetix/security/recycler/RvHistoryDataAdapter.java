/*
 * Receives history items as a HistoryConsumer and appends them to the fragment's recycler widget,
 * each under a day header of today, yesterday or a formatted date. addHistory posts a DataUpdater
 * to the UI thread. The updater first clears the loading flag on the current last row, then adds
 * the new items inside a batch update and resets focus. The adapter also keeps a completion flag
 * and forwards history requests to a producer, returning 0 when none is set.
 */
package com.galdetix.security.recycler;

import android.app.Activity;

import com.galdetix.director.device.HistoryAgent;
import com.galdetix.security.R;
import com.galdetix.security.fragment.SecurityHistoryRvFragment;
import com.galdetix.util.Ln;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class RvHistoryDataAdapter implements HistoryAgent.HistoryConsumer
{
	private final static String TAG = RvHistoryDataAdapter.class.getSimpleName();

	class DataUpdater implements Runnable
	{
		final List<HistoryAgent.HistoryItem> data;

		DataUpdater(List<HistoryAgent.HistoryItem> newData)
		{
			this.data = newData;
		}
		
		/**
		 * Turns the current last row back into a normal row, because RvHistoryViewHolder shows
		 * loading text while isLoading is true. An empty widget is left alone.
		 */
		void clearIsLoading()
		{
			int count = fragment.mRvWidget.getDataSizeCount();
			if(count > 0)
			{
				((RvHistoryFocusObject) fragment.mRvWidget.getItemAt(count - 1)).getHistoryInfo().isLoading = false;
			}
		}

		@Override
		public void run()
		{
			try
			{
				fragment.mRvWidget.startBatchUpdate();
				clearIsLoading();
				// Entries are added in the order received, each under the header computed from its
				// own timestamp.
				for(HistoryAgent.HistoryItem entry : this.data)
				{
					String header = getHeaderText(entry.Timestamp);
					fragment.mRvWidget.add(header, new RvHistoryFocusObject(entry));
				}
				fragment.mRvWidget.endBatchUpdate();
				fragment.setDefaultFocus();
			}
			catch(Exception ex)
			{
				// Any exception during the update is logged and not rethrown.
				Ln.e(TAG, ex);
			}
		}
	}

	private final Activity activity;
	private final SecurityHistoryRvFragment fragment;
	private final DateFormat dateFormat;
	private final String todayHeader;
	private final String yesterdayHeader;
	private Calendar todayCalendar;
	private Calendar yesterdayCalendar;

	public RvHistoryDataAdapter(SecurityHistoryRvFragment fragment)
	{
		this.activity = fragment.getActivity();
		this.fragment = fragment;

		this.dateFormat = DateFormat.getDateInstance();
		this.todayHeader = this.activity.getString(R.string.sec_history_today);
		this.yesterdayHeader = this.activity.getString(R.string.sec_history_yesterday);
	}

	private String getHeaderText(Date date)
	{
		Calendar day = Calendar.getInstance();
		day.setTime(date);
		
		// Both day boundaries are computed on the first call and then kept. Later calls on a
		// following day still compare against the first day's boundaries, and clearHistory does
		// not reset them.
		if(this.todayCalendar == null)
		{
			this.todayCalendar = Calendar.getInstance();
			setCalendarAtStartOfDay(this.todayCalendar);
		}
		
		if(this.yesterdayCalendar == null)
		{
			this.yesterdayCalendar = Calendar.getInstance();
			this.yesterdayCalendar.add(Calendar.DATE, -1);
			setCalendarAtStartOfDay(this.yesterdayCalendar);
		}

		// The after test is strict. A timestamp exactly at today's midnight is not after it, so it
		// falls through and gets the yesterday header.
		if(day.after(this.todayCalendar))
			return this.todayHeader;

		if(day.after(this.yesterdayCalendar))
			return this.yesterdayHeader;

		// Items older than yesterday use the default locale's medium date format.
		return this.dateFormat.format(day.getTime());
	}

	private void setCalendarAtStartOfDay(Calendar currentDate)
	{
		currentDate.set(Calendar.HOUR_OF_DAY, 0);
		currentDate.set(Calendar.MINUTE, 0);
		currentDate.set(Calendar.SECOND, 0);
		currentDate.set(Calendar.MILLISECOND, 0);
		
	}

	/**
	 * Null lists are ignored. The work runs on the UI thread because DataUpdater changes the
	 * widget directly.
	 */
	public void addHistory(final List<HistoryAgent.HistoryItem> data)
	{
		if(data == null)
		{
			return;
		}
		activity.runOnUiThread(new DataUpdater(data));
	}

	public void clearHistory()
	{
		isHistoryComplete = false;
		this.fragment.mRvWidget.clear();
	}
	
	public boolean isHistoryComplete()
	{
		return isHistoryComplete;
	}
	
	public int requestHistory()
	{
		// Returns 0 when no producer is set. Otherwise it passes on the producer's value.
		return historyProducer == null ? 0 : historyProducer.requestHistory();
	}

	public void setHistoryComplete(final boolean isComplete)
	{
		this.isHistoryComplete = isComplete;
	}
	
	public void setHistoryProducer(HistoryAgent.HistoryProducer p)
	{
		this.historyProducer = p;
	}

	private boolean isHistoryComplete;

	private HistoryAgent.HistoryProducer historyProducer;
	
}
