/*
 * Shows one wakeup scene's name in a single-line CheckedTextView and keeps the bound scene's id.
 */
package com.galdetix.lightingandcomfort.recycler;

import android.text.TextUtils;
import android.view.View;
import android.widget.CheckedTextView;

import com.galdetix.director.device.WakeupControls;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.util.ArgumentsUtil;

public class WakeupViewHolder extends LACFocusableViewHolder
{
    CheckedTextView textView;
    String wakeUpSceneId = "";

    public WakeupViewHolder(View view)
    {
        super(view);
        textView = (CheckedTextView) view.findViewById(R.id.name);
    }

    @Override
    public void bind(Object... objects)
    {
        // Rejected arguments, a null scene or a missing name view all return early, so the row
        // keeps whatever it showed before.
        if (!ArgumentsUtil.verifyArgs(objects, WakeupControls.WakeupScene.class))
        {
            return;
        }
        WakeupControls.WakeupScene scene = (WakeupControls.WakeupScene) objects[0];
        if (scene == null || textView == null)
        {
            return;
        }
        // Long names are cut to one line with a trailing ellipsis.
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setMaxLines(1);

        textView.setText(scene.name);
        wakeUpSceneId = scene.id;
    }

    public void setChecked(boolean checked)
    {
        if (textView != null)
        {
            textView.setChecked(checked);
            // Refreshing the drawable state makes the check mark redraw at once for the new
            // checked value.
            textView.refreshDrawableState();
        }
    }
}
