/*
 * Shows a list of named, numbered devices in an RvWidget, with a check mark for the selected row.
 * SimpleDeviceBinding inflates list_item_singleselect for each row and hands it to
 * SimpleDeviceViewHolder, which fills in the name and shows the check mark when the row view is
 * activated. init turns off quick scroll, scroll jumping and handles, and turns on dividers and
 * headers.
 */
package com.galdetix.hospitality.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdetix.android.ui.recycler.binding.DefaultBinding;
import com.galdetix.android.ui.recycler.holder.FocusableViewHolder;
import com.galdetix.android.ui.recycler.state.StateProvider;
import com.galdetix.android.ui.recycler.view.RvWidget;
import com.galdetix.android.ui.recycler.view.RvWidgetView;
import com.galdetix.hospitality.R;

public class DeviceListRvAdapter extends RvWidget<DeviceListRvAdapter.SimpleDevice, DeviceListRvAdapter.SimpleDeviceViewHolder>
{
    static class SimpleDeviceViewHolder extends FocusableViewHolder
    {
        private final View checkMark;
        private final TextView textView;

        public SimpleDeviceViewHolder(View view)
        {
            super(view);

            view.setBackgroundResource(R.drawable.c4_list_item_background_dark_no_check);

            this.textView = (TextView) view.findViewById(R.id.list_item_text);
            this.checkMark = view.findViewById(R.id.list_item_imageButton_single);
        }

        void bind(SimpleDevice device)
        {
            this.textView.setText(device.name);
            // The check mark follows the row's activated state at bind time, so it reflects
            // selection only if that state was set before binding; INVISIBLE rather than GONE
            // keeps the mark's space, so the text does not shift.
            this.checkMark.setVisibility(itemView.isActivated() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public static class SimpleDevice
    {
        public String name;    
        public int id;

        /**
         * Optional sub type, left null by the two-argument constructor; DevicePickerDialogFragment
         * passes it back only when it is non-empty.
         */
        public String type;

        public SimpleDevice(String name, int id)
        {
            this.name = name;
            this.id = id;
        }

        public SimpleDevice(String type, String name, int id)
        {
            this(name, id);
            this.type = type;
        }
    }

    static class SimpleDeviceBinding extends DefaultBinding<SimpleDevice, SimpleDeviceViewHolder>
    {
        public SimpleDeviceBinding(Context context)
        {
            super(context);
        }
        
        @Override
        public SimpleDeviceViewHolder createContentViewHolder(ViewGroup parent, int viewType)
        {
            return new SimpleDeviceViewHolder(this.inflate(R.layout.list_item_singleselect, parent));
        }

        @Override
        public SimpleDeviceViewHolder bindContentViewHolder(SimpleDeviceViewHolder holder, SimpleDevice item)
        {
            holder.bind(item);

            return holder;
        }
    }

    @Override
    protected void init()
    {
        super.init();

        useQuickScroll(false);
        setStateProvider(new SimpleStateProvider());
        showDividers(true);
        showHeaders(true);
    }

    /**
     * The binding gets the view's own context, which it uses to inflate row layouts.
     */
    public DeviceListRvAdapter(RvWidgetView rvWidgetView)
    {
        this(rvWidgetView, new SimpleDeviceBinding(rvWidgetView.getContext()));
    }

    private DeviceListRvAdapter(RvWidgetView rvWidgetView, SimpleDeviceBinding simpleDeviceBinding)
    {
        super(rvWidgetView, simpleDeviceBinding);
    }

    /**
     * Turns off scroll jumping and handles for this list; init installs it.
     */
    private class SimpleStateProvider extends StateProvider
    {
        @Override
        public boolean allowScrollJumping()
        {
            return false;
        }

        @Override
        public boolean usesHandles()
        {
            return false;
        }
    }
}
