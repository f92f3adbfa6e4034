/*
 * Base row holder for pool auxiliary buttons: the constructor wires focus handling through
 * ViewHolderUtil, bind attaches a PoolControl.PoolAuxButton and fills the name and optional LED
 * views, and setLedOn later updates the LED from any thread. The fragment is held only through a
 * WeakReference, so the holder does not keep it reachable. Subclasses read mAuxButton and
 * mLedImageView after bind has run.
 */
package com.galdetix.lightingandcomfort.recycler;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdetix.director.device.PoolControl;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.fragment.PoolExtrasFragment;
import com.galdetix.lightingandcomfort.util.ViewHolderUtil;
import com.galdetix.util.ArgumentsUtil;

import java.lang.ref.WeakReference;

public abstract class PoolExtraViewHolderBase extends LACFocusableViewHolder {
	private TextView mNameTextView = null;
	protected ImageView mLedImageView = null;
	protected PoolControl.PoolAuxButton mAuxButton = null;
	
	/**
	 * Passed to createOnFocusChangeListener in the constructor, so only its value at construction
	 * time (false) reaches that helper.
	 */
	protected boolean moveInsideView = false;
	private WeakReference<PoolExtrasFragment> mFragmentReference = null;

	public PoolExtraViewHolderBase(View itemView, PoolExtrasFragment fragment) {
		super(itemView);
		mFragmentReference = new WeakReference<PoolExtrasFragment>(fragment);
		// Runs before any bind, so the focus listener is in place even while mAuxButton is still
		// null.
		ViewHolderUtil.createOnFocusChangeListener(itemView, moveInsideView, PoolExtraViewHolderBase.class,
				PoolControl.PoolAuxButton.class, fragment);
	}

	@Override
	public void bind(Object... args) {
		// Anything other than a single PoolAuxButton is ignored, and the previous binding stays as
		// it was.
		if (!ArgumentsUtil.verifyArgs(args, PoolControl.PoolAuxButton.class)) {
			return;
		}

		mAuxButton = (PoolControl.PoolAuxButton) args[0];

		mNameTextView = (TextView) itemView.findViewById(R.id.name);
		mNameTextView.setText(mAuxButton.getName());

		// Tagging both the row and the LED with this holder lets code that gets only the view find
		// the holder again.
		itemView.setTag(this);

		mLedImageView = (ImageView) itemView.findViewById(R.id.led);
		if(mLedImageView != null)
		{
			mLedImageView.setTag(this);
		}
	}	

	/**
	 * Posts to the UI thread of the fragment's activity, so it may be called from a background
	 * thread.
	 */
	public void setLedOn(final boolean on) {
		if(mLedImageView != null && mFragmentReference != null) {
			mFragmentReference.get().getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					mLedImageView.setSelected(on);
				}
			});
		}
	}
}
