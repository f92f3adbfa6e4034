/*
 * A one-button error dialog fragment that names a scene. When OK is tapped, it tells an optional
 * listener to return and then dismisses itself. show stores the scene name in a static field and
 * the listener on a new instance, then shows the fragment under TAG through the given fragment
 * manager. initializeBuilder reads that name later to build the message.
 */
package com.galdetix.lightingandcomfort.dialog;

import android.app.Dialog;
import android.app.FragmentManager;
import android.view.View;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.android.ui.dialog.C4ThemedDialogFragment;
import com.galdetix.lightingandcomfort.R;

public class SceneSelectErrorDialog extends C4ThemedDialogFragment
{
  public interface SceneErrorConfirmationListener
  {
    void onReturn();
  }

  public static final String TAG = "SceneSelectErrorDialog";
  /**
   * Static and overwritten by each show call, so initializeBuilder formats whichever name was
   * passed last.
   */
  private static String mCurrSceneName = "";

  private SceneErrorConfirmationListener mConfirmationListener;

  public static void show(FragmentManager fragmentManager, SceneErrorConfirmationListener listener, String sceneName)
  {
    mCurrSceneName = sceneName;

    SceneSelectErrorDialog dialog = new SceneSelectErrorDialog();

    dialog.mConfirmationListener = listener;
    dialog.show(fragmentManager, TAG);
  }

  @Override
  protected void initializeBuilder()
  {
    // The newlines are joined to the resource text before formatting, so they become part of the
    // pattern that the scene name fills.
    String promptMessage = String.format("\n" + getResources().getString(R.string.lac_edit_scene_selection_error_prompt) + "\n", mCurrSceneName);

    C4Dialog.C4SimpleDialogBuilder simpleDialogBuilder = new C4Dialog.C4SimpleDialogBuilder(getActivity());

    simpleDialogBuilder.setMessage(promptMessage)
                       .setCancellable(false)
                       .setPositiveTitle(R.string.com_ok)
                       .setPositiveListener(new C4Dialog.C4DialogListener()
                                 {
                                   @Override
                                   public void onClick(final Dialog dialog, final View button)
                                   {
                                     if (mConfirmationListener != null)
                                       mConfirmationListener.onReturn();
                                     // The fragment's own dismiss closes it, after the listener
                                     // has run.
                                     dismiss();
                                   }
                                 });
    builder = simpleDialogBuilder;
  }
}
