/*
 * Checks that the recycler widget lays sections out as one flat list of rows, with a header row
 * before each section only when headers are shown. Names is a minimal binding that makes every
 * item a content row shown in a plain TextView. sections() builds fresh data each time: section A
 * with two names and section B with one.
 */
package com.galdetix.android.ui.recycler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdetix.android.ui.recycler.binding.Binding;
import com.galdetix.android.ui.recycler.binding.DefaultBinding;
import com.galdetix.android.ui.recycler.holder.HeaderViewHolder;
import com.galdetix.android.ui.recycler.holder.RvViewHolder;
import com.galdetix.android.ui.recycler.object.RvSection;
import com.galdetix.android.ui.recycler.view.RvWidget;
import com.galdetix.android.ui.recycler.view.RvWidgetView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RvWidgetTest {

    static class Names extends DefaultBinding<String, RvViewHolder> {
        Names(Context context) { super(context); }
        public RvViewHolder bindContentViewHolder(RvViewHolder holder, String name) {
            ((TextView) holder.itemView).setText(name);
            return holder;
        }
        public RvViewHolder createContentViewHolder(ViewGroup parent, int viewType) {
            return new RvViewHolder(new TextView(parent.getContext()));
        }
        public int getItemViewTypeFor(String name) { return Binding.VIEW_TYPE_CONTENT; }
    }

    private static List<RvSection<String>> sections() {
        List<RvSection<String>> data = new ArrayList<>();
        // New lists are made on each call, so the second setData shares no list with the first.
        data.add(new RvSection<>("A", new ArrayList<>(Arrays.asList("a1", "a2"))));
        data.add(new RvSection<>("B", new ArrayList<>(Arrays.asList("b1"))));
        return data;
    }

    @Test
    public void sectionsGetHeaderRowsWhenHeadersAreShown() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RvWidgetView view = new RvWidgetView(activity);
        RvWidget<String, RvViewHolder> widget = new RvWidget<>(view, new Names(activity));
        widget.setData(sections());
        // Without headers the rows are only the items in order (a1, a2, b1), so row 2 is b1.
        assertEquals(3, widget.getItemCount());
        assertEquals("b1", widget.getItemAt(2));

        widget.showHeaders(true);
        // The data is set again after showHeaders(true), so the counts below are those of data
        // laid out with headers on.
        widget.setData(sections());
        // With headers the rows are A, a1, a2, B, b1: five rows, with the B header at 3 and b1 at
        // 4. The header id of row 4 is 1, the index of section B.
        assertEquals(5, widget.getItemCount());
        assertEquals(Binding.VIEW_TYPE_HEADER, widget.getItemViewType(3));
        assertEquals(Binding.VIEW_TYPE_CONTENT, widget.getItemViewType(4));
        assertEquals(1, widget.getHeaderIdForItem(4));
        // getData() stays indexed by content alone, so its item 2 and row 4 are expected to be the
        // same object.
        assertSame(widget.getData().get(2), widget.getItemAt(4));

        RecyclerView.ViewHolder header = widget.onCreateViewHolder(view.getRecycler(), Binding.VIEW_TYPE_HEADER);
        assertTrue(header instanceof HeaderViewHolder);
        // Binding the header holder at row 3 is expected to show the title of section B.
        widget.onBindViewHolder(header, 3);
        assertEquals("B", ((TextView) header.itemView).getText().toString());
    }
}
