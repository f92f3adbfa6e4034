/*
 * Loads each scene element into the director's project by id and name as its closing tag arrives.
 * Each scene is tagged with the version chosen at construction, and completion is signalled after
 * the document ends.
 */
package com.galdetix.director.parser;

import com.galdetix.director.data.Project;
import com.galdetix.util.IntegerUtil;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads a scene list, &lt;scene&gt;&lt;id/&gt;&lt;name/&gt;&lt;/scene&gt;..., loading each scene into the project
 * with this parser's scene version (1 for basic scenes, 2 for advanced ones).
 */
public class LightingScenesParser extends ResponseParser
{
    private final int _sceneVersion;
    private int _sceneId;
    private String _sceneName;

    /**
     * Guice builds this class through this no-argument constructor, so parsers made by
     * ParserFactory load version 1 scenes.
     */
    public LightingScenesParser()
    {
        this(1);
    }

    public LightingScenesParser(int sceneVersion)
    {
        _sceneVersion = sceneVersion;
    }

    @Override
    public void didStartTag(String tag, XmlPullParser parser)
    {
        super.didStartTag(tag, parser);
        if (tag.equalsIgnoreCase("scene"))
        {
            // Reset for each scene so an id or name from the previous scene never carries over; -1
            // marks a missing id.
            _sceneId = -1;
            _sceneName = null;
        }
        setParseCurrentTag(true);
    }

    @Override
    public void didEndTag(String tag, XmlPullParser parser)
    {
        if (tag.equalsIgnoreCase("id"))
        {
            _sceneId = IntegerUtil.parseInt(getCurrentText(), -1);
        }
        else if (tag.equalsIgnoreCase("name"))
        {
            _sceneName = getCurrentText();
        }
        else if (tag.equalsIgnoreCase("scene") && _sceneId >= 0)
        {
            // Only a scene whose id ended at 0 or more reaches here; it loads with a null name if
            // it had no name tag, and without a project it is dropped.
            Project project = _director.getProject();
            if (project != null)
            {
                project.loadLightingScene(_sceneId, _sceneName, _sceneVersion, _director.getProjectDatabase());
            }
        }
        super.didEndTag(tag, parser);
    }

    @Override
    public void didEndParsing(XmlPullParser parser)
    {
        super.didEndParsing(parser);
        notifyComplete();
    }
}
