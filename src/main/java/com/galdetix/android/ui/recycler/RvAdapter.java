package com.galdetix.android.ui.recycler;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;

import com.galdetix.android.ui.recycler.binding.Binding;
import com.galdetix.android.ui.recycler.exception.ViewHolderClassCastException;
import com.galdetix.android.ui.recycler.holder.FocusableViewHolder;
import com.galdetix.android.ui.recycler.holder.HeaderViewHolder;
import com.galdetix.android.ui.recycler.holder.RvViewHolder;
import com.galdetix.android.ui.recycler.object.RvSection;
import com.galdetix.android.ui.recycler.observer.DataSetObserver;
import com.galdetix.android.ui.recycler.state.StateProvider;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RvAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected RecyclerView recycler;
    private static final String TAG = "RvAdapter";
    protected boolean useHeadersAsHandles = false;
    private boolean mHasSetDisabled;

    // section checked or selectable fields
    public static final int SELECTION_NONE = 0;
    public static final int SELECTION_SINGLE = 1;
    public static final int SELECTION_MULTI = 2;
    @Retention(RetentionPolicy.SOURCE)
    public @interface SelectionMode {}

    protected int headerOffset = 0;
    /**
     * True while notifications are paused for a batch update.
     */
    private boolean mBatchInProgress;
    private OnItemClickListener<T> mListener;
    private final Map<Long, View> mCachedViews = new HashMap<>();

    protected final Binding<T, VH>  binding;
    private final List<RvSection<T>> dataMap;
    protected DataSetObserver observer;
    protected StateProvider stateProvider;

    /**
     * Key of a section that has no header of its own.
     */
    private static final String EMPTY_KEY = "&&_EMPTY_&&";
    // selection sectionMode
    private SparseBooleanArray selectedItems = new SparseBooleanArray();
    private int selectionMode = SELECTION_NONE;

    public RvAdapter(Binding<T, VH> binding) {
        this(binding, null);
    }

    public RvAdapter(Binding<T, VH> binding, List<RvSection<T>> data) {
        // Rejected here because every create and bind call delegates to the binding.
        if (binding == null) throw new NullPointerException("Binding was null");
        this.binding = binding;
        initialize();
        // The caller's list is kept, not copied, so adapter methods mutate it in place and
        // getDataRaw hands back this same list.
        if (data == null) this.dataMap =  new ArrayList<>();
        else this.dataMap = data;
        // Runs after initialize, so the observer and Indexer are already registered when this
        // first notification is sent.
        notifyChanged();
    }

    private void initialize() {
        stateProvider = new StateProvider();
        observer = new DataSetObserver();
        // The adapter observer is registered before the Indexer is attached to it, so the Indexer
        // hears every later notification.
        registerAdapterDataObserver(observer);
        observer.register(new Indexer());
    }

    /**
     * Pauses notifyChanged, notifyInserted, notifyRemoved, or other similar section methods.
     * Callers need to use notifyDataSetChanged and stop calling section methods before calling endBatchUpdate.
     */
    public void startBatchUpdate() {
        // Only the notify helpers check this flag. removeObject, add(RvSection) and insert call
        // notifyItem* directly and still notify during a batch.
        this.mBatchInProgress = true;
    }

    public void endBatchUpdate() {
        this.mBatchInProgress = false;
        // One full refresh covers every notification skipped while the batch was open.
        this.notifyDataSetChanged();
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // With a known total count, positions past the populated count are placeholders. They are
        // shown as loading and get no other binding.
        if (knowsTotalCount()) {
            if (holder instanceof RvViewHolder) {
                if (position >= stateProvider.getPopulatedCount()) {
                    ((RvViewHolder) holder).setViewAsLoading();
                    return;
                }
            }
            else Log.e(TAG, "Wrong view holder", new ViewHolderClassCastException(holder.getClass()));
        }


        Object dataObject = getItemAt(position);
        // Positions with no item are left unbound.
        if (dataObject == null) {
            return;
        }

        if (holder instanceof HeaderViewHolder) {
            //noinspection unchecked
            binding.bindHeaderViewHolder((HeaderViewHolder)holder, dataObject);
        } else {
            // The activated state mirrors selection. Selection indexes are adapter positions,
            // headers included.
            holder.itemView.setActivated(isSelected(position));
            //noinspection unchecked
            VH contentHolder = (VH) ((Binding) binding).bindContentViewHolder(holder, (T)dataObject);
            // A disabled row returns early, so it never gets a click listener.
            if (stateProvider.isItemDisabled(position)) {
                if (contentHolder instanceof RvViewHolder) {
                    ((RvViewHolder)contentHolder).setEnabled(false);
                    mHasSetDisabled = true;
                    return;
                }
            }
            // re-enable if items were disabled and the current one isn't
            else if (mHasSetDisabled) {
                if (contentHolder instanceof RvViewHolder) {
                    ((RvViewHolder)contentHolder).setEnabled(true);
                }
            }

            // The listener is replaced on every bind, so a click always reports the object
            // currently bound.
            if (contentHolder instanceof FocusableViewHolder) {
                ((FocusableViewHolder)contentHolder).setOnClickListener(new ViewHolderOnClickListener((T) dataObject));
            } else {
                contentHolder.itemView.setOnClickListener(new ViewHolderOnClickListener((T) dataObject));
            }

        }
    }

    /**
     *
     * @param viewType 0 for headers, otherwise a content view type
     * @return a view holder of the correct type.
     * @see Binding#createContentViewHolder(ViewGroup, int)
     */
    @SuppressWarnings({"ResourceType", "unchecked"})
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Only 0 means header. The loading type -2 also goes to createContentViewHolder.
        if (viewType != 0) {
            return binding.createContentViewHolder(parent, viewType);
        }  else {
            return binding.createHeaderViewHolder(parent);
        }
    }

    /**
     * Returns 0 for headers, -2 for items still loading, otherwise the binding's view type (1 if it reports -1).
     */
    @Override
    public int getItemViewType(int position)  {
        // get type of the object
        Object object = getItemAt(position);

        if (object != null) {
            // object was a header
            if (object instanceof RvSection)  return 0;
            int type = binding.getItemViewTypeFor((T) object);
            // A binding result of -1 is mapped to 1 so it never collides with the header type 0.
            return type == -1 ? 1 : type;
        } else {
            // Empty positions inside the predetermined count are loading rows (-2). Any other
            // empty position is logged and treated as a header type.
            if (knowsTotalCount() && position < stateProvider.getPredeterminedCount()) {
                return -2;
            }
            Log.e(TAG, String.format("GetItemViewType: no viewType found for position %d", position));
            return 0;
        }
    }

    /**
     * {@link #getData()}} returns all of the data held by the adapter in a single list
     * @return an iterator with all the data you supplied in the adapter.
     */
    public Iterator<T> iterator(){
        return new Iterator<T>() {
            List<T> list = getData();
            int offset = 0;

            @Override
            public boolean hasNext() {
                return offset < list.size();
            }

            @Override
            public T next() {
                return list.get(offset++);
            }

            @Override
            public void remove() {
                list.remove(offset);
            }
        };
    }

    /**
     * Recomputes section indexes and the populated count when the data size changes.
     */
    private class Indexer implements DataSetObserver.DataSetListener {

        @Override
        public void onDataSizeChanged() {
            // Cached header views are dropped because section indexes are about to shift.
            invalidateCache();
            int offset = 0;
            int total = 0;

            for (long i = 0; i < dataMap.size(); ++i) {

                RvSection section = dataMap.get((int) i);
                // Null or empty sections get no index and add nothing to the total.
                if (section == null || section.isEmpty()) continue;

                section.setIndex(offset, isShowingHeaders());

                offset = section.getLastIndex() + 1;

                // Total is items plus one per valid header. For example, sections of 3 and 2
                // items, both with headers, give 7.
                total = total + section.size();
                if (section.hasValidHeader()) total = total + 1;
            }
            stateProvider.setPopulatedCount(total);

            // Handles are built only when the state provider uses them and useHeadersAsHandles is
            // set.
            if (stateProvider.usesHandles() && useHeadersAsHandles) {
                LinkedHashMap<String, Integer> headers = new LinkedHashMap<>();
                for (RvSection<T> rvSection : dataMap) {
                    if (rvSection.hasValidHeader())
                    headers.put(String.valueOf(rvSection.toString().charAt(0)), rvSection.getFirstIndex());
                }
                stateProvider.setHandles(headers);
            }
        }
    }



    /**
     * @return true if the state provider holds a predetermined item count
     */
    protected boolean knowsTotalCount() {
        // A provider is created if none is set, so this never dereferences null.
        if (stateProvider == null) stateProvider = new StateProvider();
        return stateProvider.hasPredeterminedCount();

    }

    private void notifyRangeRemoved(int index, int length) {
        if (mBatchInProgress) return;
        notifyItemRangeRemoved(index, length);
    }



    /**
     * @return a measured and laid out header for the section id, or null if there is no recycler view
     */
    public HeaderViewHolder getHeader(long sectionId) {
        // Returns null while no recycler is attached.
        if (recycler == null) return null;
        if (mCachedViews.containsKey(sectionId)) {
            recycler.getChildViewHolder(mCachedViews.get(sectionId));
        }

        // get valid header
        HeaderViewHolder headerView = createHeaderViewHolder();

        // bind it
         onBindHeaderViewHolder(headerView, sectionId);

        // get header layout size
        ViewGroup.LayoutParams baseLp = headerView.itemView.getLayoutParams();
        // Falls back to MATCH_PARENT by WRAP_CONTENT params. The width is forced to MATCH_PARENT
        // either way.
        ViewGroup.LayoutParams lp = baseLp == null ? new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) : baseLp;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;

        // create a measure spec with the recyclerview height and the current view width
        headerView.itemView.setLayoutParams(lp);
        // Height is UNSPECIFIED so the header takes its natural height. Width is EXACTLY the
        // recycler width.
        int heightSpec = View.MeasureSpec.makeMeasureSpec(recycler.getHeight(), View.MeasureSpec.UNSPECIFIED);
        int widthSpec = View.MeasureSpec.makeMeasureSpec(recycler.getWidth(), View.MeasureSpec.EXACTLY);

        int horizontalPadding = recycler.getPaddingLeft()  + recycler.getPaddingRight();
        int verticalPadding = recycler.getPaddingTop()  + recycler.getPaddingBottom();

        // getChildMeasureSpec subtracts the padding. For example, a width of 1080 with 16 + 16
        // padding measures the header at exactly 1048.
        widthSpec = ViewGroup.getChildMeasureSpec(widthSpec, horizontalPadding, headerView.itemView.getLayoutParams().width);
        heightSpec = ViewGroup.getChildMeasureSpec(heightSpec, verticalPadding, headerView.itemView.getLayoutParams().height);
        headerView.itemView.measure(widthSpec, heightSpec);

        headerView.itemView.layout(0, 0, headerView.itemView.getMeasuredWidth(), headerView.itemView.getMeasuredHeight());
        // Each call replaces the cached view for this section. invalidateCache clears all of them.
        mCachedViews.put(sectionId, headerView.itemView);
        return headerView;
    }

    public RvSection getHeaderById(long headerId) {
        // A header id is a section index into dataMap; -1 means none.
        if (headerId == -1) return null;
        RvSection<T> section =   dataMap.get((int) headerId);
        if (section == null || !section.hasValidHeader()) return null;
        return section;
    }

    /**
     * @return the index of the section whose header belongs to position, or -1 if there is none
     */
    public long getHeaderIdForItem(int position) {
        if (position <= -1) return -1;
        for (int i = 0; i < dataMap.size(); ++i) {

            RvSection<T> section =  dataMap.get(i);
            // With a header, a section owns positions 0..size: the header plus size items.
            if (position <= section.size()) {
                if (section.hasValidHeader()) return i;
                return -1;
            }
            // For example, with headed sections of 3 and 2 items, position 4 becomes 4 - 3 - 1 = 0
            // in the second section, so 1 is returned.
            position = position - section.size();
            if (section.hasValidHeader()) --position;
        }
        return -1;
    }

    public List<Integer> getIndexOfSelectedItems() {
        List<Integer> selectedIndexes = new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            if (selectedItems.valueAt(i)) {
                selectedIndexes.add(selectedItems.keyAt(i));
            }
        }
        return selectedIndexes;
    }

    /**
     * @return the object that represents that index in the adapter. Null for an invalid index
     */
    public Object getItemAt(int position) {
        // The first non-empty section that maps the position wins.
        for (int i = 0; i < dataMap.size(); ++i) {
            RvSection<T> list = dataMap.get(i);
            if (!list.isNotEmpty()) continue;
            Object object = list.getItemAtAdapterIndex(position);
            if (object != null) return object;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Populated items and headers, or the predetermined count when that is larger; 0 before any
     * count is known.
     */
    @Override
    public int getItemCount() {
        return Math.max(0, stateProvider.getTotalCount());
    }

    private void invalidateCache() {
        mCachedViews.clear();
    }

    public int getSelectedItemCount() {
        // Returns 0 in SELECTION_NONE even if entries remain. Only true entries are counted, since
        // setSelected(index, false) stores false rather than deleting.
        if (selectionMode == SELECTION_NONE) return 0;
        int count = 0;
        for (int i = 0; i < selectedItems.size(); i++) {
            if (selectedItems.valueAt(i)) {
                ++count;
            }
        }
        return count;
    }

    public void clearAllSelected() {
        if (selectionMode == SELECTION_NONE) return;

        unselectInSingleMode();
        // The full refresh happens only when entries existed.
        if (selectedItems.size() > 0) {
            selectedItems.clear();
            notifyChanged();
        }
    }

    public void clearSelected(int position) {
        if (selectionMode == SELECTION_NONE) return;

        unselectInSingleMode();
        if (selectedItems.get(position, false)) {
            selectedItems.delete(position);
        }
        // The row is notified even when it was not selected.
        notifyChanged(position);
    }

    private void notifyInserted(int index, int length) {
        if (mBatchInProgress) {
            return;
        }

        // With a known total, placeholder rows already occupy these positions. Removing and
        // reinserting the same range keeps the count unchanged while the rows are rebound.
        if (knowsTotalCount()) {
            notifyItemRangeRemoved(index, length);
            notifyItemRangeInserted(index,  length);
        }  else {
            notifyItemRangeInserted(index,  length);
        }
    }

    private void notifyInserted(int index) {
        if (mBatchInProgress) {
            return;
        }

        if (knowsTotalCount()) {
            notifyItemRemoved(index);
            notifyItemInserted(index);
        }  else {
            notifyItemInserted(index);
        }
    }

    private void notifyRemoved(int index) {
        if (mBatchInProgress) {
            return;
        }
        notifyItemRemoved(index);
    }

    @SelectionMode
    public int getSelectionMode() {
        return selectionMode;
    }

    public void setSelectionMode(@SelectionMode int selectionMode) {
        // Not validated. Any value above SELECTION_NONE enables selection, and only
        // SELECTION_SINGLE clears other rows first.
        this.selectionMode = selectionMode;
    }

    /**
     * Replaces the selection and calls {@link RecyclerView.Adapter#notifyDataSetChanged()}
     * @param selectedItems
     */
    public void setSelected(SparseBooleanArray selectedItems) {
        // Replaces the map by reference and works in any selection mode.
        this.selectedItems = selectedItems;
        notifyDataSetChanged();
    }

    public void setSelected(int index, boolean selected) {
        if (selectionMode == SELECTION_NONE) return;

        // Deselecting never touches other rows.
        if (selected) unselectInSingleMode();
        selectedItems.put(index, selected);
        notifyChanged(index);
    }

    public boolean hasFocus() {
        return recycler != null && recycler.hasFocus();
    }

    public void toggleSelectedItem(int index) {
        if (selectionMode == SELECTION_NONE) return;

        // In single mode every true entry, this one included, is first set false, so a toggle
        // there always ends selected.
        unselectInSingleMode();
        if (selectedItems.get(index, false)) {
            selectedItems.delete(index);
        } else {
            selectedItems.put(index, true);
        }
        notifyChanged(index);
    }

    private void unselectInSingleMode() {
        if (selectionMode == SELECTION_SINGLE) {
            // unselect for single mode
            for (int i = 0; i < selectedItems.size(); i++) {
                if (selectedItems.valueAt(i)) {
                    selectedItems.put(selectedItems.keyAt(i), false);
                    notifyChanged(selectedItems.keyAt(i));
                }
            }
        }
    }

    protected boolean isSelected(int index) {
        // Missing entries read as unselected.
        if (selectionMode > SELECTION_NONE) return selectedItems.get(index, false);
        return false;
    }

    /**
     * @param position index of item to remove
     * @return always false
     */
    public synchronized boolean remove(int position) {


        for (RvSection<T> section : dataMap) {
            if (position <= section.size()) {
                section.remove(section.get(position));
                notifyRemoved(position);
                break;
            }
            position = position - (section.size() + 1);
        }
       return false;

    }

    /**
     * @param object remove based on equaleties. If nothing was found, the list will be left unchanged.
     * @return true if object found and removed. False if object was not found at all.
     */
    public synchronized boolean removeObject(T object) {
        // Running adapter offset: each earlier section adds its adapterSize.
        int index = 0;
        for (RvSection<T> section : dataMap) {
            List<T> content = section.getContent();
            // Only the first equal item in the first matching section is removed.
            int sectionIndex = content.indexOf(object);
            if (sectionIndex >= 0) {
                // A valid header occupies the section's first adapter position, so content starts
                // one later.
                int adapterIndex = section.hasValidHeader() ? index + 1 : index;
                content.remove(sectionIndex);
                notifyItemRemoved(adapterIndex + sectionIndex);
                return true;
            }
            index = index + section.adapterSize();
        }
        return false;
    }

    /**
     * @param index the index of the object to select + headers.
     */
    public void selectItem(int index) {
        if (selectionMode == SELECTION_NONE) return;

        unselectInSingleMode();

        selectedItems.put(index, true);
        notifyChanged(index);
    }

    /**
     * @return the object that is held at an index. Section headers are not counted
     */
    public T getObject(int index) {
        for (int i = 0; i < dataMap.size(); ++i) {
            RvSection<T> collectionSection = dataMap.get(i);
            if (!collectionSection.isNotEmpty()) continue;

            // Counts content only. Headers and empty sections are skipped.
            if (index < collectionSection.size()) return collectionSection.get(index);
            index = index - collectionSection.size();
        }
        return null;
    }


    /**
     * @return Each time this method is called a new copy of the data is returned.
     */
    public List<T> getData() {
        // The list is new on every call, but the items themselves are shared.
        List<T> data = new ArrayList<>();
        for (RvSection<T> section : dataMap) {
            data.addAll(section.getContent());
        }
        return data;
    }

    public List<RvSection<T>> getDataRaw() {
        // This is the live list, and changes made through it send no notifications.
        return dataMap;
    }


    @Deprecated
    public void setNotifyAdapterPaused() {
        startBatchUpdate();
    }

    @Deprecated
    public void setNotifyAdapterResumed() {
        endBatchUpdate();
    }


    public void setOnItemClickListener(OnItemClickListener<T> listener) {
        mListener = listener;
    }

    /**
     * Append some data by building them into a section.
     */
    public synchronized void add(String sectionId, T... items) {
        List<T> list = new ArrayList<>();
        Collections.addAll(list, items);
        add(sectionId, list);
    }

    public synchronized void addAll(List<RvSection<T>> sections) {

        for (RvSection<T> section : sections) {
            add(section);
        }

    }

    public synchronized void appendAll(List<RvSection<T>> sections) {
        for (RvSection<T> section : sections) {
            append(section);
        }
    }


    /**
     * Adds items to the section with the given id, creating the section if needed.
     */
    public synchronized void add(String sectionId, List<T> items) {

        // EMPTY_KEY content goes onto the last section, whatever that section's key is.
        if (sectionId.equals(EMPTY_KEY)) {
            append(items);
            return;
        }

        // An existing section grows; otherwise a new section is added at the end. Either way one
        // full refresh follows.
        RvSection<T> currentSection = getFromData(sectionId);
        if (currentSection != null) {
            currentSection.addAll(items);
        } else {
            dataMap.add(new RvSection<>(sectionId, items));
        }

        notifyChanged();
    }

    /**
     * Replace all the content in this adapter with the sections specified.
     */
    public synchronized void setData(List<RvSection<T>> section) {
        // Cache and state are reset before the new sections are copied into the held list. The
        // section objects themselves are shared.
        dataMap.clear();
        invalidateCache();
        stateProvider.invalidate();
        dataMap.addAll(section);
        notifyChanged();
    }


    /**
     * Merges the content into an existing section with the same key, or appends it as a new section.
     * @return true if a section with the same key already existed
     */
    public synchronized boolean add(RvSection<T> replacement) {
        // Keys are compared through toString. EMPTY_KEY never matches, so header-less sections are
        // always appended as new.
        int sectionIndex = sectionIndex(replacement.toString());
        if (sectionIndex != -1) {
            int headerIndex = indexOfHeader(replacement.toString());

            // the count of content that is added
            int adapterContentSize = replacement.size();

            RvSection<T> section = dataMap.get(sectionIndex);
            section.addAll(replacement.getContent());
            dataMap.set(sectionIndex, section);

            notifyItemRangeInserted(headerIndex + 1 + section.size() - adapterContentSize,  adapterContentSize);
            return true;
        }
        append(replacement);
        return false;
    }


    //region internal helpers

    /**
     * Return the number of valid headers in the adapter. Checking the dataset rather than the count of header on screen
     */
    public int getValidHeaderCount() {
        int count = 0;
        // Zero when headers are hidden. Otherwise every non-EMPTY_KEY section counts, empty ones
        // included.
        if (!isShowingHeaders()) return count;
        for (RvSection section : dataMap) {
            if (section.toString().equals(EMPTY_KEY)) continue;
            count++;
        }
        return count;
    }

    /**
     * Use {@link #getValidHeaderCount()} instead
     */
    @Deprecated
    public int getVisibleHeaderCount() {
        return getValidHeaderCount();
    }



    /**
     * @param key
     * @return the offset of the section's header, counting one header per section, or -1 if not found
     */
    public int indexOfHeader(String key) {
        int index = 0;
        for (RvSection section : dataMap) {
            if (!key.equals(section.toString())) {
                // One header slot is counted per preceding section, whether valid or not.
                // Preceding sections of 3 and 2 items give 7.
                index += section.size() + 1;
                continue;
            }
            return (index);
        }
        return -1;
    }

    /**
     * @return the index (as 0 == first element) of the section with that id, or -1 if it can not be found
     */
    private int sectionIndex(String id) {
        // EMPTY_KEY sections are never looked up by id.
        if (id.equals(EMPTY_KEY)) return -1;
        for (int i = 0; i < dataMap.size(); ++i) {
            RvSection section = dataMap.get(i);
            if (!section.toString().equals(id)) {
                continue;
            }
            return i;
        }
        return -1;
    }


    private HeaderViewHolder createHeaderViewHolder() {

        //noinspection unchecked
        HeaderViewHolder holder = binding.createHeaderViewHolder(recycler);
        return holder;
    }

    private void onBindHeaderViewHolder(HeaderViewHolder holder, long adapterId) {

        // -1 means the item has no header, so nothing is bound.
        if (adapterId == -1L) return;
        // bind your viewHolder to the holder
        binding.bindHeaderViewHolder(holder, dataMap.get((int) adapterId));
    }

    /**
     * Inserts a new object at a position in the section that contains it.
     * @param index
     * @param newObject to insert.
     */
    public synchronized void insert(int index, T newObject) {
        for (RvSection<T> section : dataMap) {
            // If no section claims the index, nothing is inserted.
            if (section.containsItemAtIndex(index)) {
                // The offset is relative to the section's first index. First index 10 and index 12
                // insert at content position 2.
                int sectionOffset = index - section.getFirstIndex();
                section.getContent().add(sectionOffset, newObject);
                notifyItemInserted(index);
                return;
            }
        }
    }

    public View getHeader(int position) {

        long sectionId = getHeaderIdForItem(position);
        HeaderViewHolder headerHolder = getHeader(sectionId);
        return headerHolder == null ? null : headerHolder.itemView;
    }

    //endregion

    public RvSection getSectionForItem(int adapterPostion) {
        if (adapterPostion <= -1) return null;
        for (int i = 0; i < dataMap.size(); ++i) {

            RvSection<T> section =  dataMap.get(i);
            if (adapterPostion <= section.size()) {
                return section;
            }
            adapterPostion = adapterPostion - section.size();
            if (section.hasValidHeader()) --adapterPostion;
        }
        return null;
    }

    public int getSectionIndexForItem(int position) {
        // Unlike getSectionForItem, negative or past-the-end positions give 0 rather than null.
        if (position <= -1) return 0;

        for (int i = 0; i < dataMap.size(); ++i) {

            RvSection<T> section =  dataMap.get(i);
            if (position <= section.size()) {
                return i;
            }
            position = position - section.size();
            if (section.hasValidHeader()) --position;
        }
        return 0;
    }

    public RvSection getSection(int index) {
        if (index >= 0 && index < dataMap.size()) return dataMap.get(index);
        return null;
    }
    //region configuration

    /**
     * True when the header offset is 1.
     */
    public boolean isShowingHeaders() {
        // Only headerOffset values 0 and 1 are meaningful here.
        return headerOffset == 1;
    }

    public int getDataSizeCount() {
        // The populated count includes valid headers.
        return stateProvider.getPopulatedCount();
    }


    public interface OnItemClickListener<T> {
        void onItemClicked(View view, T item);
    }

    public class ViewHolderOnClickListener implements View.OnClickListener {

        final T t;

        public ViewHolderOnClickListener(T t) {
            this.t = t;
        }

        @Override
        public void onClick(View view) {
            // Selection is toggled before the listener runs, so the listener sees the updated
            // state.
            if (selectionMode > SELECTION_NONE) {
                toggleSelectedItem(getAdapterIndex(view));
            }
            if (mListener != null) {
                mListener.onItemClicked(view, t);
            }
        }
    }

    //endregion

    private RvSection<T> getFromData(String key) {
        for (RvSection<T> section : dataMap) {
            if (section.toString().equals(key)) return section;
        }
        return null;
    }

    public void notifyChanged(int position) {
        // Suppressed during a batch; endBatchUpdate refreshes everything.
        if (!mBatchInProgress) notifyItemChanged(position);
    }

    public void notifyChanged() {
        if (!mBatchInProgress) notifyDataSetChanged();
    }

    public void registerDataSetObserver(DataSetObserver.DataSetListener dataSetListener) {
        this.observer.register(dataSetListener);
    }

    /**
     * @param item the item to be appended to the end of the last section.
     */
    public synchronized void append(T item) {
        // The item joins the last section whatever its key. An EMPTY_KEY section is created only
        // when there are no sections.
        if (dataMap.size() != 0) {
            dataMap.get(dataMap.size() - 1).add(item);
        } else {
            List<T> list = new ArrayList<>();
            list.add(item);
            dataMap.add(new RvSection<>(EMPTY_KEY, list));
        }
        // The inserted position is the populated count, that is, the end of the list as last
        // indexed.
        notifyInserted(stateProvider.getPopulatedCount());
    }

    /**
     * @param items the collection to be appended to the end of the adapter.
     *              <br><br>
     */
    public synchronized void append(List<T> items) {
        // add to the current last dataMap if possible. Otherwise, we need to create a new inner section
        if (dataMap.size() != 0) {
            // use the currently defined lists
            dataMap.get(dataMap.size() - 1).addAll(items);

        } else {
            // no current list, store based on it's own key
            dataMap.add(new RvSection<>(EMPTY_KEY, items));
        }
        notifyInserted(stateProvider.getPopulatedCount(), items.size());
    }

    /**
     * Removes all data and cached header views from the adapter.
     */
    public synchronized void clear() {
        // Cache, state and data are all reset before the single refresh.
        invalidateCache();
        stateProvider.invalidate();
        dataMap.clear();
        notifyChanged();
    }

    /**
     * Appends a section to the end of the adapter.
     *
     * @param collection the section to append
     */
    public synchronized void append(RvSection<T> collection) {
        dataMap.add(collection);
        // A header adds one position only when headers are shown and the section's header is
        // valid.
        int lastIndex = stateProvider.getPopulatedCount() + (isShowingHeaders() && collection.hasValidHeader() ? 1 : 0);
        notifyInserted(stateProvider.getPopulatedCount(), collection.size() + lastIndex - stateProvider.getPopulatedCount());
    }

    /**
     * Removes the section with the specified key.
     *
     * @return true if and only if a section with the specified key was in the adapter.
     */
    public synchronized boolean remove(String key) {

        int index = 0;
        // The index counts one header slot per section whatever hasValidHeader says, and only the
        // first section with a matching key is removed.
        for (int i = 0; i < dataMap.size(); i++) {

            RvSection section = dataMap.get(i);
            if (section.toString().equals(key)) {
                int endIndex = index + section.size() + 1;
                dataMap.remove(section);
                notifyRangeRemoved(index, endIndex - index);
                return true;
            } else {
                index = index + section.size() + 1;
            }
        }

        return false;
    }


    public synchronized boolean remove(String key, T objectToRemove) {

        int index = 0;
        for (int i = 0; i < dataMap.size(); i++) {

            RvSection section = dataMap.get(i);
            if (section.toString().equals(key)) {
                int objectIndex = section.getContent().indexOf(objectToRemove);
                section.remove(objectToRemove);
                if (objectIndex >= 0) notifyRemoved(index + 1 + objectIndex);
                return true;
            } else {
                index = index + section.size() + 1;
            }
        }

        return false;
    }

    /**
     * @return the adapter position of the view's holder, or {@link RecyclerView#NO_POSITION} if unknown.
     */
    public int getAdapterIndex(View view) {
        // NO_POSITION when there is no view or no recycler attached.
        if (view == null || recycler == null) return RecyclerView.NO_POSITION;
        RecyclerView.ViewHolder holder = recycler.getChildViewHolder(view);
        if (holder != null) return holder.getAdapterPosition();
        return RecyclerView.NO_POSITION;
    }

}
