/*
 * Looks up cities that match a search text by posting a form request to a weather service URL and
 * turning the XML reply into a list of CityInfo objects for a listener. backgroundRetrieveCities
 * builds and sends the request, reads and URL-decodes the body, strips a leading "reply=" marker
 * and hands the rest to CityParser. CityParser's parse loop drives didStartTag, didFindText and
 * didEndTag, which share one text buffer and the city being built. The listener has to be set
 * before run is called, or neither outcome is reported.
 */
package com.galdetix.weather.utils;

import android.content.Context;
import android.text.TextUtils;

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

public class RetrieveCitiesRunnable implements Runnable
{
    private static final String            TAG               = "RetrieveCitiesRunnable";
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Exactly one of these is called per run when a listener is set: onCitiesUpdated with the
     * parsed list, or onCitiesRequestFailure. It is called on the thread that executes run.
     */
    public interface OnCitiesUpdateListener
    {
        public void onCitiesUpdated(List<CityInfo> citiesResult);

        public void onCitiesRequestFailure();
    }

    /**
     * Holds parse state across the pull-parser events, so a new CityParser is needed for each
     * reply.
     */
    protected class CityParser
    {
        ArrayList<CityInfo> _cities      = null;
        private CityInfo    _currentCity = null;

        private boolean _parsingCity = false;
        private boolean _bSuccess    = false;

        /**
         * Collects the text seen since the most recent start or end tag. For nested tags, an outer
         * end tag only sees text that follows the last inner end tag.
         */
        protected StringBuilder _currentTextBuilder;
        protected boolean       _parseCurrentTagText;

        public void didEndParsing(XmlPullParser xpp)
        {

        }

        /**
         * The cases match tag names exactly. An exception here, including a null buffer, is logged
         * and the rest of the document still parses.
         */
        public void didEndTag(String name, XmlPullParser parser)
        {

            try
            {
                String bufferAsString = "";
                if (_currentTextBuilder != null)
                {
                    bufferAsString = _currentTextBuilder.toString();
                }
                switch (name)
                {
                case "status":
                    // Only the last status tag counts, and its text must equal "success" ignoring
                    // case, or getCityList returns null.
                    _bSuccess = bufferAsString.equalsIgnoreCase("success");
                    break;
                case "zip":
                    if(!TextUtils.isEmpty(bufferAsString) && _currentCity != null)
                    {   
                        // A value such as "geo:12.3,45.6" becomes latitude "12.3" and longitude
                        // "45.6". A value that does not split into exactly two parts, such as
                        // "geo:1,2,3", is ignored, so the coordinates keep their empty defaults.
                        if (bufferAsString.startsWith("geo:"))
                        {   
                            bufferAsString = bufferAsString.substring(4);
                            if (!TextUtils.isEmpty(bufferAsString))
                            {   
                                String[] geoVals = bufferAsString.split(",");
                                if (geoVals.length == 2)
                                {   
                                    _currentCity.setLatitude(geoVals[0]);
                                    _currentCity.setLongitude(geoVals[1]);
                                }
                            }
                            
                        }
                        else
                        {   
                            _currentCity.setZipCode(bufferAsString);
                        }
                    }
                    
                    break;
                case "name":
                    if(!TextUtils.isEmpty(bufferAsString) && _currentCity != null)
                    {   
                        _currentCity.setName(bufferAsString);
                    }
                    break;
                case "array_element":
                    // Guards against an array_element end tag with no matching start. The flag is
                    // cleared before the duplicate check.
                    if (_parsingCity == true)
                    {
                        _parsingCity = false;
                        boolean bFound = false;
                        if (_cities != null)
                        {
                            for (CityInfo city : _cities)
                            {
                                // A city counts as a duplicate only when all four fields match.
                                // CityInfo fields start as "" and are never set to null here, so
                                // these equals calls do not meet null.
                                if (_currentCity.getName().equals(city.getName()) && 
                                    _currentCity.getLatitude().equals(city.getLatitude()) &&
                                    _currentCity.getLongitude().equals(city.getLongitude()) && 
                                    _currentCity.getZipCode().equals(city.getZipCode()))
                                {
                                    bFound = true;
                                    break;
                                }
                            }
                        }
                        
                        if(!bFound)
                        {
                            if(_cities == null)
                            {
                                // The list is created lazily, so a successful reply with no
                                // array_element entries leaves it null.
                                _cities = new ArrayList<RetrieveCitiesRunnable.CityInfo>(); 
                            }
                            _cities.add(_currentCity);
                        }
                        _currentCity= null;
                    }
                    break;
                }

                // The buffer is cleared after every end tag so the next tag's text starts empty.
                _currentTextBuilder.setLength(0);
            }
            catch (Exception e)
            {
                Ln.e(e); 
            }
        }

        public void didFindText(XmlPullParser parser)
        {
            try
            {
                // This flag is false only until the first start tag, so text before the root
                // element is dropped. After that, all text is kept, including whitespace between
                // tags.
                if (_parseCurrentTagText)
                {
                    String bufferAsString = parser.getText();
                    _currentTextBuilder.append(bufferAsString);
                }
            }
            catch (Exception e)
            {
                Ln.e(e);
            }
        }

        /**
         * Resets the shared buffer and the text flag. parse calls it before reading any events.
         */
        public void didStartParsing(XmlPullParser xpp)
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

        public void didStartTag(String name, XmlPullParser parser)
        {
            try
            {
                if(name.equalsIgnoreCase("array_element"))
                {
                    _parsingCity = true;
                    _currentCity = new CityInfo();
                    
                }
                setParseCurrentTag(true);
            }
            catch (Exception e)
            {
                Ln.e(e); 
            }
        }

        /**
         * Returns null unless a status of success was seen. It also returns null when no city was
         * collected.
         */
        public List<CityInfo> getCityList()
        {
            if (_bSuccess)
            {
                return _cities;
            }
            else
            {
                return null;
            }
        }

        /**
         * Walks the events until END_DOCUMENT or the end of the first c4soap element, whichever
         * comes first. A malformed document is logged and not thrown, so any cities and status
         * read before the error remain available.
         */
        public void parse(XmlPullParser xpp) throws IOException
        {
            try
            {
                if (_currentTextBuilder == null)
                {
                    _currentTextBuilder = new StringBuilder("");
                }
                _parseCurrentTagText = false;

                didStartParsing(xpp);
                int eventType = xpp.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT)
                {
                    if (eventType == XmlPullParser.START_TAG)
                    {
                        String name = xpp.getName();
                        didStartTag(name, xpp);
                    }
                    else if (eventType == XmlPullParser.END_TAG)
                    {
                        String name = xpp.getName();
                        didEndTag(name, xpp);
                        
                        // stop at the end of the first c4soap element
                        if (name.equalsIgnoreCase("c4soap"))
                        {
                            break;
                        }
                    }
                    else if (eventType == XmlPullParser.TEXT)
                    {
                        didFindText(xpp);
                    }

                    eventType = xpp.next();
                }
                didEndParsing(xpp);
            }
            catch (XmlPullParserException e)
            {
                Ln.e(e);
            }
        }

        /**
         * Each start tag clears the buffer, so a parent's text that comes before a child tag is
         * discarded.
         */
        protected void setParseCurrentTag(boolean bParseTagText)
        {
            _parseCurrentTagText = bParseTagText;
            _currentTextBuilder.setLength(0);
        }
    }

    /**
     * Plain holder for one search result. The setters are protected, so only code within the
     * enclosing class fills it in.
     */
    public class CityInfo
    {
        private String _strName   = "";
        private String _latitude  = "";
        private String _longitude = "";
        private String _zip       = "";

        public String getLatitude()
        {
            return _latitude;
        }

        public String getLongitude()
        {
            return _longitude;
        }

        public String getName()
        {
            return _strName;
        }

        public String getZipCode()
        {
            return _zip;
        }

        protected void setLatitude(String strLatitude)
        {
            _latitude = strLatitude;
        }

        protected void setLongitude(String strLongitude)
        {
            _longitude = strLongitude;
        }

        protected void setName(String strName)
        {
            _strName = strName;
        }

        protected void setZipCode(String strZip)
        {
            _zip = strZip;
        }
    }

    /**
     * The search text. Its length is written into the request, so it is read once per request.
     */
    String                          _city                = "";
    String                          _serviceURL          = "";

    private OnCitiesUpdateListener  _onUpdateListener;

    /**
     * Serialized object template: %1$d takes the search text's character count and %2$s the text
     * itself, with page fixed at "0". For "Paris" it yields s:5:"Paris".
     */
    static final private String     CitySearchRequest    = "O:8:\"stdClass\":2:{s:6:\"search\";s:%1$d:\"%2$s\";s:4:\"page\";s:1:\"0\";}";

    public RetrieveCitiesRunnable(Context context, String strCity)
    {
        _city = strCity;
        // The service URL is looked up once, when the object is built, and reused on every run.
        _serviceURL = WeatherServiceLocator.locateService(context);
    }
    
    /**
     * Decodes the stream as UTF-8 whatever charset the response declares.
     */
    public static String inputStreamToString(InputStream is) throws IOException {
        return readFully(new InputStreamReader(is, UTF_8));
      }

    /**
     * Copies in 1024-char chunks until read returns -1. The finally block closes the reader even
     * when a read fails, which also closes the stream it wraps.
     */
    public static String readFully(Reader reader) throws IOException {
        try {
          StringWriter writer = new StringWriter();

          char[] buffer = new char[1024];
          int count;
          while ((count = reader.read(buffer)) != -1) {
            writer.write(buffer, 0, count);
          }
          return writer.toString();
        } finally {
          reader.close();
        }
      }

    /**
     * Any failure path leaves bError true, and the check at the end then reports failure once: a
     * non-200 status, a missing entity, a thrown exception, or a null city list.
     */
    protected void backgroundRetrieveCities()
    {
        // Starts true and is cleared only after onCitiesUpdated has been delivered.
        Boolean bError = true;
        try
        {
            HttpPost httpPost = new HttpPost(_serviceURL);
            String searchString = String.format(CitySearchRequest, _city.length(), _city);

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("request", "getCities"));
            nameValuePairs.add(new BasicNameValuePair("secret", "SERVICE_SECRET_PLACEHOLDER"));
            nameValuePairs.add(new BasicNameValuePair("args", searchString));

            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            // Making HTTP Request
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = httpClient.execute(httpPost);

            int statusCode = response.getStatusLine().getStatusCode();

            if (statusCode == HttpStatus.SC_OK)
            {
                // Getting reponse
                HttpEntity httpEntity = response.getEntity();

                if (httpEntity != null)
                {
                    // final result
                    String result = URLDecoder.decode(inputStreamToString(httpEntity.getContent()), "UTF-8");

                    // proceed only if we have "reply=" constant
                    if (!result.startsWith("reply="))
                    {
                        if (_onUpdateListener != null)
                        {
                            _onUpdateListener.onCitiesRequestFailure();
                        }
                        // Returning from inside the try skips the final failure check, so this
                        // early failure is reported only once.
                        return;
                    }

                    // cut the response off at reply=
                    result = result.substring(6);

                    // create a XmlPullParserFactory
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();

                    // create a XmlPullParser
                    XmlPullParser parser = factory.newPullParser();

                    // set input string
                    parser.setInput(new StringReader(result));

                    CityParser cityParser = new CityParser();
                    cityParser.parse(parser);

                    // getCityList is called twice, but it reads stored state, so both calls give
                    // the same list.
                    if (cityParser.getCityList() != null && _onUpdateListener != null)
                    {
                        bError = false;
                        _onUpdateListener.onCitiesUpdated(cityParser.getCityList());
                    }
                }
            }
        }
        catch (IOException ioe)
        {
            // These handlers only log. The failure callback below still runs, because bError is
            // still true.
            Ln.i(TAG, "Unable to communicate with Weather Service");
        }
        catch (IllegalStateException e)
        {
            Ln.i(TAG, "A state exception was received while accessing Weather Service");
        }
        catch (Exception e)
        {
            Ln.i(TAG, "A problem occured while accessing the Weather Service");
        }

        if (bError && _onUpdateListener != null)
        {
            _onUpdateListener.onCitiesRequestFailure();
        }
    }

    /**
     * Does the network request and parsing on the calling thread, and the listener callbacks run
     * on that same thread.
     */
    public void run()
    {
        backgroundRetrieveCities();
    }
    
    /**
     * The listener is read during run, so it should be set before the runnable is started.
     */
    public void setOnUpdateListener(OnCitiesUpdateListener listener)
    {
        _onUpdateListener = listener;
    }
}
