package com.galdetix.director.device.mediaservice;

import android.text.TextUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * BaseListType represents base for list control that is able to supports actions
 * 
 */
public abstract class BaseListType implements IActionId, Serializable {
	protected static final String VALIDVALUES_TAG = "ValidValues";
	protected static final String VALUE_TAG = "Value";
	protected static final String MULTISELECT_TAG = "MultiSelect";
	protected static final String ACTIONIDS_TAG = "ActionIds";
	protected static final String DEFAULTACTION_TAG = "DefaultAction";

	// list types
	protected static final String LIST_TAG = "List";
	public static final String DISPLAY_TYPE_LIST = "List";
	public static final String DISPLAY_TYPE_GRID = "Grid";
	// list properties
	protected static final String TITLEPROPERTY_TAG = "TitleProperty";
	protected static final String SUBTITLEPROPERTY_TAG = "SubTitleProperty";
	protected static final String LENGTHPROPERTY_TAG = "LengthProperty";
	protected static final String IMAGEPROPERTY_TAG = "ImageProperty";
	protected static final String ICONPROPERTY_TAG = "IconProperty";
	protected static final String MISSINGARTICONPROPERTY_TAG = "MissingArtIconProperty";
	protected static final String PROPERTY_TAG = "Property";
	// list property to set list items action ids
	protected static final String ITEMACTIONIDSPROPERTY_TAG = "ItemActionIdsProperty";
	// list property to set list item default action previously configured by director
	protected static final String ITEMDEFAULTACTIONPROPERTY_TAG = "ItemDefaultActionProperty";

	// item link property
	protected static final String ISLINK_TAG = "IsLink";
	protected static final String ISHEADER_TAG = "IsHeader";
	protected static final String WILLTRANSLATE_TAG = "WillTranslate";

	// display type
	protected String mDisplayType;
	// if multiple items selection action is possible
	protected boolean mMultiSelect = false;
	// list item image target height
	protected float mImageTargetHeight = 0.0f;
	// list item image target width
	protected float mImageTargetWidth = 0.0f;
	// property that controls title displayed
	protected String mTitleProperty = null;
	// property that controls subtitle displayed
	protected String mSubTitleProperty = null;
	// property that commands length property
	protected String mLengthProperty = null;
	// property that commands image displayed
	protected String mImageProperty = null;
	// property that commands image if list item image is missing
	protected String mMissingArtIconProperty = null;
	// property to store icon displayed on list item
	protected String mIconProperty = null;
	// default action id for list
	protected String mDefaultAction = null;
	// property that controls actions of list items
	protected String mItemActionIdsProperty = null;
	// property that controls default action of list items
	protected String mItemDefaultActionProperty = null;
	// property for determine if list item is link
	protected String mLinkProperty = null;
	// property values for determine if list item is link
	protected List<String> mLinkValues = new ArrayList<String>();
	// property for determine if list item is header
	protected String mHeaderProperty = null;
	// property values for determine if list item is header
	protected List<String> mHeaderValues = new ArrayList<String>();
	// property for determine if list item title need to be translated
	protected String mTranslateProperty = null;
	// property values for determine if list item title need to be translated
	protected List<String> mTranslateValues = new ArrayList<String>();
	// ids of actions that can be executed on this list
	protected String[] mActionIds;

	/**
	 * @return Returns action ids supported by list
	 */
	@Override
	public String[] getActionIds() {
		// Returns the field's array itself, so changes by a caller change this list.
		return mActionIds;
	}

	/**
	 * @return Returns id of default action
	 */
	@Override
	public String getDefaultAction() {
		return mDefaultAction;
	}

	/**
	 * @return Returns display type of list/grid
	 */
	public String getDisplayType() {
		return mDisplayType;
	}

	/**
	 * @return Returns property where icons are stored
	 */
	public String getIconProperty() {
		return mIconProperty;
	}

	/**
	 * Returns aspect ratio of list item image
	 * 
	 * @return Returns aspect ratio for list item image
	 */
	public float getImageAspectRatio() {
		// Example: width 300 and height 200 give 1.5. Both left at 0 gives 0/0 = NaN, reported as
		// 0. Only NaN is replaced, so zero height with a nonzero width yields infinity.
		float imageAspectRatio = mImageTargetWidth / mImageTargetHeight;
		if (Float.isNaN(imageAspectRatio)) {
			imageAspectRatio = 0.0f;
		}
		return imageAspectRatio;
	}

	/**
	 * @return Returns property with image data
	 */
	public String getImageProperty() {
		return mImageProperty;
	}

	/**
	 * @return Returns height for list item image
	 */
	public float getImageTargetHeight() {
		return mImageTargetHeight;
	}

	/**
	 * @return Returns width for list item image
	 */
	public float getImageTargetWidth() {
		return mImageTargetWidth;
	}

	/**
	 * @return Returns property with action ids for list items
	 */
	@Override
	public String getItemActionIdsProperty() {
		return mItemActionIdsProperty;
	}

	/**
	 * @return Returns property with default action for list items
	 */
	@Override
	public String getItemDefaultActionProperty() {
		return mItemDefaultActionProperty;
	}

	/**
	 * @return Returns property with length data
	 */
	public String getLengthProperty() {
		return mLengthProperty;
	}

	/**
	 * @return Returns property with missing art icon
	 */
	public String getMissingArtIconProperty() {
		return mMissingArtIconProperty;
	}

	/**
	 * @return Returns if list support multiselect
	 */
	public boolean getMultiSelect() {
		return mMultiSelect;
	}

	/**
	 * @return Returns property with subtitle data for list items
	 */
	public String getSubtitleProperty() {
		return mSubTitleProperty;
	}

	/**
	 * @return Returns property with title data for list items
	 */
	public String getTitleProperty() {
		return mTitleProperty;
	}

	/**
	 * Returns if list item is header
	 * 
	 * @param item
	 *            - list item to check header type
	 * @return <code>true</code> if list item is header, <code>false</code> otherwise
	 */
	public boolean isHeaderItem(Map<String, Object> item) {
		// The item must not be null. A key that is present with a null value matches no header
		// value; a value that is not a String throws ClassCastException.
		if (mHeaderProperty == null || !item.containsKey(mHeaderProperty)) {
			return false;
		}
		String value = (String) item.get(mHeaderProperty);
		for (String propValue : mHeaderValues) {
			if (propValue.equals(value)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns if list item is link
	 * 
	 * @param item
	 *            - list item to check link type
	 * @return <code>true</code> if list item is link, <code>false</code> otherwise
	 */
	public boolean isLinkItem(Map<String, Object> item) {
		// Same rules as isHeaderItem, applied to the link property and values.
		if (mLinkProperty == null || !item.containsKey(mLinkProperty)) {
			return false;
		}
		String value = (String) item.get(mLinkProperty);
		for (String propValue : mLinkValues) {
			if (propValue.equals(value)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns if list item is to be translated
	 * 
	 * @param item
	 *            - list item to check translation for
	 * @return <code>true</code> if list item is to be translated, <code>false</code> otherwise
	 */
	public boolean isTranslatedItem(Map<String, Object> item) {
		// Same rules as isHeaderItem, applied to the translate property and values.
		if (mTranslateProperty == null || !item.containsKey(mTranslateProperty)) {
			return false;
		}
		String value = (String) item.get(mTranslateProperty);
		for (String propValue : mTranslateValues) {
			if (propValue.equals(value)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns if list supports images for list item
	 * 
	 * @return Returns <code>true</code> if list support images
	 */
	public boolean supportsImages() {
		// True when either the image or the icon property is set. TextUtils.isEmpty counts both
		// null and "" as unset.
		return !(TextUtils.isEmpty(mImageProperty) && TextUtils.isEmpty(mIconProperty));
	}

	/**
	 * Parses list from Xml
	 * 
	 * @param parser
	 *            - parser to read list from
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	protected abstract void parse(XmlPullParser parser) throws IOException, XmlPullParserException;

}
