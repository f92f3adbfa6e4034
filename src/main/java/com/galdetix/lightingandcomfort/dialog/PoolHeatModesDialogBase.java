/*
 * Shows a dialog listing pool heat modes. initializeBuilder takes the pool from the hosting
 * PoolActivity, builds a recycler widget bound to it, and starts a loader. The loader gets the
 * pool and the subclass's heat modes and delivers a list, which onLoadFinished puts into the
 * widget as one section. Subclasses decide only which heat modes to offer, through getHeatModes.
 */
package com.galdetix.lightingandcomfort.dialog;

import android.app.Dialog;
import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.view.View;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.android.ui.dialog.C4ThemedDialogFragment;
import com.galdetix.android.ui.recycler.object.RvSection;
import com.galdetix.android.ui.recycler.view.RvWidget;
import com.galdetix.android.ui.recycler.view.RvWidgetView;
import com.galdetix.director.data.HashIndex;
import com.galdetix.director.device.PoolControl;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.activity.PoolActivity;
import com.galdetix.lightingandcomfort.data.PoolHeatModesLoader;
import com.galdetix.lightingandcomfort.recycler.PoolHeatModesBinding;
import com.galdetix.lightingandcomfort.recycler.PoolHeatModesViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Base dialog that lists the heat modes a subclass supplies, one check box each; checking a row
 * turns that heat mode on, unchecking turns it off.
 */
public abstract class PoolHeatModesDialogBase extends C4ThemedDialogFragment
        implements LoaderManager.LoaderCallbacks<ArrayList<PoolControl.HeatMode>>
{
  protected PoolControl mPool;
  private RvWidget<PoolControl.HeatMode, PoolHeatModesViewHolder> mRvWidget;

  /**
   * Called when the loader is created, and the result goes to PoolHeatModesLoader together with
   * the pool.
   */
  protected abstract HashIndex<Integer, PoolControl.HeatMode> getHeatModes();

  @Override
  protected void initializeBuilder()
  {
    // Without a hosting PoolActivity there is no pool, and the list stays empty.
    mPool = (getActivity() instanceof PoolActivity) ? ((PoolActivity)getActivity()).getPool() : null;
    // The binding gets the same pool, possibly null, that the loader later receives.
    mRvWidget = new RvWidget<>(new RvWidgetView(getActivity()), new PoolHeatModesBinding(getActivity(), mPool));

    builder = new C4Dialog.C4DialogBuilder(getActivity(), mRvWidget);
    builder.setTitle(R.string.lac_pool_heater)
           .setPositiveButton(R.string.com_done, new C4Dialog.C4DialogListener()
           {
             @Override
             public void onClick(Dialog dialog, View v)
             {
               dismiss();
             }
           });
    // restartLoader rather than initLoader discards any earlier load for id 0, so each built
    // dialog loads against the current pool and heat modes. It must come after mPool is set,
    // because onCreateLoader reads it.
    getLoaderManager().restartLoader(0, null, this);
  }

  @Override
  public Loader<ArrayList<PoolControl.HeatMode>> onCreateLoader(int id, Bundle args)
  {
    return new PoolHeatModesLoader(getActivity(), mPool, getHeatModes());
  }

  @Override
  public void onLoadFinished(Loader<ArrayList<PoolControl.HeatMode>> loader, ArrayList<PoolControl.HeatMode> modes)
  {
    List<RvSection<PoolControl.HeatMode>> sections = new ArrayList<>();
    // A null result becomes an empty section, so the widget always receives exactly one section.
    sections.add(new RvSection<>(modes != null ? modes : new ArrayList<PoolControl.HeatMode>()));
    mRvWidget.setData(sections);
  }

  /**
   * The widget keeps its last data when the loader is reset.
   */
  @Override
  public void onLoaderReset(Loader<ArrayList<PoolControl.HeatMode>> loader)
  {
  }
}
