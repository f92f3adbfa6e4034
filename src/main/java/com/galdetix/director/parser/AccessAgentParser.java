/*
 * Reads an access-agent XML response into the AccessAgent held by the current Director's project.
 * At parse start it fetches that agent. Start tags for the known settings turn on text capture. At
 * each matching end tag the captured text becomes flags on the agent. Text is compared
 * case-insensitively with Locked and Hidden, so any other text clears those flags. An is_valid tag
 * reports the result to the listener given to setListener, which must be set before parsing for
 * that callback to happen.
 */
package com.galdetix.director.parser;

import com.galdetix.director.Director;
import com.galdetix.director.data.DirectorProject;
import com.galdetix.director.device.AccessAgent;
import com.google.inject.Inject;
import com.google.inject.Provider;

import org.xmlpull.v1.XmlPullParser;

public class AccessAgentParser extends ResponseParser {

    private static final String CODE_ACCEPTED = "code_accepted";
    private static final String CODE_FAILED   = "code_failed";

    public static final String HIDDEN_STATE   = "Hidden";
    public static final String LOCKED_STATE   = "Locked";
    public static final String UNLOCKED_STATE = "Unlocked";
    
    /**
     * The Director is fetched through the provider only at parse start. If the Director or its
     * project is null, _agent is left as it was, and while it is null the end tags only reach
     * super.
     */
    @Inject
    private Provider<Director> _directorProvider;
    
    private AccessAgent _agent   = null;
    private AccessAgent.AccessAgentListener _watcher = null;


    @Override
    public void didEndTag(String tag, XmlPullParser parser)
    {
        if (_agent != null) {
            // Defaults to empty so that the state checks below come out false when no text was
            // captured.
            String value = "";
            if (_currentTextBuilder.length() > 0) {
                value = _currentTextBuilder.toString();
            }
            if (tag.equalsIgnoreCase("hide_digits")) {
                // Boolean.parseBoolean gives true only for "true" in any letter case; anything
                // else, including empty text, gives false.
                _agent.setHideDigits(Boolean.parseBoolean(_currentTextBuilder.toString()));
            } else if (tag.equalsIgnoreCase("is_active")) {
                _agent.setIsActive(Boolean.parseBoolean(_currentTextBuilder.toString()));
            } else if (tag.equalsIgnoreCase("control4_home")) {
                _agent.setHomeLocked(value.equalsIgnoreCase(LOCKED_STATE));
            } else if (tag.equalsIgnoreCase("back_button")) {
                _agent.setBackLocked(value.equalsIgnoreCase(LOCKED_STATE));
            } else if (tag.equalsIgnoreCase("room_selector")) {
                // Three states map onto two flags. "Hidden" gives enabled false and locked false.
                // "Locked" gives enabled true and locked true. Any other text, such as "Unlocked",
                // gives enabled true and locked false.
                _agent.setRoomsEnabled(!value.equalsIgnoreCase(HIDDEN_STATE));
                _agent.setRoomsLocked(value.equalsIgnoreCase(LOCKED_STATE));
            } else if (tag.equalsIgnoreCase("intercom")) {
                _agent.setIntercomLocked(value.equalsIgnoreCase(LOCKED_STATE));
            } else if (tag.equalsIgnoreCase("settings")) {
                _agent.setSettingsLocked(value.equalsIgnoreCase(LOCKED_STATE));
            } else if (tag.equalsIgnoreCase("more")) {
                _agent.setMoreHidden(value.equalsIgnoreCase(HIDDEN_STATE));
                _agent.setMoreLocked(value.equalsIgnoreCase(LOCKED_STATE));
            } else if (tag.equalsIgnoreCase("edit_lighting_scenes")) {
                _agent.setEditLightScenesHidden(value.equalsIgnoreCase(HIDDEN_STATE));
                _agent.setEditLightScenesLocked(value.equalsIgnoreCase(LOCKED_STATE));
            } else if (tag.equalsIgnoreCase("favorites")) {
                _agent.setFavoritesHidden(value.equalsIgnoreCase(HIDDEN_STATE));
                _agent.setFavoritesLocked(value.equalsIgnoreCase(LOCKED_STATE));
            } else if (tag.equalsIgnoreCase("is_valid")) {
                // With no listener the validity result is dropped. Otherwise, text "true" grants
                // access and any other text refuses it, and both callbacks get the same agent.
                if (_watcher != null) {
                    if (Boolean.parseBoolean(_currentTextBuilder.toString()))
                        _watcher.onAccessGranted(_agent);
                    else
                        _watcher.onAccessRefused(_agent);
                }
            }
        }
        
        super.didEndTag(tag, parser);
    }
    
    
    @Override
    public void didStartParsing(XmlPullParser parser)
    {
        super.didStartParsing(parser);
        Director director = _directorProvider.get();
        if (director != null) {
            DirectorProject project = director.getProject();
            if (project != null) {
                _agent = project.getAccessAgent();                
            }
        }
    }
    
    @Override
    public void didStartTag(String tag, XmlPullParser parser)
    {
        super.didStartTag(tag, parser);

        // Capture is turned on only for these tags, matched case-insensitively, and the list
        // matches the branches in didEndTag that read the captured text.
        if (tag.equalsIgnoreCase("hide_digits") ||
            tag.equalsIgnoreCase("is_active") ||
            tag.equalsIgnoreCase("control4_home") ||
            tag.equalsIgnoreCase("back_button") || 
            tag.equalsIgnoreCase("favorites") ||
            tag.equalsIgnoreCase("room_selector") ||
            tag.equalsIgnoreCase("intercom") || 
            tag.equalsIgnoreCase("settings") ||
            tag.equalsIgnoreCase("more") ||
            tag.equalsIgnoreCase("edit_lighting_scenes") ||
            tag.equalsIgnoreCase("is_valid")) {
            setParseCurrentTag(true);
        }
    }

    public void setListener(AccessAgent.AccessAgentListener theListener)
    {
        _watcher = theListener;
    }
}
