/*
 * Builds the GetItems request together with a matching parser. getParser looks up the parser by
 * response type 2 and copies both the filter and the last-command flag into it, so the parser and
 * the request agree on what was asked.
 */
package com.galdetix.director.command;

import com.galdetix.director.parser.GetItemsParser;
import com.galdetix.director.parser.ParserFactory;
import com.galdetix.director.parser.ResponseParser;

/**
 * Asks for the project items: &lt;c4soap name="GetItems" async="False" seq="N"&gt;&lt;param name="filter"
 * type="number"&gt;F&lt;/param&gt;&lt;/c4soap&gt;. Filter 15 (the default) asks for every item type; filter 1
 * only refreshes the rooms. Only the last GetItems of an update tells the director that the project
 * was parsed.
 */
public class GetItemsCommand extends Command {
	private int _filter = 15;
	/**
	 * Defaults to true, so a single GetItems ends the update; when several are sent, set it false
	 * on all but the final one.
	 */
	private boolean _isLastGetItemsCommand = true;

	public GetItemsCommand() {
		_expectsResponse = true;
		_responseType = 2;
	}

	@Override
	public String getCommandString(long seq) {
		return "<c4soap name=\"GetItems\" async=\"False\" seq=\"" + seq + "\"><param name=\"filter\" type=\"number\">"
				+ _filter + "</param></c4soap>";
	}

	@Override
	public ResponseParser getParser() {
		// The cast assumes ParserFactory maps this response type to a GetItemsParser; a different
		// mapping would throw ClassCastException here.
		GetItemsParser parser = (GetItemsParser) ParserFactory.createParserForResponse(_responseType);
		parser.setFilter(_filter);
		parser.setIsFinalProjectParser(_isLastGetItemsCommand);
		return parser;
	}

	public void setFilter(int filter) {
		_filter = filter;
	}

	public void setIsLastGetItemsCommand(boolean isLast) {
		_isLastGetItemsCommand = isLast;
	}
}
