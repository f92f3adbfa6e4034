/*
 * Binds mode strings to plain text rows whose holders report a selection to the owning dialog
 * fragment.
 */
package com.galdetix.lightingandcomfort.recycler;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.galdetix.android.ui.dialog.C4ThemedDialogFragment;
import com.galdetix.android.ui.recycler.binding.DefaultBinding;
import com.galdetix.lightingandcomfort.R;

public class ModesBinding extends DefaultBinding<String, ModesViewHolder> {
    private static final String TAG = ModesBinding.class.getSimpleName();

    /**
     * The dialog that row selections are reported to, not the ViewGroup also called parent in
     * createContentViewHolder.
     */
    private C4ThemedDialogFragment parent;

    public ModesBinding(Context context, C4ThemedDialogFragment parent) {
        super(context);

        this.parent = parent;
    }

    @Override
    public ModesViewHolder bindContentViewHolder(ModesViewHolder holder, String mode) {
        // A null mode is logged and the holder is returned unbound, keeping whatever it showed
        // before.
        if (mode == null) {
            Log.e(TAG, "Light is null!");
        }
        else {
            holder.bind(mode);
        }

        return holder;
    }

    @Override
    public ModesViewHolder createContentViewHolder(ViewGroup parent, int viewType) {
        View view = inflate(R.layout.list_item_text, parent);

        return new ModesViewHolder(view, this.parent);
    }
}
