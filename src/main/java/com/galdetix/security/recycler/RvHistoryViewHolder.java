/*
 * Renders one history row with the item type as title, its description, its time of day and a
 * severity icon. Warning items get a warning text style. A row whose item is loading shows only
 * the loading text and hides the detail, time and icon while keeping their space.
 */
package com.galdetix.security.recycler;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdetix.android.ui.recycler.holder.FocusableViewHolder;
import com.galdetix.director.device.HistoryAgent;
import com.galdetix.security.R;

import java.text.DateFormat;

public class RvHistoryViewHolder extends FocusableViewHolder
{

	private TextView mDescription;
	private TextView mDetail;
	private TextView mTimestamp;
	private ImageView mIcon;
	private Context mContext;
	/**
	 * Formats only the time. The day comes from the section header built by RvHistoryDataAdapter.
	 */
	private DateFormat mStf = DateFormat.getTimeInstance();
	private String mLoading;

	public RvHistoryViewHolder(Context context, View itemView)
	{
		super(itemView);
		this.mContext = context;
		this.mDescription = (TextView) itemView.findViewById(R.id.description);
		this.mDetail = (TextView) itemView.findViewById(R.id.detail);
		this.mTimestamp = (TextView) itemView.findViewById(R.id.timestamp);
		this.mIcon = (ImageView) itemView.findViewById(R.id.icon);
		mLoading = this.mContext.getString(R.string.sec_history_loading);
	}

	public void bind(RvHistoryFocusObject obj)
	{

		// A null object or item returns early, so a recycled view keeps its previous content.
		if(obj == null)
			return;

		HistoryAgent.HistoryItem info = obj.getHistoryInfo();
		if(info == null)
			return;
		
		if(!info.isLoading)
		{
			this.mDescription.setText(info.Type);
			// The severity match ignores case. A null or any other severity gets the normal title
			// style.
			this.mDescription.setTextAppearance(this.mContext,
					"warning".equalsIgnoreCase(info.Severity) ? R.style.HistoryWarning : R.style.C4_TextAppearance_Title);
			this.mDetail.setText(info.Description);
			this.mDetail.setVisibility(View.VISIBLE);
			this.mTimestamp.setText(mStf.format(info.Timestamp));
			this.mTimestamp.setVisibility(View.VISIBLE);
			this.mIcon.setVisibility(View.VISIBLE);
		}
		else
		{
			this.mDescription.setText(mLoading + " ...");
			// INVISIBLE keeps the hidden views' space, so the loading row keeps its height.
			this.mDetail.setVisibility(View.INVISIBLE);
			this.mTimestamp.setVisibility(View.INVISIBLE);
			this.mIcon.setVisibility(View.INVISIBLE);
		}
		
		
		// The icon image is set even for loading rows, where it stays hidden. Warning, critical
		// and info, in any case, map to their drawables. Any other severity, or null, clears the
		// image.
		String severity = info.Severity;
		if(severity != null)
		{
			if(info.Severity.equalsIgnoreCase("warning"))
			{
				this.mIcon.setImageResource(R.drawable.ico_sec_warning);

			}
			else if(info.Severity.equalsIgnoreCase("critical"))
			{
				this.mIcon.setImageResource(R.drawable.ico_sec_alert);
			}
			else if(info.Severity.equalsIgnoreCase("info"))
			{
				this.mIcon.setImageResource(R.drawable.ico_sec_normal);
			}
			else
			{
				this.mIcon.setImageDrawable(null);
			}
		}
		else
		{
			this.mIcon.setImageDrawable(null);
		}
	}

}
