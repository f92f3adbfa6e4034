/*
 * Shows a modal dialog about scene editing in one of two forms, chosen by whether a scene name is
 * given. With a name, it reports the scene as saved and offers one button. Without one, it asks
 * yes or no about cancelling editing. The static show method stores the name in a static field,
 * makes a fresh instance holding the listener, then creates and shows the dialog. Each button
 * calls the matching listener method if a listener is set, then dismisses.
 */
package com.galdetix.lightingandcomfort.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.lightingandcomfort.R;

/**
 * A dialog that reports a saved scene, or asks whether to cancel scene editing
 */
public class ConfirmationDialog
{
  public interface ConfirmationListener
  {
    void onYes();
    void onNo();
  }

  public static final String TAG = "ConfirmationDialog";
  /**
   * Shared by all instances and overwritten by each show call; create reads it, so it must be set
   * before create runs.
   */
  private static String mCurrSceneName = null; // The name of the saved scene

  private ConfirmationListener mConfirmationListener;

  private Dialog create(Context context)
  {
    String confirmationPrompt = "";
    // The scene name fills the resource's format specifier, with a newline added before and after.
    // Example: a resource reading "%s saved" and the name Kitchen give "\nKitchen saved\n".
    if (mCurrSceneName != null)
      confirmationPrompt = "\n" + String.format(context.getResources().getString(R.string.lac_edit_scene_saved) + "\n", mCurrSceneName);
    else
      confirmationPrompt = context.getResources().getString(R.string.lac_edit_scene_confirmation_cancel_prompt);


    C4Dialog.C4SimpleDialogBuilder simpleDialogBuilder = new C4Dialog.C4SimpleDialogBuilder(context);

    // The saved form sets only a positive button, which calls onYes, so onNo is never reached in
    // this form.
    if (mCurrSceneName != null)
    {
      simpleDialogBuilder
      .setMessage(confirmationPrompt)
      .setCancellable(false)
      .setPositiveTitle(R.string.lac_edit_scene_return_scene_editing)
      .setPositiveListener(new C4Dialog.C4DialogListener() {
        @Override
        public void onClick(Dialog dialog, View v)
        {
          if (mConfirmationListener != null)
            mConfirmationListener.onYes();

          dialog.dismiss();
        }
      });
    }
    else
    {
      // In the cancel-prompt form, No leads to onNo and Yes leads to onYes.
      simpleDialogBuilder
      .setMessage(confirmationPrompt)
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
    }

    return simpleDialogBuilder.create();
  }

  public static void show(Context context, ConfirmationListener listener, String sceneName)
  {
    // A null name selects the cancel prompt; any other value selects the saved message.
    mCurrSceneName = sceneName;

    ConfirmationDialog dialog = new ConfirmationDialog();

    dialog.mConfirmationListener = listener;
    dialog.create(context).show();
  }
}
