/*
 * Reads a history query response with its own pull loop instead of the per-tag hooks, so
 * setCommand must be called before parse. The outer loop looks for a historical_events element; an
 * inner loop then builds one history item per event element, reading each child's text by
 * advancing one event past its start tag. When historical_events closes, the list goes to the
 * command's agent with the query id through OnDataComplete, while an error_code element reports
 * its integer through OnDataError. Parsing returns at the end of the document or of the c4soap
 * element, and any exception is logged and ends the parse.
 */
package com.galdetix.director.parser;

import com.galdetix.director.command.GetNextHistoryRecordsCommand;
import com.galdetix.director.device.HistoryAgent.HistoryItem;
import com.galdetix.util.Ln;

import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GetNextHistoryQueryParser extends ResponseParser {
	public static final String TAG = "GetNextHistoryQueryParser";

	private GetNextHistoryRecordsCommand _command = null;

	public void setCommand(GetNextHistoryRecordsCommand cmd) {
		_command = cmd;
	}

	@Override
	public void parse(XmlPullParser xpp) {
		String rawAttr = null;
		boolean bEnd = false;

		// Scoped to one parse call; a new list is started for each historical_events element.
		ArrayList<HistoryItem> m_HistoryItems = null;
		HistoryItem m_NextHistoryItem = null;
		try {
			while (bEnd == false) {
				int eventType = xpp.next();
				switch (eventType) {
					case XmlPullParser.END_DOCUMENT:
						return;
					case XmlPullParser.START_TAG:
						rawAttr = xpp.getName();
						if (rawAttr.equalsIgnoreCase("historical_events")) {
							m_NextHistoryItem = null;
							m_HistoryItems = new ArrayList<HistoryItem>();
							while (bEnd == false) {
								eventType = xpp.next();
								switch (eventType) {
									case XmlPullParser.END_DOCUMENT:
										return;
									case XmlPullParser.START_TAG:
										rawAttr = xpp.getName();
										if (rawAttr.equalsIgnoreCase("event")) {
											m_NextHistoryItem = new HistoryItem();
											// The event's first attribute is taken as a one-based
											// position and stored zero-based, so a value of 5
											// becomes index 4.
											m_NextHistoryItem.index = Integer.parseInt(xpp.getAttributeValue(0)) - 1;
										}
										if (rawAttr.equalsIgnoreCase("primary_key")) {
											// Advancing once moves onto the element's text event,
											// whose text is the value read.
											xpp.next();
											int key = Integer.parseInt(xpp.getText());
											m_NextHistoryItem.primaryKey = key;
										}
										if (rawAttr.equalsIgnoreCase("time_stamp")) {
											xpp.next();
											// The time stamp text is read as milliseconds since
											// the epoch, the unit Date(long) expects.
											Date d = new Date(Long.parseLong(xpp.getText()));
											m_NextHistoryItem.Timestamp = d;
										}
										if (rawAttr.equalsIgnoreCase("severity")) {
											xpp.next();
											m_NextHistoryItem.Severity = xpp.getText();
										}
										if (rawAttr.equalsIgnoreCase("fully_qualified_name")) {
											xpp.next();
											m_NextHistoryItem.fqn = xpp.getText();
										}
										if (rawAttr.equalsIgnoreCase("device_id")) {
											xpp.next();
											String text = xpp.getText();
											m_NextHistoryItem.deviceId = Integer.parseInt(text);
										}

										if (rawAttr.equalsIgnoreCase("description")) {
											xpp.next();
											m_NextHistoryItem.Description = xpp.getText();
										}

										if (rawAttr.equalsIgnoreCase("category")) {
											xpp.next();
											m_NextHistoryItem.Category = xpp.getText();
										}

										if (rawAttr.equalsIgnoreCase("type")) {
											xpp.next();
											m_NextHistoryItem.Type = xpp.getText();
										}

										if (rawAttr.equalsIgnoreCase("subcategory")) {
											xpp.next();
											m_NextHistoryItem.SubCategory = xpp.getText();
										}

										break;
									case XmlPullParser.END_TAG:
										rawAttr = xpp.getName();
										if (rawAttr.equalsIgnoreCase("event")) {
											// Items are added only when their event closes, after
											// all their child fields have been read.
											m_HistoryItems.add(m_NextHistoryItem);
										}

										if (rawAttr.equalsIgnoreCase("historical_events")) {
											// Ends only the inner loop; bEnd is set back to false
											// after the callback so the outer loop keeps reading.
											bEnd = true;
										}

								}
							} // while (bEnd == false)

							_command.getAgent().OnDataComplete(_command.getQueryId(), m_HistoryItems);
							bEnd = false;
						}

						// After a historical_events block rawAttr still holds that name, so this
						// check only matches an error_code start tag.
						if (rawAttr.equalsIgnoreCase("error_code")) {
							xpp.next();
							_command.getAgent().OnDataError(_command.getQueryId(), Integer.parseInt(xpp.getText()));
						}
						break;
					case XmlPullParser.TEXT:
						xpp.getText();
						break;
					case XmlPullParser.END_TAG:
						rawAttr = xpp.getName();
						// The closing c4soap tag ends the parse even if END_DOCUMENT has not been
						// reached.
						if (rawAttr.equalsIgnoreCase("c4soap"))
							return;
						break;
				}
			}
		}

		catch (XmlPullParserException e) {
			// Either catch ends the parse; items read up to that point are not passed to the
			// agent.
			Ln.e("Security", e, "Problem with pull parser");
		} catch (Exception e) {
			Ln.e("Security", e);
		}

	}

}
