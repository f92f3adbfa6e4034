package com.galdetix.commonui.component;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.TintTypedArray;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import com.galdetix.android.ui.widget.SlidingTabLayout;
import com.galdetix.commonui.R;
import com.galdetix.commonui.fragment.EmptyPagerFragment;
import com.galdetix.commonui.objects.C4ToolbarMenuItem;
import com.galdetix.commonui.objects.C4ToolbarTabItem;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.data.DirectorRoom;
import com.galdetix.director.data.Location;
import com.galdetix.director.data.Project;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * C4Toolbar helper component
 *
 */

public class C4Toolbar extends LinearLayout {
    private static final String TAG = "C4Toolbar_TAG";
    public static final String LOG = "C4Toolbar_LOG";

    public static final String ROOM_SELECTOR_CURRENT_ROOM_TAG = "C4Toolbar_CurrentRoom";
    public static final String ROOM_SELECTOR_ALL_ROOMS_TAG = "C4Toolbar_AllRooms";
    private View mLeftCustomView;
    private View mRightCustomView;
    private SlidingTabLayout mTabs;
    private C4ToolbarViewPager mPager;
    private LinearLayout mLeftContainer;
    private LinearLayout mRightContainer;
    private Toolbar mToolbar;
    private Spinner mRoomFilter;
    private Location mSelectedLocation;
    private Drawable mIcon;
    private String mIconUrlString;
    private ImageView mIconLoadView;
    private String mTitle;
    private List<C4ToolbarTabItem> mTabItems = new ArrayList<>();
    private boolean mShowIcons = false;
    private boolean mSwipingEnabled = false;
    private String mDefaultTabTag = null;
    private boolean mDefaultTabWasSet = false;
    private Location mLoadLocation;
    private LocationsSelectorBuilder.LocationsFilter mLocationFilter;
    private Project mProject;
    private LocationFilterType mLocationFilterType = LocationFilterType.NONE;
    private int mLeftCustomViewMinWidthId = 0;
    private int mRightCustomViewMinWidthId = 0;
    private int mMenuId = 0;
    private int mAbSize = 0;
    private boolean mIsTablet;
    private int mCurrentItemPosition = 0;
    private LocationsSelectorBuilder.IsLocationSelectedDeterminer mIsLocationSelected;
    private List<C4ToolbarMenuItem> mMenuItemsList;
    private boolean mOkToPopulate = false;
    private boolean mRestoredFromInstanceState = false;
    private int mTitleMargin = 0;

    private C4MenuItemClick mMenuItemClickListener = null;
    private C4ToolbarIconClick mIconClickListener = null;
    private C4LocationSelection mUserLocationSelectedListener = null;
    private C4TabFragmentChanged mTabFragmentChangedListener = null;
    private C4ToolbarFocusChanged mToolbarFocusChangedListener = null;
    private boolean mHideDefaultPager = false;
    private boolean mDisablePageNotifications = false;
    private boolean mHasRoomFilterOnMenu = false;


    // Menu item management
    private List<Integer> mMenuItemsToHide = new ArrayList<>();
    /**
     * Check states requested before population wait here until addActions applies them.
     */
    private List<ItemCheckHelper> mMenuItemsToCheck = new ArrayList<>();


    /**
     * Each value other than NONE selects one way of filling the room spinner in addRoomFilter.
     * NONE hides the spinner.
     */
    private enum LocationFilterType {
        NONE,
        LOAD_WITHOUT_FILTER,
        LOAD_WITH_FILTER,
        LOAD_BUILDING_WITHOUT_FILTER,
        LOAD_BUILDING_WITH_FILTER,
    }

    /**
     * Listener for handling menu item clicks.  Menu items are created using {@link com.galdetix.commonui.component.C4Toolbar.C4ToolbarBuilder#addAction(int, android.graphics.drawable.Drawable, String)} or it's overloads.
     * The id supplied to the builder is returned.
     *
     */

    public interface C4MenuItemClick {
        /**
         * Called when the menu item is clicked
         * @param v  The toolbar
         * @param menuItemId  The ID of the menu item that was clicked.
         */

        void onMenuItemClick(View v, int menuItemId);
    }

    /**
     * Listener for handling clicks on the toolbar icon.  The icon is created using {@link com.galdetix.commonui.component.C4Toolbar.C4ToolbarBuilder#addIcon(int)} or
     * {@link com.galdetix.commonui.component.C4Toolbar.C4ToolbarBuilder#addIcon(android.graphics.drawable.Drawable)} or it's overloads
     */

    public interface C4ToolbarIconClick {
        /**
         * Called when the icon is clicked
         * @param v  The view that was clicked
         */

        void onIconClick(View v);
    }

    /**
     * Listener for handling when a user selects a new location from the room filter.  See {@link com.galdetix.commonui.component.C4Toolbar.C4ToolbarBuilder#addRoomFilter_Load(Location, Location, LocationsSelectorBuilder.LocationsFilter)} or its overloads.
     */

    public interface C4LocationSelection {
        /**
         * Location selected
         * @param location The location that was selected
         */
        void onLocationSelected(Location location);
    }

    /**
     * Interface for handling when tabs behind this object's default tab pager are instantiated or selected.
     * See {@link com.galdetix.commonui.component.C4Toolbar.C4ToolbarBuilder#addTextTab(String, String, String, Class, Bundle)} and all of its overloads.
     */
    public interface C4TabFragmentChanged {
        /**
         * Called when a fragment is selected
         * @param fragment The fragment being managed by the default tab pager.
         * @param fragmentTag The tag associated with the tab
         */

        void onTabFragmentSelected(Fragment fragment, String fragmentTag);

        /**
         *  Called when a tab is instantiated.  Only happens if the tab is managed.  See {@link com.galdetix.commonui.component.C4Toolbar.C4ToolbarBuilder#addTextTab(String, String, String, Class, Bundle)} overloads.
         * @param fragment The fragment being managed by the default tab pager
         * @param fragmentTag The tag associated with the tab
         */

        void onTabFragmentInstantiated(Fragment fragment, String fragmentTag);
    }

    /**
     * This listener is used when something in the toolbar is focused and the user presses d-pad "down".
     * Use this to go back to a containing layout.  Areas utilize the following information:
     * <ul>
     *     <li><b>Left:</b> The room filter or the left custom view</li>
     *     <li><b>Center:</b> The tabs area</li>
     *     <li><b>Right:</b> Anything else in the toolbar</li>
     * </ul>
     */

    public interface C4ToolbarFocusChanged {
        static final String LEFT = "left";
        static final String CENTER = "center";
        static final String RIGHT = "right";

        /**
         * Handler for down arrow pressed.
         *
         * @param area the area of the toolbar being focused.  Can be one of the following:
         *             <ul>
         *             <li><b>C4Toolbar.C4ToolbarFocusChanged.LEFT</b><br>
         *             The room filter or the left custom view
         *             </li>
         *             <li><b>C4Toolbar.C4ToolbarFocusChanged.CENTER</b><br>
         *             The tabs area
         *             </li>
         *             <li><b>C4Toolbar.C4ToolbarFocusChanged.RIGHT</b><br>
         *             Anything else in the toolbar
         *             </li>
         *             </ul>
         * @return If handled, true; otherwise, false
         */

        boolean onDownFromToolbar(String area);
    }


    /**
     * This class is used to generate & configure a standard tablet toolbar, or fake action menu for phones and 7" tablets.
     * <p><b>How do I get the tabs to size correctly when one of the custom views on the right or left is too big?</b></p>
     * Use the appropriate builder method {@link com.galdetix.commonui.component.C4Toolbar.C4ToolbarBuilder#addLeftView(android.view.View, int)} or {@link com.galdetix.commonui.component.C4Toolbar.C4ToolbarBuilder#addRightView(android.view.View, int)}
     * This gives the toolbar space hints.
     */

    public static class C4ToolbarBuilder<T extends Fragment> {
        private C4Toolbar toolbar;
        private List<C4ToolbarTabItem> tabList = new ArrayList<>();
        private boolean showIcons = true;
        private boolean enableSwiping = false;
        private String defaultTabTag = null;
        private Project project;
        private Location selectedLocation;
        private Location loadLocation;
        private LocationsSelectorBuilder.LocationsFilter filter;
        private LocationFilterType locationFilterType = LocationFilterType.NONE;
        private LocationsSelectorBuilder.IsLocationSelectedDeterminer isLocationSelected;
        private Drawable icon;
        private String title;
        private View leftCustomView;
        private int mLeftCustomViewMinWidthId = 0;
        private View rightCustomView;
        private int mRightCustomViewMinWidthId = 0;
        private C4MenuItemClick menuItemClickListener;
        private C4ToolbarIconClick iconClickListener;
        private C4LocationSelection locationSelectedListener;
        private C4TabFragmentChanged tagFragmentChangedListener;
        private C4ToolbarFocusChanged toolbarFocusChangedListener;
        private List<C4ToolbarMenuItem> menuItemsList = new ArrayList<>();
        private int menuId = 0;
        private String iconUrlString = null;
        private boolean hideDefaultPager = false;

        public C4ToolbarBuilder(C4Toolbar t) {
            toolbar = t;
            // Tabs show icons by default on tablets or when UiUtils.isOnScreen() holds. showIcons
            // can override this.
            showIcons = UiUtils.isTablet(toolbar.getContext()) || UiUtils.isOnScreen();
        }

        /**
         * This returns null when the Uri cannot be opened, and the tab then has no drawable.
         */
        private Drawable convertUriToDrawable(Uri albumArtUri) {
            Drawable d = null;
            try {
                InputStream s = toolbar.getContext().getContentResolver().openInputStream(albumArtUri);
                d = Drawable.createFromStream(s, albumArtUri.toString());
            } catch (FileNotFoundException e) {
                // An unreadable Uri leaves the tab without an icon
            }

            return d;
        }

        /**
         * Creates an instance of the builder to configure the toolbar object.
         * @param t The toolbar to configure
         * @return A new instance of the builder, which can build the toolbar
         */

        public static C4ToolbarBuilder with(C4Toolbar t) {
            return new C4ToolbarBuilder<>(t);
        }

        /**
         * Adds an action to the menu with an icon, and default title
         * @param itemId The ID of the action that will be generated when it's tapped
         * @param icon  The icon to place
         * @param titleResId The title to set
         * @return The builder
         */

        public C4ToolbarBuilder addAction(final int itemId, final Drawable icon, final int titleResId) {
            menuItemsList.add(new C4ToolbarMenuItem(itemId, icon, toolbar.getResources().getString(titleResId), null));
            return this;
        }

        /**
         * Adds an action to the menu with an icon, a title and a visibility flag
         * @param itemId The ID of the action that will be generated when it's tapped
         * @param icon  The icon to place
         * @param titleResId The title to set
         * @param isVisible True if the item should initially be shown, or false otherwise.
         * @return The builder
         */

        public C4ToolbarBuilder addAction(final int itemId, final Drawable icon, final int titleResId, final boolean isVisible) {
            menuItemsList.add(new C4ToolbarMenuItem(itemId, icon, toolbar.getResources().getString(titleResId), null, isVisible));
            return this;
        }

        /**
         * Adds an action to the menu with an icon resource and a title resource
         * @param itemId The ID of the action that will be generated when it's tapped
         * @param iconResId The resource ID of the Android Drawable that will be used as the icon
         * @param titleResId The title to set
         * @return The builder
         */

        public C4ToolbarBuilder addAction(final int itemId, final int iconResId, final int titleResId) {
            menuItemsList.add(new C4ToolbarMenuItem(itemId, toolbar.getResources().getDrawable(iconResId),
                    toolbar.getResources().getString(titleResId), null));
            return this;
        }

        /**
         * Adds an action to the menu with an icon resource, a title resource and a visibility flag
         * @param itemId The ID of the action that will be generated when it's tapped
         * @param iconResId The resource ID of the Android Drawable that will be used as the icon
         * @param titleResId The title to set
         * @param isVisible True if the item should initially be shown, or false otherwise.
         * @return The builder
         */

        public C4ToolbarBuilder addAction(final int itemId, final int iconResId, final int titleResId, final boolean isVisible) {
            menuItemsList.add(new C4ToolbarMenuItem(itemId, toolbar.getResources().getDrawable(iconResId),
                    toolbar.getResources().getString(titleResId), null, isVisible));
            return this;
        }

        /**
         * Adds a standard Android menu used instead of a programmatically generated one
         * @param menuId  The Android resource ID of the menu to be inflated.  This can be either a direct call, or the id declared in the xml.
         * @return The builder
         */

        public C4ToolbarBuilder addActionMenu(final int menuId) {
            this.menuId = menuId;
            return this;
        }

        /**
         * Adds a Drawable icon to the toolbar
         * @param icon Drawable to show
         * @return The builder
         */

        public C4ToolbarBuilder addIcon(final Drawable icon) {
            this.icon = icon;
            return this;
        }

        /**
         * Adds an icon to the toolbar using an Android resource ID
         * @param iconResId The Android resource ID of the drawable to show
         * @return The builder
         */

        public C4ToolbarBuilder addIcon(final int iconResId) {
            return addIcon(toolbar.getResources().getDrawable(iconResId));
        }

        /**
         * Adds an icon to the toolbar that is loaded from a URL
         * @param iconUrl The URL of the icon
         * @return The builder
         */

        public C4ToolbarBuilder addIcon(final String iconUrl) {
            this.iconUrlString = iconUrl;
            return this;
        }

        /**
         * Adds an icon tab using Android resource ID for Icon
         * @param tag The tag for this tab, which is required
         * @param tabTitleResId The Android resource ID for the tab Title
         * @param iconResId The Android resource ID for the tab Icon.
         * @return The builder
         */

        public C4ToolbarBuilder addIconTab(String tag, int tabTitleResId, int iconResId) {
            addIconTab(tag, toolbar.getResources().getString(tabTitleResId), iconResId);
            return this;
        }

        /**
         * Adds an icon tab using an Android resource ID for the Icon
         * @param tag The tag for this tab, which is required
         * @param tabTitle The tab Title
         * @param iconResId The Android resource ID for the tab Icon
         * @return The builder
         */

        public C4ToolbarBuilder addIconTab(final String tag, final String tabTitle, final int iconResId) {
            addIconTab(tag, tabTitle, toolbar.getResources().getDrawable(iconResId));
            return this;
        }

        /**
         * Adds a custom view to the left
         * @param customView The custom view
         * @return The builder
         */

        public C4ToolbarBuilder addLeftView(final View customView) {
            this.leftCustomView = customView;
            return this;
        }

        /**
         * Adds a custom view to the right
         * @param customView The custom view
         * @return The builder
         */

        public C4ToolbarBuilder addRightView(final View customView) {
            this.rightCustomView = customView;
            return this;
        }

        /**
         * Adds a room filter to the toolbar, which lists the loadLocations
         * @param selectedLocation The room that is currently selected
         * @param loadLocation The Location at which we'd like to start filtering rooms
         * @param filter The filter to use {@link LocationsSelectorBuilder.LocationsFilter}
         * @return The builder
         */

        public C4ToolbarBuilder addRoomFilter_Load(final Location selectedLocation, final Location loadLocation, final LocationsSelectorBuilder.LocationsFilter filter) {
            this.selectedLocation = selectedLocation;
            this.loadLocation = loadLocation;
            this.filter = filter;

            if (selectedLocation == null)
                throw new NullPointerException("Parameters --selectedLocation-- cannot be null for addRoomFilter_Load");
            if (loadLocation == null)
                throw new NullPointerException("Parameters --loadLocation-- cannot be null for addRoomFilter_Load");
            if (filter == null)
                throw new NullPointerException("Parameters --filter-- cannot be null for addRoomFilter_Load");

            // All three values are required. A null throws NullPointerException.
            locationFilterType = LocationFilterType.LOAD_WITH_FILTER;
            return this;
        }

        /**
         * Adds a room filter to the toolbar, which lists the loadLocations without a filter
         * @param selectedLocation The room that is currently selected
         * @param loadLocation The Location at which we'd like to start listing rooms
         * @return The builder
         */

        public C4ToolbarBuilder addRoomFilter_Load(final Location selectedLocation, final Location loadLocation) {
            this.selectedLocation = selectedLocation;
            this.loadLocation = loadLocation;

            if (selectedLocation == null)
                throw new NullPointerException("Parameters --selectedLocation-- cannot be null for addRoomFilter_Load");
            if (loadLocation == null)
                throw new NullPointerException("Parameters --loadLocation-- cannot be null for addRoomFilter_Load");

            // Both locations are required. Without a filter, every location below loadLocation is
            // listed.
            locationFilterType = LocationFilterType.LOAD_WITHOUT_FILTER;
            return this;
        }

        /**
         * Adds a room filter to the toolbar, which lists the locations of the current building.
         * @param project The project
         * @param selectedLocation The room that is currently selected
         * @param filter The filter to use {@link LocationsSelectorBuilder.LocationsFilter}
         * @return The builder
         */

        public C4ToolbarBuilder addRoomFilter_LoadFromCurrentBuilding(final Project project, final Location selectedLocation, final LocationsSelectorBuilder.LocationsFilter filter) {
            // This selects the filtered building type with no selection determiner.
            return addRoomFilter_LoadFromCurrentBuilding(project, selectedLocation, filter, null);
        }

        /**
         * Adds a room filter to the toolbar, which lists the locations of the current building without a filter.
         * @param project The project
         * @param selectedLocation The room that is currently selected
         * @return The builder
         */

        public C4ToolbarBuilder addRoomFilter_LoadFromCurrentBuilding(final Project project, final Location selectedLocation) {
            this.project = project;
            this.selectedLocation = selectedLocation;

            if (project == null)
                throw new NullPointerException("Parameter --project-- cannot be null for addRoomFilter_LoadFromCurrentBuilding");
            if (selectedLocation == null)
                throw new NullPointerException("Parameter --selectedLocation-- cannot be null for addRoomFilter_LoadFromCurrentBuilding");

            // Both the project and the selected location are required.
            locationFilterType = LocationFilterType.LOAD_BUILDING_WITHOUT_FILTER;
            return this;
        }

        /**
         * Adds a tab to the list of tabs, with a title
         * @param tag The unique tag to assign the tab.  This tag will be exposed when the OnPageChangedListener is fired.  See {@link com.galdetix.commonui.component.C4Toolbar.C4ToolbarBuilder#setTabFragmentListener(com.galdetix.commonui.component.C4Toolbar.C4TabFragmentChanged)}
         * @param tabTitsleResId The Android resource id of the tab's title
         * @return The builder
         */

        public C4ToolbarBuilder addTextTab(final String tag, final int tabTitsleResId) {
            addTextTab(tag, toolbar.getResources().getString(tabTitsleResId));
            return this;
        }

        /**
         * Adds the static title to the toolbar.
         * @param title The title
         * @return The builder
         */

        public C4ToolbarBuilder addTitle(final String title) {
            this.title = title;
            return this;
        }

        /**
         * Adds the static title to the toolbar using an Android resource ID.
         * @param titleResId The Android resource ID of the title
         * @return The builder
         */

        public C4ToolbarBuilder addTitle(final int titleResId) {
            return addTitle(toolbar.getResources().getString(titleResId));
        }

        /**
         * Adds an icon tab using an Android resource ID for an Icon
         * @param tag The tag for this tab, which is required
         * @param tabTitleResId The Android resource ID for the tab Title
         * @param iconResId The Android resource ID for the tab Icon.
         * @param badgeText The text to place in the badge, or null if none should display
         * @return The builder
         */

        public C4ToolbarBuilder addIconTab(final String tag, final int tabTitleResId, final int iconResId, final String badgeText) {
            addIconTab(tag, toolbar.getResources().getString(tabTitleResId), iconResId, badgeText);
            return this;
        }

        /**
         * Adds a tab to the list of tabs.  This tab has an image, and no managed fragment
         * @param tag The unique tag to assign the tab.  This tag will be exposed when the OnPageChangedListener is fired.  See {@link com.galdetix.commonui.component.C4Toolbar.C4ToolbarBuilder#setTabFragmentListener(com.galdetix.commonui.component.C4Toolbar.C4TabFragmentChanged)}
         * @param tabTitsleResId The Android resource ID of the tab Title
         * @param uri The Uri to use to create a drawable for the tab's Icon
         * @return The builder
         */

        public C4ToolbarBuilder addUriTab(final String tag, final int tabTitsleResId, final Uri uri) {
            addUriTab(tag, toolbar.getResources().getString(tabTitsleResId), uri, null);
            return this;
        }

        /**
         * Adds a tab to the list of tabs.  This tab has an image, an optional badge, and no managed fragment
         * @param tag The unique tag to assign the tab.  This tag will be exposed when the OnPageChangedListener is fired.  See {@link com.galdetix.commonui.component.C4Toolbar.C4ToolbarBuilder#setTabFragmentListener(com.galdetix.commonui.component.C4Toolbar.C4TabFragmentChanged)}
         * @param tabTitleResId The Android resource ID of the tab Title
         * @param uri The Uri to use to create a drawable for the tab's Icon
         * @param badgeText The text to place in the badge, or null if none should display
         * @return The builder
         */

        public C4ToolbarBuilder addUriTab(final String tag, final int tabTitleResId, final Uri uri, final String badgeText) {
            addUriTab(tag, toolbar.getResources().getString(tabTitleResId), uri, badgeText);
            return this;
        }

        /**
         * Adds a tab to the list of tabs.  This tab uses an icon URL, and a title
         * @param tag The unique tag to assign the tab.  This tag will be exposed when the OnPageChangedListener is fired.  See {@link com.galdetix.commonui.component.C4Toolbar.C4ToolbarBuilder#setTabFragmentListener(com.galdetix.commonui.component.C4Toolbar.C4TabFragmentChanged)}
         * @param tabTitleResId The Android resource ID of the tab Title
         * @param iconUrl The URL of the tab's Icon
         * @return The builder
         */

        public C4ToolbarBuilder addUrlTab(final String tag, final int tabTitleResId, final String iconUrl) {
            addUrlTab(tag, toolbar.getResources().getString(tabTitleResId), iconUrl);
            return this;
        }

        /**
         * Adds a tab to the list of tabs, with a title
         * @param tag The unique tag to assign the tab.  This tag will be exposed when the OnPageChangedListener is fired.  See {@link com.galdetix.commonui.component.C4Toolbar.C4ToolbarBuilder#setTabFragmentListener(com.galdetix.commonui.component.C4Toolbar.C4TabFragmentChanged)}
         * @param tabTitle The title
         * @return The builder
         */

        public C4ToolbarBuilder addTextTab(final String tag, final String tabTitle) {
            addTextTab(tag, tabTitle, null);
            return this;
        }

        /**
         * Adds a tab to the list of tabs.  This tab uses an icon URL, no badge, and a title
         * @param tag The unique tag to assign the tab.  This tag will be exposed when the OnPageChangedListener is fired.  See {@link com.galdetix.commonui.component.C4Toolbar.C4ToolbarBuilder#setTabFragmentListener(com.galdetix.commonui.component.C4Toolbar.C4TabFragmentChanged)}
         * @param tabTitle The Title of the tab
         * @param iconUrl The URL of the tab's Icon
         * @return The builder
         */

        public C4ToolbarBuilder addUrlTab(final String tag, final String tabTitle, final String iconUrl) {
            addUrlTab(tag, tabTitle, iconUrl, null);
            return this;
        }

        /**
         * Adds a tab to the list of tabs.  This tab uses Android resource for Icon, badge, and a title
         * @param tag The unique tag to assign the tab.  This tag will be exposed when the OnPageChangedListener is fired.  See {@link com.galdetix.commonui.component.C4Toolbar.C4ToolbarBuilder#setTabFragmentListener(com.galdetix.commonui.component.C4Toolbar.C4TabFragmentChanged)}
         * @param tabTitle The title of the tab
         * @param iconResId The Android resource ID of the tab Icon
         * @param badgeText The text to place in the badge, or null if none should display
         * @return The builder
         */

        public C4ToolbarBuilder addIconTab(final String tag, final String tabTitle, final int iconResId, final String badgeText) {
            addIconTab(tag, tabTitle, toolbar.getResources().getDrawable(iconResId), badgeText);
            return this;
        }


        /**
         * Adds a tab to the list of tabs.  This tab uses no Icon, and an optional badge
         * @param tag The unique tag to assign the tab.  This tag will be exposed when the OnPageChangedListener is fired.  See {@link com.galdetix.commonui.component.C4Toolbar.C4ToolbarBuilder#setTabFragmentListener(com.galdetix.commonui.component.C4Toolbar.C4TabFragmentChanged)}
         * @param tabTitle The Title of the tab
         * @param badgeText The text to place in the badge, or null if none should display
         * @return The builder
         */

        public C4ToolbarBuilder addTextTab(final String tag, final String tabTitle, final String badgeText) {
            addTextTab(tag, tabTitle, badgeText, null, null);
            return this;
        }

        /**
         * Adds a tab to the list of tabs.  This tab has an image, no managed fragment
         * @param tag The unique tag to assign the tab.  This tag will be exposed when the OnPageChangedListener is fired.  See {@link com.galdetix.commonui.component.C4Toolbar.C4ToolbarBuilder#setTabFragmentListener(com.galdetix.commonui.component.C4Toolbar.C4TabFragmentChanged)}
         * @param tabTitle The Title of the tab
         * @param uri The Uri to use to create a drawable for the tab's Icon
         * @param badgeText The text to place in the badge, or null if none should display
         * @return The builder
         */

        public C4ToolbarBuilder addUriTab(final String tag, final String tabTitle, final Uri uri, final String badgeText) {
            addUriTab(tag, tabTitle, uri, badgeText, null, null);
            return this;
        }

        /**
         * Adds a tab to the list of tabs.  This tab uses an icon URL, an optional badge, and no managed fragment
         * @param tag The unique tag to assign the tab.  This tag will be exposed when the OnPageChangedListener is fired.  See {@link com.galdetix.commonui.component.C4Toolbar.C4ToolbarBuilder#setTabFragmentListener(com.galdetix.commonui.component.C4Toolbar.C4TabFragmentChanged)}
         * @param tabTitle The Title of the tab
         * @param iconUrl The URL of the tab's Icon
         * @param badgeText The text to place in the badge, or null if none should display
         * @return The builder
         */

        public C4ToolbarBuilder addUrlTab(final String tag, final String tabTitle, final String iconUrl, final String badgeText) {
            addUrlTab(tag, tabTitle, iconUrl, badgeText, null, null);
            return this;
        }

        /**
         * Adds a tab to the list of tabs.  This tab uses a Drawable for Icon, badge, and a title
         * @param tag The unique tag to assign the tab.  This tag will be exposed when the OnPageChangedListener is fired.  See {@link com.galdetix.commonui.component.C4Toolbar.C4ToolbarBuilder#setTabFragmentListener(com.galdetix.commonui.component.C4Toolbar.C4TabFragmentChanged)}
         * @param tabTitleResId The Android resource ID of the tab Title
         * @param iconDr The tab icon (drawable)
         * @param badgeText The text to place in the badge, or null if none should display
         * @return The builder
         */

        public C4ToolbarBuilder addIconTab(final String tag, final int tabTitleResId, final Drawable iconDr, final String badgeText) {
            addIconTab(tag, toolbar.getResources().getString(tabTitleResId), iconDr, badgeText);
            return this;
        }


        /**
         * Adds a tab to the list of tabs.  This tab uses no Icon, and an optional badge
         * @param tag The unique tag to assign the tab.  This tag will be exposed when the OnPageChangedListener is fired.  See {@link com.galdetix.commonui.component.C4Toolbar.C4ToolbarBuilder#setTabFragmentListener(com.galdetix.commonui.component.C4Toolbar.C4TabFragmentChanged)}
         * @param tabTitsleResId The Android resource id of the tab's title
         * @param badgeText The text to place in the badge, or null if none should display
         * @param fragmentClass The Class of the Fragment managed by this tab.  This tab will be generated by the page adapter each time it's swiped, and will be informed by the OnPageChangedListener when it is selected.
         * @param fragmentArguments Static arguments that need to get passed to the fragments
         * @return The builder
         */

        public C4ToolbarBuilder addTextTab(final String tag, final int tabTitsleResId, final String badgeText, final Class<T> fragmentClass, final Bundle fragmentArguments) {
            tabList.add(new C4ToolbarTabItem(tag, toolbar.getResources().getString(tabTitsleResId), null, null, badgeText, fragmentClass, fragmentArguments));
            return this;
        }


        /**
         * Adds a tab to the list of tabs.  This tab has an image, and a managed fragment
         * @param tag The unique tag to assign the tab.  This tag will be exposed when the OnPageChangedListener is fired.  See {@link com.galdetix.commonui.component.C4Toolbar.C4ToolbarBuilder#setTabFragmentListener(com.galdetix.commonui.component.C4Toolbar.C4TabFragmentChanged)}
         * @param tabTitsleResId The Android resource id of the tab's title
         * @param badgeText The text to place in the badge, or null if none should display
         * @param uri The Uri to use to create a drawable for the tab's Icon
         * @param fragmentClass The Class of the Fragment managed by this tab.  This tab will be generated by the page adapter each time it's swiped, and will be informed by the OnPageChangedListener when it is selected.
         * @param fragmentArguments Static arguments that need to get passed to the fragments
         * @return The builder
         */

        public C4ToolbarBuilder addUriTab(final String tag, final int tabTitsleResId, final Uri uri, final String badgeText, final Class<T> fragmentClass, final Bundle fragmentArguments) {
            tabList.add(new C4ToolbarTabItem(tag, toolbar.getResources().getString(tabTitsleResId), convertUriToDrawable(uri), null, badgeText, fragmentClass, fragmentArguments));
            return this;
        }

        /**
         * Adds a tab to the list of tabs.  This tab uses an icon URL, a title, and a managed fragment
         * @param tag The unique tag to assign the tab.  This tag will be exposed when the OnPageChangedListener is fired.  See {@link com.galdetix.commonui.component.C4Toolbar.C4ToolbarBuilder#setTabFragmentListener(com.galdetix.commonui.component.C4Toolbar.C4TabFragmentChanged)}
         * @param tabTitsleResId The Android resource id of the tab's title
         * @param iconUrl The URL of the tab's Icon
         * @param badgeText The text to place in the badge, or null if none should display
         * @param fragmentClass The Class of the Fragment managed by this tab.  This tab will be generated by the page adapter each time it's swiped, and will be informed by the OnPageChangedListener when it is selected.
         * @param fragmentArguments Static arguments that need to get passed to the fragments
         * @return The builder
         */

        public C4ToolbarBuilder addUrlTab(final String tag, final int tabTitsleResId, final String iconUrl, final String badgeText, final Class<T> fragmentClass, final Bundle fragmentArguments) {
            tabList.add(new C4ToolbarTabItem(tag, toolbar.getResources().getString(tabTitsleResId), null, iconUrl, badgeText, fragmentClass, fragmentArguments));
            return this;
        }

        /**
         * Adds a tab to the list of tabs.  This tab uses a Drawable for Icon, a title, and a managed fragment
         * @param tag The unique tag to assign the tab.  This tag will be exposed when the OnPageChangedListener is fired.  See {@link com.galdetix.commonui.component.C4Toolbar.C4ToolbarBuilder#setTabFragmentListener(com.galdetix.commonui.component.C4Toolbar.C4TabFragmentChanged)}
         * @param tabTitsleResId The Android resource id of the tab's title
         * @param icon The drawable icon
         * @param badgeText The text to place in the badge, or null if none should display
         * @param fragmentClass The Class of the Fragment managed by this tab.  This tab will be generated by the page adapter each time it's swiped, and will be informed by the OnPageChangedListener when it is selected.
         * @param fragmentArguments Static arguments that need to get passed to the fragments
         * @return The builder
         */

        public C4ToolbarBuilder addIconTab(final String tag, final int tabTitsleResId, final Drawable icon, final String badgeText, final Class<T> fragmentClass, final Bundle fragmentArguments) {
            addIconTab(tag, toolbar.getResources().getString(tabTitsleResId), icon, badgeText, fragmentClass, fragmentArguments);
            return this;
        }

        /**
         * Adds a tab to the list of tabs.  This tab uses no icon
         * @param tag The unique tag to assign the tab.  This tag will be exposed when the OnPageChangedListener is fired.  See {@link com.galdetix.commonui.component.C4Toolbar.C4ToolbarBuilder#setTabFragmentListener(com.galdetix.commonui.component.C4Toolbar.C4TabFragmentChanged)}
         * @param tabTitle The Title of the tab
         * @param badgeText The text to place in the badge, or null if none should display
         * @param fragmentClass The Class of the Fragment managed by this tab.  This tab will be generated by the page adapter each time it's swiped, and will be informed by the OnPageChangedListener when it is selected.
         * @param fragmentArguments Static arguments that need to get passed to the fragments
         * @return The builder
         */

        public C4ToolbarBuilder addTextTab(final String tag, final String tabTitle, final String badgeText, final Class<T> fragmentClass, final Bundle fragmentArguments) {
            tabList.add(new C4ToolbarTabItem(tag, tabTitle, null, null, badgeText, fragmentClass, fragmentArguments));
            return this;
        }

        /**
         * Adds a tab to the list of tabs.  This tab has an image, and a managed fragment
         * @param tag The unique tag to assign the tab.  This tag will be exposed when the OnPageChangedListener is fired.  See {@link com.galdetix.commonui.component.C4Toolbar.C4ToolbarBuilder#setTabFragmentListener(com.galdetix.commonui.component.C4Toolbar.C4TabFragmentChanged)}
         * @param tabTitle The Title of the tab
         * @param uri The Uri to use to create a drawable for the tab's Icon
         * @param badgeText The text to place in the badge, or null if none should display
         * @param fragmentClass The Class of the Fragment managed by this tab.  This tab will be generated by the page adapter each time it's swiped, and will be informed by the OnPageChangedListener when it is selected.
         * @param fragmentArguments Static arguments that need to get passed to the fragments
         * @return The builder
         */

        public C4ToolbarBuilder addUriTab(final String tag, final String tabTitle, final Uri uri, final String badgeText, final Class<T> fragmentClass, final Bundle fragmentArguments) {
            tabList.add(new C4ToolbarTabItem(tag, tabTitle, convertUriToDrawable(uri), null, badgeText, fragmentClass, fragmentArguments));
            return this;
        }


        /**
         * Adds a tab to the list of tabs.  This tab uses an icon URL, an optional badge, and a managed fragment
         * @param tag The unique tag to assign the tab.  This tag will be exposed when the OnPageChangedListener is fired.  See {@link com.galdetix.commonui.component.C4Toolbar.C4ToolbarBuilder#setTabFragmentListener(com.galdetix.commonui.component.C4Toolbar.C4TabFragmentChanged)}
         * @param tabTitle The Title of the tab
         * @param iconUrl The URL of the tab's Icon
         * @param badgeText The text to place in the badge, or null if none should display
         * @param fragmentClass The Class of the Fragment managed by this tab.  This tab will be generated by the page adapter each time it's swiped, and will be informed by the OnPageChangedListener when it is selected.
         * @param fragmentArguments Static arguments that need to get passed to the fragments
         * @return The builder
         */

        public C4ToolbarBuilder addUrlTab(final String tag, final String tabTitle, final String iconUrl, final String badgeText, final Class<T> fragmentClass, final Bundle fragmentArguments) {
            tabList.add(new C4ToolbarTabItem(tag, tabTitle, null, iconUrl, badgeText, fragmentClass, fragmentArguments));
            return this;
        }

        /**
         * Adds a tab to the list of tabs.  This tab uses a Drawable for Icon, and no badge
         * @param tag The unique tag to assign the tab.  This tag will be exposed when the OnPageChangedListener is fired.  See {@link com.galdetix.commonui.component.C4Toolbar.C4ToolbarBuilder#setTabFragmentListener(com.galdetix.commonui.component.C4Toolbar.C4TabFragmentChanged)}
         * @param tabTitleResId The Android resource ID of the tab Title
         * @param icon The tab Icon Drawable.
         * @return The builder
         */

        public C4ToolbarBuilder addIconTab(final String tag, final int tabTitleResId, final Drawable icon) {
            addIconTab(tag, toolbar.getResources().getString(tabTitleResId), icon);
            return this;
        }

        /**
         * Adds an icon tab using an Icon Drawable
         * @param tag The tag for this tab, which is required
         * @param tabTitle The tab Title
         * @param icon The tab Icon.
         * @return The builder
         */

        public C4ToolbarBuilder addIconTab(final String tag, final String tabTitle, final Drawable icon) {
            addIconTab(tag, tabTitle, icon, null);
            return this;
        }

        /**
         * Adds an icon tab using an Icon Drawable
         * @param tag The tag for this tab, which is required
         * @param tabTitle The tab Title
         * @param icon The tab Icon.
         * @param badgeText The text to place in the badge, or null if none should display
         * @return The builder
         */

        public C4ToolbarBuilder addIconTab(final String tag, final String tabTitle, final Drawable icon, final String badgeText) {
            addIconTab(tag, tabTitle, icon, badgeText, null, null);
            return this;
        }

        public C4ToolbarBuilder addIconTab(final String tag, final int tabTitlesResId, final int iconResId, final String badgeText, final Class<T> fragmentClass, final Bundle fragmentArguments) {
            addIconTab(tag, toolbar.getResources().getString(tabTitlesResId), toolbar.getResources().getDrawable(iconResId), badgeText, fragmentClass, fragmentArguments);
            return this;
        }

        public C4ToolbarBuilder addIconTab(final String tag, final String tabTitle, final int iconResId, final String badgeText, final Class<T> fragmentClass, final Bundle fragmentArguments) {
            tabList.add(new C4ToolbarTabItem(tag, tabTitle, toolbar.getResources().getDrawable(iconResId), null, badgeText, fragmentClass, fragmentArguments));
            return this;
        }

        /**
         * Adds a tab to the list of tabs.  This tab uses a Drawable for Icon, an optional badge, and a managed fragment
         * @param tag The unique tag to assign the tab.  This tag will be exposed when the OnPageChangedListener is fired.  See {@link com.galdetix.commonui.component.C4Toolbar.C4ToolbarBuilder#setTabFragmentListener(com.galdetix.commonui.component.C4Toolbar.C4TabFragmentChanged)}
         * @param tabTitle The Title of the tab
         * @param icon The tab Icon
         * @param badgeText The text to place in the badge, or null if none should display
         * @param fragmentClass The Class of the Fragment managed by this tab.  This tab will be generated by the page adapter each time it's swiped, and will be informed by the OnPageChangedListener when it is selected.
         * @param fragmentArguments Static arguments that need to get passed to the fragments
         * @return The builder
         */

        public C4ToolbarBuilder addIconTab(final String tag, final String tabTitle, final Drawable icon, final String badgeText, final Class<T> fragmentClass, final Bundle fragmentArguments) {
            tabList.add(new C4ToolbarTabItem(tag, tabTitle, icon, null, badgeText, fragmentClass, fragmentArguments));
            return this;
        }

        /**
         * Adds the ability to use a room filter that's loaded from the current building.
         * @param project The project
         * @param selectedLocation The Location that is currently selected, used as the business logic for setting the room's name as selected
         * @param filter  The Filter used for the locations
         * @param determiner The IsLocationSelectedDeterminer used to set selection on the current location.  May be null.
         * @return The builder
         */

        public C4ToolbarBuilder addRoomFilter_LoadFromCurrentBuilding(final Project project,
                                                                      final Location selectedLocation,
                                                                      final LocationsSelectorBuilder.LocationsFilter filter,
                                                                      final LocationsSelectorBuilder.IsLocationSelectedDeterminer determiner) {
            this.project = project;
            this.selectedLocation = selectedLocation;
            this.filter = filter;

            if (project == null)
                throw new NullPointerException("Parameter --project-- cannot be null for addRoomFilter_LoadFromCurrentBuilding");
            if (selectedLocation == null)
                throw new NullPointerException("Parameter --selectedLocation-- cannot be null for addRoomFilter_LoadFromCurrentBuilding");
            if (filter == null)
                throw new NullPointerException("Parameter --filter-- cannot be null for addRoomFilter_LoadFromCurrentBuilding");

            // The determiner may be null. Only the project, the selected location and the filter
            // are checked.
            isLocationSelected = determiner;
            locationFilterType = LocationFilterType.LOAD_BUILDING_WITH_FILTER;
            return this;
        }

        /**
         * Adds an action to the menu with a title
         * @param itemId  The ID of the action that will be generated when it's tapped.
         * @param textResId The String resource ID of the title of the action that will be used instead of the Icon.  This is for items like "Add" "Save" "Done" etc.
         * @return The builder
         */

        public C4ToolbarBuilder addAction(final int itemId, final int textResId) {
            menuItemsList.add(new C4ToolbarMenuItem(itemId, null, toolbar.getResources().getString(textResId), null));

            return this;
        }

        /**
         * Adds an action to the menu with a title and a visibility flag.
         * @param itemId  The ID of the action that will be generated when it's tapped.
         * @param textResId The String resource ID of the title of the action that will be used instead of the Icon.  This is for items like "Add" "Save" "Done" etc.
         * @param isVisible True if the item should initially be shown, or false otherwise.
         * @return The builder
         */

        public C4ToolbarBuilder addAction(final int itemId, final int textResId, final boolean isVisible) {
            menuItemsList.add(new C4ToolbarMenuItem(itemId, null, toolbar.getResources().getString(textResId), null, isVisible));
            return this;
        }

        /**
         * Adds an action to the menu with an icon
         * @param itemId The ID of the action that will be generated when it's tapped.
         * @param icon  The icon to use which describes the item.
         * @param title The title of the item; must not be null or empty.
         * @return The builder
         */

        public C4ToolbarBuilder addAction(final int itemId, final Drawable icon, final String title) {
            // An empty title throws NullPointerException, the same as a null title.
            if (TextUtils.isEmpty(title))
                throw new NullPointerException("Parameters --text-- cannot be null or empty for addAction");

            menuItemsList.add(new C4ToolbarMenuItem(itemId, icon, title, null));
            return this;
        }


        /**
         * Adds an action to the menu with an icon
         * @param itemId The ID of the action that will be generated when it's tapped.
         * @param icon  The resource ID of the icon to use which describes the item.
         * @param title The title of the item; must not be null or empty.
         * @return The builder
         */

        public C4ToolbarBuilder addAction(final int itemId, final int icon, final String title) {
            if (TextUtils.isEmpty(title))
                throw new NullPointerException("Parameters --text-- cannot be null or empty for addAction");

            menuItemsList.add(new C4ToolbarMenuItem(itemId, toolbar.getResources().getDrawable(icon), title, null));
            return this;
        }

        /**
         * Adds an action to the menu with an icon.
         * @param itemId The ID of the action that will be generated when it's tapped
         * @param icon  The resource ID of the icon to use which describes the item.
         * @param title The title of the item; must not be null or empty.
         * @param isVisible True if the item should initially be shown, or false otherwise.
         * @return The builder
         */

        public C4ToolbarBuilder addAction(final int itemId, final int icon, final String title, final boolean isVisible) {
            if (TextUtils.isEmpty(title))
                throw new NullPointerException("Parameters --text-- cannot be null or empty for addAction");

            menuItemsList.add(new C4ToolbarMenuItem(itemId, toolbar.getResources().getDrawable(icon), title, null, isVisible));
            return this;
        }

        /**
         * Adds an action to the menu with an icon.
         * @param itemId The ID of the action that will be generated when it's tapped.
         * @param icon  The icon to use which describes the item.
         * @param title The title of the item; must not be null or empty.
         * @param isVisible True if the item should initially be shown, or false otherwise.
         * @return The builder
         */

        public C4ToolbarBuilder addAction(final int itemId, final Drawable icon, final String title, final boolean isVisible) {
            if (TextUtils.isEmpty(title))
                throw new NullPointerException("Parameters --text-- cannot be null or empty for addAction");

            menuItemsList.add(new C4ToolbarMenuItem(itemId, icon, title, null, isVisible));
            return this;
        }

        /**
         *  Adds an action to the menu with a URL iconUrl
         * @param itemId The ID of the action that will be generated when it's tapped.
         * @param iconUrl The icon to use, described as a URL
         * @param title The title of the action that will be used instead of the Icon.  This is for items like "Add" "Save" "Done" etc.
         * @return The builder
         */

        public C4ToolbarBuilder addAction(final int itemId, final String iconUrl, final String title) {
            if (TextUtils.isEmpty(title))
                throw new NullPointerException("Parameters --text-- cannot be null or empty for addAction");

            menuItemsList.add(new C4ToolbarMenuItem(itemId,  null, title, iconUrl));
            return this;
        }

        /**
         *  Adds an action to the menu with a URL iconUrl
         * @param itemId The ID of the action that will be generated when it's tapped.
         * @param iconUrl  The icon to use, described as a URL
         * @param title The title of the action that will be used instead of the Icon.  This is for items like "Add" "Save" "Done" etc.
         * @param isVisible True if the item should initially be shown, or false otherwise.
         * @return The builder
         */

        public C4ToolbarBuilder addAction(final int itemId, final String iconUrl, final String title, final boolean isVisible) {
            if (TextUtils.isEmpty(title))
                throw new NullPointerException("Parameters --text-- cannot be null or empty for addAction");

            menuItemsList.add(new C4ToolbarMenuItem(itemId, null, title, iconUrl, isVisible));
            return this;
        }


        /**
         * Adds an action to the menu with a title
         * @param itemId The ID of the action that will be generated when it's tapped.
         * @param title  The title of the action; must not be null or empty.
         * @return The builder
         */

        public C4ToolbarBuilder addAction(final int itemId, final String title) {
            if (TextUtils.isEmpty(title))
                throw new NullPointerException("Parameters --text-- cannot be null or empty for addAction");

            menuItemsList.add(new C4ToolbarMenuItem(itemId, null, title, null));
            return this;
        }

        /**
         * Adds an action to the menu with a title and a visibility flag
         * @param itemId The ID of the action that will be generated when it's tapped.
         * @param title  The title of the action; must not be null or empty.
         * @param isVisible True if the item should initially be shown, or false otherwise.
         * @return The builder
         */

        public C4ToolbarBuilder addAction(final int itemId, final String title, final boolean isVisible) {
            if (TextUtils.isEmpty(title))
                throw new NullPointerException("Parameters --text-- cannot be null or empty for addAction");

            menuItemsList.add(new C4ToolbarMenuItem(itemId, null, title, null, isVisible));
            return this;
        }

        /**
         * Sets the handler used to determine a menu item has been selected
         * @param clickListener The listener
         * @return The builder
         */

        public C4ToolbarBuilder setMenuItemClickListener(final C4MenuItemClick clickListener) {
            this.menuItemClickListener = clickListener;
            return this;
        }

        /**
         * Sets the handler used to determine the icon has been clicked
         * @param iconClickListener The listener
         * @return The builder
         */

        public C4ToolbarBuilder setIconClickListener(final C4ToolbarIconClick iconClickListener) {
            this.iconClickListener = iconClickListener;
            return this;
        }

        /**
         * Sets the handler used to determine a location has been selected in the room filter.  See {@link com.galdetix.commonui.component.C4Toolbar.C4ToolbarBuilder#addRoomFilter_Load(Location, Location, LocationsSelectorBuilder.LocationsFilter)}
         * @param locationSelectedListener The listener
         * @return The builder
         */

        public C4ToolbarBuilder setOnLocationSelectedListener(final C4LocationSelection locationSelectedListener) {
            this.locationSelectedListener = locationSelectedListener;
            return this;
        }

        /**
         * Sets the handler used to determine that a tab has been selected or instantiated.  See {@link com.galdetix.commonui.component.C4Toolbar.C4ToolbarBuilder#addTextTab(String, String, String, Class, Bundle)}
         * @param tagChangedListener The listener
         * @return The builder
         */

        public C4ToolbarBuilder setTabFragmentListener(final C4TabFragmentChanged tagChangedListener) {
            this.tagFragmentChangedListener = tagChangedListener;
            return this;
        }


        /**
         * Sets the handler used when d-pad "down" is pressed while something in the toolbar is focused.
         * @param toolbarFocusChangedListener The handler
         * @return The builder
         */

        public C4ToolbarBuilder setFocusChangedListener(final C4ToolbarFocusChanged toolbarFocusChangedListener) {
            this.toolbarFocusChangedListener = toolbarFocusChangedListener;
            return this;
        }


        /**
         * Sets whether or not the tabs should appear as icons or text by default.  If true, they shows as icons
         * @param showIcons The boolean value
         * @return The builder
         */

        public C4ToolbarBuilder showIcons(final boolean showIcons) {
            this.showIcons = showIcons;
            return this;
        }

        /**
         * Default behavior is to show the base fragment.  If set to true, this doesn't happen
         * @param hideDefaultPager Toggle to hide the default pager
         * @return The builder
         */

        public C4ToolbarBuilder hideDefaultPager(final boolean hideDefaultPager) {
            this.hideDefaultPager = hideDefaultPager;
            return this;
        }

        /**
         * The tag of the default tab to load when the toolbar takes up residence.  Causes this tab to show as selected when the toolbar first loads.
         * @param defaultTagName The name of the default tag
         * @return The builder
         */

        public C4ToolbarBuilder setDefaultTab(final String defaultTagName) {
            this.defaultTabTag = defaultTagName;
            return this;
        }

        /**
         * If false, swiping is not enabled.
         * @param enabled Whether or not to enable swiping
         * @return The builder
         */

        public C4ToolbarBuilder enableSwiping(final boolean enabled) {
            this.enableSwiping = enabled;
            return this;
        }

        /**
         * Builds the toolbar with the given passed in values
         * @return The instance of the toolbar that used this builder, configured with the information provided
         */

        public C4Toolbar build() {
            // A null toolbar is returned as null without any configuration.
            if (toolbar != null) {
                toolbar.setProperties(this);
            }

            return toolbar;
        }

        /**
         * Sets the minimum width of the left custom view.  If not set, the default value will be R.dimen.com_action_bar_custom_min_width
         * @param leftViewMinWidthId The resource of the dimension in pixels
         * @return The builder
         */

        public C4ToolbarBuilder addLeftView(View leftView, int leftViewMinWidthId) {
            this.leftCustomView = leftView;
            this.mLeftCustomViewMinWidthId = leftViewMinWidthId;
            return this;
        }

        /**
         * Sets the minimum width of the right custom view.  If not set, the action bar height is used on phones and small tablets
         * @param rightViewMinWidthId The resource of the dimension in pixels
         * @return The builder
         */

        public C4ToolbarBuilder addRightView(final View rightView, int rightViewMinWidthId) {
            this.rightCustomView = rightView;
            this.mRightCustomViewMinWidthId = rightViewMinWidthId;
            return this;
        }
    }

    /**
     * Creates the Toolbar component and inflates its layout.
     * @param context The context
     * @param attrs The set of attributes from the Style
     */

    public C4Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated into this view, and the views below are looked up in it.
        inflater.inflate(R.layout.com_c4_toolbar, this, true);
        mTabs = (SlidingTabLayout) findViewById(R.id.tabs);
        mPager = (C4ToolbarViewPager) findViewById(R.id.pager);
        mToolbar = (Toolbar) findViewById(R.id.navBar);
        mRoomFilter = (Spinner) findViewById(R.id.roomSelector);
        mLeftContainer = (LinearLayout) findViewById(R.id.leftContainer);
        mRightContainer = (LinearLayout) findViewById(R.id.rightContainer);
        TintTypedArray v7toolbar = TintTypedArray.obtainStyledAttributes( mToolbar.getContext(), null, R.styleable.Toolbar, R.attr.toolbarStyle, 0);
        // The title margin read here is subtracted when the title width is capped in onMeasure.
        mTitleMargin= v7toolbar.getDimensionPixelOffset(R.styleable.Toolbar_titleMargins, 0);
        v7toolbar.recycle();

        // Here the toolbar takes focus and the pager does not, so d-pad focus lands on the toolbar
        // first.
        if (UiUtils.isOnScreen()) {
            mToolbar.setFocusable(true);
            mPager.setFocusable(false);
        }
    }

    private void addActions() {
        Log.d(LOG, "addActions()");
        // When a menu resource is given, the programmatic items are merged into it rather than
        // replacing it. The click listener is set again afterwards.
        if (mMenuId != 0) {
            mToolbar.getMenu().clear();
            mToolbar.inflateMenu(mMenuId);
            fixupMenuToSpec(mHasRoomFilterOnMenu);
            // Re-register the listener after a menu is added
            mToolbar.setOnMenuItemClickListener(mInternalMenuItemClickListener);
        }

        UiUtils.isInLandScapeMode(getContext());

        Menu menu = mToolbar.getMenu();
        if (menu != null) {
            // A programmatic menu is cleared before it is rebuilt, so repeated population does not
            // duplicate items. A resource menu is kept.
            if (mMenuId == 0)
                menu.clear();
            if (mMenuItemsList != null) {
                boolean bCheckedItemsExist = false;
                boolean bGroupCheckable = false;

                for (C4ToolbarMenuItem items : mMenuItemsList) {
                    int id = items.getId();
                    MenuItem item = menu.findItem(id);
                    // An id that is already in the menu is reused and takes this item's icon,
                    // visibility and check state. Unknown ids are appended with order 1.
                    if (item == null)
                        item = menu.add(Menu.NONE, id, 1, items.getText());

                    if (item != null) {
                        item.setIcon(items.getIcon());
                        item.setVisible(items.getIsVisible());
                        item.setChecked(items.getIsChecked());
                        bCheckedItemsExist |= items.getIsChecked();
                        // This value is reassigned on every pass, so it reflects the last item. It
                        // is true only for a two-item list ending in a room-filter id, which makes
                        // group 0 exclusive.
                        bGroupCheckable = mMenuItemsList.size() == 2 &&
                                (id == R.id.c4_toolbar_menuId_all || id == R.id.c4_toolbar_menuId_room);
                    }
                }

                // Group 0 becomes checkable only when at least one item starts out checked.
                if (bCheckedItemsExist)
                    menu.setGroupCheckable(0, true, bGroupCheckable);

                if (mMenuItemsList.size() > 0) {
                    fixupMenuToSpec(mHasRoomFilterOnMenu);
                }
            }

            // Apply check states that were requested before the menu existed
            for (ItemCheckHelper itemCheckHelper : mMenuItemsToCheck) {
                if (itemCheckHelper != null) {
                    MenuItem item = menu.findItem(itemCheckHelper.getId());
                    if (item != null && item.isCheckable()) {
                        item.setChecked(itemCheckHelper.isChecked());

                        Drawable icon = item.getIcon();
                        if (icon != null) {
                            // mutate keeps the tint on this item's drawable instead of on the
                            // drawable state it may share with other users. Checked items get the
                            // accent colour and unchecked ones the secondary colour.
                            icon.mutate();
                            icon.setColorFilter(getResources().getColor(itemCheckHelper.isChecked() ? R.color.c4_accent : R.color.c4_secondary), PorterDuff.Mode.MULTIPLY);
                        }
                    }
                }
            }
            // Pending check states are applied once. Requests queued after population are dropped
            // by checkAction and never reach this list.
            mMenuItemsToCheck.clear();
        }

        // The listener is set on both the resource and the programmatic path.
        mToolbar.setOnMenuItemClickListener(mInternalMenuItemClickListener);
    }

    /**
     * Indexes 0 to 9 map to the reserved menu ids.
     */
    public static int getReservedMenuIdByIndex(int index) {
        switch (index) {
            case 0:
                return R.id.c4_toolbar_menuId_0;
            case 1:
                return R.id.c4_toolbar_menuId_1;
            case 2:
                return R.id.c4_toolbar_menuId_2;
            case 3:
                return R.id.c4_toolbar_menuId_3;
            case 4:
                return R.id.c4_toolbar_menuId_4;
            case 5:
                return R.id.c4_toolbar_menuId_5;
            case 6:
                return R.id.c4_toolbar_menuId_6;
            case 7:
                return R.id.c4_toolbar_menuId_7;
            case 8:
                return R.id.c4_toolbar_menuId_8;
            case 9:
                return R.id.c4_toolbar_menuId_9;
        }

        // Any other index throws.
        throw new IndexOutOfBoundsException();
    }

    // Hides pending items and decides which visible items are shown as actions and which go to the overflow.
    private void fixupMenuToSpec(boolean bFilterOnMenu) {
        // These are the most items shown as actions before the rest goes to the overflow. The
        // phone limit is compared against the total menu size, not against a running count.
        final int MAXITEMSINITIALLYPHONE = 1;
        final int MAXITEMSINITIALLYTABLET = 3;

        Menu menu = mToolbar.getMenu();
        if (menu != null) {
            //First, hide any items that we want hidden
            for (Integer integer : mMenuItemsToHide) {
                MenuItem item = menu.findItem(integer);
                if (item != null)
                    item.setVisible(false);
            }

            mMenuItemsToHide.clear();

            // Unless the room filter is on the menu, the first items are shown as actions.  Once an item
            // goes to the overflow, the last item shown as an action is moved there too.
            boolean bIsLandscape = UiUtils.isInLandScapeMode(getContext());

            // Only visible items are counted. Hidden items neither use up an action slot nor push
            // the remembered item into the overflow.
            int count = 0;
            MenuItem lastShownItem = null;
            for (int i = 0; i < menu.size(); ++i) {
                MenuItem item = menu.getItem(i);
                if (item != null && item.isVisible()) {
                    // An item is shown as an action only when the room filter is not on the menu.
                    // On tablets or in landscape, the first three visible items qualify. On a
                    // phone in portrait, an item qualifies only when the menu holds exactly one
                    // item, and that count includes hidden items. Every other visible item goes to
                    // the overflow.
                    if (!bFilterOnMenu && (
                            ((mIsTablet || bIsLandscape) && count < MAXITEMSINITIALLYTABLET) ||
                                    (!mIsTablet && menu.size() == MAXITEMSINITIALLYPHONE))) {
                        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        ++count;
                        // The third item shown as an action is remembered. If any later visible
                        // item has to go to the overflow, this one is moved there as well. For
                        // example, five visible items on a tablet give two actions plus an
                        // overflow holding items three to five. Exactly three visible items give
                        // three actions and no overflow.
                        if (count == MAXITEMSINITIALLYTABLET)
                            lastShownItem = item;
                    } else {
                        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                        if (lastShownItem != null) {
                            lastShownItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                            lastShownItem = null;
                        }
                    }
                }
            }
        }
    }

    private void addCustomViews() {
        Log.d(LOG, "addCustomViews()");

        boolean add = mLeftCustomView != null;
        // With tabs present, the left view is shown on tablets only.
        if (add && mTabItems.size() != 0) {
            if (!mIsTablet)
                add = false;
        }

        if (add) {
            // The start inset is removed so the left view sits flush with the edge, and the end
            // inset is kept.
            mToolbar.setContentInsetsRelative(0, mToolbar.getContentInsetEnd());
            mLeftContainer.removeAllViews();
            mLeftContainer.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(getLeftWidth(),
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            mLeftCustomView.setLayoutParams(layoutParams);
            mLeftContainer.addView(mLeftCustomView);
        } else {
            mLeftContainer.setVisibility(View.GONE);
        }

        if (mRightCustomView != null) {
            // The end inset is removed so the right view sits flush with the edge, and the start
            // inset is kept.
            mToolbar.setContentInsetsRelative(mToolbar.getContentInsetStart(), 0);
            mRightContainer.removeAllViews();
            mRightContainer.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(getRightWidth(),
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            mRightCustomView.setLayoutParams(layoutParams);
            mRightContainer.addView(mRightCustomView);
        } else {
            mRightContainer.setVisibility(View.GONE);
        }
    }

    private int getLeftWidth() {
        int width = 0;
        boolean isSmallTablet = UiUtils.isSmallTablet(getContext());
        boolean isLandscapeMode = UiUtils.isInLandScapeMode(getContext());

        // The caller's minimum width applies only on a small tablet in portrait. Everywhere else
        // the standard custom width is used.
        if (mLeftCustomViewMinWidthId != 0 && isSmallTablet && !isLandscapeMode)
            width = (int) getResources().getDimension(mLeftCustomViewMinWidthId);
        else
            width = (int) getResources().getDimension(R.dimen.com_action_bar_custom_min_width);

        return width;
    }

    private int getRightWidth() {
        int width = 0;
        boolean isPhone = !UiUtils.isSmallTablet(getContext());
        boolean isLandscapeMode = UiUtils.isInLandScapeMode(getContext());

        // On tablets, phones or landscape use the left width, and so does a right view without
        // tabs. Otherwise the caller's width applies, or the action bar height when none was
        // given.
        if (mIsTablet) {
            if (isPhone || isLandscapeMode)
                width = getLeftWidth();
            else {
                if (mRightCustomView != null && mTabItems.size() == 0)
                    width = getLeftWidth();
                else {
                    if (mRightCustomViewMinWidthId == 0)
                        width = mAbSize;
                    else
                        width = (int) getResources().getDimension(mRightCustomViewMinWidthId);
                }
            }
        } else {
            // On phones, the right view is as wide as the action bar height unless a width
            // resource was given.
            if (mRightCustomViewMinWidthId == 0)
                width = mAbSize;
            else
                width = (int) getResources().getDimension(mRightCustomViewMinWidthId);
        }

        return width;
    }

    private void addIconAndTitle() {
        // Phones never show an icon or a title.
        if (!mIsTablet) {
            updateIcon((String) null);
            mToolbar.setTitle(null);
            return;
        }

        // A drawable takes precedence over a URL. With a click listener it becomes the clickable
        // navigation icon, and without one it becomes the logo.
        if (mIcon != null) {
            if (mIconClickListener != null)
                mToolbar.setNavigationIcon(mIcon);
            else
                mToolbar.setLogo(mIcon);
        } else
            updateIcon(mIconUrlString);

        mToolbar.setTitle(mTitle);

        //Listen to the nav bar click on tablets
        if (mIconClickListener != null)
            mToolbar.setNavigationOnClickListener(mNavigationClickListener);
    }

    private void addRoomFilter() {
        if (mLocationFilterType == LocationFilterType.NONE) {
            mRoomFilter.setVisibility(GONE);
            return;
        }

        Log.d(LOG, "addRoomFilter()");

        // On tablets the spinner takes the left slot and hides the left container. addCustomViews
        // runs afterwards in populateToolbar and may show the container again when a left view is
        // set.
        if (mIsTablet) {
            mLeftContainer.setVisibility(View.GONE);
            mToolbar.setContentInsetsRelative(0, mToolbar.getContentInsetEnd());
            ViewGroup.LayoutParams layoutParams = mRoomFilter.getLayoutParams();
            layoutParams.width = getLeftWidth();
            mRoomFilter.setLayoutParams(layoutParams);
            mRoomFilter.setVisibility(VISIBLE);

            // Each filter type maps to one selector set-up. The context must be an Activity, or
            // the cast fails.
            if (mLocationFilterType == LocationFilterType.LOAD_BUILDING_WITH_FILTER)
                LocationsSelectorBuilder.with((Activity) mToolbar.getContext())
                        .loadFromCurrentBuilding(mProject, mLocationFilter)
                        .isLocationSelectedDeterminer(mIsLocationSelected)
                        .into(R.id.roomSelector, mLocationSelectedListener)
                        .selectedItem(mSelectedLocation)
                        .build();
            else if (mLocationFilterType == LocationFilterType.LOAD_BUILDING_WITHOUT_FILTER)
                LocationsSelectorBuilder.with((Activity) mToolbar.getContext())
                        .loadFromCurrentBuilding(mProject)
                        .into(R.id.roomSelector, mLocationSelectedListener)
                        .selectedItem(mSelectedLocation)
                        .build();
            else if (mLocationFilterType == LocationFilterType.LOAD_WITH_FILTER)
                LocationsSelectorBuilder.with((Activity) mToolbar.getContext())
                        .load(mLoadLocation, mLocationFilter)
                        .into(R.id.roomSelector, mLocationSelectedListener)
                        .selectedItem(mSelectedLocation)
                        .build();
            else if (mLocationFilterType == LocationFilterType.LOAD_WITHOUT_FILTER)
                LocationsSelectorBuilder.with((Activity) mToolbar.getContext())
                        .load(mLoadLocation)
                        .into(R.id.roomSelector, mLocationSelectedListener)
                        .selectedItem(mSelectedLocation)
                        .build();

        } else {
            mRoomFilter.setVisibility(GONE);

            mToolbar.getMenu();
            boolean bFoundLocationItems = false;

            if (mMenuItemsList != null) {
                for (C4ToolbarMenuItem item : mMenuItemsList) {
                    if (item.getId() == R.id.c4_toolbar_menuId_all || item.getId() == R.id.c4_toolbar_menuId_room) {
                        bFoundLocationItems = true;
                        break;
                    }
                }
            } else
                mMenuItemsList = new ArrayList<>();

            // The two room items are added only once. A later population finds them in the list
            // and does not add them again.
            if (!bFoundLocationItems) {
                //Add the current room and all rooms items to the list

                Log.i(LOG, "Adding Room Filter as Actions");
                // "Current room" starts checked when the selected location is a DirectorRoom, and
                // "all rooms" starts checked otherwise.
                boolean bRoomSelectedIsRoom = mSelectedLocation instanceof DirectorRoom;
                mHasRoomFilterOnMenu = true;

                mMenuItemsList.add(new C4ToolbarMenuItem(R.id.c4_toolbar_menuId_room, null,
                        getResources().getString(R.string.com_current_room), null, true, bRoomSelectedIsRoom));
                mMenuItemsList.add(new C4ToolbarMenuItem(R.id.c4_toolbar_menuId_all, null,
                        getResources().getString(R.string.com_all_rooms), null, true, !bRoomSelectedIsRoom));

                // The menu is rebuilt with mHasRoomFilterOnMenu set, which sends every visible
                // item to the overflow.
                addActions();
            }
        }
    }

    //Used for colorizing menu icons that are radio buttons.
    private void colorizeMenuIcon(Menu menu, MenuItem forGroup) {
        // Only checkable items in the same group are tinted, with the accent colour when checked
        // and the secondary colour when not.
        int group = forGroup.getGroupId();

        for (int i = 0; i < menu.size(); ++i) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group && item.isCheckable()) {
                Drawable icon = item.getIcon();
                if (icon != null) {
                    icon.mutate();
                    icon.setColorFilter(getResources().getColor(item.isChecked() ? R.color.c4_accent : R.color.c4_secondary), PorterDuff.Mode.MULTIPLY);
                }
            }
        }
    }

    private void populateToolbar() {
        // This is reset on each population. Only adding the room items on a phone sets it again.
        mHasRoomFilterOnMenu = false;

        if (mTabItems.size() > 0) {
            mTabs.setVisibility(View.VISIBLE);
            mTabs.setCustomTabView((mIsTablet && mShowIcons) ? R.layout.com_c4_toolbar_icontab : R.layout.com_c4_toolbar_texttab, R.id.tabText);
            //Set the color of the little dot bar for tabs
            mTabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
                @Override
                public int getIndicatorColor(int position) {
                    return getResources().getColor(R.color.c4toolbar_tab_indicator);
                }
            });

            //Listen to the pager change
            mTabs.setOnPageChangeListener(mPagerChangeListener);
            if (getContext() instanceof FragmentActivity) {
                FragmentActivity activity = (FragmentActivity) getContext();
                mPager.setAdapter(new ToolbarPagerAdapter(activity.getSupportFragmentManager(), mTabItems));
            }

            if (UiUtils.isOnScreen())
                mPager.setFocusable(false);

            mPager.setSwipingEnabled(mSwipingEnabled);
            // 4 dp is converted to pixels for the gap between pages. For example, a density of 2.0
            // gives 8 px.
            int pageMarginSizePixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, getResources().getDisplayMetrics());
            mPager.setPageMargin(pageMarginSizePixels);
            // The tab views exist only after the pager is attached to the tabs. The loop below
            // relies on getTabItem returning them, so it must stay after this call.
            mTabs.setViewPager(mPager);
            mPager.setVisibility(mHideDefaultPager ? GONE : VISIBLE);

            int count = mTabItems.size();
            for (int i = 0; i < count; ++i) {
                View tabItemView = mTabs.getTabItem(i);
                C4ToolbarTabItem toolbarTabItem = mTabItems.get(i);

                if (tabItemView != null && toolbarTabItem != null) {
                    ImageView icon = (ImageView) tabItemView.findViewById(R.id.tabImage);
                    if (icon != null) {
                        Drawable d = toolbarTabItem.getIcon();
                        icon.setVisibility(View.VISIBLE); // Set it here

                        if (d != null)
                            icon.setImageDrawable(d);
                        else {
                            String uri = toolbarTabItem.getUrl();
                            if (!TextUtils.isEmpty(uri)) {
                                Picasso.with(getContext()).load(uri).into(icon, null);
                            } else
                                icon.setVisibility(View.GONE); //Hide the view to avoid seeing the non-drawable image
                        }
                    }

                    internalUpdateItemBadge(i, toolbarTabItem.getBadgeText());
                    if (UiUtils.isOnScreen()) {
                        // View.setBackground is only available from API 16. On older versions the
                        // tab keeps its default background but is still made focusable.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                            tabItemView.setBackground(getResources().getDrawable(R.drawable.selectable_item_background_dark));
                        tabItemView.setFocusable(true);
                    }
                }
            }

            // A default tab tag always wins over the current position, including a position
            // restored from saved state.
            if (!TextUtils.isEmpty(mDefaultTabTag)) {
                setCurrentTab(mDefaultTabTag);
            } else
                setCurrentTab(mCurrentItemPosition);

            // The pager reports no selection when the position does not change. Selecting tab 0 on
            // a new adapter, or the position the pager restored itself, would leave the suppress
            // flag set, so it is cleared here. Otherwise the next user selection would be
            // swallowed.
            if (mHideDefaultPager && (mCurrentItemPosition == 0 || mRestoredFromInstanceState)) {
                mDisablePageNotifications = false;
            }
        } else {
            mTabs.setVisibility(View.GONE);
            mPager.setVisibility(View.GONE);
        }

        addActions();
        addRoomFilter();
        addIconAndTitle();
        addCustomViews();
        setupNavigation();
        mRestoredFromInstanceState = false;
    }

    private void setProperties(C4ToolbarBuilder b) {
        // The builder's lists are taken by reference, not copied, so the toolbar and the builder
        // share them.
        mTabItems = b.tabList;
        mShowIcons = b.showIcons;
        mSwipingEnabled = b.enableSwiping;
        mDefaultTabTag = b.defaultTabTag;
        mProject = b.project;
        mSelectedLocation = b.selectedLocation;
        mLoadLocation = b.loadLocation;
        mLocationFilter = b.filter;
        mLocationFilterType = b.locationFilterType;
        mIsLocationSelected = b.isLocationSelected;
        mIcon = b.icon;
        mTitle = b.title;
        mLeftCustomView = b.leftCustomView;
        mLeftCustomViewMinWidthId = b.mLeftCustomViewMinWidthId;
        mRightCustomView = b.rightCustomView;
        mRightCustomViewMinWidthId = b.mRightCustomViewMinWidthId;
        mMenuItemsList = b.menuItemsList;
        mIconUrlString = b.iconUrlString;
        mHideDefaultPager = b.hideDefaultPager;

        mMenuId = b.menuId;

        // This goes through the setter so that a listener change moves an existing icon between
        // the logo and navigation slots.
        setMenuItemClickListener(b.menuItemClickListener);
        setIconClickListener(b.iconClickListener);
        setLocationSelectedListener(b.locationSelectedListener);
        setTabFragmentChangedListener(b.tagFragmentChangedListener);
        setToolbarFocusChangedListener(b.toolbarFocusChangedListener);

        if (mOkToPopulate)
            populateToolbar();
    }

    private void setupNavigation()
    {
        // Focus handling is set up only when UiUtils.isOnScreen() holds.
        if (!UiUtils.isOnScreen())
            return;

        // Block focus on the toolbar when it has nothing that can be focused
        Menu menu = mToolbar.getMenu();
        // With no tabs, room filter, clickable icon, custom views or visible menu items, the
        // toolbar and its children are kept from taking focus.
        if (mTabItems.size() == 0 && mLocationFilterType == LocationFilterType.NONE &&
                mIconClickListener == null &&
                mLeftCustomView == null &&
                mRightCustomView == null &&
                ((menu == null) || (menu != null && ((MenuBuilder)menu).getVisibleItems().size() == 0))) {
            mToolbar.setFocusable(false);
            mToolbar.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        } else {
            mToolbar.setFocusable(true);
            mToolbar.setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
        }

        //Set the key listener on all the focusable components
        for (View v : getFocusables(View.FOCUS_RIGHT)) {
            // Every focusable view gets the shared key listener so that left, right and down are
            // handled the same way throughout.
            v.setOnKeyListener(_keyListener);
        }
    }

    private boolean isViewNavigationButton(View v) {
        View navButton = null;

        if (mIconClickListener != null && v instanceof ImageButton) {
            ImageButton b = (ImageButton)v;
            // The navigation button is recognised by drawable identity with mIcon. This only works
            // when the icon click listener is set, because the icon is otherwise shown as a logo.
            if (b.getDrawable() == mIcon) {
                navButton = b;
            }
        }

        return navButton != null;
    }

    private View findNavigationButton() {
        View navButton = null;

        if (mIconClickListener != null) {
            int count = mToolbar.getChildCount();
            for (int i = 0; i < count; ++i) {
                View v = mToolbar.getChildAt(i);
                if (v instanceof ImageButton) {
                    Drawable d = ((ImageButton) v).getDrawable();
                    // The toolbar's own children are searched for the image button that holds
                    // mIcon. The result is null when there is no listener or no such button.
                    if (d == mIcon) {
                        navButton = v;
                        break;
                    }
                }
            }
        }

        return navButton;
    }

    private View.OnKeyListener _keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_LEFT: {
                        return moveToLeft(v);
                    }
                    case KeyEvent.KEYCODE_DPAD_RIGHT: {
                        return moveToRight(v);
                    }
                    case KeyEvent.KEYCODE_DPAD_DOWN: {
                        if (mToolbarFocusChangedListener != null) {
                            String area;

                            // Tabs count as the centre. The room filter, or anything inside the
                            // left container while a left view is set, counts as the left.
                            // Everything else counts as the right.
                            if (isViewChild(v, mTabs))
                                area = C4ToolbarFocusChanged.CENTER;
                            else if (v == mRoomFilter || (mLeftCustomView != null && isViewChild(v, mLeftContainer))) {
                                area = C4ToolbarFocusChanged.LEFT;
                            } else {
                                area = C4ToolbarFocusChanged.RIGHT;
                            }

                            return mToolbarFocusChangedListener.onDownFromToolbar(area);
                        }
                    }
                    // Down without a focus listener falls through to here and is not consumed.
                    // Only key-down events are handled.
                    break;
                }
            }
            return false;
        }
    };

    private boolean moveToRight(View v) {
        boolean bHandled = false;

        if (isViewNavigationButton(v)) {
            bHandled = true;

            // From the navigation button, focus moves to the first tab when there is more than one
            // tab. Otherwise it goes to the right view, then the first menu action view, then the
            // left view, then the room filter.
            if (mTabItems.size() > 1) {
                View tabView = mTabs.getTabItem(0);
                if (tabView != null) {
                    tabView.requestFocus();
                }
            } else {
                if (mRightCustomView != null && mRightCustomView.getVisibility() == View.VISIBLE)
                    mRightCustomView.requestFocus();
                else if (mToolbar.getMenu() != null && mToolbar.getMenu().size() > 0) {
                    View action = mToolbar.getMenu().getItem(0).getActionView();
                    if (action != null)
                        action.requestFocus();
                } else if (mLeftCustomView != null && mLeftContainer.getVisibility() == View.VISIBLE) {
                    mLeftCustomView.requestFocus();
                } else if (mRoomFilter.getVisibility() == View.VISIBLE) {
                    mRoomFilter.requestFocus();
                }
            }
        } else {
            ArrayList<View> focusableViews = getFocusables(View.FOCUS_RIGHT);
            int count = focusableViews.size();
            for (int i = 0; i < count; ++i) {
                View focusedView = focusableViews.get(i);
                if (focusedView == v) {
                    bHandled = true;
                    // The last focusable view keeps focus, but the key is still consumed so focus
                    // does not leave the toolbar to the right.
                    if (i != count - 1) {
                        View featuredView = focusableViews.get(i + 1);

                        // Focus is never moved onto the toolbar itself or back onto the navigation
                        // button.
                        if (featuredView != mToolbar &&  !isViewNavigationButton(featuredView)) {
                            featuredView.requestFocus();
                        }
                    }
                    break;
                }
            }
        }

        // This returns false when v is not among the focusables, which leaves the key to default
        // focus handling.
        return bHandled;
    }

    private boolean moveToLeft(View v) {
        // Moving left from the navigation button is consumed without moving focus, since nothing
        // lies further left.
        boolean bHandled = isViewNavigationButton(v);

        if (!bHandled) {
            ArrayList<View> focusableViews = getFocusables(View.FOCUS_LEFT);

            int count = focusableViews.size();
            for (int i = 0; i < count; ++i) {
                View focusedView = focusableViews.get(i);
                if (focusedView == v) {
                    bHandled = true;

                    // From the leftmost focusable view, focus goes to the navigation button if one
                    // exists. Otherwise focus stays where it is.
                    if (i == 0) {
                        View navButton = findNavigationButton();

                        //If it's NOT there, just leave it alone
                        if (navButton != null)
                            navButton.requestFocus();
                    } else {
                        // Move one left, unless that is the toolbar itself
                        View featuredView = focusableViews.get(i - 1);
                        if (featuredView != mToolbar)
                            featuredView.requestFocus();
                    }
                    break;
                }
            }
        }

        return bHandled;
    }

    private boolean isViewChild(View v, View parent) {
        boolean bFound = false;

        if (v != null && parent != null) {
            ViewParent vParent = v.getParent();
            // The walk stops at the first parent that is not a View, such as the window root. It
            // is false when either argument is null.
            while (vParent != null && !bFound) {
                if (vParent == parent) {
                    bFound = true;
                } else if (vParent instanceof View)
                    vParent = ((View) vParent).getParent();
                else
                    break;
            }
        }

        return bFound;
    }

    public static class C4ToolbarSavedState extends View.BaseSavedState {
        private int pos;
        private boolean tabWasSet;

        public int getCurrentPos() {
            return pos;
        }

        public boolean getDefaultTabWasSet() {
            return tabWasSet;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // Fields are written after the superclass state, in the order pos then tabWasSet, with
            // the boolean written as 1 or 0. The Parcel constructor must read them in the same
            // order.
            dest.writeInt(pos);
            dest.writeInt(tabWasSet ? 1 : 0);
        }

        C4ToolbarSavedState(Parcelable superState, int pos, boolean tabWasSet) {
            super(superState);
            this.pos = pos;
            this.tabWasSet = tabWasSet;
        }

        private C4ToolbarSavedState(Parcel in) {
            super(in);
            pos = in.readInt();
            tabWasSet = in.readInt() != 0;
        }

        public static final Parcelable.Creator<C4ToolbarSavedState> CREATOR
                = new Parcelable.Creator<C4ToolbarSavedState>() {
            public C4ToolbarSavedState createFromParcel(Parcel in) {
                return new C4ToolbarSavedState(in);
            }

            public C4ToolbarSavedState[] newArray(int size) {
                return new C4ToolbarSavedState[size];
            }
        };
    }

    /**
     * The page adapter over the tab list that the toolbar shares with the builder.
     */
    class ToolbarPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * This sentinel is never a valid index. It is returned for an empty tag or a tag that
         * matches no tab.
         */
        private static final int INVALID = -999;
        private List<C4ToolbarTabItem> mTabList;
        private Fragment mCurrentFrag;

        public ToolbarPagerAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
            mCurrentFrag = null;
        }

        public ToolbarPagerAdapter(android.support.v4.app.FragmentManager fm, List<C4ToolbarTabItem> tabList) {
            super(fm);
            mCurrentFrag = null;
            mTabList = tabList;
        }

        public C4ToolbarTabItem getItemByTag(String tag) {
            for (int i = 0; i < getCount(); ++i) {
                C4ToolbarTabItem tabItem = getTabItem(i);
                if (tabItem != null && tabItem.getTag().equals(tag))
                    return tabItem;
            }

            return null;
        }

        @Override
        public int getCount() {
            return mTabList.size();
        }

        @Override
        public Fragment getItem(int position) {
            C4ToolbarTabItem tabItem = mTabList.get(position);
            Fragment f = null;

            if (tabItem != null) {
                // When the default pager is hidden, every page is an EmptyPagerFragment. No
                // managed fragment is created and onTabFragmentInstantiated is never called.
                if (tabItem.isManagedFragment() && !mHideDefaultPager) {
                    f = Fragment.instantiate(getContext(), tabItem.getFragmentClass().getName(), tabItem.getFragmentArguments());
                    if (mTabFragmentChangedListener != null)
                        mTabFragmentChangedListener.onTabFragmentInstantiated(f, tabItem.getTag());
                }else {
                    f = EmptyPagerFragment.newInstance(position);
                }
            }

            return f;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // The adapter calls this repeatedly for the same page. The listener is told only when
            // the position changes, or on the first call when no fragment has been recorded yet.
            if (position != mCurrentItemPosition || mCurrentFrag == null) {
                mCurrentFrag = (Fragment)object;
                mCurrentItemPosition = position;

                if (mTabFragmentChangedListener != null)
                    mTabFragmentChangedListener.onTabFragmentSelected(mCurrentFrag, this.getTabItem(position).getTag());
            }
        }

        public Fragment getCurrentFrag() {
            return mCurrentFrag;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTabList.get(position).getTitle();
        }

        public Drawable getIcon(int pos) {
            return getTabItem(pos).getIcon();
        }

        public String getUrl(int pos) {
            return getTabItem(pos).getUrl();
        }

        public String getTitle(int pos) {
            return getTabItem(pos).getTitle();
        }

        public C4ToolbarTabItem getTabItem(int pos) {
            return mTabList.get(pos);
        }

        public int getTabPositionByTag(String tag) {
            // An empty tag never matches a tab.
            if (TextUtils.isEmpty(tag))
                return INVALID;

            for (int i = 0; i < getCount(); ++i) {
                if (mTabList.get(i).getTag().equals(tag))
                    return i;
            }

            return INVALID;
        }

        public String getBadgeText(int index) {
            return getTabItem(index).getBadgeText();
        }

        public void updateItemBadge(String tag, String text) {
            for (int i = 0; i <getCount(); ++i) {
                C4ToolbarTabItem tabItem = getTabItem(i);
                if (tabItem.getTag().equals(tag)) {
                    tabItem.setBadgeText(text);
                    // Only the first tab with a matching tag is changed, and the adapter is then
                    // told its data changed.
                    notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The action bar height and the tablet check are only known from here on, so layout
        // decisions that use them wait until the view is attached.
        mAbSize = (int)getResources().getDimension(R.dimen.com_fake_action_bar_height);
        mIsTablet = UiUtils.isTablet(getContext());
        // From now on, setProperties populates immediately. Before attachment, the builder only
        // stores its values and population happens here.
        mOkToPopulate = true;
        populateToolbar();

        if (UiUtils.isOnScreen()) {
            // Handle d-pad navigation when the toolbar itself has focus
            mToolbar.setOnKeyListener(_keyListener);

            // When the toolbar itself gets focus, pass it on to the first suitable child
            mToolbar.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        // The menu is cast to MenuBuilder, so this assumes the Toolbar's menu is
                        // of that type.
                        MenuBuilder ctp = ((MenuBuilder) mToolbar.getMenu());
                        ArrayList<MenuItemImpl> menuItems = ctp.getVisibleItems();

                        // When the toolbar itself gains focus, it passes focus to the selected tab
                        // if there is more than one tab. Otherwise it follows the same order as
                        // moving right from the navigation button, ending at the navigation
                        // button.
                        if (mTabItems.size() > 1) {
                            View tabView = mTabs.getTabItem(mCurrentItemPosition);
                            if (tabView != null) {
                                tabView.requestFocus();
                            }
                        } else {
                            if (mRightCustomView != null && mRightCustomView.getVisibility() == View.VISIBLE)
                                mRightCustomView.requestFocus();
                            else if (mToolbar.getMenu() != null && menuItems.size() > 0) {
                                View action = menuItems.get(0).getActionView();
                                if (action == null) {
                                    // Focus the first action menu item view instead
                                    for (View focusable : getFocusables(View.FOCUS_RIGHT)) {
                                        if (focusable instanceof ActionMenuItemView) {
                                            focusable.requestFocus();
                                            break;
                                        }
                                    }
                                } else
                                    action.requestFocus();
                            } else if (mLeftCustomView != null && mLeftContainer.getVisibility() == View.VISIBLE) {
                                mLeftCustomView.requestFocus();
                            } else if (mRoomFilter.getVisibility() == View.VISIBLE) {
                                mRoomFilter.requestFocus();
                            } else if (mIconClickListener != null) {
                                View view = findNavigationButton();
                                if (view != null) {
                                    view.requestFocus();
                                }
                            }
                        }
                    }
                }
            });

            mRoomFilter.setOnKeyListener(_keyListener);
            mTabs.setOnKeyListener(_keyListener);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) { // Only relayout if there is a title...
        if (mIsTablet && mTabs.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(mTitle)) {
            int tabWidth = mTabs.getMeasuredWidth();

            TextView titleTextView = null;
            int count = mToolbar.getChildCount();
            boolean bHitTabs = false;
            int buttonWidths = 0;

            // Find my existing title text view...
            for (int i = 0; i < count; ++i) {
                View child = mToolbar.getChildAt(i);
                if (child == mTabs)
                    bHitTabs = true;

                // The title view is found by comparing its text with mTitle, so a title changed by
                // any path other than updateTitle is not found. Children before the tabs, and any
                // image views, count as button width.
                if (child instanceof TextView && ((TextView) child).getText().equals(mTitle))
                    titleTextView = (TextView) child;
                else if (!bHitTabs || child instanceof ImageView || child instanceof ImageButton)
                    buttonWidths += child.getMeasuredWidth();
            }

            if (titleTextView != null) {
                // This caps the title so it stays left of the centred tabs. The space is half of
                // what the tabs leave free, minus the buttons before the tabs and the title
                // margin. For example, width 1280 and tabs 600 give 340 per side. With 96 px of
                // buttons and a 16 px margin, the title gets 228 px.
                int maxWidth = (MeasureSpec.getSize(widthMeasureSpec) - tabWidth) / 2 - buttonWidths - mTitleMargin;
                titleTextView.setMaxWidth(maxWidth);
            }
        }

        if (mLeftCustomView != null && mLeftCustomView.getLayoutParams() != null) {
            if (mTabs.getVisibility() == View.VISIBLE) {
                int widthSpec = MeasureSpec.getSize(widthMeasureSpec);
                // While tabs are visible, the left view fills the space left of the centred tabs.
                // For example, (1280 - 600) / 2 = 340, less the container's left offset.
                mLeftCustomView.getLayoutParams().width = (widthSpec - mTabs.getMeasuredWidth()) / 2 - mLeftContainer.getLeft();
            } else if (mRightContainer.getVisibility() == View.VISIBLE) {
                // Without tabs, the left view stretches up to where the right container begins.
                // This reads the right container's position from the previous layout pass.
                mLeftCustomView.getLayoutParams().width = mRightContainer.getLeft();
            } else {
                mLeftCustomView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        return new C4ToolbarSavedState(superState, mCurrentItemPosition, mDefaultTabWasSet);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof C4ToolbarSavedState) {
            C4ToolbarSavedState ss = (C4ToolbarSavedState)state;
            mCurrentItemPosition = ss.getCurrentPos();
            mDefaultTabWasSet = ss.getDefaultTabWasSet();
            // This flag tells the next populateToolbar that the position came from saved state.
            // populateToolbar clears it again at its end.
            mRestoredFromInstanceState = true;
            super.onRestoreInstanceState(ss.getSuperState());
        }
    }

    /**
     * Change the currently selected toolbar tab
     * @param position The tab position that should be selected
     */

    public void setCurrentTab(final int position) {
        if (position >= 0 && position < mTabItems.size()) {
            // When the pager is hidden, the position is recorded directly. The coming
            // onPageSelected callback is then suppressed, so a tab chosen in code is not reported
            // as a user selection.
            if (mHideDefaultPager) {
                mCurrentItemPosition = position;
                mDisablePageNotifications = true;
            }
            mPager.setCurrentItem(position);
        }
    }

    private void internalUpdateItemBadge(int index, String text) {
        View tabItem = mTabs.getTabItem(index);
        if (tabItem != null) {
            TextView tv = (TextView) tabItem.findViewById(R.id.tabBadge);
            if (tv != null) {
                // A null or empty text hides the badge.
                String show = !TextUtils.isEmpty(text) ? text : "";
                tv.setText(show);
                tv.setVisibility(TextUtils.isEmpty(show) ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Inflates a standard Android menu into the toolbar.
     * @param menuId The Android resource ID of the menu to be inflated
     */
    public void addMenu(int menuId) {
        mToolbar.inflateMenu(menuId);
        // The overflow split is reapplied to the new items, using the current room-filter state.
        fixupMenuToSpec(mHasRoomFilterOnMenu);
        mToolbar.setOnMenuItemClickListener(mInternalMenuItemClickListener);
    }

    /**
     * Shows the menu item with the given ID.
     * @param itemId The id of the menu item to find
     */
    public void showAction(int itemId) {
        modifyAction(itemId, true);
    }

    /**
     * Hides the menu item with the given itemId.
     * @param itemId The id of the menu item to find
     */
    public void hideAction(int itemId) {
        modifyAction(itemId, false);
    }

    private void modifyAction(int itemId, boolean bShow) {
        Menu menu = mToolbar.getMenu();
        if (menu != null) {
            MenuItem item = menu.findItem(itemId);
            if (item != null) {
                boolean bChanged = false;
                // The overflow split is recomputed only when visibility actually changes, because
                // it rewrites every visible item's show-as-action setting.
                if (bShow != item.isVisible())
                    bChanged = true;

                item.setVisible(bShow);
                // This is reached only for items that already exist. For a missing id after
                // population, nothing is recorded and the request has no effect.
                if (bChanged)
                    fixupMenuToSpec(mHasRoomFilterOnMenu);
            } else if (!mOkToPopulate) {
                //If the item didn't exist, and we hadn't loaded,
                //remember the items to hide until the menu is populated.
                if (!bShow) {
                    if (!mMenuItemsToHide.contains(itemId))
                        mMenuItemsToHide.add(itemId);
                } else {
                    // Integer.valueOf selects remove(Object). A plain int would select remove(int)
                    // and remove by position instead of by id.
                    if (mMenuItemsToHide.contains(itemId))
                        mMenuItemsToHide.remove(Integer.valueOf(itemId));
                }
            }
        }
    }

    /**
     * This holds one queued check request, made up of a menu item id and its state.
     */
    class ItemCheckHelper {
        private int id;
        private boolean bChecked;

        ItemCheckHelper(int id, boolean bChecked) {
            this.id = id;
            this.bChecked = bChecked;
        }

        int getId() {
            return id;
        }

        boolean isChecked() {
            return bChecked;
        }
    }

    /**
     * Draws or removes the checked state on a given menu item.
     * @param itemId The menu item id
     * @param isChecked Whether or not to draw the checked state
     */
    public void checkAction(int itemId, boolean isChecked) {
        Menu menu = mToolbar.getMenu();
        if (menu != null) {
            MenuItem item = menu.findItem(itemId);
            if (item != null && item.isCheckable()) {
                item.setChecked(isChecked);
                colorizeMenuIcon(menu, item);
            } else if (!mOkToPopulate) {
                // Remember the check state for when the menu is finally populated
                ItemCheckHelper helper = new ItemCheckHelper(itemId, isChecked);
                // Before population, requests are queued rather than merged. Duplicates for one id
                // are applied in order, so the last one wins.
                mMenuItemsToCheck.add(helper);
            }
        }
    }


    /**
     * Returns the tab that is currently visible
     *
     * @return The tab that is currently visible, or null if no tabs are being managed
     */
    public C4ToolbarTabItem getSelectedTab() {
        ToolbarPagerAdapter adapter = (ToolbarPagerAdapter) mPager.getAdapter();
        // This is null until an adapter is set. The saved position is used as the index.
        return adapter != null ? adapter.getTabItem(mCurrentItemPosition) : null;
    }

    public Fragment getSelectedTabFragment() {
        ToolbarPagerAdapter adapter = (ToolbarPagerAdapter)mPager.getAdapter();
        return adapter != null ? adapter.getCurrentFrag() : null;
    }

    /**
     * Returns the index of the tab that's visible
     *
     * @return The index of the tab that's visible.
     */
    public int getSelectedTabPosition() {
        return mCurrentItemPosition;
    }

    /**
     * Sets the listener responsible for handling menu item clicks.
     *
     * @param l The listener
     */
    public void setMenuItemClickListener(C4MenuItemClick l) {
        mMenuItemClickListener = l;
    }

    /**
     * Sets the listener that's called when the navigation icon is clicked.
     *
     * @param l the listener
     */
    public void setIconClickListener(C4ToolbarIconClick l) {
        boolean bResetIcon = false;
        Drawable drawableIcon = null;

        // Switching between logo and navigation icon requires the icon to be set again
        if (mOkToPopulate && ((l != null && mIconClickListener == null) || (l == null && mIconClickListener != null))) {
            drawableIcon = mIcon;
            bResetIcon = true;
            updateIcon((Drawable) null);
        }

        mIconClickListener = l;
        // Clearing the icon first removes it from whichever slot (logo or navigation) the old
        // listener state used. Setting it again then places it in the slot that matches the new
        // listener. This only happens after population; before that, addIconAndTitle picks the
        // slot.
        if (bResetIcon && drawableIcon != null)
            updateIcon(drawableIcon);
    }

    /**
     * Sets the listener that listens for location selected
     *
     * @param l The listener
     */
    public void setLocationSelectedListener(C4LocationSelection l) {
        mUserLocationSelectedListener = l;
    }

    /**
     * Sets the listener that's called when a tab fragment is chosen
     * @param l The listener
     */

    public void setTabFragmentChangedListener(C4TabFragmentChanged l) {
        mTabFragmentChangedListener = l;
    }

    /**
     * Sets the listener that's called when the toolbar is focused by the user, pressing certain keys.
     * @param l The listener
     */

    public void setToolbarFocusChangedListener(C4ToolbarFocusChanged l) {
        mToolbarFocusChangedListener = l;
    }

    /**
     * Determines if the pager's swiping is enabled
     *
     * @return If enabled, true; otherwise, false
     */
    public boolean isSwipingEnabled() {
        return mSwipingEnabled;
    }

    /**
     * Enable or disable swiping of the default pager
     *
     * @param bEnabled If enabled, true; otherwise, false
     */
    public void setSwipingEnabled(boolean bEnabled) {
        if (mPager != null) {
            mPager.setSwipingEnabled(bEnabled);
            // The field is read back from the pager so that it matches the pager's actual state.
            // Without a pager nothing changes.
            mSwipingEnabled = mPager.isSwipingEnabled();
        }
    }

    /**
     * Sets the current tab
     * @param tabTag The tag of the tab to select
     */
    public void setCurrentTab(String tabTag) {
        // This needs the pager adapter to exist. The adapter is only set when there are tabs and
        // the context is a FragmentActivity.
        int tab = ((ToolbarPagerAdapter) mPager.getAdapter()).getTabPositionByTag(tabTag);
        if (tab != ToolbarPagerAdapter.INVALID) {
            if (mHideDefaultPager) {
                mCurrentItemPosition = tab;
                mDisablePageNotifications = true;
            }
            mPager.setCurrentItem(tab);
        }
    }

    /**
     * Gets the custom view to the left, if any
     *
     * @return The custom view, or null if none is set
     */
    public View getLeftCustomView() {
        return mLeftCustomView;
    }

    /**
     * Gets the custom view to the right, if any
     *
     * @return The custom view, or null if none is set
     */
    public View getRightCustomView() {
        return mRightCustomView;
    }

    /**
     * Updates the icon to display on the toolbar.
     *
     * @param resId The resource id of the drawable to show
     */
    public void updateIcon(int resId) {
        updateIcon(getResources().getDrawable(resId));
    }

    /**
     * Updates the icon to display on the toolbar.  Only tablets show an icon.
     *
     * @param url The icon to show
     */
    public void updateIcon(String url) {
        if (!mIsTablet) return;

        if (!TextUtils.isEmpty(url)) {
            // The image view is created once and used only as the load target. It is never added
            // to the layout.
            if (mIconLoadView == null)
                mIconLoadView = new ImageView(getContext());

            if (mIconLoadView != null) {
                Picasso.with(getContext()).load(url).into(mIconLoadView, new Callback() {
                    @Override
                    public void onSuccess() {
                        // The loaded drawable is taken from the target view and placed in the logo
                        // or navigation slot, depending on the listener.
                        mIcon = mIconLoadView.getDrawable();
                        if (mIconClickListener != null)
                            mToolbar.setNavigationIcon(mIcon);
                        else
                            mToolbar.setLogo(mIcon);
                    }

                    @Override
                    public void onError() {
                        // A failed load clears the icon rather than keeping the previous one.
                        updateIcon((Drawable)null);
                    }
                });
            } else
                updateIcon((Drawable) null);
        } else
            updateIcon((Drawable) null);
    }

    /**
     * Updates the icon to display on the toolbar.  Only tablets show an icon.
     *
     * @param iconDrawable The icon to show, or null to hide
     */
    public void updateIcon(Drawable iconDrawable) {
        if (!mIsTablet) return;

        mIcon = iconDrawable;
        // A non-null listener puts the icon in the clickable navigation slot, and a null listener
        // puts it in the logo slot.
        if (mIconClickListener != null)
            mToolbar.setNavigationIcon(mIcon);
        else
            mToolbar.setLogo(mIcon);
    }

    /**
     * Updates the title of the actionbar/toolbar
     *
     * @param titleResId The resource id of a string to show as the title
     */
    public void updateTitle(int titleResId) {
        if (!mIsTablet) return;
        updateTitle(getResources().getString(titleResId));
    }

    /**
     * Updates the title of the actionbar/toolbar
     *
     * @param title The title to show, or null to show nothing
     */
    public void updateTitle(String title) {
        if (!mIsTablet) return;
        mTitle = title;
        mToolbar.setTitle(mTitle);
    }

    /**
     * Updates the badge of the specified TabItem view with the given text, tab tag needs to be defined first
     *
     * @param tabTag The tab tag identifying the TextView to update
     * @param text  The text to show on the badge, or null to hide it
     */
    public void updateBadge(String tabTag, String text) {
        if (mPager == null || mPager.getAdapter() == null)
            return;

        ((ToolbarPagerAdapter) mPager.getAdapter()).updateItemBadge(tabTag, text);

        // The adapter's item and the visible tab view are both updated. Only the first tab with a
        // matching tag is changed.
        for (int i = 0; i < mTabItems.size(); ++i) {
            if (mTabItems.get(i).getTag().equals(tabTag)) {
                internalUpdateItemBadge(i, text);
                break;
            }
        }
    }

    /**
     * Updates the badge of the specified TabItem view with the given text
     *
     * @param index The tab index of with the Textview to update
     * @param text  The text to show on the badge, or null to hide it
     */
    public void updateBadge(int index, String text) {
        // The index must be within the tab list, or get throws.
        C4ToolbarTabItem item = mTabItems.get(index);
        if (item != null)
            ((ToolbarPagerAdapter) mPager.getAdapter()).updateItemBadge(item.getTag(), text);

        internalUpdateItemBadge(index, text);
    }

    /**
     * Convenience method for retrieving the items in the toolbars.  Useful for building list managers etc.
     */
    public List<C4ToolbarTabItem> getItems() {
        return mTabItems;
    }

    /**
     * Retrieves the TabItem by the identifying tag (useful for updating tabs on the fly)
     * @param tabTag The identifying tag
     * @return The C4ToolbarTabItem, or null
     */
    public C4ToolbarTabItem getItemByTag(String tabTag) {
        ToolbarPagerAdapter adapter = ((ToolbarPagerAdapter) mPager.getAdapter());
        // This requires the pager adapter to exist.
        return adapter.getItemByTag(tabTag);
    }

    @Override
    public boolean hasFocus() {
        boolean bHasFocus = super.hasFocus();
        // Focus inside the pager's page content is reported as not being focus in the toolbar.
        if (bHasFocus && mPager != null && mPager.hasFocus())
            bHasFocus = false;

        return bHasFocus;
    }

    private final LocationsSelectorBuilder.OnLocationSelectedListener mLocationSelectedListener = new LocationsSelectorBuilder.OnLocationSelectedListener() {
        @Override
        public void onLocationSelected(Location item) {
            // The selection is kept before the caller's listener is told, so later lookups see the
            // new location.
            mSelectedLocation = item;
            if (mUserLocationSelectedListener != null)
                mUserLocationSelectedListener.onLocationSelected(mSelectedLocation);
        }
    };

    private Toolbar.OnMenuItemClickListener mInternalMenuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            int itemId = item.getItemId();
            //Phone only cares about these menu items because they represent location status
            if ((itemId == R.id.c4_toolbar_menuId_all || itemId == R.id.c4_toolbar_menuId_room) &&
                    mLocationSelectedListener != null)
            {
                // The "all rooms" item selects the root building of the project's current room,
                // and the "current room" item selects the current room. Only the building-based
                // room filters set mProject; without it no location is reported.
                boolean bItemIsAll = itemId == R.id.c4_toolbar_menuId_all;

                if (mProject != null && bItemIsAll)
                    mLocationSelectedListener.onLocationSelected(LocationsSelectorBuilder.findRootBuilding(mProject.getCurrentRoom(), mProject));
                else if (mProject != null)
                    mLocationSelectedListener.onLocationSelected(mProject.getCurrentRoom());

                // The stored check flags are updated so that a later rebuild shows the same
                // choice.
                for (C4ToolbarMenuItem menuItem : mMenuItemsList) {
                    int menuItemId = menuItem.getId();
                    if (menuItemId == R.id.c4_toolbar_menuId_all ||
                        menuItemId == R.id.c4_toolbar_menuId_room)
                    {
                        menuItem.setIsChecked(menuItemId == itemId);
                    }
                }

                //Manually keep in sync so that is does not rebuild menu
                Menu menu = mToolbar.getMenu();
                if (menu != null) {
                    menu.findItem(itemId).setChecked(true);
                    // With exactly two items, the group's exclusive check unchecks the other one.
                    // Otherwise it is unchecked here by hand.
                    if (menu.size() != 2)
                    {
                        int otherItem = itemId == R.id.c4_toolbar_menuId_all ? R.id.c4_toolbar_menuId_room : R.id.c4_toolbar_menuId_all;
                        MenuItem i = menu.findItem(otherItem);
                        if (i != null) {
                            i.setChecked(false);
                        }
                    }
                }
            }

            if (mMenuItemClickListener != null)
                mMenuItemClickListener.onMenuItemClick(mToolbar, itemId);

            // False is returned in every case, after the caller's listener has been told.
            return false;
        }
    };

    private View.OnClickListener mNavigationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mIconClickListener != null)
                mIconClickListener.onIconClick(view);
        }
    };

    private ViewPager.OnPageChangeListener mPagerChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Only report the selection when the default pager is hidden and notifications are enabled
            if (mTabFragmentChangedListener != null && mHideDefaultPager && !mDisablePageNotifications) {
                // Selection is reported here only when the default pager is hidden. When pages are
                // shown, setPrimaryItem reports it together with the page fragment.
                mCurrentItemPosition = position;
                C4ToolbarTabItem item = mTabItems.get(position);
                mTabFragmentChangedListener.onTabFragmentSelected(null, item.getTag());
            }
            // The flag is cleared after every selection, so a programmatic setCurrentTab swallows
            // exactly one onPageSelected callback.
            mDisablePageNotifications = false;
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };
}
