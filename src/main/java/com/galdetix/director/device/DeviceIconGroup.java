/*
 * Holds one device's icons, read from an XML group element into a default list plus lists keyed by
 * state name, and picks the icon nearest a requested size. parse fills the lists, and findBestFit
 * then uses the list for the given state if that state was parsed, or the default list otherwise.
 */
package com.galdetix.director.device;

import android.util.Pair;

import com.galdetix.util.XmlParserUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DeviceIconGroup {
    public static final String ICON_TAG = "Icon";
    public static final String STATE_TAG = "state";
    
    private final String mId;
    private final List<Icon> mIcons = new ArrayList<>();
    /**
     * Icons found inside state elements, keyed by the state element's first attribute value; a
     * repeated state name replaces the earlier list.
     */
    private final Map<String, List<Icon>> mStateIcons = new HashMap<>();
    /**
     * parse requires the parser to sit on a start tag with this name.
     */
    protected String mGroupParseTag = "display_icons";
    
    public DeviceIconGroup(String id) {
        mId = id;
    }
    
    public Icon findBestFit(int size) {
        return findBestFit(size, null);
    }
    
    public String getId() {
        return mId;
    }
    
    public void parse(XmlPullParser parser, String baseUrl) throws IOException, XmlPullParserException {
        // The top of the stack is the list that new icons join; the default entry stays at the
        // bottom, so icons outside any state element go to mIcons.
        Stack<Pair<String, List<Icon>>> stateStack = new Stack<>();
        stateStack.push(new Pair<>("default", mIcons));
        parser.require(XmlPullParser.START_TAG, null, mGroupParseTag);
        // Runs until an end tag other than state, which is the group's own closing tag; state end
        // tags are let through so the block below can pop and file that state's list.
        while (parser.next() != XmlPullParser.END_TAG || parser.getName().equals(STATE_TAG)) {
            String name = parser.getName();
            int type = parser.getEventType();
            
            if (type == XmlPullParser.END_TAG && name.equals(STATE_TAG)) {
                // Add the new (state, icons) pair
                Pair<String, List<Icon>> pair = stateStack.pop();
                mStateIcons.put(pair.first, pair.second);
            }
            if (type != XmlPullParser.START_TAG) {
                continue;
            }
            
            switch (name) {
                case STATE_TAG:
                    String state = parser.getAttributeValue(0);
                    List<Icon> stateIcons = new ArrayList<>();
                    
                    stateStack.push(new Pair<>(state, stateIcons));
                    break;
                case ICON_TAG:
                    int width = Integer.parseInt(parser.getAttributeValue(null, "width"));
                    int height = Integer.parseInt(parser.getAttributeValue(null, "height"));
                    Icon icon = new Icon(width, height);
                    icon.parse(parser, baseUrl);
                    stateStack.peek().second.add(icon);
                    break;
                default:
                    XmlParserUtils.skip(parser);
                    break;
            }
        }
    }
    
    @Override
    public String toString() {
        return new StringBuilder("Icon Group: ").append(getId()).toString();
    }

    public Icon findBestFit(int size, String state) {
        List<Icon> icons;
        
        if (mStateIcons.containsKey(state)) {
            icons = mStateIcons.get(state);
        } else {
            icons = mIcons;
        }
        
        if (icons == null || icons.size() <= 0) {
            return null;
        }
        
        if (icons.size() == 0) {
            return null;
        }
        
        Icon bestIcon = icons.get(0);
        float bestDist = bestIcon.calcDimensionDist(size);
        
        // Scans from the last icon down with a strict <, so among equal distances a later index
        // wins unless index 0 already holds the minimum; for example, distances 7, 5, 5 give the
        // icon at index 2.
        for (int i = icons.size() - 1; i >= 0; i--) {
            float dist = icons.get(i).calcDimensionDist(size);
            if (dist < bestDist){
                bestIcon = icons.get(i);
                bestDist = dist;
            }
        }
        return bestIcon;
    }
}
