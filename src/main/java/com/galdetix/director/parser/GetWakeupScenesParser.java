/*
 * Rebuilds the project's wakeup scene list from a response. The list is cleared when parsing
 * starts. Each scenario element becomes a WakeupScene filled from its id and name tags and is
 * added when it closes. The scene flags are reset at the end, and errors in the callbacks are
 * logged so the base class handler still runs.
 */
package com.galdetix.director.parser;

import com.galdetix.director.device.DirectorWakeupControls;
import com.galdetix.director.device.WakeupControls;

import org.xmlpull.v1.XmlPullParser;

public class GetWakeupScenesParser extends ResponseParser {
	/**
	 * Null outside a scenario element, so id or name tags found there are skipped.
	 */
	private WakeupControls.WakeupScene _currentScene;
	
	private DirectorWakeupControls getWakeup(){
		return (DirectorWakeupControls)_director.getProject().getWakeupControls();
	}
	
	@Override
	public void didEndParsing(XmlPullParser parser) {
		try{
			DirectorWakeupControls wakeup =getWakeup();
			if(wakeup != null){
				wakeup.setIsScenesDirty(false);
				wakeup.setIsGettingScenes(false);
			}
		}catch(Exception e){
			logError(GetWakeupScenesParser.class,e);
		}
		super.didEndParsing(parser);
	}

	@Override
	public void didEndTag(String tag, XmlPullParser parser) {
		try{
			if(tag.equalsIgnoreCase("scenario")){
				if(_currentScene != null){
					DirectorWakeupControls wakeup = getWakeup();
					if(wakeup != null){
						wakeup.addScene(_currentScene);
					}
					// Reset so that a stray id or name after the scenario cannot alter a scene
					// already added.
					_currentScene = null;
				}
			}else if(tag.equalsIgnoreCase("id")){
				if(_currentScene != null){
					_currentScene.id = getCurrentText();
				}
			}else if(tag.equalsIgnoreCase("name")){
				if(_currentScene != null){
					_currentScene.name = getCurrentText();
				}
			}
		}catch(Exception e){
			logError(GetWakeupScenesParser.class,e);
		}
		super.didEndTag(tag, parser);
	}

	@Override
	public void didStartParsing(XmlPullParser parser) {
		super.didStartParsing(parser);
		_currentScene  = null;
		DirectorWakeupControls wakeup = getWakeup();
		if(wakeup != null){
			wakeup.clearScenes();
		}
	}
	
	@Override
	public void didStartTag(String name, XmlPullParser parser) {
		super.didStartTag(name, parser);
		try{
			if(name.equalsIgnoreCase("scenario")) {
					_currentScene = new WakeupControls.WakeupScene();
			}
			setParseCurrentTag(true);
		}catch(Exception e){
			logError(GetWakeupScenesParser.class,e);
		}
	}

}
