/*
 * Provides the no-op build() that BaseDialogFragment requires, so a progress subclass only needs
 * to override onCreateDialog.
 */
package com.galdetix.android.ui.dialog;

/**
 * Base of the progress dialogs. Each subclass makes its own dialog in onCreateDialog with
 * C4ProgressDialogBuilder, so the builder passed to build() is kept as it is.
 */
public abstract class ProgressDialogFragment extends BaseDialogFragment {

    @Override
    protected Builder build(Builder builder) {
        return builder;
    }
}
