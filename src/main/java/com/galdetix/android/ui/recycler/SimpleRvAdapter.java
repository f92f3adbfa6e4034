/*
 * Builds an RvWidget that shows a flat list of strings, with no selection, single selection or
 * multiple selection. The Builder collects the data, layout and view ids, click listener and
 * selection settings. build() picks a default layout from the selection mode, then wires a
 * BindingImpl, an RvAdapterImpl and a Bridge together so that the view holders the binding creates
 * can reach the adapter. The whole list goes into one RvSection, the state provider is told how
 * many items are populated, and the selection is applied last. Each item's id is its position.
 */
package com.galdetix.android.ui.recycler;

import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;

import com.galdetix.android.ui.R;
import com.galdetix.android.ui.recycler.binding.Binding;
import com.galdetix.android.ui.recycler.binding.DefaultBinding;
import com.galdetix.android.ui.recycler.holder.SimpleViewHolder;
import com.galdetix.android.ui.recycler.object.RvSection;
import com.galdetix.android.ui.recycler.state.StateProvider;
import com.galdetix.android.ui.recycler.view.RvWidget;
import com.galdetix.android.ui.recycler.view.RvWidgetView;

import java.util.ArrayList;
import java.util.List;

/**
 * Convenience factory for creating a {@link RvWidget} from a list of strings. Will also take care of selection
 * management.
 */
public class SimpleRvAdapter
{
    private static final int singleLayoutId = R.layout.list_item_singleselect;
    private static final int multiLayoutId = R.layout.list_item_multiselect;
    /**
     * The no-selection layout reuses the single-select layout, so a plain list and a single-select
     * list inflate the same layout unless withLayoutId sets another one.
     */
    private static final int noSelectionLayoutId = singleLayoutId;

    private SimpleRvAdapter()
    {}

    /**
     * Each setter returns the builder for chaining. build() reads the fields at the moment it is
     * called, and BindingImpl copies layoutId, textId and the click listener in its constructor,
     * so setters called after build() do not change a widget that is already built.
     */
    public static final class Builder
    {
        private RvAdapterImpl adapter;
        private BindingImpl binding;
        private Bridge bridge;

        private RvWidgetView rvWidgetView;

        private List<String> data;
        private SparseBooleanArray selected;
        private RvAdapter.OnItemClickListener<String> onClickListener;
        /**
         * A negative value means "not set" and makes build() choose a layout from the selection
         * mode.
         */
        private int layoutId = -1;
        private int textId = R.id.list_item_text;
        private int checkBoxId = R.id.checkbox;
        // 0 = no selection, 1 = single selection, 2 = multiple selection
        private int selectionMode = 0;

        public Builder(final RvWidgetView rvWidgetView)
        {
            this.rvWidgetView = rvWidgetView;
        }

        public RvWidget<String, SimpleViewHolder> build()
        {
            // Any negative id counts as unset. build() writes the chosen default back into
            // layoutId. A second build() on the same builder therefore keeps the first default,
            // even after the selection mode has changed.
            if (layoutId < 0)
            {
                if (selectionMode == 1)
                {
                    layoutId = singleLayoutId; // default for single mode
                }
                else if(selectionMode == 2)
                {
                    layoutId = multiLayoutId;
                }
                else
                {
                    layoutId = noSelectionLayoutId;
                }
            }
            // The binding is created first and the bridge only after the adapter exists. setBridge
            // must run before any view holder is created, because createContentViewHolder hands
            // the binding's bridge field to each new SimpleViewHolder.
            adapter = new RvAdapterImpl(rvWidgetView, binding = new BindingImpl(this));
            bridge = new Bridge(adapter);
            binding.setBridge(bridge);

            final StateProviderImpl stateProvider = new StateProviderImpl();
            // A null list gives a populated count of zero.
            stateProvider.setPopulatedCount(data != null ? data.size() : 0);
            adapter.setStateProvider(stateProvider);

            final List<RvSection<String>> sections = new ArrayList<>();
            sections.add(new RvSection<>(data));
            adapter.setData(sections);

            adapter.setOnItemClickListener(onClickListener);

            // The selection is applied only when the mode is above 0 and a selection array was
            // given. Calling withSelectionMode(2) alone, without withItemSelected or
            // withItemsSelected, ends up in mode 0.
            if (selectionMode > 0 && selected != null)
            {
                adapter.setSelectionMode(selectionMode);
                adapter.setSelected(selected);
            }
            else
            {
                adapter.setSelectionMode(0);
            }
            return adapter;
        }

        public Builder withData(final List<String> data)
        {
            this.data = data;
            return this;
        }

        /**
         * Call this after withData, because the array is sized from data.size(). It also forces
         * single mode and replaces any earlier selection, and the position is stored as given.
         */
        public Builder withItemSelected(final int position)
        {
            if (data == null)
            {
                throw new RuntimeException("When using \"withSelectedItem()\" on the SimpleRvAdapter you must set the data first using \"withData\"");
            }
            selectionMode = 1;
            selected = new SparseBooleanArray(data.size());
            selected.put(position, true);
            return this;
        }

        /**
         * This forces multiple mode and stores the caller's array reference itself, not a copy.
         */
        public Builder withItemsSelected(final SparseBooleanArray selected)
        {
            selectionMode = 2;
            this.selected = selected;
            return this;
        }

        public Builder withLayoutId(final int layoutId)
        {
            this.layoutId = layoutId;
            return this;
        }

        public Builder withOnClickListener(final RvAdapter.OnItemClickListener<String> onClickListener)
        {
            this.onClickListener = onClickListener;
            return this;
        }

        /**
         * The mode is 0, 1 or 2, as in the field comment. The last call wins: withItemSelected or
         * withItemsSelected called after this overrides it, and this call overrides them if it
         * comes later.
         */
        public Builder withSelectionMode(final int selectionMode)
        {
            this.selectionMode = selectionMode;
            return this;
        }

        public Builder withTextId(final int textId)
        {
            this.textId = textId;
            return this;
        }
    }

    /**
     * Captures the builder's layout id, text id and click listener when it is constructed. The
     * bridge arrives later through setBridge.
     */
    private static class BindingImpl extends DefaultBinding<String, SimpleViewHolder>
    {
        public BindingImpl(final Builder builder)
        {
            super(builder.rvWidgetView.getContext());
            this.layoutId = builder.layoutId;
            this.textId = builder.textId;
            this.listener = builder.onClickListener;
        }

        private Bridge bridge;
        private final int layoutId;
        private final int textId;
        private final RvAdapter.OnItemClickListener<String> listener;
        private void setBridge(final Bridge bridge)
        {
            this.bridge = bridge;
        }

        @Override
        public SimpleViewHolder bindContentViewHolder(final SimpleViewHolder viewHolder, final String element)
        {
            return viewHolder.bind(element, listener);
        }

        @Override
        public SimpleViewHolder createContentViewHolder(final ViewGroup parent, final int viewType)
        {
            // The layout is inflated without being attached to the parent, and each holder gets
            // the configured text view id and the shared bridge.
            final View view = inflate(layoutId, parent);
            return new SimpleViewHolder(view, textId, bridge);
        }
    }

    private static class RvAdapterImpl extends RvWidget<String, SimpleViewHolder>
    {
        public RvAdapterImpl(final RvWidgetView rv, final Binding<String, SimpleViewHolder> binding)
        {
            super(rv, binding);
        }

        /**
         * RecyclerView.Adapter refuses to change stable ids while observers are registered, so the
         * observer is removed around setHasStableIds(true) and then put back before the base init
         * runs.
         */
        @Override
        protected void init()
        {
            unregisterAdapterDataObserver(observer);
            setHasStableIds(true);
            registerAdapterDataObserver(observer);
            super.init();
            useQuickScroll(true);
            showDividers(true);
        }

        /**
         * The position itself serves as the stable id. For example, the item at position 3 has id
         * 3, so ids follow positions, not the strings.
         */
        @Override
        public long getItemId(final int position)
        {
            return position;
        }
    }

    /**
     * A state provider for this simple list that turns off handles and scroll jumping.
     */
    private static class StateProviderImpl extends StateProvider
    {
        @Override
        public boolean usesHandles()
        {
            return false;
        }

        @Override
        public boolean allowScrollJumping()
        {
            return false;
        }
    }
}
