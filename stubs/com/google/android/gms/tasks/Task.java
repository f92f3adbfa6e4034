/*
 * Stand-in for Play services' Task (not served here): a task that is already complete with its
 * result; a listener added to it is called at once.
 */
package com.google.android.gms.tasks;

public class Task<T> {
    private final T mResult;

    public Task(T result) {
        mResult = result;
    }

    public T getResult() {
        return mResult;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        // Play services runs the listener later on the main thread rather than inside this call.
        listener.onComplete(this);
        return this;
    }
}
