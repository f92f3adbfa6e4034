/*
 * Wraps a history device on the director: beginHistoryQuery sends a history command and blocks the
 * caller on a monitor until that command reports completion or QUERY_TIMEOUT passes, then returns
 * the query ID or throws HistoryException carrying the command's error code. The result set is
 * announced separately: onDataToUI parses a result_set_ready notification and passes its query ID
 * and size to the registered listener. getNextHistory requests pages of records and endQuery
 * releases the query. OnDataComplete and OnDataError forward to that one shared listener, while
 * OnQueryComplete wakes the blocked caller.
 */
package com.galdetix.director.device;

import android.util.Xml;

import com.galdetix.director.command.CommandFactory;
import com.galdetix.director.command.EndHistoryQueryCommand;
import com.galdetix.director.command.GetHistoryCommand;
import com.galdetix.director.command.GetNextHistoryRecordsCommand;
import com.galdetix.director.data.Variable;
import com.galdetix.util.Ln;

import java.io.StringReader;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HistoryAgent extends DirectorDevice {

	/**
	 * In milliseconds; beginHistoryQuery stops waiting once this much wall-clock time has passed
	 * since sending, even if the command is still not complete.
	 */
	private static int QUERY_TIMEOUT = 5000; // Length of time to wait for a query response before timing out.

	public static class HistoryException extends Exception {

		public static final int REQUEST_FAILED = -1;
		public static final int NOT_FOUND = -2;
		public static final int OUT_OF_RANGE = -3;
		public static final int BUSY = -4;

		private int _errorCode;

		public HistoryException(int errorCode, String message) {
			super(message);
			_errorCode = errorCode;
		}

		public HistoryException(int errorCode, String message, Throwable cause) {
			super(message, cause);
			_errorCode = errorCode;
		}

		public int getErrorCode() {
			return _errorCode;
		}

		public static String getErrorString(int code) {
			// Taking the absolute value maps the negative constants and plain positive codes to
			// the same text, so NOT_FOUND (-2) and 2 both give "Not Found"; any code beyond 4
			// gives an empty string.
			switch (Math.abs(code)) {
			case 0:
				return "OK";

			case 1:
				return "Request Failed";

			case 2:
				return "Not Found";

			case 3:
				return "Out of Range";

			case 4:
				return "Busy";

			default:
				return "";
			}
		}
	}

	public static class HistoryItem {
		public Date Timestamp;
		public int deviceId;
		public String fqn;
		public String Description;
		public String Category;
		public String SubCategory;
		public String Type;
		public String Severity;
		public int index;
		public int primaryKey;

		public boolean isLoading = false;
	}

	public interface HistoryProducer {

		int requestHistory();

		void endQuery();
	}

	public interface HistoryConsumer {

		void addHistory(List<HistoryItem> data);
	}

	public interface HistoryQueryListener {

		void onResultSetReady(String queryId, int size);

		void onDataReceived(String queryId, List<HistoryItem> data);

		void onErrorReceived(String queryId, int error);
	}

	private static final String TAG = "HistoryAgent";

	/**
	 * Only a wake-up signal between OnQueryComplete and beginHistoryQuery; whether the query is
	 * finished is always read from the command itself.
	 */
	private final Object _queryMonitor = new Object();
	private HistoryQueryListener _onHistoryQueryListener; // Callback

	public HistoryAgent() {
	}

	public void OnDataComplete(String queryId, List<HistoryItem> data) {
		if (_onHistoryQueryListener != null) {
			_onHistoryQueryListener.onDataReceived(queryId, data);
		}
	}

	public void OnDataError(String queryId, int error) {
		Ln.e(TAG, "History data failure. Query ID: '" + queryId + "' Error: " + HistoryException.getErrorString(error));

		if (_onHistoryQueryListener != null) {
			_onHistoryQueryListener.onErrorReceived(queryId, error);
		}
	}

	public void OnQueryComplete() {
		// Wake up any threads waiting for a query response.
		synchronized (_queryMonitor) {
			_queryMonitor.notifyAll();
		}
	}

	/**
	 * Blocks the calling thread for up to QUERY_TIMEOUT. A null deviceIds adds no device IDs to
	 * the command; the other filters are passed through unchecked.
	 */
	public String beginHistoryQuery(long beginTS, long endTS, String fqn, int[] deviceIds, String category, String subCat, String eventType, String eventClass) throws HistoryException {
		GetHistoryCommand cmd = CommandFactory.GetHistoryProvider.get();
		cmd.setBeginTS(beginTS);
		cmd.setEndTS(endTS);
		cmd.setFullyQualifiedName(fqn);
		if (deviceIds != null) {
			for (int id : deviceIds) {
				cmd.addDeviceId(id);
			}
		}

		cmd.setCategory(category);
		cmd.setSubCategory(subCat);
		cmd.setType(eventType);
		cmd.setSeverity(eventClass);

		cmd.setAgent(this);
		cmd.setDeviceOrRoomID(getId());

		final long startTime = System.currentTimeMillis();
		long currentTime = startTime;

		// If sending fails, the wait is skipped and the command's own error state decides the
		// outcome below.
		if (_director.sendCommand(cmd)) {

			// Wait for the query to finish.
			synchronized (_queryMonitor) {

				// Waits in 10 ms slices instead of relying on notify alone, so completion is
				// rechecked even when notifyAll fired before this thread began waiting;
				// currentTime is refreshed after each slice to bound the total wait.
				while (!cmd.isComplete() && (currentTime - startTime < QUERY_TIMEOUT)) {
					try {
						_queryMonitor.wait(10);
					} catch (InterruptedException e) {
						// It's okay to ignore this.
					}
					currentTime = System.currentTimeMillis();
				}
			}

		}

		// Only the command's error flag throws here; otherwise whatever query ID the command holds
		// is returned.
		if (cmd.isError()) {

			Ln.e(TAG, "Begin history query failed. Error: " + HistoryException.getErrorString(cmd.getErrorCode()));

			throw new HistoryException(cmd.getErrorCode(), HistoryException.getErrorString(cmd.getErrorCode()));
		}
		else {

			Ln.d(TAG, "History query ID: " + cmd.getQueryID());

		}
		return cmd.getQueryID();
	}

	public boolean endQuery(String queryId) {
		EndHistoryQueryCommand cmd = CommandFactory.EndHistoryQueryProvider.get();
		cmd.setQueryId(queryId);
		cmd.setDeviceOrRoomID(getId());

		return _director.sendCommand(cmd);
	}

	@Override
	public DeviceType getDeviceType() {
		return DeviceType.historyAgentDeviceType;
	}

	/**
	 * Asks for count records starting at offset start within an existing query; the result only
	 * says whether the command was sent, and no records are returned by this call.
	 */
	public boolean getNextHistory(String queryId, int start, int count) {
		GetNextHistoryRecordsCommand cmd = CommandFactory.GetNextHistoryProvider.get();
		cmd.setQueryId(queryId);
		cmd.setLength(count);
		cmd.setOffset(start);

		cmd.setAgent(this);
		cmd.setDeviceOrRoomID(getId());

		return _director.sendCommand(cmd);
	}

	/**
	 * The listener is told only at the closing result_set_ready tag, after query_id and
	 * result_set_size have been read from its children. Parsing ends at END_DOCUMENT, at the
	 * closing c4soap tag, or at the first exception.
	 */
	@Override
	public void onDataToUI(Variable v, boolean fullDump) {

		// Parses a result_set_ready notification carrying the query ID and result set size.

		XmlPullParser parser;
		try {
			parser = Xml.newPullParser();
			parser.setInput(new StringReader(v.getValue()));
			int event;
			String id = "";
			int size = 0;

			boolean isReady = false;

			while (true) {
				try {
					event = parser.next();
					if (event == XmlPullParser.END_DOCUMENT) {
						break;
					}
					if (event == XmlPullParser.START_TAG) {
						String tagName = parser.getName();

						if (tagName.equalsIgnoreCase("result_set_ready")) {
							isReady = true;
						}
						if (tagName.equalsIgnoreCase("result_set_size")) {
							// Steps onto the element's text node; an empty or non-numeric size
							// makes parseInt throw, which the catch below logs before it ends
							// parsing.
							event = parser.next();
							size = Integer.parseInt(parser.getText());
						}
						if (tagName.equalsIgnoreCase("query_id")) {
							event = parser.next();
							id = parser.getText();
						}

					}
					else if (event == XmlPullParser.TEXT) {
						parser.getText();

					}
					else if (event == XmlPullParser.END_TAG) {
						String tagName = parser.getName();
						if (tagName.equalsIgnoreCase("result_set_ready")) {

							if (_onHistoryQueryListener != null) {
								if (isReady) {
									_onHistoryQueryListener.onResultSetReady(id, size);
								}
							}

							Ln.d(TAG, "History result set ready: " + id + " Size: " + size);
						}
						if (tagName.equalsIgnoreCase("c4soap")) {
							break;
						}
					}
				} catch (XmlPullParserException e) {
					Ln.e(TAG, e, "Problem with pull parser");
					break;
				} catch (Exception e) {
					Ln.e(TAG, e);
					break;
				}
			}

		} catch (Exception e) {
			// Failures while creating the parser or setting its input are dropped without logging.
			return;
		}

	}

	/**
	 * Only one listener is held: a later call replaces the earlier one, and passing null stops all
	 * callbacks.
	 */
	public void setOnHistoryQueryListener(HistoryQueryListener listener) {
		_onHistoryQueryListener = listener;
	}
}
