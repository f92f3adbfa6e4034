package com.galdetix.util;

import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XmlUtil {

	/**
	 * Helper method to retrieve the string value from what is assumed to be a
	 * Node containing <b>only</b> Text or CDATA.
	 */
	public static String getCharacterDataFromElement(Element e) {
		// Only the first child is read. The result is null when there are no children or when the
		// first child is an element. A leading XML comment is CharacterData, so its text would be
		// returned.
		Node child = e.getFirstChild();
		if (child instanceof CharacterData) {
			CharacterData cd = (CharacterData) child;
			return cd.getData();
		}
		return null;
	}

	/**
	 * Parses an xml string looking for tagName tags, extracting the contents of
	 * elName and elValue and storing in the HashMap.
	 * 
	 * @param xml
	 *            The xml string to parse
	 * @param tagName
	 *            The containing tag name and the main focus of this method.
	 *            ie. TAG
	 * @param elName
	 *            The elemental key tag name. ie. NAME
	 * @param elValue
	 *            The elemental value tag name. ie. VALUE
	 * @return HashMap of the keys and values. key=elName's value, value=elValue
	 *         value.
	 */
	public static HashMap<String, String> parseTag(String xml, String tagName, String elName, String elValue) {
		final HashMap<String, String> result = new HashMap<String, String>();

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = null;
		try {
			db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(xml));
			Document document = db.parse(is);
			// getElementsByTagName searches all descendants, so nested tagName elements are
			// included in document order.
			NodeList nl = document.getElementsByTagName(tagName);
			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element) nl.item(i);

				// If an entry lacks elName it is skipped; if it lacks elValue, null is stored.
				Element name = (Element) e.getElementsByTagName(elName).item(0);
				String nameStr = name == null ? null : getCharacterDataFromElement(name);

				Element value = (Element) e.getElementsByTagName(elValue).item(0);
				String valueStr = value == null ? null : getCharacterDataFromElement(value);

				if (nameStr != null) {
					// A duplicate name overwrites the earlier value. A value element whose first
					// child is not text stores null.
					result.put(nameStr, valueStr);
				}
			}
		} catch (Exception e) {
			// Failures are ignored; whatever was parsed so far is returned.
		}
		return result;
	}
}
