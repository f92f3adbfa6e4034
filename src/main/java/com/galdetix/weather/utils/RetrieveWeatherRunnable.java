/*
 * Fetches current weather, with an optional multi-day or hourly forecast, by posting a form to a
 * weather service and parsing the XML reply into CurrentWeather objects. The constructor fixes the
 * location, locale, service URL and request mode. run() then calls
 * backgroundRetrieveCurrentWeather, which builds a length-prefixed argument string, posts it,
 * URL-decodes the body and hands the XML to CurrentWeatherParser. The parser drives an
 * XmlPullParser loop through start-tag, text and end-tag callbacks, and the shared _isHourly flag
 * decides whether each array entry becomes a WeatherDay or a WeatherHour. The result or a failure
 * is reported to the listener, which must be set before run() executes.
 */
package com.galdetix.weather.utils;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.galdetix.util.DeviceInfoUtil;
import com.galdetix.util.Ln;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.HttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Implements Runnable so the network call and parsing can run off the caller's thread; listener
 * callbacks are invoked on whichever thread runs it.
 */
public class RetrieveWeatherRunnable implements Runnable
{
	private static final String TAG = "RetrieveWeatherRunnable";
	/**
	 * Placeholder returned for any measurement that getDisplayableValue rejects.
	 */
	private static final String NOT_AVAILABLE = "--";
	private static final Charset UTF_8 = Charset.forName("UTF-8");
	/**
	 * Argument template for the detailed request: each string is written as its length followed by
	 * the quoted value, so zip "12345" becomes length 5 then "12345", and includeFiveDay is the
	 * integer 1 or 0. Format indexes 1 to 9 must match the argument order used in
	 * backgroundRetrieveCurrentWeather.
	 */
	private static final String WeatherConditionRequest = "O:8:\"stdClass\":5:{s:3:\"zip\";s:%1$d:\"%2$s\";s:3:\"lat\";s:%3$d:\"%4$s\";s:4:\"long\";s:%5$d:\"%6$s\";s:14:\"includeFiveDay\";i:%7$d;s:4:\"lang\";s:%8$d:\"%9$s\";}";
	/**
	 * The hourly variant has four fields and no includeFiveDay, so the locale length and value
	 * shift to arguments 7 and 8.
	 */
	private static final String WeatherConditionHourlyRequest = "O:8:\"stdClass\":4:{s:3:\"zip\";s:%1$d:\"%2$s\";s:3:\"lat\";s:%3$d:\"%4$s\";s:4:\"long\";s:%5$d:\"%6$s\";s:4:\"lang\";s:%7$d:\"%8$s\";}";

	/**
	 * Set through setOnUpdateListener; while it is null, both results and failures are dropped
	 * without notice.
	 */
	private OnWeatherUpdateListener	_onUpdateListener;
	/**
	 * Chooses both the request name (getHourly or getDetails) and how the parser treats each
	 * array_element, so request and parse always agree for one instance.
	 */
	Boolean _isHourly = false;
	/**
	 * Stays false in hourly mode, because the constructor copies the five-day flag only when not
	 * hourly.
	 */
	Boolean _fiveDay = false;
	/**
	 * Location fields default to empty strings rather than null, so the length() calls in the
	 * format step never see null; an empty value is sent with length 0.
	 */
	String _zipCode = "";
	String _latitude = "";
	String _longitude = "";
	/**
	 * Replaced in the constructor by the device locale in lower case.
	 */
	String _locale = "en";
	String _serviceURL = "";

	/**
	 * When a listener is set, each run ends in one of these two callbacks.
	 */
	public interface OnWeatherUpdateListener
	{
		public void onCurrentWeatherUpdated(CurrentWeather currentWeather);
		public void onWeatherRequestFailure();

	}

	/**
	 * Null location arguments leave the matching field empty. The service URL is looked up once
	 * here and reused on every run of this instance.
	 */
	public RetrieveWeatherRunnable(Context context, Boolean withFiveDayForecast, String latitude, String longitude, String zipCode, Boolean requestHourly)
	{
		_serviceURL = WeatherServiceLocator.locateService(context);

	    _isHourly = requestHourly;
	    // In hourly mode withFiveDayForecast is ignored and _fiveDay keeps false.
	    if (!_isHourly)
	    {
            _fiveDay = withFiveDayForecast;
	    }

		if (latitude != null)
		{
			_latitude = latitude;
		}

		if (longitude != null)
		{
			_longitude = longitude;
		}

		if (zipCode != null)
		{
			_zipCode = zipCode;
		}

		// Lowercased here; the lang field's length is computed from this lowercased form when the
		// request is built.
		_locale = com.galdetix.util.DeviceInfoUtil.getLocale().toLowerCase();
	}

	/**
	 * Convenience form that always builds a non-hourly detail request.
	 */
	public RetrieveWeatherRunnable(Context context, Boolean withFiveDayForecast, String latitude, String longitude, String zipCode)
	{
		this(context, withFiveDayForecast, latitude, longitude, zipCode, false);
	}

	/**
	 * Decodes the stream as UTF-8 and reads it to the end. readFully closes the reader and, with
	 * it, the stream.
	 */
	public static String inputStreamToString( InputStream in ) throws IOException {
	    return readFully(new InputStreamReader(in, Charset.forName("UTF-8")));
	}
	
	/**
	 * Copies in 1024-character chunks until read returns -1. The finally block closes the reader
	 * whether reading succeeds or throws, and an IOException still propagates to the caller.
	 */
	public static String readFully(Reader reader) throws IOException {
	   try {
	      StringWriter writer = new StringWriter();
	   
	      char[] buffer = new char[1024];
	      for (int c = reader.read(buffer); c != -1; c = reader.read(buffer)) {
	         writer.write(buffer, 0, c);
	      }
	   
	      return writer.toString();
	   }
	   finally {
	      reader.close();
	   }
	}	
	
	/**
	 * Runs on the worker thread. A missing location, a non-200 status, a null entity, a body
	 * without the reply= prefix, a reply whose status is not success, or any exception leaves
	 * requestFailed true and ends in onWeatherRequestFailure.
	 */
	protected void backgroundRetrieveCurrentWeather(Boolean withFiveDayForecast)
	{
		// True when a zip code is present, or when both latitude and longitude are. For example,
		// latitude alone gives false, skips the network call and goes straight to the failure
		// callback.
		boolean invalidRequest = (!TextUtils.isEmpty(_zipCode) || (!TextUtils.isEmpty(_latitude) && !TextUtils.isEmpty(_longitude)));

		// Starts as failed and is cleared only after a parsed result reaches a listener, so every
		// other path ends in the failure branch at the bottom.
		boolean requestFailed = true;
		if (invalidRequest)
		{
			try
			{
				HttpPost postRequest = new HttpPost(_serviceURL);

				String locationRequest = "";
				if (_isHourly)
				{
				    // Each field is passed as its length and then its value; for latitude "40.7"
				    // the length argument is 4.
				    locationRequest = String.format(WeatherConditionHourlyRequest, _zipCode.length(), _zipCode, _latitude.length(), _latitude, _longitude.length(), _longitude, _locale.length(), _locale);
				}
				else
				{
				    // The five-day choice is encoded as 1 or 0 for the integer field of the
				    // template.
				    int val = withFiveDayForecast ? 1 : 0;
                    locationRequest = String.format(WeatherConditionRequest, _zipCode.length(), _zipCode, _latitude.length(), _latitude, _longitude.length(), _longitude, val, _locale.length(), _locale);
				}

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				// The request name must match the template chosen above, since the hourly template
				// has no includeFiveDay field.
				String requestValue = _isHourly ? "getHourly" : "getDetails";
				nameValuePairs.add(new BasicNameValuePair("request", requestValue));
				nameValuePairs.add(new BasicNameValuePair("secret", "YOUR_SERVICE_SECRET"));
				nameValuePairs.add(new BasicNameValuePair("args", locationRequest));

				// Sends the three pairs as a URL-encoded form body.
				postRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpClient client = new DefaultHttpClient();
				HttpResponse response = client.execute(postRequest);

				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
				{
					HttpEntity entity = response.getEntity();

					if (entity != null)
					{
						String encodedXMLDocument = inputStreamToString( entity.getContent() );
						// The body arrives URL-encoded, so it is decoded as a whole; the decoded
						// text must then begin with the reply= key.
						String xmlDocument = URLDecoder.decode(encodedXMLDocument, "UTF-8");
						if (xmlDocument.startsWith("reply="))
						{
							// Drops the six characters of "reply=" so the pull parser sees only
							// the XML.
							xmlDocument = xmlDocument.substring(6);
	
							XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
							XmlPullParser parser = factory.newPullParser();
							parser.setInput(new StringReader(xmlDocument));
							// The parser is an inner class, so it reads this runnable's _isHourly
							// when deciding between days and hours.
							CurrentWeatherParser weatherParse = new CurrentWeatherParser();
							weatherParse.parse(parser);
	
							// Null unless the XML held a status element whose text was success.
							CurrentWeather currentWeather = weatherParse.getCurrentWeather();
	
							if (currentWeather != null)
							{
								if (_onUpdateListener != null)
								{
									// Cleared only here. A parsed result with no listener still
									// counts as failed, but nothing is notified in that case.
									requestFailed = false;
									Ln.d(TAG, "Updating weather: "+currentWeather._temp_f+"F : "+currentWeather._temp_c+"C : "+currentWeather.getTime());
									_onUpdateListener.onCurrentWeatherUpdated(currentWeather);
								}
							}
						}
					}
				}
			}
			catch (IOException e)
			{
				Ln.i(TAG, "Unable to communicate with Weather Service");
			}
			catch (IllegalStateException e)
			{
				// All three handlers only log. Control then falls through to the failure callback
				// because requestFailed is still true.
				Ln.i(TAG, "A state exception was received while accessing Weather Service");
			}
			catch (Exception e)
			{
				Ln.i(TAG, "A problem occured while accessing the Weather Service");
			}
		}
		
		if (requestFailed && (_onUpdateListener != null))
		{
			_onUpdateListener.onWeatherRequestFailure();
		}
	}

	/**
	 * Holds one set of current conditions plus optional forecast lists, filled by
	 * CurrentWeatherParser. Numeric values pass through getDisplayableValue, so getters return
	 * either the reply text or "--", while city, wind direction and condition are stored as given.
	 * The Boolean useMetric arguments are unboxed, so passing null throws NullPointerException.
	 */
	public class CurrentWeather
	{
		private String _city;
		private String _windChill_c;
		private String _windChill_f;
		private String _windDir;
		private String _windSpeed_m;
		private String _windSpeed_km;
		private String _visibility_m;
		private String _visibility_km;
		private String _humidity;
		private String _temp_c;
		private String _temp_f;
		private String _strCondition;
		private String _low_c;
		private String _low_f;
		private String _high_c;
		private String _high_f;
		private int _iconId;
		private Date _time;
		private Date _sunrise;
		private Date _sunset;
		/**
		 * Both lists stay null until the parser adds a first entry, which is why hasHourly and
		 * has5day check for null before checking size.
		 */
		private ArrayList<WeatherDay> _dailyForecast = null;
		private ArrayList<WeatherHour> _hourlyForecast = null;

		public String getCity()
		{
			return _city;
		}

		public String getWindchill(Boolean useMetric)
		{
			return useMetric ? _windChill_c : _windChill_f;
		}

		public String getWindDirection()
		{
			return _windDir;
		}

		public String getWindSpeed(Boolean useMetric)
		{
			return useMetric ? _windSpeed_km : _windSpeed_m;
		}

		public String getVisibility(Boolean useMetric)
		{
			return useMetric ? _visibility_km : _visibility_m;
		}

		public String getHumidity()
		{
			return _humidity;
		}

		public String getTemperature(Boolean useMetric)
		{
			return useMetric ? _temp_c : _temp_f;
		}

		public int getIconId()
		{
			return _iconId;
		}

		public String getLow(Boolean useMetric)
		{
			return useMetric ? _low_c : _low_f;
		}

		public String getHigh(Boolean useMetric)
		{
			return useMetric ? _high_c : _high_f;
		}

		public String getCondition()
		{
			return _strCondition;
		}

		public Date getTime()
		{
			return _time;
		}

		public Date getSunrise()
		{
			return _sunrise;
		}

		public Date getSunset()
		{
			return _sunset;
		}
		
		public boolean hasHourly()
		{
			return _hourlyForecast != null && _hourlyForecast.size() > 0;
		}
		
		/**
		 * Returns null when no hours were stored; otherwise an index outside 0 to size-1 throws
		 * IndexOutOfBoundsException.
		 */
		public WeatherHour getHourAtIndex(int i)
		{
			WeatherHour hour = null;
			if (_hourlyForecast != null) 
			{
				hour = _hourlyForecast.get(i);
			}
			return hour;
		}
		
		public boolean has5day()
		{
			return _dailyForecast != null && _dailyForecast.size() > 0;
		}

		/**
		 * Same rule as getHourAtIndex: null when no days were stored, and an exception for an
		 * index out of range.
		 */
		public WeatherDay getDayAtIndex(int i)
		{
			WeatherDay day = null;
			if (_dailyForecast != null) 
			{
				day = _dailyForecast.get(i);
			}
			return day;
		}

		protected void setCity(String city)
		{
			_city = city;
		}

		protected void setWindchillF(String windChill_f)
		{
			_windChill_f = getDisplayableValue(windChill_f);
		}

		protected void setWindChillC(String windChill_c)
		{
			_windChill_c = getDisplayableValue(windChill_c);
		}

		protected void setWindSpeedMph(String windSpeed_m)
		{
			_windSpeed_m = getDisplayableValue(windSpeed_m);
		}

		protected void setWindSpeedKph(String windSpeed_km)
		{
			_windSpeed_km = getDisplayableValue(windSpeed_km);
		}

		protected void setWindDirection(String windDir)
		{
			_windDir = windDir;
		}

		protected void setVisibilityMiles(String visibility_m)
		{
			_visibility_m = getDisplayableValue(visibility_m);
		}

		protected void setVisibilityKm(String visibility_km)
		{
			_visibility_km = getDisplayableValue(visibility_km);
		}

		protected void setHumidity(String humidity)
		{
			_humidity = getDisplayableValue(humidity);
		}

		protected void setTemperatureF(String temp_f)
		{
			_temp_f = getDisplayableValue(temp_f);
		}

		protected void setTemperatureC(String temp_c)
		{
			_temp_c = getDisplayableValue(temp_c);
		}

		protected void setIconId(int iconId)
		{
			_iconId = iconId;
		}

		protected void setHighF(String high_f)
		{
			_high_f = getDisplayableValue(high_f);
		}

		protected void setHighC(String high_c)
		{
			_high_c = getDisplayableValue(high_c);
		}

		protected void setLowF(String low_f)
		{
			_low_f = getDisplayableValue(low_f);
		}

		protected void setLowC(String low_c)
		{
			_low_c = getDisplayableValue(low_c);
		}

		protected void setCondition(String condition)
		{
			_strCondition = condition;
		}

		/**
		 * The service sends seconds since the epoch; multiplying by 1000 gives the milliseconds
		 * that Date expects, so 60 becomes 60000.
		 */
		protected void setTime(long time)
		{
			_time = new Date(time * 1000);
		}

		protected void setSunrise(long time)
		{
			_sunrise = new Date(time * 1000);
		}

		protected void setSunset(long time)
		{
			_sunset = new Date(time * 1000);
		}
		
		/**
		 * Inserts at the given position and shifts later entries. The position must lie between 0
		 * and the current size: ids arriving as 0, 1, 2 fill the list in order, while -1 (no key)
		 * or a gap makes add throw. didEndTag catches and logs that exception, and the entry is
		 * dropped.
		 */
		protected void updateHour(int hour, WeatherHour weatherHour)
		{
			if (_hourlyForecast == null)
			{
				_hourlyForecast = new ArrayList<WeatherHour>();
			}
			
			_hourlyForecast.add(hour, weatherHour);
		}

		/**
		 * Follows the same position rule as updateHour, using the day ids from the reply.
		 */
		protected void updateDay(int day, WeatherDay weatherDay)
		{
			if (_dailyForecast == null)
			{
				_dailyForecast = new ArrayList<WeatherDay>();
			}
			
			_dailyForecast.add(day, weatherDay);
		}
	}
	
	/**
	 * One forecast day. _dayId stays -1 when its array_element had no key, and _strDay defaults to
	 * empty rather than null.
	 */
	public class WeatherDay
	{
		private String _strDay = "";
		private String _low_c;
		private String _low_f;
		private String _high_c;
		private String _high_f;
		private String _strCondition;
		private int _iconId;
		private int _dayId = -1;
		
		public int getDayId()
		{
			return _dayId;
		}
		
		public String getLow(Boolean useMetric)
		{
			return useMetric ? _low_c : _low_f;
		}

		public String getHigh(Boolean useMetric)
		{
			return useMetric ? _high_c : _high_f;
		}

		public int getIconId()
		{
			return _iconId;
		}

		public String getDay()
		{
			return _strDay;
		}

		public String getCondition()
		{
			return _strCondition;
		}
		
		protected void setDayId(int dayId)
		{
			_dayId = dayId;
		}

		protected void setDay(String strDay)
		{
			_strDay = strDay;
		}

		protected void setIconId(int iconId)
		{
			_iconId = iconId;
		}

		protected void setHighF(String high_f)
		{
			_high_f = getDisplayableValue(high_f);
		}

		protected void setHighC(String high_c)
		{
			_high_c = getDisplayableValue(high_c);
		}

		protected void setLowF(String low_f)
		{
			_low_f = getDisplayableValue(low_f);
		}

		protected void setLowC(String low_c)
		{
			_low_c = getDisplayableValue(low_c);
		}

		protected void setCondition(String condition)
		{
			_strCondition = condition;
		}
	}
	
	/**
	 * One forecast hour, created only when the runnable is in hourly mode.
	 */
	public class WeatherHour
	{
		private int _hourId = -1;
		private Date _time;
		private String _temp_c;
		private String _temp_f;
		/**
		 * The probability text is stored as given, without getDisplayableValue, so it may be
		 * non-numeric or empty.
		 */
		private String _strPOP = "";
		private String _strCondition;
		private int _iconId;
		
		public int getHourId()
		{
			return _hourId;
		}
		
		public Date getTime()
		{
			return _time;
		}

		public String getTemp(Boolean useMetric)
		{
			return useMetric ? _temp_c : _temp_f;
		}
		
		public String getProbOfPrecip()
		{
			return _strPOP;
		}
		
		public int getIconId()
		{
			return _iconId;
		}

		public String getCondition()
		{
			return _strCondition;
		}
		
		protected void setHourId(int hourId)
		{
			_hourId = hourId;
		}
		
		protected void setTime(long time)
		{
			_time = new Date(time * 1000);
		}

		protected void setTempF(String temp_f)
		{
			_temp_f = getDisplayableValue(temp_f);
		}

		protected void setTempC(String temp_c)
		{
			_temp_c = getDisplayableValue(temp_c);
		}

		protected void setProbOfPrecip(String pop)
		{
			_strPOP = pop;
		}

		protected void setCondition(String condition)
		{
			_strCondition = condition;
		}

		protected void setIconId(int iconId)
		{
			_iconId = iconId;
		}

	}

	/**
	 * Returns the input unchanged when it parses as a double that is not NaN. For example, "72.5"
	 * stays "72.5", while null, "", "N/A" in any case, "abc" or "NaN" become "--". The original
	 * text is kept, so "72.50" is not reformatted.
	 */
	protected String getDisplayableValue(String strValue)
	{
		String strOut = NOT_AVAILABLE;

		if (!TextUtils.isEmpty(strValue) && !strValue.equalsIgnoreCase("N/A"))
		{
			try
			{
				// parseDouble also accepts forms such as "1e3" or "Infinity", and these are
				// returned exactly as written.
				Double doubleVal = Double.parseDouble(strValue);
				if (!doubleVal.isNaN())
				{
					strOut = strValue;
				}
			}
			catch (Exception e)
			{
				strOut = NOT_AVAILABLE;
			}
		}

		return strOut;
	}

	/**
	 * The callbacks share one text buffer: didStartTag clears it and enables capture, didFindText
	 * appends to it, and didEndTag reads it and then clears it. Because every start tag clears the
	 * buffer, an element's text is only the text seen since the most recent start tag.
	 */
	protected class CurrentWeatherParser
	{
		/**
		 * Once the first start tag enables capture it is never turned off, so whitespace after an
		 * end tag is collected but discarded at the next start or end tag.
		 */
		protected boolean _parseCurrentTagText;
		protected StringBuilder _currentTextBuilder;
		
		private CurrentWeather _currentWeather = new CurrentWeather();
		private WeatherDay _currentDay = null;
		private WeatherHour _currentHour = null;
		/**
		 * At most one of these flags is set in a run, since _isHourly picks which one. They route
		 * end tags to the open forecast entry instead of the current conditions.
		 */
		private boolean _parsingDay = false;
		private boolean _parsingHour = false;
		/**
		 * Set only by the status element and read by getCurrentWeather.
		 */
		private boolean _bSuccess = false;

		/**
		 * Requires _currentTextBuilder to exist; parse creates it before the first start tag is
		 * seen.
		 */
		protected void setParseCurrentTag(boolean setting)
		{
			_parseCurrentTagText = setting;
			_currentTextBuilder.setLength(0);
		}

		// Handle Start Tag
		public void didStartTag(String tagName, XmlPullParser parser)
		{
			try
			{
				if (tagName.equalsIgnoreCase("array_element"))
				{
				    // This key becomes the entry's list position in updateDay or updateHour.
				    String sKey = parser.getAttributeValue(null, "_originalKey");
				    if (_isHourly)
				    {
	                    _parsingHour = true;
	                    _currentHour = new WeatherHour();
	                    if (!TextUtils.isEmpty(sKey))
	                    {
	                        // A non-numeric key throws NumberFormatException, which is caught
	                        // below. The entry then keeps id -1, and setParseCurrentTag is skipped
	                        // for this tag.
	                        _currentHour.setHourId(Integer.parseInt(sKey));
	                    }
				    }
				    else
				    {
	                    _parsingDay = true;
	                    _currentDay = new WeatherDay();
	                    if (!TextUtils.isEmpty(sKey))
	                    {
	                        _currentDay.setDayId(Integer.parseInt(sKey));
	                    }
				    }
				}
	
				setParseCurrentTag(true);
			}
			catch (Exception e)
			{
				Ln.e(e);
			}
		}

		public void didStartParsing(XmlPullParser parser)
		{
			try
			{
				if (_currentTextBuilder == null)
				{
					_currentTextBuilder = new StringBuilder("");
				}
				else
				{
					_currentTextBuilder.setLength(0);
				}
	
				_parseCurrentTagText = false;
			}
			catch (Exception e)
			{
				Ln.e(e);
			}
		}

		/**
		 * Dispatches on case-sensitive tag names. Each branch sends the buffered text to the open
		 * day, the open hour or the current conditions according to the parsing flags. Fields with
		 * no forecast meaning, such as wind or visibility, are ignored inside an entry.
		 */
		public void didEndTag(String name, XmlPullParser parser)
		{
			try
			{
				String txt = "";
				if (_currentTextBuilder != null)
				{
					txt = _currentTextBuilder.toString();
				}
	
				if (name.equals("status"))
				{
					// The text comparison ignores case, so "SUCCESS" also counts, and a later
					// status element overwrites an earlier result.
					_bSuccess = txt.equalsIgnoreCase("success");
				}
				else if (name.equals("array_element"))
				{
					if (_parsingDay)
					{
						_parsingDay = false;
						// Clearing the flag first means that tags after this entry fill the
						// current conditions again.
						_currentWeather.updateDay(_currentDay.getDayId(), _currentDay);
					}
					if (_parsingHour)
					{
						_parsingHour = false;
						_currentWeather.updateHour(_currentHour.getHourId(), _currentHour);
					}					
				}
				else if (name.equals("icon"))
				{
					if (!TextUtils.isEmpty(txt))
					{
						// A non-numeric icon throws here; the exception is caught and logged, and
						// the buffer reset at the end of this method is skipped.
						int iconId = Integer.parseInt(txt);
						if (_parsingDay)
						{
							if (_currentDay != null)
							{
								_currentDay.setIconId(iconId);
							}
						}
						else if (_parsingHour) 
						{
						    if (_currentHour != null) 
						    {
						        _currentHour.setIconId(iconId);
						    }
						}
						else
						{
							_currentWeather.setIconId(iconId);
						}
					}
				}
				else if (name.equals("temp"))
				{
					// temp has no day branch, so inside a day entry its value goes to the current
					// conditions.
					if (_parsingHour)
					{
						if (_currentHour != null)
						{
							_currentHour.setTempF(txt);
						}
					}
					else
					{
						_currentWeather.setTemperatureF(txt);
					}
				}
				else if (name.equals("temp_c"))
				{
				    if (_parsingHour)
				    {
				        if (_currentHour != null)
				        {
				            _currentHour.setTempC(txt);
				        }
				    }
				    else
				    {
				        _currentWeather.setTemperatureC(txt);
				    }
				}
				else if (name.equals("high"))
				{
					// high and low have no hour branch, so inside an hour entry their values go to
					// the current conditions.
					if (_parsingDay)
					{
						if (_currentDay != null)
						{
							_currentDay.setHighF(txt);
						}
					}
					else
					{
						_currentWeather.setHighF(txt);
					}
				}
				else if (name.equals("high_c"))
				{
					if (_parsingDay)
					{
						if (_currentDay != null)
						{
							_currentDay.setHighC(txt);
						}
					}
					else
					{
						_currentWeather.setHighC(txt);
					}
				}
				else if (name.equals("low"))
				{
					if (_parsingDay)
					{
						if (_currentDay != null)
						{
							_currentDay.setLowF(txt);
						}
					}
					else
					{
						_currentWeather.setLowF(txt);
					}
				}
				else if (name.equals("low_c"))
				{
					if (_parsingDay)
					{
						if (_currentDay != null)
						{
							_currentDay.setLowC(txt);
						}
					}
					else
					{
						_currentWeather.setLowC(txt);
					}
				}
				else if (name.equals("city"))
				{
					if (!_parsingDay && !_parsingHour)
					{
						// Html.fromHtml turns markup and entities into plain text, so "&amp;"
						// becomes "&".
						Spanned span = Html.fromHtml(txt);
						_currentWeather.setCity(span.toString());
					}
				}
				else if (name.equals("observationUTC"))
				{
					if (!_parsingDay && !_parsingHour && !TextUtils.isEmpty(txt))
					{
						// The value is in seconds; setTime converts it to milliseconds.
						long l = Long.parseLong(txt);
						_currentWeather.setTime(l);
					}
				}
				else if (name.equals("condition"))
				{
					Spanned span = Html.fromHtml(txt);
					String cond = span.toString();
					if (_parsingDay)
					{
						if (_currentDay != null)
						{
							_currentDay.setCondition(cond);
						}
					}
					else if (_parsingHour)
					{
					    if (_currentHour != null)
					    {
					        _currentHour.setCondition(cond);
					    }
					}
					else
					{
						_currentWeather.setCondition(cond);
					}
				}
				else if (name.equals("windChill"))
				{
					if (!_parsingDay && !_parsingHour)
					{
						_currentWeather.setWindchillF(txt);
					}
				}
				else if (name.equals("windChill_c"))
				{
					if (!_parsingDay && !_parsingHour)
					{
						_currentWeather.setWindChillC(txt);
					}
				}
				else if (name.equals("windDir"))
				{
					if (!_parsingDay && !_parsingHour)
					{
						Spanned span = Html.fromHtml(txt);
						_currentWeather.setWindDirection(span.toString());
					}
				}
				else if (name.equals("windSpeed"))
				{
					if (!_parsingDay && !_parsingHour)
					{
						_currentWeather.setWindSpeedMph(txt);
					}
				}
				else if (name.equals("windSpeed_kph"))
				{
					if (!_parsingDay && !_parsingHour)
					{
						_currentWeather.setWindSpeedKph(txt);
					}
				}
				else if (name.equals("visibility"))
				{
					if (!_parsingDay && !_parsingHour)
					{
						_currentWeather.setVisibilityMiles(txt);
					}
				}
				else if (name.equals("visibility_km"))
				{
					if (!_parsingDay && !_parsingHour)
					{
						_currentWeather.setVisibilityKm(txt);
					}
				}
				else if (name.equals("humidity"))
				{
					if (!_parsingDay && !_parsingHour)
					{
						_currentWeather.setHumidity(txt);
					}
				}
				else if (name.equals("sunriseUTC"))
				{
					if (!_parsingDay && !_parsingHour && !TextUtils.isEmpty(txt))
					{
						_currentWeather.setSunrise(Long.parseLong(txt));
					}
				}
				else if (name.equals("sunsetUTC"))
				{
					if (!_parsingDay && !_parsingHour && !TextUtils.isEmpty(txt))
					{
						_currentWeather.setSunset(Long.parseLong(txt));
					}
				}
				else if (name.equals("day"))
				{
					if (_parsingDay && _currentDay != null)
					{
						Spanned span = Html.fromHtml(txt);
						_currentDay.setDay(span.toString());
					}
				}
				else if (name.equals("epoch"))
				{
					// epoch is used only inside an hour entry, and an empty value leaves the
					// hour's time null.
					if (_parsingHour && _currentHour != null && !TextUtils.isEmpty(txt))
					{
						_currentHour.setTime(Long.parseLong(txt));
					}
				}
                else if (name.equals("pop"))
                {
                    if (_parsingHour && _currentHour != null)
                    {
                        Spanned span = Html.fromHtml(txt);
                        _currentHour.setProbOfPrecip(span.toString());
                    }
                }

				// Clears the buffer after every end tag, including tags not handled above.
				_currentTextBuilder.setLength(0);
			}
			catch (Exception e)
			{
				Ln.e(e);
			}
		}

		public void didEndParsing(XmlPullParser parser)
		{

		}

		public void didFindText(XmlPullParser parser)
		{
			try
			{
				if (_parseCurrentTagText)
				{
					String txt = parser.getText();
					_currentTextBuilder.append(txt);
				}
			}
			catch (Exception e)
			{
				Ln.e(e);
			}
		}

		/**
		 * Walks events from the parser's current position until END_DOCUMENT or the close of
		 * c4soap. An XmlPullParserException is logged and keeps whatever was already filled, while
		 * an IOException from next() propagates to the caller.
		 */
		public void parse(XmlPullParser parser) throws IOException
		{
			try
			{
				if (_currentTextBuilder == null)
				{
					_currentTextBuilder = new StringBuilder("");
				}

				_parseCurrentTagText = false;

				didStartParsing(parser);

				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT)
				{
					if (eventType == XmlPullParser.START_TAG)
					{
						String tagName = parser.getName();
						didStartTag(tagName, parser);
					}
					else if (eventType == XmlPullParser.END_TAG)
					{
						String name = parser.getName();
						didEndTag(name, parser);
						// Stops after the end tag of c4soap has been handled, so any content after
						// it is never read.
						if (name.equalsIgnoreCase("c4soap"))
						{
							break;
						}
					}
					else if (eventType == XmlPullParser.TEXT)
					{
						didFindText(parser);
					}

					eventType = parser.next();
				}

				didEndParsing(parser);
			}
			catch (XmlPullParserException e)
			{
				Ln.e(e);
			}
		}

		/**
		 * Returns the filled object only when a status element said success; a reply with no
		 * status element yields null even if other fields were parsed.
		 */
		public CurrentWeather getCurrentWeather()
		{
			CurrentWeather currWeather = null;
			if (_bSuccess)
			{
				currWeather = _currentWeather;
			}

			return currWeather;
		}
	}

	@Override
	public void run()
	{
		// Passes _fiveDay, which is false in hourly mode.
		backgroundRetrieveCurrentWeather(_fiveDay);
	}

	/**
	 * Must be called before run() executes; a listener set later misses that run's result.
	 */
	public void setOnUpdateListener(OnWeatherUpdateListener onUpdateListener)
	{
		_onUpdateListener = onUpdateListener;
	}
}
