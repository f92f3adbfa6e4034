/*
 * Receives the request code when a SimpleDialogFragment dialog is cancelled.
 */
package com.galdetix.android.ui.dialog;

public interface SimpleDialogCancelListener {
    public void onCancelled(int actionCode);
}
