/*
 * Builds a custom action bar as a retained fragment from settings an activity supplies. The
 * hosting activity returns a Builder from C4ActionBarBuilder, and the Builder collects tabs, icon,
 * title, left and right custom views, action items and one room filter mode. show() then commits a
 * new bar into the bar container under a fixed tag. The fragment copies the Builder's settings in
 * its private constructor and inflates its layout in onCreateView. onBarResumeFragments then fills
 * the layout in a fixed order (tabs, room filter, icon and title, custom views, actions), and one
 * later layout pass decides whether tabs stay centred. The added, overflow and visible flags on
 * each C4ActionItem are shared by the placement methods, the overflow listener and onPause, and
 * user events reach the activity through optional callback interfaces tested with instanceof.
 */
package com.galdetix.commonui.component;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import com.galdetix.commonui.R;
import com.galdetix.commonui.adapter.C4FragmentOnTabClicked;
import com.galdetix.commonui.adapter.C4TabPagerAdapter;
import com.galdetix.commonui.adapter.OverflowAdapter;
import com.galdetix.commonui.objects.C4ActionItem;
import com.galdetix.commonui.objects.C4TabItem;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.data.Location;
import com.galdetix.director.data.Project;
import com.galdetix.util.Ln;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Raw C4ActionBar and Builder types are used throughout, for example in show() and the Builder's
 * fluent return types.
 */
@SuppressWarnings("rawtypes")
public class C4ActionBar<T extends Fragment> extends Fragment {
	
    
    /**
     * Tags of the two room picker action items that addRoomFilter appends on phones;
     * mSpinnerListener tells All Rooms apart from the other picker item by comparing against the
     * first tag.
     */
    public static final String ROOM_SELECTOR_ALL_ROOMS_TAG = "C4ActionBar_AllRooms";
    public static final String ROOM_SELECTOR_CURRENT_ROOM_TAG = "C4ActionBar_CurrentRoom";

    /**
     * Set by whichever addRoomFilter_ method ran last on the Builder, and read by addRoomFilter to
     * choose the loader; NONE hides the spinner and adds no room actions.
     */
    private enum LocationFilterType {
    	NONE, LOAD_WITHOUT_FILTER, LOAD_WITH_FILTER, LOAD_BUILDING_WITHOUT_FILTER, LOAD_BUILDING_WITH_FILTER
    }
    
    public static final String LOG = "C4ActionBar_LOG";
    /**
     * Fragment manager tag under which initialize, show and getBar find the bar, so an activity
     * holds at most one bar registered under it.
     */
    private static final String TAG = "C4ActionBar_TAG";
    
    // The activity must implement C4ActionBarBuilder. The bar is built through it the first time,
    // otherwise the existing fragment is reused in the bar container
    public static void initialize(FragmentActivity activity) {
    	
    	// The check runs before the fragment manager is touched, so an activity without the
    	// interface fails even when a bar fragment already exists.
    	if (!(activity instanceof C4ActionBarBuilder)) {
    		throw new IllegalArgumentException("Activity must implement C4ActionBarBuilder");
    	}
    	Ln.v(LOG, "initialize");
    	
    	// A bar found by tag keeps the settings from its first build; only when none exists is the
    	// activity asked for a new Builder.
    	Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(TAG);
		if (fragment == null) {
			
			C4ActionBarBuilder actionBarActivity = ((C4ActionBarBuilder)activity); 
			Builder actionBarBuilder = actionBarActivity.buildC4ActionBar(activity);
			actionBarBuilder.build();
			
		} else {
			// Re-attaching the existing fragment with replace puts it back in the container
			// without copying Builder settings again, and the container is made visible here as it
			// is in show().
			FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();  
			activity.findViewById(R.id.c4actionbar_tab_container_id).setVisibility(View.VISIBLE);
			transaction.replace(R.id.c4actionbar_tab_container_id, fragment, TAG);
    		transaction.commit();
		}
    }
    
    /*
     * use these view to update layout
     */
    ///////////////////////////////////////////////////////////////////////////////////////////
	private TextView mTitleView;
	/**
	 * Set from the Builder or from updateIcon; when non-null, addIconAndTitle shows it in
	 * preference to mIconUrlString.
	 */
	private Drawable mIcon;
	private View mRootView;
	private View mLeftCustomView;
	private View mRightCustomView;
	private LinearLayout mTitleContainer;
	private ImageView mIconView;
	private RelativeLayout mLeftContainer;
	private LinearLayout mRightContainer;
	private View mLeftDivider;
	private View mRightDivider;
	/**
	 * Shown only when non-empty; an empty title with a null mIcon hides the whole title container.
	 */
	private String mTitle;
	///////////////////////////////////////////////////////////////////////////////////////////
	
	///////////////////////////////////////////////////////////////////////////////////////////
	private Project mProject;
	/**
	 * Copied from the Builder; addRoomFilter switches on it to pick one of four
	 * LocationsSelectorBuilder set-ups or to skip the filter.
	 */
	private LocationFilterType mLocationFilterType;
	/**
	 * Initial spinner selection on tablets; replaced when the tablet listener reports a new
	 * location, and used by the phone picker when there is no project.
	 */
	private Location mSelectedLocation;
	/**
	 * Root passed to LocationsSelectorBuilder.load on tablets, and what the phone All Rooms item
	 * selects when mProject is null.
	 */
	private Location mLoadLocation;
	private LocationsSelectorBuilder.LocationsFilter mLocationFilter;
	/**
	 * Same list object as the Builder's actionsList; on phones addRoomFilter appends the two room
	 * picker items to it.
	 */
	private List<C4ActionItem> mActionsList;
	private String mIconUrlString;
	private LocationsSelectorBuilder.IsLocationSelectedDeterminer mIsLocationSelected;
	///////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////
	
	// you do not need to hold on to the return value
	public static class Builder<T extends Fragment> {
		/**
		 * Needed by every resId or icon-id overload for resource lookup, and show() returns null
		 * when it is null.
		 */
		private FragmentActivity activity;
		/**
		 * Handed to the fragment by reference in setProperties, so the bar and the Builder share
		 * this list.
		 */
		private List<C4TabItem> tabList = new ArrayList<C4TabItem>();
		/**
		 * Defaults to true here, which replaces the fragment's own false default when
		 * setProperties runs.
		 */
		private boolean showIcons = true;
		private String defaultTabTag = null;
		private Project project;
		private Location selectedLocation;
		private Location loadLocation;
		private LocationsSelectorBuilder.LocationsFilter filter;
		private LocationsSelectorBuilder.IsLocationSelectedDeterminer isLocationSelected;
		private LocationFilterType locationFilterType = LocationFilterType.NONE;
		private Drawable icon;
		private String title;
		private View leftCustomView;
		/**
		 * A dimension resource id rather than pixels; 0 means none was given, and getLeftWidth and
		 * getRightWidth resolve it with getDimension.
		 */
		private int mLeftCustomViewMinWidthId = 0;
		private View rightCustomView;
		private int mRightCustomViewMinWidthId = 0;
		private List<C4ActionItem> actionsList = new ArrayList<C4ActionItem>();
		private String iconUrlString = null;
		
		public Builder(FragmentActivity activity) {
			this.activity = activity;
		}
		
		/**
		 * Opens the uri through the activity's content resolver and decodes it into a drawable; a
		 * missing file returns null, which the Uri tab overloads store as the tab's drawable.
		 */
		private Drawable convertUriToDrawable(Uri uri) 
		{
			Drawable toReturn = null;
			try {
				InputStream inputStream = activity.getContentResolver().openInputStream(uri);
				toReturn = Drawable.createFromStream(inputStream, uri.toString());
			} catch (FileNotFoundException e) {
				return null;
			}
			
			return toReturn;
		}
		
		/**
		 * Puts a brand new bar into the container, so any earlier bar and its state are dropped;
		 * the container is made visible first.
		 */
		private C4ActionBar show() {
	    	
			if (activity == null) {
				return null;
			}
			
			FragmentManager fragmentManager = activity.getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			// An earlier bar under the same tag is removed in the same transaction, so the tag
			// lookup never finds two fragments.
			Fragment fragment = fragmentManager.findFragmentByTag(TAG);
	    	if (fragment != null) {
	    		transaction.remove(fragment);
	    	} 
			activity.findViewById(R.id.c4actionbar_tab_container_id).setVisibility(View.VISIBLE);
			// The private constructor copies this Builder's fields into the new fragment at once,
			// so Builder changes made after this call only affect the shared lists.
			C4ActionBar actionBar = new C4ActionBar<T>(this);
			transaction.replace(R.id.c4actionbar_tab_container_id, actionBar, TAG);
    		// commit only schedules the transaction, so the returned bar has no views yet; calls
    		// that touch views, such as updateTitle, have to wait until its views exist.
    		transaction.commit();
    		return actionBar;
		}
		
		public C4ActionBar build() {
			return show();
		}
		
    	/**
    	 * The short overloads below each fill the missing arguments with null and chain down to
    	 * the five-argument forms, which are the only ones that build a C4TabItem.
    	 */
    	public Builder addTextTab(String tag, String text, String badgeNumberString) {
			return addTextTab(tag, text, badgeNumberString, null);
		}
		
		public Builder addUrlTab(String tag, String text, String url, String badgeNumberString) {
			return addUrlTab(tag, text, url, badgeNumberString, null);
		}
		
		public Builder addUriTab(String tag, String text, Uri uri, String badgeNumberString) {
			return addUriTab(tag, text, uri, badgeNumberString, null);
		}
		
		public Builder addIconTab(String tag, String text, Drawable icon, String badgeNumberString) {
			return addIconTab(tag, text, icon, badgeNumberString, null);
		}
		
		/**
		 * Resolves the drawable resource first and hands it to the Drawable overload, which passes
		 * a null fragmentClass.
		 */
		public Builder addIconTab(String tag, String text, int icon, String badgeNumberString) {
			return addIconTab(tag, text, activity.getResources().getDrawable(icon), badgeNumberString);
		}
			
		/**
		 * Text-only tab: the drawable and url positions of C4TabItem are both null.
		 */
		public Builder addTextTab(String tag, String text, 
				String badgeNumberString, C4FragmentOnTabClicked<T> fragmentClass) {
    		
			C4TabItem item = new C4TabItem(tag, text, null, null, badgeNumberString, fragmentClass);
			tabList.add(item);
    		return this;
		}
		
		public Builder addUrlTab(String tag, String text, 
    			String url, String badgeNumberString, C4FragmentOnTabClicked<T> fragmentClass) {
    		
			// The url goes in the fourth position with a null drawable.
			C4TabItem item = new C4TabItem(tag, text, null, url, badgeNumberString, fragmentClass);
			tabList.add(item);
    		return this;
		}
		
		public Builder addUriTab(String tag, String text, 
    			Uri uri, String badgeNumberString, C4FragmentOnTabClicked<T> fragmentClass) {
			
			// The uri is decoded right away, so a uri that cannot be opened yields a tab with a
			// null drawable and no url.
			C4TabItem item = new C4TabItem(tag, text, convertUriToDrawable(uri), null, badgeNumberString, fragmentClass);
			tabList.add(item);
    		return this;
		}
		
		public Builder addIconTab(String tag, String text, 
    			Drawable icon, String badgeNumberString, C4FragmentOnTabClicked<T> fragmentClass) {
			
			// The drawable goes in the third position with a null url.
			C4TabItem item = new C4TabItem(tag, text, icon, null, badgeNumberString, fragmentClass);
			tabList.add(item);
    		return this;
		}
		
		public Builder addIconTab(String tag, String text, 
    			int icon, String badgeNumberString, C4FragmentOnTabClicked<T> fragmentClass) {
			
			C4TabItem item = new C4TabItem(tag, text, activity.getResources().getDrawable(icon), null, 
					badgeNumberString, fragmentClass);
			tabList.add(item);
    		return this;
		}
		
		/**
		 * The resId overloads resolve their text with activity.getString at call time, so the
		 * Builder's activity must not be null.
		 */
		public Builder addTextTab(String tag, int resId, 
    			String badgeNumberString, C4FragmentOnTabClicked<T> fragmentClass) {
    		
			C4TabItem item = new C4TabItem(tag, activity.getString(resId), null, null, 
					badgeNumberString, fragmentClass);
			tabList.add(item);
    		return this;
		}
		
		public Builder addUrlTab(String tag, int resId, 
    			String url, String badgeNumberString, C4FragmentOnTabClicked<T> fragmentClass) {
    		
			C4TabItem item = new C4TabItem(tag, activity.getString(resId), null, url, 
					badgeNumberString, fragmentClass);
			tabList.add(item);
    		return this;
		}
		
		public Builder addUriTab(String tag, int resId,
    			Uri uri, String badgeNumberString, C4FragmentOnTabClicked<T> fragmentClass) {
    		
			C4TabItem item = new C4TabItem(tag, activity.getString(resId), convertUriToDrawable(uri), null, 
					badgeNumberString, fragmentClass);
			tabList.add(item);
    		return this;
		}
		
		public Builder addIconTab(String tag, int resId, 
    			Drawable icon, String badgeNumberString, C4FragmentOnTabClicked<T> fragmentClass) {
    		
			C4TabItem item = new C4TabItem(tag, activity.getString(resId), icon, null, 
					badgeNumberString, fragmentClass);
			tabList.add(item);
    		return this;
		}
		
		public Builder addIconTab(String tag, int resId, 
    			int icon, String badgeNumberString, C4FragmentOnTabClicked<T> fragmentClass) {
    		
			C4TabItem item = new C4TabItem(tag, activity.getString(resId), 
					activity.getResources().getDrawable(icon), null, badgeNumberString, fragmentClass);
			tabList.add(item);
    		return this;
		}
		
		public Builder addTextTab(String tag, int resId) {
			// Chains resId to text, then to addTextTab(tag, text, null) for the badge, then to the
			// five-argument form with a null fragmentClass, giving a text tab with no badge.
			return addTextTab(tag, activity.getString(resId));
		}
		
		public Builder addUrlTab(String tag, int resId, String url) {
			return addUrlTab(tag, activity.getString(resId), url);
		}
		
		public Builder addUriTab(String tag, int resId, Uri uri) {
			return addUriTab(tag, activity.getString(resId), uri, null);
		}
		
		public Builder addUriTab(String tag, int resId, Uri uri, String badgeNumberString) {
			return addUriTab(tag, activity.getString(resId), uri, badgeNumberString);
		}
		
		public Builder addIconTab(String tag, int resId, Drawable icon) {
			return addIconTab(tag, activity.getString(resId), icon);
		}
		
		public Builder addIconTab(String tag, int resId, Drawable icon, String badgeNumberString) {
			return addIconTab(tag, activity.getString(resId), icon, badgeNumberString);
		}
		
		public Builder addIconTab(String tag, int resId, int icon) {
			return addIconTab(tag, activity.getString(resId), icon);
		}
		
		public Builder addIconTab(String tag, int resId, int icon, String badgeNumberString) {
			return addIconTab(tag, activity.getString(resId), icon, badgeNumberString);
		}
		
    	public Builder addTextTab(String tag, String text) {
			return addTextTab(tag, text, null);
		}
		
		public Builder addUrlTab(String tag, String text, String url) {
			return addUrlTab(tag, text, url, null);
		}
		
		public Builder addIconTab(String tag, String text, Drawable icon) {
			return addIconTab(tag, text, icon, null);
		}
		
		public Builder addIconTab(String tag, String text, int icon) {
			return addIconTab(tag, text, icon, null);
		}
		
		/**
		 * The tag becomes a position only once, on the first onBarResumeFragments run of a bar,
		 * through the adapter's getTabPositionByTag.
		 */
		public Builder setDefaultTab(String tag) {
			this.defaultTabTag = tag;
			return this;
		}
		
		public Builder showIcons(boolean showIcons) {
			this.showIcons = showIcons;
			return this;
		}
		
		/**
		 * The url is loaded only when no drawable icon was given, and, like every icon, only on
		 * tablets.
		 */
		public Builder addIcon(String url) {
			this.iconUrlString = url;
			return this;
		}
		
		/**
		 * A drawable icon takes priority over a url given through addIcon(String).
		 */
		public Builder addIcon(Drawable icon) {
			this.icon = icon;
			return this;
		}
		
		public Builder addIcon(int resId) {
			return addIcon(activity.getResources().getDrawable(resId));
		}
		
		public Builder addTitle(String title) {
			this.title = title;
			return this;
		}
		
		public Builder addTitle(int resId) {
			return addTitle(activity.getString(resId));
		}
		
		public Builder addLeftView(View view) {
			this.leftCustomView = view;
			return this;
		}
		
		/**
		 * mMinWidth is a dimension resource id; it matters only on small tablets in portrait, per
		 * getLeftWidth.
		 */
		public Builder addLeftView(View view, int mMinWidth) {
			this.leftCustomView = view;
			this.mLeftCustomViewMinWidthId = mMinWidth;
			return this;
		}
		
		public Builder addRightView(View view) {
			this.rightCustomView = view;
			return this;
		}
		
		/**
		 * mMinWidth is a dimension resource id that getRightWidth resolves with getDimension.
		 */
		public Builder addRightView(View view, int mMinWidth) {
			this.rightCustomView = view;
			this.mRightCustomViewMinWidthId = mMinWidth;
			return this;
		}
		
		/**
		 * The text overloads throw NullPointerException for null or empty text, whereas the resId
		 * overloads take whatever getString returns without a check.
		 */
		public Builder addAction(String tag, Drawable icon, String text) {
			if (TextUtils.isEmpty(text)) {
				throw new NullPointerException("Parameters --text-- cannot be null or empty for addAction");
			}
			// Four-argument C4ActionItem form with a null url; the overloads that take isVisible
			// use the five-argument form.
			C4ActionItem item = new C4ActionItem(tag, icon, text, null);
			actionsList.add(item);
			return this;
		}
		
		/**
		 * The text comes from the resource at add time, with no emptiness check.
		 */
		public Builder addAction(String tag, Drawable icon, int resId) {
			actionsList.add(new C4ActionItem(tag, icon, 
					(activity.getString(resId)), null));
			return this;
		}
		
		public Builder addAction(String tag, Drawable icon, String text, boolean isVisible) {
			if (TextUtils.isEmpty(text)) {
				throw new NullPointerException("Parameters --text-- cannot be null or empty for addAction");
			}
			actionsList.add(new C4ActionItem(tag, icon, text, null, isVisible));
			return this;
		}
		
		public Builder addAction(String tag, Drawable icon, int resId, boolean isVisible) {
			actionsList.add(new C4ActionItem(tag, icon, 
					(activity.getString(resId)), null, isVisible));
			return this;
		}
		
		public Builder addAction(String tag, int icon, String text) {
			if (TextUtils.isEmpty(text)) {
				throw new NullPointerException("Parameters --text-- cannot be null or empty for addAction");
			}
			C4ActionItem item = new C4ActionItem(tag, activity.getResources().getDrawable(icon), 
					text, null);
			actionsList.add(item);
			return this;
		}
		
		public Builder addAction(String tag, int icon, int resId) {
			actionsList.add(new C4ActionItem(tag, activity.getResources().getDrawable(icon), 
	    			activity.getString(resId), null));
			return this;
		}
		
		public Builder addAction(String tag, int icon, String text, boolean isVisible) {
			if (TextUtils.isEmpty(text)) {
				throw new NullPointerException("Parameters --text-- cannot be null or empty for addAction");
			}
			actionsList.add(new C4ActionItem(tag, activity.getResources().getDrawable(icon), 
	    			text, null, isVisible));
			return this;
		}
		
		public Builder addAction(String tag, int icon, int resId, boolean isVisible) {
			actionsList.add(new C4ActionItem(tag, activity.getResources().getDrawable(icon), 
	    			activity.getString(resId), null, isVisible));
			return this;
		}
		
		public Builder addAction(String tag, String text) {
			if (TextUtils.isEmpty(text)) {
				throw new NullPointerException("Parameters --text-- cannot be null or empty for addAction");
			}
			C4ActionItem item = new C4ActionItem(tag, null, text, null);
			actionsList.add(item);
	    	return this;
		}
		
		public Builder addAction(String tag, int resId) {
			actionsList.add(new C4ActionItem(tag, null, activity.getString(resId), null));
	    	return this;
		}
		
		public Builder addAction(String tag, String text, boolean isVisible) {
			if (TextUtils.isEmpty(text)) {
				throw new NullPointerException("Parameters --text-- cannot be null or empty for addAction");
			}
			actionsList.add(new C4ActionItem(tag, null, text, null, isVisible));
			return this;
		}
		
		public Builder addAction(String tag, int resId, boolean isVisible) {
			actionsList.add(new C4ActionItem(tag, null, activity.getString(resId), null, isVisible));
			return this;
		}
		
		/**
		 * Both strings are typed String, so this form is told apart from addAction(tag, icon,
		 * text) only by the declared types of the call's arguments.
		 */
		public Builder addAction(String tag, String url, String text) {
			if (TextUtils.isEmpty(text)) {
				throw new NullPointerException("Parameters --text-- cannot be null or empty for addAction");
			}
			C4ActionItem item = new C4ActionItem(tag, null, text, url);
			actionsList.add(item);
			return this;
		}
		
		public Builder addAction(String tag, String url, String text, boolean isVisible) {
			if (TextUtils.isEmpty(text)) {
				throw new NullPointerException("Parameters --text-- cannot be null or empty for addAction");
			}
			actionsList.add(new C4ActionItem(tag, null, text, url, isVisible));
			return this;
		}
		
		/**
		 * Needs both locations; the tablet spinner loads locationToLoad with currentSelection
		 * preselected, and the phone All Rooms item falls back to locationToLoad when no project
		 * is set.
		 */
		public Builder addRoomFilter_Load(Location currentSelection, Location locationToLoad) {
			selectedLocation = currentSelection;
			loadLocation = locationToLoad;
	    	if (currentSelection == null) {
	    		throw new NullPointerException("Parameters --selectedLocation-- cannot be null for addRoomFilter_Load");
	    	}
	    	if (locationToLoad == null) {
	    		throw new NullPointerException("Parameters --loadLocation-- cannot be null for addRoomFilter_Load");
	    	}
	    	locationFilterType = LocationFilterType.LOAD_WITHOUT_FILTER;
			return this;
		}
		
		/**
		 * Same as the two-location form, plus a required filter that the tablet spinner applies
		 * when loading.
		 */
		public Builder addRoomFilter_Load(Location currentSelection, Location locationToLoad,
				LocationsSelectorBuilder.LocationsFilter filter) {
			selectedLocation = currentSelection;
			loadLocation = locationToLoad;
			this.filter = filter;
	    	if (currentSelection == null) {
	    		throw new NullPointerException("Parameters --selectedLocation-- cannot be null for addRoomFilter_Load");
	    	}
	    	if (locationToLoad == null) {
	    		throw new NullPointerException("Parameters --loadLocation-- cannot be null for addRoomFilter_Load");
	    	}
	    	if (filter == null) {
	    		throw new NullPointerException("Parameters --filter-- cannot be null for addRoomFilter_Load");
	    	}
	    	locationFilterType = LocationFilterType.LOAD_WITH_FILTER;
			return this;
		}
		
		/**
		 * Delegates with a null determiner, which still gives LOAD_BUILDING_WITH_FILTER.
		 */
		public Builder addRoomFilter_LoadFromCurrentBuilding(Project project, Location currentSelection,
				LocationsSelectorBuilder.LocationsFilter filter) {
			return addRoomFilter_LoadFromCurrentBuilding(project, currentSelection, filter, null);
		}
		
		/**
		 * Building mode without a filter; the phone Current Room item selects
		 * project.getCurrentRoom() rather than currentSelection.
		 */
		public Builder addRoomFilter_LoadFromCurrentBuilding(Project project, Location currentSelection) {
			this.project = project;
			selectedLocation = currentSelection;
			if (project == null) {
	    		throw new NullPointerException("Parameter --project-- cannot be null for addRoomFilter_LoadFromCurrentBuilding");
	    	}
			if (currentSelection == null) {
	    		throw new NullPointerException("Parameter --selectedLocation-- cannot be null for addRoomFilter_LoadFromCurrentBuilding");
	    	}
			locationFilterType = LocationFilterType.LOAD_BUILDING_WITHOUT_FILTER;
			return this;
		}
		
		public Builder addRoomFilter_LoadFromCurrentBuilding(Project project, Location currentSelection, 
				LocationsSelectorBuilder.LocationsFilter filter,
				LocationsSelectorBuilder.IsLocationSelectedDeterminer isLocationSelected) {
			this.project = project;
			selectedLocation = currentSelection;
			this.filter = filter;
			if (project == null) {
	    		throw new NullPointerException("Parameter --project-- cannot be null for addRoomFilter_LoadFromCurrentBuilding");
	    	}
			if (currentSelection == null) {
	    		throw new NullPointerException("Parameter --selectedLocation-- cannot be null for addRoomFilter_LoadFromCurrentBuilding");
	    	}
			if (filter == null) {
	    		throw new NullPointerException("Parameter --filter-- cannot be null for addRoomFilter_LoadFromCurrentBuilding");
	    	}
			// The determiner is not null-checked and is passed as is to
			// LocationsSelectorBuilder.isLocationSelectedDeterminer on tablets.
			this.isLocationSelected = isLocationSelected;
			locationFilterType = LocationFilterType.LOAD_BUILDING_WITH_FILTER;
			return this;
		}
	}
    
	/**
	 * The pager whose adapter and current item onBarResumeFragments sets, and which mTabs is bound
	 * to.
	 */
	private ViewPager mPager;
	private Spinner mRoomFilter;
	private List<C4TabItem> mTabItems = new ArrayList<C4TabItem>();
	/**
	 * Replaced by the Builder's value, which defaults to true, in setProperties.
	 */
	private boolean mShowIcons = false;
	private String mDefaultTabTag = null;
	/**
	 * Saved across instance state so the default tab is applied on the first onBarResumeFragments
	 * run only and a later run keeps the user's tab.
	 */
	private boolean mDefaultTabWasSet = false;
	private int mLeftCustomViewMinWidthId = 0;
	private int mRightCustomViewMinWidthId = 0;
	/**
	 * Square size in pixels of action buttons and the overflow spinner; it stays 0 until
	 * onBarResumeFragments reads the dimension, so buttons must not be built earlier.
	 */
	private int mAbSize = 0;
	/**
	 * Restored in onCreate, refreshed in onPause from the strip, and given to the pager at the end
	 * of onBarResumeFragments.
	 */
	private int mCurrentItemPosition = 0;
	private C4TabPagerAdapter mAdapter;
	/**
	 * Decides where the room filter, title and actions go; read from UiUtils in
	 * onBarResumeFragments.
	 */
	private boolean mIsTablet;
	private RelativeLayout mTabsContainer;

	
	/**
	 * Returns null both for a null activity and when no fragment carries TAG.
	 */
	public static C4ActionBar getBar(FragmentActivity activity) {
		if (activity == null)
			return null;
		Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(TAG);
		C4ActionBar bar = null;
		if (fragment != null) {
			bar = (C4ActionBar<Fragment>)fragment;
		}
		return bar;
	}
	
	/**
	 * Needs mAdapter, which exists only after onBarResumeFragments has run.
	 */
	public C4TabItem getSelectedTab() {
		return mAdapter.getTabItem(mCurrentItemPosition);
	}
	
	public int getSelectedTabPosition() {
		return mCurrentItemPosition;
	}
	
	public List<C4TabItem> getItems() {
		return this.mTabItems;
	}
	
	public View getLeftCustomView() {
		return mLeftCustomView;
	}
	
	public View getRightCustomView() {
		return mRightCustomView;
	}

    private PagerSlidingTabStrip mTabs;


	public C4TabPagerAdapter getTabAdapter() {
		return mAdapter;
	}
	
	public C4TabItem getItemByTag(String tag) {
		return mAdapter.getItemByTag(tag);
	}
	
	
	/**
	 * Needs onBarResumeFragments to have run for mAdapter and onCreateView for mTabs; the strip is
	 * redrawn with the false flag, whereas setCurrentTab passes true.
	 */
	public void updateBadge(String tabTag, String badgeNumber) {
		C4TabPagerAdapter adapter = mAdapter;
		adapter.updateItemBadge(tabTag, badgeNumber);
		mTabs.notifyDataSetChanged(false);
	}
	
	public void showTab(String tabTag) {
		C4TabPagerAdapter adapter = mAdapter;
		// The result of getItemByTag is dereferenced directly, so the tag must match an existing
		// tab.
		adapter.getItemByTag(tabTag).setIsVisible(true);
		mTabs.notifyDataSetChanged(false);
	}
	
	public void hideTab(String tabTag) {
		C4TabPagerAdapter adapter = mAdapter;
		adapter.getItemByTag(tabTag).setIsVisible(false);
		mTabs.notifyDataSetChanged(false);
	}
	
	public void showAction(String actionTag) {
		modifyAction(actionTag, true);
	}
	
	public void hideAction(String actionTag) {
		modifyAction(actionTag, false);
	}
	
	/**
	 * Negative positions are ignored; any other position is stored and pushed to the strip, with
	 * no upper bound check here.
	 */
	public void setCurrentTab(int tabPosition) {
		if (tabPosition >= 0) {
			mCurrentItemPosition = tabPosition;
			mTabs.setCurrentTab(tabPosition);
			mTabs.notifyDataSetChanged(true);
		}
	}
	
	public void setCurrentTab(String tabTag) {
		// The looked-up position is stored even when negative, and only a non-negative one moves
		// the strip.
		mCurrentItemPosition = mAdapter.getTabPositionByTag(tabTag);
		if (mCurrentItemPosition >= 0) {
			mTabs.setCurrentTab(mCurrentItemPosition);
			mTabs.notifyDataSetChanged(true);
		}
	}
	
	public void updateIcon(int icon) {
		updateIcon(getActivity().getResources().getDrawable(icon));
	}
	
	public void updateTitle(int title) {
		updateTitle(getActivity().getString(title));
	}
	
	/**
	 * Picasso loads asynchronously, so mIcon takes whatever drawable the view holds when into()
	 * returns; an empty url clears the icon and hides the view.
	 */
	public void updateIcon(String url) {
		if (!TextUtils.isEmpty(url)) {
			Picasso.with(getActivity()).load(url).into(mIconView, null);
			mIcon = mIconView.getDrawable();
			mIconView.setVisibility(View.VISIBLE);
		} else {
			mIcon = null;
			mIconView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The view is made visible even if icon is null.
	 */
	public void updateIcon(Drawable icon) {
		mIcon = icon;
		mIconView.setImageDrawable(mIcon);
		mIconView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Needs the views from onCreateView; the title view is made visible even for an empty title.
	 */
	public void updateTitle(String title) {
		mTitle = title;
		mTitleView.setText(mTitle);
		mTitleView.setVisibility(View.VISIBLE);
	}
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// Reads the strip's own position rather than mCurrentItemPosition, so a tab picked since
    	// the last onPause is kept.
    	outState.putInt("currentItemPosition", mTabs.getCurrentPosition());
    	outState.putBoolean("defaultTabWasSet", mDefaultTabWasSet);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// A retained instance keeps its Builder-derived fields and custom views across
    	// configuration changes, which is why onDestroyView detaches those views.
    	setRetainInstance(true);
        super.onCreate(savedInstanceState);
        Ln.v(LOG, "onCreate");
        if (savedInstanceState != null) {
        	// Without a saved value the current field value is kept.
        	mCurrentItemPosition = savedInstanceState.getInt("currentItemPosition", mCurrentItemPosition);
        	mDefaultTabWasSet = savedInstanceState.getBoolean("defaultTabWasSet", false);
        }
    }
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
    	Ln.v(LOG, "onCreateView");
		
		// Inflated without attaching, so the fragment manager adds the root to the container
		// itself.
		mRootView = inflater.inflate(R.layout.com_c4_actionbar, container, false);
		
		mTabs = (PagerSlidingTabStrip)mRootView.findViewById(R.id.tabs);
		mPager = (ViewPager)mRootView.findViewById(R.id.pager);
		mRoomFilter = (Spinner)mRootView.findViewById(R.id.leftSpinner);
		mLeftContainer = (RelativeLayout)mRootView.findViewById(R.id.leftContainer);
		mRightContainer = (LinearLayout)mRootView.findViewById(R.id.rightContainer);
		mTitleContainer = (LinearLayout)mRootView.findViewById(R.id.titleContainer);
		mIconView = (ImageView)mRootView.findViewById(R.id.icon);
		mTitleView = (TextView)mRootView.findViewById(R.id.title);
		mLeftDivider = mRootView.findViewById(R.id.leftDivider);
		mRightDivider = mRootView.findViewById(R.id.rightDivider);
		mTabsContainer = (RelativeLayout)mRootView.findViewById(R.id.tabsContainer);
		
		return mRootView;
	}
    
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    	// The custom view objects outlive this view hierarchy on a retained fragment; a view can
    	// have only one parent, so they are detached here to be re-added to the next containers by
    	// addCustomViews and addActions.
    	if(mLeftCustomView != null)
    	{
    		ViewGroup v = (ViewGroup)mLeftCustomView.getParent();
    		if(v != null)
    		{
    			v.removeView(mLeftCustomView);
    		}
    	}
    	if(mRightCustomView != null)
    	{
    		ViewGroup v = (ViewGroup)mRightCustomView.getParent();
    		if(v != null)
    		{
    			v.removeView(mRightCustomView);
    		}
    	}
    }

    @TargetApi(16)
    private ImageButton createActionButton(C4ActionItem item) {
    	if (item == null) {
    		return null;
    	}
    	
    	ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(mAbSize, mAbSize);
    	ImageButton button = new ImageButton(getActivity());
    	button.setLayoutParams(params);
    	button.setScaleType(ImageView.ScaleType.CENTER);
    	button.setContentDescription(item.getText());
    	button.setBackgroundColor(Color.TRANSPARENT);
    	
    	// setBackground requires API 16, hence the TargetApi annotation on this method.
    	if (UiUtils.isOnScreen()) {
    		button.setBackground(getResources().getDrawable(R.drawable.selectable_item_background_dark));
    		button.setFocusable(true);
    	}
    	button.setImageDrawable(item.getIcon());
    	button.setTag(item);
    	button.setOnClickListener(mActionClickListener);
    	return button;
    }
    
    private AdapterView.OnItemSelectedListener mSpinnerListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			
			// Rebuilds the overflow list as the items flagged as overflow, in mActionsList order,
			// which matches the list createOverflow gave the adapter as long as the flags have not
			// changed since. For example, with actions A (button), B and C (overflow), the list is
			// [B, C], so position 1 is C.
			ArrayList<C4ActionItem> list = new ArrayList<C4ActionItem>();
			for (C4ActionItem item: mActionsList) {
				if (item.getIsOverflowItem()) {
					list.add(item);
				}
			}
			
			// The position indexes this rebuilt list, not mActionsList.
			C4ActionItem item = list.get(position);
			if (item.getIsRoomPicker()) {
				if (getActivity() instanceof C4LocationSelection) {
					// All Rooms selects the root building of the project's current room; any other
					// room picker item selects the current room itself. Without a project, the load
					// location and the current selection are used instead.
					if (item.getTag().equals(ROOM_SELECTOR_ALL_ROOMS_TAG)) {
						// All Rooms with a project selects the root building of the project's
						// current room; without a project it selects mLoadLocation.
						Location location = (mProject != null)
								? LocationsSelectorBuilder.findRootBuilding(mProject.getCurrentRoom(), mProject)
								: mLoadLocation;
						((C4LocationSelection)getActivity()).onLocationSelected(location);
						// Picker items are checked like radio buttons: all items in the overflow
						// list are unchecked, then the chosen one is checked.
						for (C4ActionItem i: list) {
							i.setIsChecked(false);
						}
						list.get(position).setIsChecked(true);
					} else {
						((C4LocationSelection)getActivity()).onLocationSelected(
								mProject != null ? mProject.getCurrentRoom() : mSelectedLocation);
						for (C4ActionItem i: list) {
							i.setIsChecked(false);
						}
						list.get(position).setIsChecked(true);
					}
				}
			} else if (getActivity() instanceof C4ActionItemClick) {
				((C4ActionItemClick)getActivity()).onActionItemClick(view, list.get(position));
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {}};

	private View.OnClickListener mActionClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			
			// The item comes from the view's tag, set in createActionButton.
			if (getActivity() instanceof C4ActionItemClick) {
				((C4ActionItemClick)getActivity()).onActionItemClick(view, (C4ActionItem)view.getTag());
			}
		}};
	
	private C4Spinner createOverflow() {
		// Gathers every visible item not yet placed as a button, marks each as added and as
		// overflow, and returns null when no such item is left. For example, on a tablet with five
		// visible actions, two are already added as buttons, so the overflow gets the other three.
		if (mActionsList == null || mActionsList.size() == 0) {
			return null;
		}
		
		C4Spinner overflow;
		List<C4ActionItem> list = new ArrayList<C4ActionItem>();
		for (int i = 0; i < mActionsList.size(); ++i) {
			C4ActionItem item = mActionsList.get(i);
			// The added check keeps the tablet's direct buttons out of the overflow; onPause and
			// modifyAction clear the flag so items can be placed again.
			if (item.getIsVisible() && !item.getIsAdded()) {
				item.setIsOverflowItem(true);
				item.setIsAdded(true);
				list.add(item);
			}
		}
		
		if (list.size() == 0) {
			return null;
		}
		
		overflow = (C4Spinner)getActivity().getLayoutInflater().inflate(
    			R.layout.com_c4_actionbar_spinner, null);
		OverflowAdapter adapter = new OverflowAdapter(getActivity(), list);
		overflow.setAdapter(adapter);
		// Selects the first entry without animation when the adapter is set.
		overflow.setSelection(0, false);
		overflow.setLayoutParams(new ViewGroup.LayoutParams(mAbSize, mAbSize));
		// The listener is registered through C4Spinner's own method.
		overflow.setOnItemSelectedEvenIfUnchangedListener(mSpinnerListener);
		
		return overflow;
	}
	
	private final View.OnClickListener mTitleClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The title click is delivered only when the activity implements C4TitleClick.
			if (getActivity() instanceof C4TitleClick) {
				((C4TitleClick) getActivity()).onTitleContainerClick(view);
			}
		}};

	ViewTreeObserver.OnGlobalLayoutListener mViewChangedListener 
		= new ViewTreeObserver.OnGlobalLayoutListener() {
		
		@SuppressLint("NewApi")
		@Override
		public void onGlobalLayout() {
			// Removes itself first, so the alignment runs once per registration in
			// onBarResumeFragments; this removal call needs API 16, hence the NewApi suppression.
			mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			resetTabScreenPosition();
		}
		
	};
	
	/**
	 * Tablet-only path: the spinner built by LocationsSelectorBuilder reports here, the choice is
	 * stored in mSelectedLocation, and it is forwarded when the activity implements
	 * C4LocationSelection.
	 */
	private final LocationsSelectorBuilder.OnLocationSelectedListener mLocationSelectedListener = new LocationsSelectorBuilder.OnLocationSelectedListener() {

		@Override
		public void onLocationSelected(Location location) {
			mSelectedLocation = location;
			if (getActivity() instanceof C4LocationSelection) {
				((C4LocationSelection)getActivity()).
					onLocationSelected(mSelectedLocation);
			}
		}};

	public interface C4ActionBarBuilder {
		/**
		 * Implement in your Activity to Setup and Configure Action Bar's callbacks, tabs and display
		 * This function will be called by C4ActionBar when calling initialize(activity)
		 * Call methods on builder to include Action Bar features
		 * @param activity 
		 */
		public Builder buildC4ActionBar(FragmentActivity activity);
	}
	
	public interface C4ActionItemClick {
		/**
		 * Callback for when action items are clicked
		 * @param view
		 * @param item 
		 */
		public void onActionItemClick(View view, C4ActionItem item);
	}
	
	public interface C4TitleClick {
		
		/**
		 * Callback for the title click event (titles are optional)
		 * @param view for the title view
		 */
		public void onTitleContainerClick(View view);
	}
	
	public interface C4LocationSelection {
		/**
		 * Callback for when a location is selected in the room filter
		 * @param location 
		 */
		public void onLocationSelected(Location location);
	}
 	
	/**
	 * An instance made through this constructor carries no Builder settings, so it starts with an
	 * empty tab list and no actions list.
	 */
	public C4ActionBar() {
		super();
	}
	
    /**
     * Used only by Builder.show, which passes itself.
     */
    private C4ActionBar(Builder builder) {
		super();
		setProperties(builder);
	}

	/**
	 * Lists are taken by reference, so the fragment and the Builder share the same tab and action
	 * lists.
	 */
	private void setProperties(Builder builder) {
		mTabItems = builder.tabList;
		mShowIcons = builder.showIcons;
		mDefaultTabTag = builder.defaultTabTag;
		mProject = builder.project;
		mSelectedLocation = builder.selectedLocation;
		mLoadLocation = builder.loadLocation;
		mLocationFilter = builder.filter;
		mLocationFilterType = builder.locationFilterType;
		mIsLocationSelected = builder.isLocationSelected;
		mIcon = builder.icon;
		mTitle = builder.title;
		mLeftCustomView = builder.leftCustomView;
		mLeftCustomViewMinWidthId = builder.mLeftCustomViewMinWidthId;
		mRightCustomView = builder.rightCustomView;
		mRightCustomViewMinWidthId = builder.mRightCustomViewMinWidthId;
		mActionsList = builder.actionsList;
		mIconUrlString = builder.iconUrlString;
	}

	/**
	 * Uses mPager, mTabs, the containers and getView(), so it must run after onCreateView. Each
	 * run makes a new adapter, fills the bar and registers the one-shot layout listener again.
	 */
	public void onBarResumeFragments() {
    	
    	// Read before any action button is built, because createActionButton and createOverflow
    	// size their views with mAbSize.
    	mAbSize = (int)getResources().getDimension(R.dimen.com_fake_action_bar_height); 
		mIsTablet = UiUtils.isTablet(getActivity());
		
		// Create Adapter
		mAdapter = new C4TabPagerAdapter(getActivity(), mTabItems, mShowIcons, mDefaultTabTag);
		mPager.setAdapter(mAdapter);
		if (UiUtils.isOnScreen()) {
        	mPager.setFocusable(false);
        }
		
		// A 4 dp page margin converted to pixels for the current screen density.
		final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
				.getDisplayMetrics());
		mPager.setPageMargin(pageMargin);
		
		// Assign Pager
		mTabs.setViewPager(mPager);
		
		// Pass through Action Bar properties
        mTitleContainer.setOnClickListener(mTitleClickListener);
		
        // Look at screen configuration and choose appropriate layout
        if (mTabItems.size() > 0) {
			mTabsContainer.setVisibility(View.VISIBLE);
		}
        // addRoomFilter runs before addActions because on phones it appends the room picker items
        // that addActions then places. addIconAndTitle and addCustomViews may show the left
        // container, which changes the widths that resetTabScreenPosition later measures.
        addRoomFilter();
        addIconAndTitle();
        addCustomViews();
        addActions();
        
        // Alignment needs measured widths, so it waits for the next global layout instead of
        // running here.
        getView().getViewTreeObserver().addOnGlobalLayoutListener(mViewChangedListener);
        
        // Set Current Tab
        if (!mDefaultTabWasSet) {
        	mCurrentItemPosition = mAdapter.getTabPositionByTag(mDefaultTabTag);
        	mDefaultTabWasSet = true;
        }
		mPager.setCurrentItem(mCurrentItemPosition);
	}
    
    @Override
	public void onPause() {
		super.onPause();
		Ln.v(LOG, "onPause");
		
		// Records the strip's position so a later onBarResumeFragments run restores the same tab.
		mCurrentItemPosition = mTabs.getCurrentPosition();
		if (mAdapter != null) {
			mAdapter.setSelectedTab(null);
		}
		// Clearing the added flags lets the next addActions place every visible item again, since
		// createOverflow skips items still marked as added.
		if (mActionsList != null) {
			for (C4ActionItem item : mActionsList) {
				item.setIsAdded(false);
			}
		}
	}
    
    /*
     *  UI METHODS
     */
    ////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////

	private void modifyAction(String tag, boolean isVisible) {
		if (mActionsList == null) {
			return;
		}
		
		for (C4ActionItem item : mActionsList) {
			if (item.getTag().equals(tag)) {
				item.setIsVisible(isVisible);
				break;
			}
		}
		
		// The old buttons and overflow are dropped before the flags are reset so addActions starts
		// from an empty container.
		mRightContainer.removeAllViews();
		for (C4ActionItem item : mActionsList) {
			item.setIsAdded(false);
			item.setIsOverflowItem(false);
		}
		addActions();
	}

	/**
	 * Decides, once layout has measured everything, whether tabs keep their centred layout or are
	 * pinned between the two dividers.
	 */
	private void resetTabScreenPosition() {
		if(mTabItems.size() == 0)
			//There were no tabs
			return;
		//Long list of integer declarations to make following logic more readable
		final int TAB_LEFT = mTabs.getLeft();
		final int TAB_RIGHT = mTabs.getRight();
		final int LEFT_SECTION_WIDTH = mLeftContainer.getWidth() + mLeftDivider.getWidth();
		final int RIGHT_SECTION_WIDTH = mRightContainer.getWidth() + mRightDivider.getWidth();
		final int BAR_WIDTH = mTabsContainer.getWidth();
		
		//Tabs stay centered only on a tablet and only when they fit between
		//the left section (container + divider) and the right section;
		//otherwise they are aligned between the dividers
		if (!mIsTablet || (TAB_LEFT < LEFT_SECTION_WIDTH  
				|| TAB_RIGHT > Math.abs(BAR_WIDTH - RIGHT_SECTION_WIDTH))) {
			Ln.i(LOG, "Left Align Tabs");
			RelativeLayout.LayoutParams tabsParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); 
			tabsParams.addRule(RelativeLayout.LEFT_OF, R.id.rightDivider);
			tabsParams.addRule(RelativeLayout.RIGHT_OF, R.id.leftDivider);
			tabsParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			tabsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			mTabsContainer.setLayoutParams(tabsParams);
			
			RelativeLayout.LayoutParams tabsItemsParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT); 
			tabsItemsParams.addRule(RelativeLayout.LEFT_OF, R.id.rightDivider);
			tabsItemsParams.addRule(RelativeLayout.RIGHT_OF, R.id.leftDivider);
			tabsItemsParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			tabsItemsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			// A RelativeLayout rule with value 0 is switched off, so the strip is no longer
			// centred within its container.
			tabsItemsParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
			mTabs.setLayoutParams(tabsItemsParams);
		} else {
			Ln.i(LOG, "Center Tabs");
		}
		
		// Redraws after the layout parameters have changed.
		getView().invalidate();
	}

	/*
	 * DEPENDING ON SCREEN REQUIREMENTS, ADD ITEMS TO VIEW
	 */
	///////////////////////////////////////////////////////////////////////////////////////
	private void addRoomFilter() {
		// With no filter mode the spinner is hidden and no room picker items are added.
		if (mLocationFilterType == LocationFilterType.NONE) {
			mRoomFilter.setVisibility(View.GONE);
			return;
		}
		
		Ln.d(LOG, "addRoomFilter()");
		if (mIsTablet) {
			
			// The left container takes the width from getLeftWidth; addCustomViews may later set
			// its layout again with the same width rule.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getLeftWidth(), 
					ViewGroup.LayoutParams.MATCH_PARENT); 
			mLeftContainer.setVisibility(View.VISIBLE);
			mRoomFilter.setVisibility(View.VISIBLE);
			mLeftDivider.setVisibility(View.VISIBLE);
			mLeftContainer.setLayoutParams(params);
			
			// Each mode maps to one LocationsSelectorBuilder chain that fills the left spinner and
			// reports to mLocationSelectedListener; only the building-with-filter mode passes the
			// determiner.
			if (mLocationFilterType == LocationFilterType.LOAD_BUILDING_WITH_FILTER) {
				LocationsSelectorBuilder.with(getActivity())
					.loadFromCurrentBuilding(mProject, mLocationFilter)
					.isLocationSelectedDeterminer(mIsLocationSelected)
					.into(R.id.leftSpinner, mLocationSelectedListener)
					.selectedItem(mSelectedLocation)
					.build();
			} else if (mLocationFilterType == LocationFilterType.LOAD_BUILDING_WITHOUT_FILTER) {
				LocationsSelectorBuilder.with(getActivity())
					.loadFromCurrentBuilding(mProject)
					.into(R.id.leftSpinner, mLocationSelectedListener)
					.selectedItem(mSelectedLocation)
					.build();
			} else if (mLocationFilterType == LocationFilterType.LOAD_WITH_FILTER) {
				LocationsSelectorBuilder.with(getActivity())
					.load(mLoadLocation, mLocationFilter)
					.into(R.id.leftSpinner, mLocationSelectedListener)
					.selectedItem(mSelectedLocation)
					.build();
			} else if (mLocationFilterType == LocationFilterType.LOAD_WITHOUT_FILTER) {
				LocationsSelectorBuilder.with(getActivity())
					.load(mLoadLocation)
					.into(R.id.leftSpinner, mLocationSelectedListener)
					.selectedItem(mSelectedLocation)
					.build();
			}
		} else {
			// Phones hide the spinner and offer the filter as two overflow actions handled by
			// mSpinnerListener.
			mRoomFilter.setVisibility(View.GONE);
			// The room picker check stops the two items from being appended again on later runs,
			// since mActionsList survives on the retained fragment.
			boolean hasRoomPicker = false;
			if (mActionsList != null) {
				for (C4ActionItem item : mActionsList) {
					if (item.getIsRoomPicker()) {
						hasRoomPicker = true;
						break;
					}
				}
			} else {
				// A new list is created so the room items have somewhere to go when no actions
				// were built.
				mActionsList = new ArrayList<C4ActionItem>();
			}
			if (!hasRoomPicker) {
				Ln.i(LOG, "Adding Room Filter as Actions");
				mActionsList.add(new C4ActionItem(ROOM_SELECTOR_CURRENT_ROOM_TAG, null, 
						getString(R.string.com_current_room), null, true, true));
				mActionsList.add(new C4ActionItem(ROOM_SELECTOR_ALL_ROOMS_TAG, null, 
						getString(R.string.com_all_rooms), null, true, false));
			}
		}
	}
	
	private int getLeftWidth() {
		/**
		 *Uses the left custom view's width resource on a small tablet in portrait
		 *when one is set, otherwise the default width
		 **/
	
		final boolean isSmallTablet = UiUtils.isSmallTablet(getActivity());
		final boolean isLandScape = UiUtils.isInLandScapeMode(getActivity());
		
    	int size; 
    	// For example, a small tablet in portrait with a left id set uses that dimension; in
    	// landscape, on a larger tablet or with the id at 0, it uses
    	// com_action_bar_custom_min_width.
    	size = (mLeftCustomViewMinWidthId == 0 || !isSmallTablet || isLandScape) ?
    			(int)getResources().getDimension(R.dimen.com_action_bar_custom_min_width) 
    			: (int)getResources().getDimension(mLeftCustomViewMinWidthId);
    	return size;
	}
	
	private int getRightWidth() {
		/**
		 *On a large tablet, in landscape, or with a right custom view and no tabs
		 *the left width is used. Otherwise the right custom view's width resource
		 *is used when one is set, else the action button width.
		 **/
		
		final boolean isSmallTablet = UiUtils.isSmallTablet(getActivity());
		final boolean isLandScape = UiUtils.isInLandScapeMode(getActivity());
		int size;
		// On a phone the right id's dimension is used when set, else mAbSize. For example, with no
		// right id the width equals one action button.
		if (!mIsTablet) {
			size = (mRightCustomViewMinWidthId == 0) ?
	    			mAbSize
	    			: (int)getResources().getDimension(mRightCustomViewMinWidthId);
			
		}
		else if (!isSmallTablet || isLandScape) {
			size = getLeftWidth();
		}
		else if (mRightCustomView != null && mTabItems.size() == 0) {
			size = getLeftWidth();
		} else {
			size = (mRightCustomViewMinWidthId == 0) ?
	    			mAbSize : (int)getResources().getDimension(mRightCustomViewMinWidthId);
		}
		return size;
	}
	
	
	private void addCustomViews() {
		Ln.d(LOG, "addCustomViews()");
		// The left view is shown on tablets, or on phones only when there are no tabs.
		if (mLeftCustomView != null && (mIsTablet || mTabItems.size() == 0)) {
			mLeftContainer.setVisibility(View.VISIBLE);
			mLeftDivider.setVisibility(View.VISIBLE);
			
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getLeftWidth(), 
					ViewGroup.LayoutParams.MATCH_PARENT); 
			mLeftCustomView.setLayoutParams(params);
			mLeftContainer.setLayoutParams(params);
			// Removing the view first prevents a second add into the same container, which would
			// fail because a view can have only one parent.
			mLeftContainer.removeView(mLeftCustomView);
			mLeftContainer.addView(mLeftCustomView);
		}
		// The right view is added here and added again at index 0 by addActions whenever actions
		// exist.
		if (mRightCustomView != null) {
			mRightContainer.setVisibility(View.VISIBLE);
			mRightDivider.setVisibility(View.VISIBLE);
			
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getRightWidth(), 
					ViewGroup.LayoutParams.MATCH_PARENT); 
			mRightCustomView.setLayoutParams(params);
			// Same removal before adding as for the left view.
			mRightContainer.removeView(mRightCustomView);
			mRightContainer.addView(mRightCustomView);
		}
	}

	private void addIconAndTitle() {
		// Phones never show the icon and title, and a tablet shows them only when there is a
		// drawable icon or a non-empty title; a url-only icon with no title is hidden by this
		// check.
		if ((mIcon == null && TextUtils.isEmpty(mTitle)) || !mIsTablet) {
			mTitleContainer.setVisibility(View.GONE);
			return;
		}
		Ln.d(LOG, "addIconAndTitle()");
		mLeftContainer.setVisibility(View.VISIBLE);
		mTitleContainer.setVisibility(View.VISIBLE);
		mLeftDivider.setVisibility(View.VISIBLE);
		
		if (mIcon != null) {
			mIconView.setImageDrawable(mIcon);
			mIconView.setVisibility(View.VISIBLE);
		} else if (!TextUtils.isEmpty(mIconUrlString)) {
			// The url is loaded into the view as is, without changing its visibility here.
			Picasso.with(getActivity())
				.load(mIconUrlString)
				.into(mIconView, null);
		} else {
			mIconView.setVisibility(View.GONE);
		}
		
		if (!TextUtils.isEmpty(mTitle)) {
			mTitleView.setText(mTitle);
			mTitleView.setVisibility(View.VISIBLE);
			// With no icon of either kind, a 10 dp left margin keeps the title off the divider.
			if (mIcon == null && TextUtils.isEmpty(mIconUrlString)) {
				int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources()
						.getDisplayMetrics());
				((ViewGroup.MarginLayoutParams) mTitleView.getLayoutParams()).leftMargin = padding;
			}
		} else {
			mTitleView.setVisibility(View.GONE);
		}
	}

	private void addActions() {
		if (mActionsList == null) {
			return;
		}
		// size counts every item, hidden ones included, and it selects the placement rule in the
		// tablet and phone methods.
		int size = mActionsList.size();
		if (size == 0) {
			return;
		}
		Ln.d(LOG, "addActions()");
		mRightContainer.setVisibility(View.VISIBLE);
		// The divider stays hidden unless a button, the overflow or the right custom view is added.
		mRightDivider.setVisibility(View.GONE);
		if (mIsTablet) {
			addTabletActions(size);
		} else {
			addPhoneActions(size);
		}
		// Both placements clear the right container, so the right custom view goes back in
		// ahead of the actions.
		if (mRightCustomView != null) {
			mRightDivider.setVisibility(View.VISIBLE);
			mRightContainer.addView(mRightCustomView, 0);
		}
	}
	
	/**
	 * Small tablets in portrait use the phone rules; other tablets show buttons directly.
	 */
	private void addTabletActions(int size) {
		boolean isSmallTablet = UiUtils.isSmallTablet(getActivity());
		boolean isLandScape = UiUtils.isInLandScapeMode(getActivity());
		
		if (isSmallTablet && !isLandScape) {
			addPhoneActions(size);
		} else {
			mRightContainer.removeAllViews();
			// With more than three items, the first two visible items become buttons and every
			// other visible item goes to the overflow. For example, four items with one hidden
			// give two buttons and an overflow holding one item.
			if (size > 3) {
				int max = 2;
				int added = 0;
				for (C4ActionItem item : mActionsList) {
					if (!item.getIsVisible()) {
						continue;
					}
					if (added == max) {
						break;
					}
					item.setIsOverflowItem(false);
					item.setIsAdded(true);
					mRightDivider.setVisibility(View.VISIBLE);
					mRightContainer.addView(createActionButton(item));
					added++;
				}
				
				View overflow = createOverflow();
				if (overflow != null) {
					mRightContainer.addView(overflow);
				}
			} else {
				// With three or fewer items every visible one becomes a button and no overflow is
				// built.
				for (C4ActionItem item : mActionsList) {
					if (!item.getIsVisible()) {
						continue;
					}
					mRightDivider.setVisibility(View.VISIBLE);
					mRightContainer.addView(createActionButton(item));
					item.setIsAdded(true);
				}
			}
		}
	}
	
	/**
	 * A phone shows a single button only when the list holds exactly one item and it is visible;
	 * otherwise all visible unplaced items go into the overflow. With the room picker items
	 * appended, the list holds at least two, so the overflow is used.
	 */
	private void addPhoneActions(int size) {
		Ln.d(LOG, "addPhoneActions()");
		mRightContainer.removeAllViews();
		// A lone hidden item leaves the container empty and the divider hidden.
		if (size == 1) {
			C4ActionItem item = mActionsList.get(0);
			if (!item.getIsVisible()) {
				return;
			}
			mRightDivider.setVisibility(View.VISIBLE);
			mRightContainer.addView(createActionButton(item));
		} else {
			View overflow = createOverflow();
			if (overflow != null) {
				mRightDivider.setVisibility(View.VISIBLE);
				mRightContainer.addView(overflow);
			}
		}
	}
	///////////////////////////////////////////////////////////////////////////////////////
	/**
	 * END OF ADDING ITEMS
	 */
}
