/*
 * Shows a modal yes/no dialog with a prompt given by the caller and reports the choice to a
 * listener. show stores the prompt in a static field, makes a new instance holding the listener,
 * then builds and shows the dialog. No calls onNo and Yes calls onYes, each only if a listener is
 * set, and both then dismiss.
 */
package com.galdetix.lightingandcomfort.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.lightingandcomfort.R;

/**
 * A dialog to confirm whether the user truly wants to delete something
 */
public class DeleteConfirmationDialog
{
  public interface DeleteConfirmationListener
  {
    public void onYes();
    public void onNo();
  }

  public static final String TAG = "ConfirmationDialog";
  /**
   * Static, so create uses the prompt from the most recent show call.
   */
  private static String mConfirmationPrompt = "";

  private DeleteConfirmationListener mConfirmationListener;

  private Dialog create(Context context)
  {
    C4Dialog.C4SimpleDialogBuilder simpleDialogBuilder = new C4Dialog.C4SimpleDialogBuilder(context);

    simpleDialogBuilder
    .setMessage(mConfirmationPrompt)
    .setCancellable(false)
    .setNegativeTitle(R.string.com_no)
    .setPositiveTitle(R.string.com_yes)
    .setNegativeListener(new C4Dialog.C4DialogListener() {
      @Override
      public void onClick(Dialog dialog, View v)
      {
        if (mConfirmationListener != null)
          mConfirmationListener.onNo();
        
        dialog.dismiss();
      }
    })
    .setPositiveListener(new C4Dialog.C4DialogListener() {
      @Override
      public void onClick(Dialog dialog, View v)
      {
        if (mConfirmationListener != null)
          mConfirmationListener.onYes();
        
        dialog.dismiss();
      }
    });

    return simpleDialogBuilder.create();
  }

  public static void show(Context context, DeleteConfirmationListener listener, String confirmationPrompt)
  {
    mConfirmationPrompt = confirmationPrompt;

    DeleteConfirmationDialog dialog = new DeleteConfirmationDialog();

    dialog.mConfirmationListener = listener;
    dialog.create(context).show();
  }
}
