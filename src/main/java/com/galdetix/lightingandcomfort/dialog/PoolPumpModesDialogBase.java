/*
 * Base for a dialog fragment that lists pump modes and applies the one tapped. Subclasses supply
 * the mode list, the index of the current mode, and what to do with a tapped item.
 * initializeBuilder asks for these, marks the current mode as checked and sends each click to
 * setMode.
 */
package com.galdetix.lightingandcomfort.dialog;

import android.view.View;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.android.ui.dialog.C4ThemedDialogFragment;
import com.galdetix.android.ui.recycler.RvAdapter;
import com.galdetix.director.device.PoolControl;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.activity.PoolActivity;

import java.util.ArrayList;

public abstract class PoolPumpModesDialogBase extends C4ThemedDialogFragment
{
  private static final String TAG = PoolPumpModesDialogBase.class.getSimpleName();

  public abstract ArrayList<String> getModes();

  public abstract void setMode(String mode);

  public abstract int getSelectedMode();

  /**
   * Returns the pool only when the hosting activity is a PoolActivity, otherwise null.
   */
  public PoolControl getPool()
  {
    return (getActivity() instanceof PoolActivity) ? ((PoolActivity)getActivity()).getPool() : null;
  }

  @Override
  protected void initializeBuilder()
  {
    // A null mode list counts as zero items.
    final int numItems = getModes() != null ? getModes().size() : 0;
    int checkedIndex = -1;
    int selected = getSelectedMode();
    // checkedIndex takes the selected index only when it falls in 0..numItems-1; otherwise it
    // stays -1. Example: with 3 modes, selected 5 leaves -1 and selected 1 gives 1.
    for (int child = 0; child < numItems; child++)
    {
      if (child == selected)
      {
        checkedIndex = child;
      }
    }

    // The labels passed here are the strings that setMode later receives.
    builder = new C4Dialog.C4DialogBuilder(getActivity(), getModes(), new RvAdapter.OnItemClickListener<String>()
    {
      @Override
      public void onItemClicked(View view, String item)
      {
        setMode(item);
      }
    }, checkedIndex);
    builder.setTitle(R.string.lac_pump_label);
  }

}
