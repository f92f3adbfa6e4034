/*
 * Callbacks a host activity implements to learn that a dialog fragment was confirmed or cancelled.
 */
package com.galdetix.hospitality.dialog;

import android.app.DialogFragment;

public interface DialogClickListener
{
    public void onPositiveClick(DialogFragment fragment);
    public void onNegativeClick(DialogFragment fragment);
}
