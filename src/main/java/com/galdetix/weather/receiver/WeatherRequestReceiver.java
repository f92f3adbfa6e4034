/*
 * Answers a broadcast asking for the current weather by reading a location from the intent extras,
 * fetching the weather on a background thread and broadcasting the temperature back. The scale
 * comes from the stored preference, falls back to an intent extra, and is fixed as Celsius or
 * Fahrenheit before the fetch starts. goAsync keeps the broadcast open during the fetch, and
 * either listener callback finishes it. The callbacks read _context, _isCelsius and
 * _pendingResult, which handleReceive sets.
 */
package com.galdetix.weather.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.galdetix.service.PreferenceService;
import com.galdetix.util.Ln;
import com.galdetix.weather.utils.RetrieveWeatherRunnable;
import com.google.inject.Inject;

import roboguice.receiver.RoboBroadcastReceiver;

public class WeatherRequestReceiver extends RoboBroadcastReceiver implements RetrieveWeatherRunnable.OnWeatherUpdateListener
{
    private static String TAG = "WeatherRequestReceiver";

    /**
     * Set in handleReceive before the fetch starts and read later by the callbacks, which is why
     * these are fields.
     */
    private boolean _isCelsius;
    private Context _context;
    private PendingResult _pendingResult;
    @Inject
    PreferenceService mPreferences;

    @Override
    protected void handleReceive(Context context, Intent intent)
    {
        super.handleReceive(context, intent);
        String action = intent.getAction();
        _context = context;

        try
        {
            // Other actions are ignored; a null action throws here and, like any other failure in
            // this method, is only logged.
            if (action.equals("com.galdetix.intent.GET_CURRENT_WEATHER"))
            {
                String latitude = null;
                String longitude = null;
                String zipCode = null;
                String defaultScale = "";
                // With no injected preferences the scale starts empty, so the extra may supply it.
                if(mPreferences != null){
                    defaultScale = mPreferences.getWeatherDefaultScale(context);
                }
                Bundle bundle = intent.getExtras();
                if (bundle != null)
                {

                    if (bundle.containsKey("com.galdetix.weather.EXTRA_LATITUDE"))
                    {
                        latitude = bundle.getString("com.galdetix.weather.EXTRA_LATITUDE");
                    }
                    if (bundle.containsKey("com.galdetix.weather.EXTRA_LONGITUDE"))
                    {
                        longitude = bundle.getString("com.galdetix.weather.EXTRA_LONGITUDE");
                    }
                    if (TextUtils.isEmpty(zipCode) && bundle.containsKey("com.galdetix.weather.EXTRA_ZIPCODE"))
                    {
                        zipCode = bundle.getString("com.galdetix.weather.EXTRA_ZIPCODE");
                    }
                    // The extra is only a fallback: a non-empty stored preference wins over it.
                    if (TextUtils.isEmpty(defaultScale) && bundle.containsKey("com.galdetix.weather.EXTRA_DEFAULT_SCALE"))
                    {
                        defaultScale = bundle.getString("com.galdetix.weather.EXTRA_DEFAULT_SCALE");
                    }
                }

                // Celsius only when the scale begins with C in either case; anything else,
                // including an empty scale, means Fahrenheit. For example, 'celsius' gives C,
                // while 'F' or '' gives F.
                _isCelsius = defaultScale.startsWith("C") || defaultScale.startsWith("c");

                // A fetch needs both coordinates or a zip code; otherwise no reply is sent and the
                // broadcast ends without goAsync.
                if ((latitude != null && longitude != null) || zipCode != null)
                {
                    RetrieveWeatherRunnable retrieveWeather = new RetrieveWeatherRunnable(context, false, latitude, longitude, zipCode);
                    retrieveWeather.setOnUpdateListener(this);
                    // The broadcast stays pending until a callback below finishes it, so the
                    // process is kept while the fetch runs.
                    _pendingResult = goAsync();
                    Thread thread = new Thread(retrieveWeather);
                    thread.start();
                }
            }
        }
        catch (Exception e)
        {
            Ln.e(TAG, "Failure to retrieve weather: " + e);
        }
    }

    @Override
    public void onCurrentWeatherUpdated(RetrieveWeatherRunnable.CurrentWeather weather)
    {
        if (weather != null)
        {
            // The reply carries the temperature already in the chosen scale, plus the scale letter
            // C or F.
            Intent returnIntent = new Intent("com.galdetix.intent.CURRENT_WEATHER");
            returnIntent.putExtra("com.galdetix.intent.EXTRA_TEMPERATURE_VALUE", weather.getTemperature(_isCelsius));
            returnIntent.putExtra("com.galdetix.intent.EXTRA_TEMPERATURE_SCALE", _isCelsius ? "C" : "F");
            _context.sendBroadcast(returnIntent);
        }
        else
        {
            Ln.w(TAG, "Weather update requested before it had been collected.");
        }
        // Finished whether or not weather arrived, which releases the broadcast held by goAsync.
        _pendingResult.finish();
    }

    @Override
    public void onWeatherRequestFailure()
    {
        Ln.w(TAG, "Failed to retrieve weather");
        // A failed fetch sends no reply but still releases the broadcast.
        _pendingResult.finish();
    }
}
