package com.galdetix.lightingandcomfort.data;

import android.content.AsyncTaskLoader;
import android.content.Context;

/** A loader that caches its data and releases it when replaced, canceled or reset. */
public abstract class LoaderBase<D> extends AsyncTaskLoader<D>
{
    private D mData;

    public LoaderBase(Context context)
    {
        super(context);
    }

    @Override
    public void deliverResult(D data)
    {
        if (isReset())
        {
            // A query came in while the loader is reset. Clean up...
            if (data != null)
            {
                onReleaseData(mData);
            }
        }

        // First grab the old data...
        D oldData = mData;
        mData = data;

        // While stopped the result is only cached, and it is delivered on the next start.
        if (isStarted())
        {
            // Only send the new data if the loader is started
            super.deliverResult(data);
        }

        // If we had old data, release it properly
        if (oldData != null && oldData != data)
        {
            onReleaseData(oldData);
        }
    }

    @Override
    public void onCanceled(D data)
    {
        // A canceled load's result never became mData, so it is released here.
        super.onCanceled(data);

        // Release the data
        onReleaseData(data);
    }

    /** Handles a request to reset a query. */
    @Override
    protected void onReset()
    {
        super.onReset();

        // No matter what else the loader is stopped right now
        onStopLoading();

        if (mData != null)
        {
            onReleaseData(mData);
            // Dropping the cache makes the next start trigger a fresh load.
            mData = null;
        }
    }

    /**
     * Handles a request to start the Loader.
     * You should deliver a result as soon as you might have one.
     * Just a check for whether we have a result here and then
     * A check to see if the content changed.
     */
    @Override
    protected void onStartLoading()
    {
        if (mData != null)
        {
            // A restart redelivers cached data at once.
            deliverResult(mData);
        }

        // A load still runs when a content change was flagged or nothing is cached.
        if (takeContentChanged() || mData == null)
        {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading()
    {
        // No transfer object to unregister, just cancel the query
        cancelLoad();
    }

    /** Release any resources held by the given data. */
    protected abstract void onReleaseData(D d);
}
