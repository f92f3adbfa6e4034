/*
 * Hosts the music tabs and builds the play-options dialog on behalf of whichever child activity is
 * on top. That activity becomes the dialog's click listener if it implements the interface, and
 * the title comes from setPlayOptionsTitle beforehand. Before instance state is saved or restored,
 * a showing dialog is dismissed and removed, so it is rebuilt fresh the next time it is requested.
 */
package com.galdetix.listenandwatch.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.galdetix.commonui.activity.TabActivityGroup;

public class MusicTabActivityGroup extends TabActivityGroup
{
    @SuppressWarnings("unused")
    private static final String TAG = "MusicTabActivityGroup";    

    /**
     * Read only when the dialog is created; since removeDialog discards the cached dialog, a later
     * request picks up the current title.
     */
    protected String _playOptionsTitle = "";
    
    private Dialog _playOptionsDialog;

    @Override
    protected Dialog onCreateDialog(int id)
    {
        if (id == MyMusicActivity.PLAY_OPTIONS_DIALOG)
        {
            DialogInterface.OnClickListener listener = null;
            Activity topActivity = getTopActivity();
            // When the top activity is not a click listener, the dialog is built with a null
            // listener.
            if (topActivity instanceof DialogInterface.OnClickListener)
            {
                listener = (DialogInterface.OnClickListener)topActivity;
            }
            _playOptionsDialog = MyMusicActivity.createPlayOptionsDialog(this, listener, _playOptionsTitle);
            _playOptionsDialog.show();
            return _playOptionsDialog;
        }
        else
        {
            return super.onCreateDialog(id);
        }
    }
    
    public void setPlayOptionsTitle(String title)
    {
        _playOptionsTitle = title;
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        if (_playOptionsDialog != null && _playOptionsDialog.isShowing())
        {
            _playOptionsDialog.dismiss();
            removeDialog(MyMusicActivity.PLAY_OPTIONS_DIALOG);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        if (_playOptionsDialog != null && _playOptionsDialog.isShowing())
        {
            _playOptionsDialog.dismiss();
            removeDialog(MyMusicActivity.PLAY_OPTIONS_DIALOG);
        }
        super.onSaveInstanceState(outState);
    }
}
