/*
 * A settings row that inflates wakeup_setting into itself. A check box turns a tagged text view
 * and a label on or off. Any external listener hears of a change only after the row has updated
 * those two views. setEnabled combines the row's own state with the box, so text and label are
 * enabled only when both are true. When UiUtils.isOnScreen() holds, focus entering the row moves
 * on to the check box, arrow moves are wired between the box and the text, and the overridden
 * next-focus setters pass their targets on to the children.
 */
package com.galdetix.hospitality.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdetix.commonui.util.UiUtils;
import com.galdetix.hospitality.R;

public class WakeupSettingView extends LinearLayout
{
    private final ClickableTagTextView textView;
    private final CheckBox enableSwitch;
    private final TextView labelView;
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;

    public WakeupSettingView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.wakeup_setting, this, true);

        enableSwitch = (CheckBox)findViewById(R.id.enable_switch);
        // This internal listener stays for the life of the view; setOnCheckedChangeListener only
        // swaps the forwarded callback. It reads textView and labelView, which are assigned below,
        // so the box must not change state before the constructor ends.
        enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                setTextViewEnabled(isChecked);
                labelView.setEnabled(isChecked);
                if (onCheckedChangeListener != null)
                {
                    onCheckedChangeListener.onCheckedChanged(buttonView, isChecked);
                }
            }
        });

        textView = (ClickableTagTextView)findViewById(R.id.clickable_text_view);
        labelView = (TextView)findViewById(R.id.setting_label);

        // Custom focus wiring is done only once, at construction, and only when
        // UiUtils.isOnScreen() is true.
        if (UiUtils.isOnScreen()) setupCustomFocusNavigation();
    }

    private void setupCustomFocusNavigation()
    {
        // The row takes focus before its children, and the listener below hands that focus
        // straight to the switch.
        setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
        setFocusable(true);
        setOnFocusChangeListener(new OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    enableSwitch.requestFocus();
                }
            }
        });
        enableSwitch.setNextFocusRightId(R.id.clickable_text_view);

        textView.setNextFocusUpId(R.id.enable_switch);
        // The text view's right target is itself, so pressing right there keeps focus in place.
        textView.setNextFocusRightId(R.id.clickable_text_view);
    }

    public int getStringId()
    {
        return textView.getStringResId();
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        enableSwitch.setEnabled(enabled);
        enableSwitch.setFocusable(enabled);
        // Example: enabled true with the box unchecked leaves the text and label disabled; the
        // switch itself still follows enabled.
        setTextViewEnabled(enabled && enableSwitch.isChecked());
        labelView.setEnabled(enabled && enableSwitch.isChecked());
    }

    public void setLabel(String label)
    {
        labelView.setText(label);
    }

    @Override
    public void setNextFocusDownId(int nextFocusDownId)
    {
        super.setNextFocusDownId(nextFocusDownId);
        // The down target is copied to both children.
        textView.setNextFocusDownId(nextFocusDownId);
        enableSwitch.setNextFocusDownId(nextFocusDownId);
    }

    @Override
    public void setNextFocusUpId(int nextFocusUpId)
    {
        super.setNextFocusUpId(nextFocusUpId);
        // Only the switch gets the up target; the text view's up already points at the switch.
        enableSwitch.setNextFocusUpId(nextFocusUpId);
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener)
    {
        this.onCheckedChangeListener = listener;
    }

    /**
     * Sets the checked state, not the enabled state. A real change fires the internal listener,
     * which updates text and label and then notifies the external listener.
     */
    public void setSwitchEnabled(boolean enabled)
    {
        enableSwitch.setChecked(enabled);
    }

    public void setTextAndTags(int stringResId, ClickableTagTextView.Tag... tags)
    {
        textView.setTextAndTags(stringResId, tags);
    }

    public void setTextViewEnabled(boolean enabled)
    {
        textView.setEnabled(enabled);
    }

    public void setVisible(boolean visible)
    {
        // GONE also removes the row from layout, not just from view.
        setVisibility(visible ? VISIBLE : GONE);
    }

    public void updateTag(int tagIndex, String newTagValue)
    {
        textView.updateTag(tagIndex, newTagValue);
    }

    public void updateText()
    {
        textView.updateText();
    }
}
