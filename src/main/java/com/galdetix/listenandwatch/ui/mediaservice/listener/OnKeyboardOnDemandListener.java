package com.galdetix.listenandwatch.ui.mediaservice.listener;

/**
 * Defines callback methods to be executed based on when and which keyboard button is pushed as well as when the
 * keyboard is serviced on demand, otherwise known as popping up.
 */
public interface OnKeyboardOnDemandListener {
    /**
     * This callback will run if a keyboard dismiss button is pushed.
     */
    void keyboardOnDemandDismiss();

    /**
     * This callback will run when a Android keyboard enter button is pushed. It provides the user entered string for
     * the caller to process as desired.
     *
     * @param value The string of text after the user pressed the user entered the field and pressed the enter key.
     */
    void keyboardOnDemandEnter(String value);
}
