/*
 * Caches the last loaded result so it can be redelivered, and hands replaced, canceled or reset
 * data to the subclass's onReleaseData. Starting delivers any cached result and forces a load when
 * there is none or the content changed. Stopping cancels the running load.
 */
package com.galdetix.security.data;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

public abstract class SupportLoaderBase<D> extends AsyncTaskLoader<D>
{
    private D mData;


    public SupportLoaderBase(Context context)
    {
        super(context);
    }

    @Override
    public void deliverResult(D data)
    {
        if (isReset())
        {
            if (data != null)
            {
                onReleaseData(mData);
            }
        }
        // The new result is cached even when the loader is stopped, so the next start can deliver
        // it without reloading.
        D oldData = mData;
        mData = data;

        if (isStarted())
        {
            super.deliverResult(data);
        }

        // The previous result is released only when it differs from the new one, so redelivering
        // the cached object does not release it.
        if (oldData != null && oldData != data)
        {
            onReleaseData(oldData);
        }
    }


    @Override
    public void onCanceled(D data)
    {
        super.onCanceled(data);
        // A load that was canceled never reaches deliverResult, so its result is released here.
        onReleaseData(data);
    }


    @Override
    protected void onReset()
    {
        super.onReset();
        onStopLoading();
        if (mData != null)
        {
            onReleaseData(mData);
            mData = null;
        }
    }


    @Override
    protected void onStartLoading()
    {
        if (mData != null)
        {
            deliverResult(mData);
        }
        // A load is forced when no result is cached or when a content change was flagged while
        // stopped; otherwise the cached result is enough.
        if (takeContentChanged() || mData == null)
        {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading()
    {
        cancelLoad();
    }


    protected abstract void onReleaseData(D data);
}
