/*
 * Creates door lock user rows from the doorlock_user_list_item layout and hands binding to
 * DoorlockUserItemViewHolder. The stored context must be an Activity, and the holder further needs
 * it to be a LockActivity.
 */
package com.galdetix.security.recycler;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.galdetix.android.ui.recycler.binding.DefaultBinding;
import com.galdetix.android.ui.recycler.holder.FocusableViewHolder;
import com.galdetix.security.R;

public class DoorlockUserViewBinding extends DefaultBinding<DoorlockUserFocusObject, FocusableViewHolder>
{

	private Context mContext;

	public DoorlockUserViewBinding(Context mContext)
	{
		super(mContext);
		this.mContext = mContext;
	}

	@Override
	public FocusableViewHolder bindContentViewHolder(FocusableViewHolder viewHolder, DoorlockUserFocusObject obj)
	{
		// Holders of any other type are returned without being bound.
		if (viewHolder instanceof DoorlockUserItemViewHolder) {
			DoorlockUserItemViewHolder holder = (DoorlockUserItemViewHolder) viewHolder;
			holder.bind(obj);
		}
		return viewHolder;
	}

	@Override
	public DoorlockUserItemViewHolder createContentViewHolder(ViewGroup parent, int viewType)
	{
		View view = inflate(R.layout.doorlock_user_list_item, parent);
		DoorlockUserItemViewHolder holder = new DoorlockUserItemViewHolder((Activity) mContext, view);
		// Tags the view with its holder so the holder can be found from the view.
		view.setTag(holder);
		return holder;
	}

}
