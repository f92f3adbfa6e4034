/*
 * Turns every RecyclerView adapter change callback (full change, range change, insert, move or
 * remove) into a single onDataSizeChanged call on each registered listener, without passing
 * positions. Each override calls super first, then notifies.
 */
package com.galdetix.android.ui.recycler.observer;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class DataSetObserver extends RecyclerView.AdapterDataObserver {

    /**
     * Listeners are notified in the order they registered.
     */
    private final List<DataSetListener> observers = new ArrayList<>();

    private void notifyObservers() {
        // Listeners must not register or unregister from inside onDataSizeChanged: this for-each
        // loop over the ArrayList would then throw ConcurrentModificationException.
        for (DataSetListener listener : observers) {
            listener.onDataSizeChanged();
        }
    }

    @Override
    public void onChanged() {
        super.onChanged();
        notifyObservers();
    }

    @Override
    public void onItemRangeChanged(int positionStart, int itemCount) {
        super.onItemRangeChanged(positionStart, itemCount);
        notifyObservers();
    }

    @Override
    public void onItemRangeInserted(int positionStart, int itemCount) {
        super.onItemRangeInserted(positionStart, itemCount);
        notifyObservers();
    }

    @Override
    public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
        super.onItemRangeMoved(fromPosition, toPosition, itemCount);
        notifyObservers();
    }

    @Override
    public void onItemRangeRemoved(int positionStart, int itemCount) {
        super.onItemRangeRemoved(positionStart, itemCount);
        notifyObservers();
    }

    public void register(DataSetListener listener) {
        // contains uses equals, so an already-registered listener is not added again and is called
        // once per event.
        if (!observers.contains(listener)) {
            observers.add(listener);
        }
    }

    public void unregister(DataSetListener listener) {
        observers.remove(listener);
    }

    public interface DataSetListener {
        void onDataSizeChanged();
    }
}
