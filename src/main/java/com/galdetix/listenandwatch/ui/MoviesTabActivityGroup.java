/*
 * Hosts the play-options dialog for the activities in this tab group. It creates and prepares that
 * dialog with the title set through setPlayOptionsTitle, and uses the top activity as click
 * listener when that activity implements DialogInterface.OnClickListener. Other dialog ids go to
 * the superclass. A dialog that is showing is dismissed and removed before state is saved or
 * restored.
 */
package com.galdetix.listenandwatch.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TextView;

import com.galdetix.commonui.activity.TabActivityGroup;
import com.galdetix.listenandwatch.R;

public class MoviesTabActivityGroup extends TabActivityGroup {
	private static final String TAG = "MoviesTabActivityGroup";
	
	private Dialog _playOptionsDialog;
	protected String _playOptionsTitle = "";

	@Override
	protected Dialog onCreateDialog(int id) {
		if(id != MyMoviesActivity.PLAY_OPTIONS_DIALOG) {
			return super.onCreateDialog(id);
		}
		
		Activity activity = getTopActivity();
		
		// The listener is null when the top activity does not implement
		// DialogInterface.OnClickListener.
		_playOptionsDialog = MyMoviesActivity.createPlayOptionsDialog(
				this,
				(activity instanceof DialogInterface.OnClickListener ? (DialogInterface.OnClickListener) activity : null),
				_playOptionsTitle);
		
		return _playOptionsDialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (id == MyMoviesActivity.PLAY_OPTIONS_DIALOG) {
			// The title is set again on every prepare, because a created dialog is reused on later
			// showings.
			TextView title = (TextView)dialog.findViewById(R.id.title);
			if (title != null) {
				title.setText(_playOptionsTitle);
			}
			Activity activity = getTopActivity();
			MyMoviesActivity.preparePlayOptionsDialog(this, (activity instanceof DialogInterface.OnClickListener ? (DialogInterface.OnClickListener) activity : null), dialog, _playOptionsTitle);
		}
		super.onPrepareDialog(id, dialog);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		// A dialog still showing is dismissed, and the managed dialog with id 77 is removed, so a
		// later show creates it again through onCreateDialog.
		if (_playOptionsDialog != null && _playOptionsDialog.isShowing()) {
			_playOptionsDialog.dismiss();
			removeDialog(77);
		}
		
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (_playOptionsDialog != null && _playOptionsDialog.isShowing()) {
			_playOptionsDialog.dismiss();
			removeDialog(77);
		}

		super.onSaveInstanceState(outState);
	}
	
	/**
	 * The title takes effect the next time the dialog is created or prepared.
	 */
	public void setPlayOptionsTitle(String title) {
		_playOptionsTitle = title;
	}
}
