package com.galdetix.android.ui.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

/**
 * Class for managing a themed dialog fragment.
 *
 * After creating a subclass, make sure to override the method initializeBuilder and create a C4SimpleDialogBuilder
 * and assign it to the field 'builder'.
 */
public abstract class C4ThemedDialogFragment extends DialogFragment {
	protected static final String TAG = C4ThemedDialogFragment.class.getSimpleName();
	/**
	 * For setting a callback back to the calling fragment/activity.
	 */
	public interface C4DialogCallback {
		/**
		 * Action to take when the positive button is clicked
		 */
		public void onPositiveClick( Dialog callingDialog, View clickedView, int requestCode );

		/**
		 * Action to take when the negative button is clicked
		 */
		public void onNegativeClick( Dialog callingDialog, View clickedView, int requestCode );

		/**
		 * Action to take when the neutral button is clicked
		 */
		public void onNeutralClick( Dialog callingDialog, View clickedView, int requestCode );

	}

	/**
	 * A chance to invalidate any fragment specific elements of the shown dialog.
	 */
	public void invalidate() {
		// Nothing happens before the dialog exists or after onDestroyView has released the
		// builder.
		if( this.getDialog() != null ) {
			if( this.builder != null ) {
				builder.invalidate();
			}
		}
	}

	/**
	 * Request code passed to the callbacks.
	 */
	protected int requestCode = -1;
	/**
	 * Reference to the builder for creation of the C4Dialog
	 */
	protected C4Dialog.C4SimpleDialogBuilder builder = null;
	/**
	 * Callbacks back to the calling fragment/activity
	 */
	private C4DialogCallback dialogCallback = null;

	public C4ThemedDialogFragment() {
		Log.d( "SLC", "C4ThemedDialogFragment created" );
	}

	/**
	 * The builder is created lazily by the subclass. A subclass that leaves it null fails here
	 * with InstantiationException rather than later with a NullPointerException.
	 */
	private void build() {
		if( builder == null ) {
			initializeBuilder();
		}
		if( builder == null ) {
			throw new Fragment.InstantiationException( this.getClass().getSimpleName()
					  + ": C4DialogBuilder cannot be null for this class \n Make sure to create one in initializeBuilder.\n", new Exception() );
		}
	}

	protected abstract void initializeBuilder();

	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState ) {
		build();
		// The result is cast to C4Dialog, so the builder's create() must return one.
		Dialog dialog = builder.create();
		((C4Dialog)dialog).possibleParent = this;
		// The builder's setting overrides any setCancelable call made on the fragment before the
		// dialog was created.
		this.setCancelable( builder.isCancellable );
		return dialog;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		// For a retained instance, the dismiss message is cleared before the view is torn down.
		if( this.getDialog() != null && getRetainInstance() )
			this.getDialog().setDismissMessage( null );

		this.dialogCallback = null;
		// The builder is dropped here, so the next onCreateDialog gets a fresh one from
		// initializeBuilder.
		builder.cleanup();
		builder = null;
		super.onDestroyView();
	}

	@Override
	public void onPause( ) {
		super.onPause();
		// Every pause dismisses the dialog, so it never outlives the fragment leaving the
		// foreground.
		dismiss();
	}

	/**
	 * Set the callback for a C4Dialog
	 * @param activity :	The callback to notify on button clicks.
	 */
	public void setDialogCallback( C4DialogCallback activity ) {
		this.dialogCallback = activity;
	}

	/**
	 * Call this from the onClick of each button, having passed in the DIALOG_BUTTON value for the button being pressed.
	 * @return	True if a callback was invoked, otherwise false.
	 */
	protected boolean tryCallback( C4Dialog.DIALOG_BUTTON which, Dialog dialog, View v ) {
		// Returning false tells the button handler that no one was notified, so it can act on its
		// own.
		if( dialogCallback == null ) {
			return false;
		}

		switch( which ) {
			case POSITIVE:
				dialogCallback.onPositiveClick( dialog, v, requestCode );
				break;

			case NEUTRAL:
				dialogCallback.onNeutralClick( dialog, v, requestCode );
				break;

			case NEGATIVE:
				dialogCallback.onNegativeClick( dialog, v, requestCode );
				break;
			default:
				return false;
		}
		return true;
	}
}
