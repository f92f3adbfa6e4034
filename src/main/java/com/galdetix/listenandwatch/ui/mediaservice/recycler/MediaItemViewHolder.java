package com.galdetix.listenandwatch.ui.mediaservice.recycler;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.galdetix.android.ui.recycler.holder.RvViewHolder;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.device.DeviceIconGroup;
import com.galdetix.director.device.Icon;
import com.galdetix.director.device.mediaservice.BaseListType;
import com.galdetix.director.device.mediaservice.Icons;
import com.galdetix.director.device.mediaservice.ListScreen;
import com.galdetix.listenandwatch.R;
import com.galdetix.listenandwatch.ui.mediaservice.fragment.RecyclerScreenBaseFragment;
import com.galdetix.listenandwatch.ui.mediaservice.util.MediaServiceUiUtils;
import com.galdetix.util.Ln;

import java.util.Map;

/**
 * Represents the different display objects contained with a item and its size. This will contain int values suited for
 * full screen and split screen data.
 */
public class MediaItemViewHolder extends RvViewHolder {

    /**
     * Holds one media item row or grid cell. Every view except icon may be missing from a layout,
     * so each setter checks for null. The icon must always be present.
     */
    private static String TAG = "MediaItemViewHolder";
    public View view;
    private ImageView icon;
    private TextView iconTitle;
    private TextView title;
    private TextView subtitle;
    private TextView length;
    private ImageView chevron;
    private int mImageWidth, mImageHeight, mIconSize;
    private int mDefaultMissingArtIcon;
    private String mMissingArtIconURL;
    private String mTitle;
    /**
     * Fixed when the holder is created from the list type. It decides whether an item with no
     * image shows missing art or hides the icon.
     */
    private final boolean isGrid;

    /**
     * Public constructor for a MediaItemViewHolder.
     *
     * @param view                The view holder containing UI controls for media screen.
     * @param imageWidth          The width of the image
     * @param imageHeight         The height of the image
     * @param adjustParentHeight  If the parent view needs to have its height adjusted.
     * @param mDisplayHint        The optional display hints that can be applied to views with the Grid display type.
     * @param listType The different list types found on MSPs (ie. directory items, album art grid, horizontal list).
     */
    public MediaItemViewHolder(View view, int imageWidth, int imageHeight, boolean adjustParentHeight, ListScreen.GridDisplayHint mDisplayHint, BaseListType listType) {
        super(view);
        this.view = view;
        this.icon = view.findViewById(R.id.icon);
        this.iconTitle = view.findViewById(R.id.icon_title);
        this.title = view.findViewById(R.id.title);
        this.subtitle = view.findViewById(R.id.subtitle);
        this.length = view.findViewById(R.id.length);
        this.chevron = view.findViewById(R.id.chevron);
        this.mImageWidth = imageWidth;
        this.mImageHeight = imageHeight;

        // adjusts the view containing the item image to fit grid sized image properly.
        if (adjustParentHeight) {
            // The layout params come from the parent because the view was inflated with a parent
            // and not attached.
            ViewGroup.LayoutParams params = this.view.getLayoutParams();

            params.height = mImageHeight;
            this.view.setLayoutParams(params);
        }

        float padding;

        if (UiUtils.isOnScreen()) {
            padding = this.view.getResources().getDimension(R.dimen.c4_focus_stroke_width);
        } else {
            padding = this.view.getResources().getDimension(R.dimen.law_msp_list_item_image_padding);
        }

        // Grid items put the padding on the whole item and keep the full image size. List items
        // shrink the image instead, for example 64 - 8 = 56 px square.
        isGrid = ("Grid".equals(listType.getDisplayType()));

        //add padding accordingly.
        //if a display hint is set on a grid view, the top padding is applied as well so the grid stays aligned
        int hintPadding = (mDisplayHint == ListScreen.GridDisplayHint.DEFAULT) ?
                (this.view.getResources().getDimensionPixelSize(R.dimen.c4_default_content_padding)) :
                ((UiUtils.isOnScreen()) ? this.view.getResources().getDimensionPixelSize(R.dimen.c4_focus_stroke_width) : 0);

        if (isGrid) {

            // Top padding is applied only when a display hint is set. With DEFAULT the top stays
            // 0, and the sides and bottom use the content padding.
            this.view.setPadding(hintPadding, (mDisplayHint != ListScreen.GridDisplayHint.DEFAULT) ? hintPadding : 0, hintPadding, hintPadding);
            setupImageLayout(mImageWidth, mImageHeight);

        } else {
            setupImageLayout(imageWidth - (int) padding, imageHeight - (int) padding);
        }

        // Target size used when choosing the best-fitting device icon. Grid and list use different
        // dimensions.
        mIconSize = (int) ("Grid".equals(listType.getDisplayType()) ? view.getContext().getResources().getDimension
                (R.dimen.law_msp_grid_item_icon_size) : view.getContext().getResources().getDimension(R.dimen.law_msp_list_item_icon_size));
    }

    /**
     * If the alt title object is instantiated and allocated, hide it.
     */
    private void hideAltTitle() {
        if (this.iconTitle != null) {
            this.iconTitle.setVisibility(View.GONE);
        }
    }

    /**
     * Image request error callback. It cancels the pending image request and if there is missing art defined for the
     * current item displays it, otherwise the default missing art icon. Grid items with a display hint show the
     * title in place of the image.
     *
     * @param listType The different list types available via the MSP (ie. default list, grid, etc)
     * @param hint    Different hints based on preferred display types present along with grids
     */
    private void onImageLoadError(BaseListType listType, ListScreen.GridDisplayHint hint) {

        // Runs from an image callback, or directly for grid items with no image at all.
        Ln.e(TAG, "Error loading image.");

        // Cancel any pending request for this image view.
        Picasso.with(view.getContext()).cancelRequest(icon);

        // Missing art is centred without cropping. Only the default icon is used when the item
        // defines no missing-art icon.
        if (mMissingArtIconURL != null) {
            icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            RequestCreator iconImageRequest = Picasso.with(view.getContext()).load(mMissingArtIconURL);
            iconImageRequest.error(mDefaultMissingArtIcon);
            iconImageRequest.into(icon, null);
        } else {
            Ln.d(TAG, "No missing art icon is defined, using a default icon.");
            icon.setImageResource(mDefaultMissingArtIcon);
        }

        // Hinted grids hide the normal title during binding, so the title is shown over the failed
        // image instead.
        if ("Grid".equals(listType.getDisplayType()) && hint != ListScreen.GridDisplayHint.DEFAULT) {
            setAltTitle(mTitle);
        }
    }

    private void setAltTitle(String title) {

        if (this.iconTitle != null) {

            // A null or empty title hides the alternate title instead of showing a blank one.
            if (!TextUtils.isEmpty(title)) {

                this.iconTitle.setText(title);
                this.iconTitle.setVisibility(View.VISIBLE);

            } else {
                this.iconTitle.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies size constraints based on the UI element.
     *
     * @param width  set the width of the view holder image
     * @param height set the height of the view holder image
     */
    private void setupImageLayout(int width, int height) {
        ViewGroup.LayoutParams imageLayoutParams = icon.getLayoutParams();

        imageLayoutParams.height = height;
        imageLayoutParams.width = width;

        icon.setLayoutParams(imageLayoutParams);
    }

    /**
     * Hides subtitle screen view if it exists.
     */
    public void hideSubtitle() {
        if (this.subtitle != null) {
            this.subtitle.setVisibility(View.GONE);
        }
    }

    /**
     * Hides title screen view if it exists.
     */
    public void hideTitle() {
        if (this.title != null) {
            this.title.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the default missing art icon for the view holder from outside this class.
     *
     * @param resourcesId The id of the default missing art media service resource
     */
    public void setDefaultMissingArtIcon(int resourcesId) {
        this.mDefaultMissingArtIcon = resourcesId;
    }

    /**
     * Requests and displays the item image, or missing art when no image can be loaded.
     *
     * @param item                 item data stored in a collection (hash)
     * @param listType             The different list types found on MSPs (ie. directory items, album art grid, horizontal list).
     * @param deviceIconLookupList The collection of device icons that could possibly be used by the MSP
     * @param hint                 The hint defining the display if present (ie. grid view)
     * @param title                The title shown in place of the image when it can't be loaded
     */
    public void setIcon(Map<String, Object> item, final BaseListType listType,
                        Icons deviceIconLookupList, final ListScreen.GridDisplayHint hint, String title) {
        String iconUrl;
        String deviceIconUrl = null;

        // if the list type doesn't support any type of image no need to continue.
        if (!listType.supportsImages()) {
            icon.setVisibility(View.GONE);
            return;
        }

        icon.setVisibility(View.VISIBLE);
        // Clears the image left by the item this recycled view showed before, so it does not
        // appear while the new image loads.
        icon.setImageDrawable(null); // set the image null

        // Stored before any request starts, because the error callback reads it later.
        this.mTitle = title;
        // Check if there is a URL defined
        iconUrl = MediaServiceUiUtils.getImageUrlBestFit(item, listType.getImageProperty(), mImageWidth, mImageHeight);

        // A device icon is looked up only when the item has no image URL. The image URL always
        // takes precedence.
        if (TextUtils.isEmpty(iconUrl)) {
            // get icon ID defined for this item
            String iconId = (String) item.get(listType.getIconProperty());

            if ((iconId != null) && (deviceIconLookupList != null)) {
                DeviceIconGroup iconGroup = deviceIconLookupList.getIconById(iconId);

                if (iconGroup != null) {
                    Icon iconObj = iconGroup.findBestFit(mIconSize);

                    if (iconObj != null) {
                        deviceIconUrl = iconObj.getURL();
                    }
                }
            }
        }

        // Check if there is a missing art icon defined
        mMissingArtIconURL = null;
        String missingArtIconId = (String) item.get(listType.getMissingArtIconProperty());

        if ((missingArtIconId != null) && (deviceIconLookupList != null)) {
            DeviceIconGroup iconGroup = deviceIconLookupList.getIconById(missingArtIconId);

            if (iconGroup != null) {
                Icon iconObj = iconGroup.findBestFit(mIconSize);

                if (iconObj != null) {
                    mMissingArtIconURL = iconObj.getURL();
                }
            }
        }

        // Use the image URL, else the device icon URL, else load the missing art into the ImageView
        if (!TextUtils.isEmpty(iconUrl)) {
            RequestCreator iconImageRequest = Picasso.with(view.getContext()).load(iconUrl);
            // Only the item image is resized to the holder's image size. Device icons load at
            // their own size.
            iconImageRequest.resize(mImageWidth, mImageHeight);
            iconImageRequest.centerCrop();
            // Picasso can pause or resume every request that shares this tag at once.
            iconImageRequest.tag(RecyclerScreenBaseFragment.PICASSO_PAUSE_TAG);
            iconImageRequest.into(icon, new Callback() {
                @Override
                public void onError() {
                    // Image failed to load, attempt to load the missing art image.
                    onImageLoadError(listType, hint);
                }

                @Override
                public void onSuccess() {
                    // Image loaded, hide the alternate title text view.
                    hideAltTitle();
                }
            });
        } else if (!TextUtils.isEmpty(deviceIconUrl)) {
            Picasso.with(view.getContext()).load(deviceIconUrl).into(icon, new Callback() {
                @Override
                public void onError() {
                    // Image failed to load, attempt to load the missing art image.
                    onImageLoadError(listType, hint);
                }

                @Override
                public void onSuccess() {
                    // Image loaded, hide the alternate title text view.
                    hideAltTitle();
                }
            });
        } else if (isGrid) {
            onImageLoadError(listType, hint);
        } else {
            icon.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the visibility attribute for an item chevron. If the item is a link then the chevron will be shown
     * otherwise it is hidden.
     *
     * @param isLinkItem Variable instructing whether or not the item is a link item.
     */
    public void setIsLinkItem(Boolean isLinkItem) {
        // A null value throws when it is unboxed, so callers must pass true or false.
        if (this.chevron != null) {
            this.chevron.setVisibility(isLinkItem ? View.VISIBLE : View.GONE);
        }
    }

    public void setLength(String text) {
        if (this.length != null) {
            if (!TextUtils.isEmpty(text)) {

                this.length.setText(text);
                this.length.setVisibility(View.VISIBLE);

            } else {
                this.length.setVisibility(View.GONE);
            }
        }
    }

    public void setSubtitle(String text) {
        if (this.subtitle != null) {
            if (!TextUtils.isEmpty(text)) {

                this.subtitle.setText(text);
                this.subtitle.setVisibility(View.VISIBLE);

            } else {
                this.subtitle.setVisibility(View.GONE);
            }
        }
    }

    public void setTitle(String text) {
        if (this.title != null) {
            if (!TextUtils.isEmpty(text)) {

                this.title.setText(text);
                this.title.setVisibility(View.VISIBLE);

            } else {
                this.title.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void setViewAsLoading() {
        // Both the normal and the alternate title show the loading text, so one of them is visible
        // whatever the layout or hint.
        this.setTitle(this.view.getContext().getResources().getString(R.string.loading));
        setAltTitle(this.view.getContext().getResources().getString(R.string.loading));
    }

    /**
     * Sets the visibility of the loading icon. It is visible if the boolean is true otherwise it is hidden.
     *
     * @param isVisible Boolean defining whether or not the ImageView is visible or not.
     */
    public void showLoadingIcon(boolean isVisible) {
        if (isVisible) {
            this.icon.setVisibility(View.VISIBLE);
        } else {
            this.icon.setVisibility(View.GONE);
        }
    }
}
