/*
 * ListScreen holds a screen description read from XML. parse consumes one Screen element and
 * stores its id, default view, list and grid sections, display hint, data command, pagination
 * style and refresh flag, skipping any other child. The display type passed to the constructor
 * decides which section getList returns, and combo screens choose between grid and list by the
 * lower-cased default view. Call parse before the getters, since every field except display type
 * and hint starts unset.
 */
package com.galdetix.director.device.mediaservice;

import android.text.TextUtils;

import com.galdetix.util.BooleanUtil;
import com.galdetix.util.Ln;
import com.galdetix.util.XmlParserUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ListScreen implements IScreen {

    public static final String LIST_TAG = "List";
    public static final String GRID_TAG = "Grid";
    public static final String DISPLAY_HINT_TAG = "DisplayHint";
    public static final String GRID_DISPLAY_HINT_TAG = "GridDisplayHint";
    public static final String DEFAULT_VIEW_TAG = "DefaultView";
    public static final String DATACOMMAND_TAG = "DataCommand";
    public static final String ID_TAG = "Id";
    public static final String PAGINATION_TAG = "PaginationStyle";
    public static final String REQUIRES_REFRESH_TAG = "RequiresRefresh";

    public static final String GRID_SCREEN_TYPE = "GridScreenType";
    public static final String LIST_SCREEN_TYPE = "ListScreenType";
    public static final String COMBO_SCREEN_TYPE = "ComboScreenType";

    public enum GridDisplayHint {
        DEFAULT,
        TITLE_OPTIONAL,
    }

    private static final String GRID_DISPLAY_TYPE_TITLE_OPTIONAL = "TITLE_OPTIONAL";
    private static final String GRID_DISPLAY_TYPE_DEFAULT = "DEFAULT";

    private String mId;
    private String mDisplayType;
    private boolean mRequiresRefresh;
    private String mDefaultView;
    private Command mDataCommand;
    private ScreenListType mList;
    private ScreenListType mGrid;
    private GridDisplayHint mGridDisplayHint;
    private String mPaginationType;

    public static final String TAG = "ListScreen";

    /**
     * The hint starts at DEFAULT, so a screen with neither a DisplayHint nor a GridDisplayHint tag
     * still reports a non-null hint.
     */
    public ListScreen(String type) {
        mDisplayType = type;
        mGridDisplayHint = GridDisplayHint.DEFAULT;
    }

    @Override
    public Command getDataCommand() {
        return mDataCommand;
    }

    public String getDefaultView() {
        // A missing or empty DefaultView yields "list". A parsed value comes back lower-cased, so
        // "Grid" in the XML is returned as "grid".
        if (mDefaultView == null || TextUtils.isEmpty(mDefaultView)) {
            return "list";
        }
        return mDefaultView;
    }

    public String getDisplayType() {
        return mDisplayType;
    }

    public GridDisplayHint getGridDisplayHint() {
        return mGridDisplayHint;
    }

    @Override
    public String getId() {
        return mId;
    }

    /**
     * A recognised type overrides the screen's own display type. A null or empty type falls back
     * to getList(), and so does an unknown one after an error is logged; for example,
     * getList("ComboScreenType") logs and then resolves through the combo rules.
     */
    public ScreenListType getList(String type) {
        if (!TextUtils.isEmpty(type)) {
            if (GRID_SCREEN_TYPE.equals(type)) {
                return mGrid;
            }
            if (LIST_SCREEN_TYPE.equals(type)) {
                return mList;
            }
            Ln.e(TAG, "Unrecognized list type.", new Object[0]);
        }
        return getList();
    }

    /**
     * The result is null for an unknown display type, and also when the matching section tag was
     * never parsed.
     */
    public ScreenListType getList() {
        if (COMBO_SCREEN_TYPE.equals(mDisplayType)) {
            // mDefaultView is stored lower-cased
            if (GRID_TAG.equalsIgnoreCase(mDefaultView)) { return mGrid; }
            // Any other default view, including none at all, selects the list section for combo
            // screens.
            return mList;
        } else if (GRID_SCREEN_TYPE.equals(mDisplayType)) {
            return mGrid;
        } else if (LIST_SCREEN_TYPE.equals(mDisplayType)) {
            return mList;
        } else {
            Ln.e(TAG, "Unrecognized list type.", new Object[0]);
            return null;
        }
    }

    public String getPaginationType() {
        return mPaginationType;
    }

    @Override
    public boolean getRequiresRefresh() {
        return mRequiresRefresh;
    }

    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        String tagName;
        // require throws unless the parser sits on a Screen start tag, so callers must position it
        // there before calling.
        parser.require(XmlPullParser.START_TAG, null, "Screen");
        // The loop stops at the first END_TAG that next returns. Each child is handed to readTag,
        // a nested parse or skip, which are relied on to consume it through its own end tag, so
        // the end tag met here is the one closing Screen.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                tagName = parser.getName();
                if (XmlParserUtils.isCorrectTag(ID_TAG, tagName)) {
                    mId = XmlParserUtils.readTag(parser, tagName);
                } else if (XmlParserUtils.isCorrectTag(DEFAULT_VIEW_TAG, tagName)) {
                    mDefaultView = XmlParserUtils.readTag(parser, tagName);
                    // Lower-casing lets getList match the grid view whatever case the XML used.
                    mDefaultView = mDefaultView.toLowerCase();
                } else if (XmlParserUtils.isCorrectTag(LIST_TAG, tagName)) {
                    // A repeated List tag replaces the earlier section instead of merging with it;
                    // Grid behaves the same way.
                    mList = new ScreenListType(LIST_TAG);
                    mList.parse(parser);
                } else if (XmlParserUtils.isCorrectTag(GRID_TAG, tagName)) {
                    mGrid = new ScreenListType(GRID_TAG);
                    mGrid.parse(parser);
                } else if (XmlParserUtils.isCorrectTag(DISPLAY_HINT_TAG, tagName)) {
                    String contents = XmlParserUtils.readTag(parser, tagName);
                    if (GRID_DISPLAY_TYPE_DEFAULT.equals(contents)) {
                        mGridDisplayHint = GridDisplayHint.DEFAULT;
                    } else if (GRID_DISPLAY_TYPE_TITLE_OPTIONAL.equals(contents)) {
                        mGridDisplayHint = GridDisplayHint.TITLE_OPTIONAL;
                    }
                } else if (XmlParserUtils.isCorrectTag(GRID_DISPLAY_HINT_TAG, tagName)) {
                    String contents = XmlParserUtils.readTag(parser, tagName);
                    if (GRID_DISPLAY_TYPE_DEFAULT.equals(contents)) {
                        mGridDisplayHint = GridDisplayHint.DEFAULT;
                    } else if (GRID_DISPLAY_TYPE_TITLE_OPTIONAL.equals(contents)) {
                        mGridDisplayHint = GridDisplayHint.TITLE_OPTIONAL;
                    }
                } else if (XmlParserUtils.isCorrectTag(DATACOMMAND_TAG, tagName)) {
                    mDataCommand = new Command();
                    mDataCommand.parse(parser);
                } else if (XmlParserUtils.isCorrectTag(PAGINATION_TAG, tagName)) {
                    mPaginationType = XmlParserUtils.readTag(parser, tagName);
                } else if (XmlParserUtils.isCorrectTag(REQUIRES_REFRESH_TAG, tagName)) {
                    mRequiresRefresh = BooleanUtil.parseBoolean(XmlParserUtils.readTag(parser, tagName));
                } else {
                    // An unrecognised child is skipped whole, which keeps the loop at the nesting
                    // level of Screen's direct children.
                    XmlParserUtils.skip(parser);
                }
            }
        }
    }

    @Override
    public String toString() {
        // The output covers the id, display type, data command, list section and refresh flag. The
        // grid section, default view, hint and pagination style are left out.
        StringBuilder sb = new StringBuilder().append("Screen: ");
        sb = sb.append(mId).append("\n")
                .append("\tDisplayType:").append(mDisplayType);
        sb = sb.append("\tDataCommand: ").append(mDataCommand);
        sb = sb.append("\tList: ").append(mList);
        sb = sb.append("\n")
                .append("\tRequiresRefresh: ").append(mRequiresRefresh);
        return sb.toString();
    }
}
