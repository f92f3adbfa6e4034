package com.galdetix.lightingandcomfort.data;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Subclass of {@link android.support.v4.content.AsyncTaskLoader}
 */
public abstract class SupportLoaderBase<D> extends AsyncTaskLoader<D> 
{

  /**
   * Holds the currently delivered result object, or <code>null</code> if
   * none has yet been delivered
   */
  private D mData;     
    
    /**
     * Creates an object based on {@link Context}
     */
  public SupportLoaderBase(Context context)
  {
    super(context);
  }  

  /**
   * When AsyncTaskLoader.deliverResult is called with a new data object, the old
   * data objects are released through <code>onReleaseData</code>.
   */
  @Override 
  public void deliverResult(D data)
  {
    if (isReset() && data != null)
    {
      onReleaseData(mData);
    }

    D oldData = mData;
    mData = data;


    // Only a started loader passes the result on. A stopped one still keeps it in mData, so
    // onStartLoading can deliver it again later.
    if (isStarted())
    {
      super.deliverResult(data);
    }
    
    if (oldData != null && oldData != data) 
    {
      onReleaseData(oldData);
    }
  }
    
  /**
   * When the loader is canceled
   */
  @Override 
  public void onCanceled(D data)
  {   
    // A cancelled load's result is never delivered, so it is released here.
    super.onCanceled(data);

    onReleaseData(data);
  }    

  /**
   * Stops loading and releases the currently held data
   */
  @Override 
  protected void onReset()
  {   
    super.onReset();

    // Any load still running is cancelled before the held data is released.
    onStopLoading();

    if (mData != null)
    {
      onReleaseData(mData);
      mData = null;
    }  
  }    

  /**
   * Delivers any data already held and starts a load if there is none
   * or the content has changed.
   */
  @Override 
  protected void onStartLoading()
  {   
    // A held result is delivered at once. A new load runs only when nothing is held or the content
    // has changed.
    if (mData != null)
    {
      deliverResult(mData);
    }

    if (takeContentChanged() || mData == null)
    {
      forceLoad();
    }  
  }    

  /**
   * Called when we're told to stop.
   */
  @Override 
  protected void onStopLoading()
  {   
    cancelLoad();
  }    

  /**
   * Releases a data object that is no longer used
   */
  protected abstract void onReleaseData(D data);
}
