/*
 * Builds a zone object for each zone element and fills in its id and its room and potential-room
 * lists. Those lists come from comma-separated ids looked up in the director's project. At the end
 * it replaces the zone manager's zones with the ones read. _zones is reset in didStartParsing and
 * gains a zone only when that zone's closing tag arrives, so a zone left unclosed is dropped.
 */
package com.galdetix.director.parser;

import com.galdetix.director.audio.DirectorZone;
import com.galdetix.director.audio.DirectorZoneManager;
import com.galdetix.director.data.Project;
import com.galdetix.director.data.Room;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the zone manager's zones, &lt;zone&gt;&lt;id/&gt;&lt;rooms/&gt;&lt;potential_rooms/&gt;&lt;/zone&gt;... with
 * comma-separated room ids, into the zone manager in place of the zones it had, and tells its
 * listeners.
 */
public class GetZonesParser extends ResponseParser
{
	@Inject private Provider<DirectorZone> _zoneProvider;
	@Inject protected DirectorZoneManager _zoneManager;
	protected List<DirectorZone> _zones;
	private DirectorZone _currentZone;

	@Override
	public void didStartParsing(XmlPullParser parser) {
		super.didStartParsing(parser);
		_zones = new ArrayList<DirectorZone>();
	}

	@Override
	public void didStartTag(String tag, XmlPullParser parser) {
		super.didStartTag(tag, parser);
		if (tag.equalsIgnoreCase("zone")) {
			_currentZone = _zoneProvider.get();
		}
		setParseCurrentTag(true);
	}

	@Override
	public void didEndTag(String tag, XmlPullParser parser) {
		// Tags outside a zone element are ignored; a non-numeric id throws NumberFormatException
		// out of parse().
		if (_currentZone != null) {
			if (tag.equalsIgnoreCase("id")) {
				_currentZone.setId(Integer.parseInt(getCurrentText()));
			} else if (tag.equalsIgnoreCase("rooms")) {
				// The raw id string is kept alongside the room objects it resolves to.
				_currentZone.setRoomIds(getCurrentText());
				for (Room room : rooms(getCurrentText())) {
					_currentZone.addRoom(room);
				}
			} else if (tag.equalsIgnoreCase("potential_rooms")) {
				_currentZone.setPotentialRoomIds(getCurrentText());
				for (Room room : rooms(getCurrentText())) {
					_currentZone.addPotentialRoom(room);
				}
			} else if (tag.equalsIgnoreCase("zone")) {
				_zones.add(_currentZone);
				_currentZone = null;
			}
		}
		super.didEndTag(tag, parser);
	}

	@Override
	public void didEndParsing(XmlPullParser parser) {
		// Clearing first makes the reply a full replacement: zones the manager had but the reply
		// lacks are gone. onZonesResponse runs only after the new set is in place.
		_zoneManager.clearZones();
		for (DirectorZone zone : _zones) {
			_zoneManager.addZone(zone);
		}
		_zoneManager.onZonesResponse();
		super.didEndParsing(parser);
	}

	/** The project's rooms of the ids; ids of no room are left out. */
	private List<Room> rooms(String ids) {
		List<Room> rooms = new ArrayList<Room>();
		Project project = _director.getProject();
		// For example "3, 7,,9" gives ids 3, 7 and 9; the empty piece is skipped, and an id with
		// no room in the project adds nothing. With no project the list is empty.
		for (String id : ids.split(",")) {
			Room room = project == null || id.trim().isEmpty() ? null : project.roomWithID(Integer.parseInt(id.trim()));
			if (room != null) {
				rooms.add(room);
			}
		}
		return rooms;
	}
}
