/*
 * Receives the request code of the SimpleDialogFragment button that was clicked.
 */
package com.galdetix.android.ui.dialog;

public interface SimpleDialogListener {
    public void onPositiveButtonClicked(int actionCode);
    public void onNegativeButtonClicked(int actionCode);
    public void onNeutralButtonClicked(int actionCode);
}
