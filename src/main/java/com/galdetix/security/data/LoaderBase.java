package com.galdetix.security.data;

import android.content.Context;

/**
 * Base loader that keeps its last result and releases data it no longer holds.
 */
public abstract class LoaderBase<D> extends android.support.v4.content.AsyncTaskLoader<D> {
    private D mData;

    public LoaderBase(Context context) {
        super(context);
    }

    /**
     * Stores data as the latest result and passes it on only while started. The data it replaces
     * then goes to onReleaseData.
     */
    @Override
    public void deliverResult(D data) {

        if (isReset()) {
            // A result came in while the loader is reset; release the held data.
            if (data != null) {
                onReleaseData(mData);
            }
        }
        D oldData = mData;
        mData = data;

        if (isStarted()) {
            super.deliverResult(data);
        }

        if (oldData != null && oldData != data) {
            onReleaseData(oldData);
        }
    }

    /**
     * A canceled load's result is never delivered, so it is released here.
     */
    @Override
    public void onCanceled(D data) {

        super.onCanceled(data);
        onReleaseData(data);
    }

    protected abstract void onReleaseData(D data);

    @Override
    protected void onReset() {

        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        if (mData != null) {
            onReleaseData(mData);
            mData = null;
        }
    }

    /**
     * Redelivers the cached result at once, then reloads if content changed or nothing is cached.
     */
    @Override
    protected void onStartLoading() {

        if (mData != null) {
            deliverResult(mData);
        }

        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {

        // Attempt to cancel the current process
        cancelLoad();
    }
}
