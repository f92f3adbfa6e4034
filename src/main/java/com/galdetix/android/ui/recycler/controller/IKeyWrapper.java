package com.galdetix.android.ui.recycler.controller;

/**
 * Receives details of relevant key events.
 */
public interface IKeyWrapper
{
    /**
     * The user wishes to cancel the temporary interface.
     */
    void onCancel();

    /**
     * The cancel key has been pressed.
     *
     * @return returns true if action was handled
     */
    boolean onCancelKeyPressed();

    /**
     * The touch interface is under way and the scroll has settled.
     */
    void onSettled();

    /**
     * Indicate that the interface should scroll.
     *
     * @param totalDistance The distance to scroll.
     */
    void onScroll(final float totalDistance);

    /**
     * Indicate that the interface should scroll up or down a page in the
     * given direction.
     *
     * @param isBack Are we moving in the negative direction.
     */
    void onPage(final boolean isBack);

    /**
     * A key on a keyboard has been pressed.
     *
     * @param character the character of the pressed key
     */
    void onShowKey(final char character);
}
