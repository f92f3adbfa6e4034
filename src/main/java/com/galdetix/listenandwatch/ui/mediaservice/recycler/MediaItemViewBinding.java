package com.galdetix.listenandwatch.ui.mediaservice.recycler;

import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galdetix.android.theme.ThemeUtils;
import com.galdetix.android.ui.recycler.binding.DefaultBinding;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.device.mediaservice.BaseListType;
import com.galdetix.director.device.mediaservice.ListScreen;
import com.galdetix.director.device.mediaservice.MediaServiceDevice;
import com.galdetix.listenandwatch.R;
import com.galdetix.listenandwatch.ui.mediaservice.activity.BaseMediaServiceActivity;

import java.util.Map;

/**
 * Class used for binding data to view holders based on the current screens metadata and an individual list item.
 */
public class MediaItemViewBinding extends DefaultBinding<Map<String, Object>, MediaItemViewHolder> {

    /**
     * Share of the screen width a page takes in split mode (page mode 2), for example 0.6667 *
     * 1080 = 720 pixels.
     */
    private final static float SPLIT_WIDTH = 0.6667F;
    private BaseMediaServiceActivity mActivity;
    private BaseListType mListType;
    private String mDisplayType;
    /**
     * Stays at -1 unless set; any value of 0 or below makes createContentViewHolder choose a
     * layout from the display type.
     */
    private int mResourceId = -1;
    private int mPageMode = 1;
    private int mColumnCount = 1;
    private ListScreen.GridDisplayHint mDisplayHint = ListScreen.GridDisplayHint.DEFAULT;
    private int mImageWidth = 0;
    private int mImageHeight = 0;
    private String TAG = "MediaItemViewBinding";
    // This variable is to inform the code that it needs to override the height of the parent, when it should fit
    // the children, so that all of the items are the same size.
    private boolean mAdjustParent = false;

    /**
     * Public constructor
     *
     * @param activity The media service device activity class which this binding will be displayed.
     */
    public MediaItemViewBinding(BaseMediaServiceActivity activity) {
        super(activity);
        this.mActivity = activity;
    }

    /**
     * Must be at least 1 before setDimensions runs. With zero, the width divides by zero and the
     * float becomes infinite.
     */
    public void setColumnCount(int columnCount) {
        this.mColumnCount = columnCount;
    }

    /**
     * Sets the dimensions by determining the device screen width, page width, image width, and image height.
     * Content and display info must have already been set.
     */
    public void setDimensions() {

        // A null or other display type takes the grid branch, which needs mListType to be set
        // first.
        if ("ListScreenType".equals(mDisplayType)) { // square images
            DisplayMetrics displayMetrics = mActivity.getResources().getDisplayMetrics();
            TypedValue tv = ThemeUtils.getThemeAttribute(mActivity, R.attr.listPreferredItemHeight);

            // Replaces the resource metrics with the default display's metrics before the theme
            // dimension is converted to pixels.
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            float dimension = tv.getDimension(displayMetrics);

            mImageWidth = (int) dimension;
            mImageHeight = (int) dimension;
            mAdjustParent = false;
        } else { // images sized by the list type's aspect ratio
            // Worked example: 1080 px wide, not on screen, split mode, margin 16, 3 columns:
            // 0.6667 * 1080 = 720.04, minus 48 = 672.04, divided by 3 = 224.01 wide. An aspect
            // ratio of 1.5 gives 149.34 high, stored as 224 x 149.
            int screenWidth = mActivity.getResources().getDisplayMetrics().widthPixels;

            if (UiUtils.isOnScreen()) {
                screenWidth -= 2 * mActivity.getResources().getDimensionPixelSize(R.dimen.c4_default_content_inset_left_right);
            }

            float pageWidth;
            if (mPageMode == 2) {
                pageWidth = SPLIT_WIDTH * screenWidth;
            } else {
                pageWidth = screenWidth;
            }

            int margin = mActivity.getResources().getDimensionPixelSize(R.dimen.law_msp_grid_item_margin);
            pageWidth = pageWidth - (margin * mColumnCount); //screen width minus margins
            float width = pageWidth / mColumnCount;
            float height = width;
            float imageAspectRatio = mListType.getImageAspectRatio();

            // An aspect ratio of 0 means square images rather than a division by zero.
            if (imageAspectRatio != 0) {
                height = width / imageAspectRatio;
            }

            mImageWidth = (int) width;
            mImageHeight = (int) height;
            // Only TITLE_OPTIONAL grids pin the item height to the image height. This keeps items
            // the same size whether or not a title is shown.
            mAdjustParent = (mDisplayHint == ListScreen.GridDisplayHint.TITLE_OPTIONAL);
        }
    }

    /**
     * Sets the fragment resource id. The fragment resource id is the GUI layout used by the view or activity.
     *
     * @param resourceId The resource id
     */
    public void setResourceId(int resourceId) {
        this.mResourceId = resourceId;
    }

    /**
     * Sets the page mode type. This is an integer type that determines if the page is full screen or has a
     * side by side view.
     *
     * @param pageMode The page mode value to be set.
     */
    public void setPageMode(int pageMode) {
        this.mPageMode = pageMode;
    }

    /**
     * Sets the grid display hint value that may be present within the view
     *
     * @param displayHint The display hint to be set.
     */
    public void setDisplayHint(ListScreen.GridDisplayHint displayHint) {
        this.mDisplayHint = displayHint;
    }

    public void setDisplayType(String displayType) {
        this.mDisplayType = displayType;
    }

    /**
     * Sets the list type used to populate a view holder with data and view
     *
     * @param listType The type of list needing to be set.
     */
    public void setListType(BaseListType listType) {
        this.mListType = listType;
    }

    /**
     * This method binds data from a list item map to a view holder. Missing or null values hide the matching views.
     *
     * @param holder A view holder containing all of the media item views
     * @param item   Data containing all of the results for the given item within a media screen.
     * @return The given view holder with or without data association
     */
    @Override
    public MediaItemViewHolder bindContentViewHolder(MediaItemViewHolder holder, Map<String, Object> item) {

        // The tag is replaced on every bind, so it always holds the item currently shown by this
        // recycled view.
        holder.view.setTag(item);
        String text;
        boolean isLocalizable;

        // A single flag decides localization for both the title and the subtitle. Values are cast
        // to String, so a non-string value throws.
        isLocalizable = mListType.isTranslatedItem(item);

        Object obj = item.get(mListType.getTitleProperty());
        text = null;
        if (obj != null) {
            if (isLocalizable) {
                text = mActivity.getMediaServiceDevice().localizeText((String) obj);
            } else {
                text = (String) obj;
            }
        }

        // Figure out when the title should be shown.
        // Some view types will never show titles (ie. album art grid): titles are shown for list display types
        // or when no display hint is set, and only if data exists.
        if ("List".equals(mListType.getDisplayType()) || mDisplayHint == ListScreen.GridDisplayHint.DEFAULT) {
            if (text != null) {
                holder.setTitle(text);
            } else {
                holder.hideTitle();
            }
        } else {
            holder.hideTitle();
        }

        // The title is kept even when hidden, because setIcon shows it as the alternate title when
        // a hinted grid image fails.
        String title = text;
        text = null;
        obj = item.get(mListType.getSubtitleProperty());
        if (obj != null) {
            if (isLocalizable) {
                text = mActivity.getMediaServiceDevice().localizeText((String) obj);
            } else {
                text = (String) obj;
            }
        }
        if ("List".equals(mListType.getDisplayType()) || mDisplayHint == ListScreen.GridDisplayHint.DEFAULT) {
            if (text != null) {
                holder.setSubtitle(text);
            } else {
                holder.hideSubtitle();
            }
        } else {
            holder.hideSubtitle();
        }


        // The length is not localized. A missing or empty value hides the view.
        text = (String) item.get(mListType.getLengthProperty());
        holder.setLength(text);
        holder.setIsLinkItem(mListType.isLinkItem(item));

        holder.setIcon(item, mListType, mActivity.getIcons(), mDisplayHint, title);

        return holder;
    }

    @Override
    public MediaItemViewHolder createContentViewHolder(ViewGroup parent, int viewType) {
        View view;

        // Sizes are read here when a holder is created, so setDimensions must run first. Holders
        // created earlier keep their old sizes.
        if (mResourceId > 0) {
            view = LayoutInflater.from(mActivity).inflate(mResourceId, parent, false);
        } else {
            int layout = "ListScreenType".equals(mDisplayType) ? R.layout.law_msp_list_item : R.layout.law_msp_grid_item;
            view = LayoutInflater.from(mActivity).inflate(layout, parent, false);
        }

        MediaItemViewHolder holder = new MediaItemViewHolder(view, mImageWidth, mImageHeight, mAdjustParent, mDisplayHint, mListType);

        // show/hide loading icon based on whether or not the item supports images
        holder.showLoadingIcon(mListType.supportsImages());
        holder.setDefaultMissingArtIcon(mActivity.getMediaServiceDevice().getUIMenuType() ==
                MediaServiceDevice.MediaServiceMenuType.LISTEN ?
                R.drawable.cover_art_thumb_default : R.drawable.movie_cover_art_thumb_default);

        return holder;
    }
}
