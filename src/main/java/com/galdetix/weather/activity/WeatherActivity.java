/*
 * Shows current conditions plus a five-day or hourly forecast for one location, with the location
 * and temperature scale taken from saved preferences and the launching intent's extras. While the
 * screen is resumed, a Timer asks for fresh weather at once and then every five minutes. Each
 * request runs RetrieveWeatherRunnable on its own thread, and its callbacks hand the result to the
 * UI thread, where updateData fills the views from the cached _currentWeather. Switching scale
 * only redraws the cached data, while switching between daily and hourly triggers a new fetch. A
 * once-a-minute time broadcast keeps the clock text current, and a ReturnHomeUtil is paused,
 * resumed and told of user interaction in step with the activity.
 */
package com.galdetix.weather.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdetix.commonui.util.KeyboardMap;
import com.galdetix.commonui.util.ReturnHomeUtil;
import com.galdetix.director.Control4Director;
import com.galdetix.service.PreferenceService;
import com.galdetix.util.Ln;
import com.galdetix.util.RoomKeyCommand;
import com.galdetix.weather.R;
import com.galdetix.weather.fragment.CitySearchFragment;
import com.galdetix.weather.utils.RetrieveCitiesRunnable;
import com.galdetix.weather.utils.RetrieveWeatherRunnable;
import com.google.inject.Inject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import roboguice.activity.RoboActivity;

public class WeatherActivity extends RoboActivity implements RetrieveWeatherRunnable.OnWeatherUpdateListener, ReturnHomeUtil.ReturnHomeListener {

    public static final String TAG = "WeatherActivity";

    /**
     * Intent extra keys read in onCreate. For the scale, a non-empty saved preference wins and
     * EXTRA_DEFAULT_SCALE is read only when the preference is empty.
     */
    public static final String EXTRA_LATITUDE = "com.galdetix.weather.EXTRA_LATITUDE";
    public static final String EXTRA_LONGITUDE = "com.galdetix.weather.EXTRA_LONGITUDE";
    public static final String EXTRA_ZIPCODE = "com.galdetix.weather.EXTRA_ZIPCODE";
    public static final String EXTRA_DEFAULT_SCALE = "com.galdetix.weather.EXTRA_DEFAULT_SCALE";

    private static final String NOT_AVAILABLE = "--";
    /**
     * Number of hourly row views inflated in onCreate, and also the number of entries updateData
     * reads from the hours list, so the two must stay equal.
     */
    private static final int NUM_HOURS_AVAIL = 36;
    /**
     * Period between weather fetches in milliseconds: 300000 ms is 300 s.
     */
    private static final int WEATHER_TIMEOUT = 300000; // 300 seconds or 5 minutes;

    private String _latitude;
    private String _longitude;
    private String _zipCode;
    private int _scaleActiveColor;
    private int _scaleInactiveColor;

    private TextView currentCity;
    private ImageButton closeBtn;
    private View scaleBtn;
    private TextView currentTemp;
    private TextView fahrenheitScale;
    private TextView celsiusScale;
    private TextView currentDate;
    private ImageView currentIcon;
    private TextView currentCondition;

    private TextView windChill;
    private TextView windDirection;
    private TextView windSpeed;
    private TextView humidity;
    private TextView visibility;
    private TextView sunrise;
    private TextView sunset;

    private View dailyView;
    private HorizontalScrollView hourlyView;
    private ArrayList<View> days;
    private ArrayList<View> hours;
    private View modeBtn;
    private ImageView dailyImg;
    private ImageView hourlyImg;

    private LinearLayout forecast;
    private RelativeLayout failureMsg;

    /**
     * Both flags start false and are set in onCreate from preferences or extras, then flipped by
     * the scale and mode buttons.
     */
    private Boolean _isCelsius = false;
    private Boolean _isHourly = false;

    /**
     * Latest weather result, written on the fetch thread in onCurrentWeatherUpdated and read on
     * the UI thread in updateData. It stays null until the first success, and updateData does
     * nothing while it is null.
     */
    private RetrieveWeatherRunnable.CurrentWeather _currentWeather;
    /**
     * A new Timer is created in each onResume and cancelled in onPause, so fetches only repeat
     * while the screen is in the foreground.
     */
    Timer _timer;
    WeatherTimerTask _weatherTimerTask;
    private ReturnHomeUtil _returnHomeTimer = null;

    @Inject
    PreferenceService mPreferences;
    @Inject
    protected Control4Director _director;

    /**
     * Scrolls the hourly strip sideways by tx pixels: negative moves left, positive moves right,
     * and zero is skipped. It animates only when the view has smooth scrolling enabled.
     */
    private void doScrollX(int tx) {
        if (tx != 0) {
            if (hourlyView.isSmoothScrollingEnabled()) {
                hourlyView.smoothScrollBy(tx, 0);
            } else {
                hourlyView.scrollBy(tx, 0);
            }
        }
    }

    /**
     * Posted to the UI thread by onCurrentWeatherUpdated, because view updates must not run on the
     * fetch thread.
     */
    private final Runnable _notifyDataSetChanged = new Runnable() {
        public void run() {
            updateData();
        }
    };

    private final Runnable _notifyWeatherFailure = new Runnable() {
        @Override
        public void run() {
            showDataFailure();
        }
    };

    /**
     * Hides the weather content and shows the failure panel. _currentWeather is not cleared, and
     * the next successful updateData reverses these visibilities.
     */
    private void showDataFailure() {
        scaleBtn.setVisibility(View.INVISIBLE);
        currentCity.setVisibility(View.INVISIBLE);
        forecast.setVisibility(View.INVISIBLE);
        failureMsg.setVisibility(View.VISIBLE);
    }

    /**
     * Picks each mode icon's drawable from _isHourly and shows exactly one of the daily and hourly
     * containers, with the other set to GONE so it takes no space.
     */
    private void showMode() {
        dailyImg.setImageDrawable(getResources().getDrawable(_isHourly ? R.drawable.wtr_ico_day_o : R.drawable.wtr_ico_day_a));
        hourlyImg.setImageDrawable(getResources().getDrawable(_isHourly ? R.drawable.wtr_ico_hour_a : R.drawable.wtr_ico_hour_o));
        dailyView.setVisibility(_isHourly ? View.GONE : View.VISIBLE);
        hourlyView.setVisibility(_isHourly ? View.VISIBLE : View.GONE);
    }

    /**
     * Colours the selected scale label with the active colour and the other with the inactive
     * colour. The colours must be loaded before this is first called.
     */
    private void showScale() {
        fahrenheitScale.setTextColor(_isCelsius ? _scaleInactiveColor : _scaleActiveColor);
        celsiusScale.setTextColor(_isCelsius ? _scaleActiveColor : _scaleInactiveColor);
    }

    /**
     * Builds the full-style locale date, two spaces, then the short-style locale time, all from
     * the same Date instant.
     */
    private void updateCurrentTime() {
        Date currentDateTime = new Date();
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
        DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        currentDate.setText(dateFormat.format(currentDateTime.getTime()) + "  " + timeFormat.format(currentDateTime));
    }

    /**
     * Registered for ACTION_TIME_TICK in onResume and unregistered in onPause. The system sends
     * that broadcast once a minute, so the clock text advances without any fetch.
     */
    private BroadcastReceiver _timeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.compareTo(Intent.ACTION_TIME_TICK) == 0) {
                updateCurrentTime();
            }
        }
    };

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        // When the intent is null, no preferences or extras are read, so the screen keeps
        // Fahrenheit, daily mode and no location.
        Intent activityIntent = getIntent();
        if (null != activityIntent) {
            String scale = "";

            if (mPreferences != null) {
                scale = mPreferences.getWeatherDefaultScale(this);
                _isHourly = mPreferences.getWeatherIsHourly(this);
            }

            Bundle bundle = activityIntent.getExtras();
            if (null != bundle) {
                if (bundle.containsKey(EXTRA_LATITUDE)) {
                    _latitude = bundle.getString(EXTRA_LATITUDE);
                }

                if (bundle.containsKey(EXTRA_LONGITUDE)) {
                    _longitude = bundle.getString(EXTRA_LONGITUDE);
                }

                if (TextUtils.isEmpty(_zipCode) && bundle.containsKey(EXTRA_ZIPCODE)) {
                    _zipCode = bundle.getString(EXTRA_ZIPCODE);
                }

                if (TextUtils.isEmpty(scale) && bundle.containsKey(EXTRA_DEFAULT_SCALE)) {
                    scale = bundle.getString(EXTRA_DEFAULT_SCALE);
                }
            }

            // Any scale starting with C or c selects Celsius: "Celsius" gives true, while "F" or
            // an empty string gives false.
            _isCelsius = scale.startsWith("C") || scale.startsWith("c");
        }

        // Set-up view controllers
        this.setContentView(R.layout.activity_weather);

        // Loaded here because showScale, called a few lines below, relies on these colours.
        _scaleActiveColor = getResources().getColor(R.color.weather_scale_active);
        _scaleInactiveColor = getResources().getColor(R.color.weather_scale_inactive);

        currentCity = (TextView) this.findViewById(R.id.current_city);
        scaleBtn = this.findViewById(R.id.scaleBtn);
        closeBtn = (ImageButton) this.findViewById(R.id.closeBtn);
        fahrenheitScale = (TextView) this.findViewById(R.id.text_scaleF);
        celsiusScale = (TextView) this.findViewById(R.id.text_scaleC);
        // Must follow the lookups of both scale labels just above, since showScale writes to them.
        showScale();

        View cityTxtBtn = this.findViewById(R.id.city_header);
        View searchBtn = this.findViewById(R.id.search);

        // The city header and the search button both open the same city search dialog.
        cityTxtBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CitySearchFragment.show(getFragmentManager());
            }
        });

        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CitySearchFragment.show(getFragmentManager());
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Flips and saves the scale, then redraws from the cached result with no network request.
        // The getters take _isCelsius, so every value and unit label changes together.
        scaleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _isCelsius = !_isCelsius;
                if (mPreferences != null) {
                    mPreferences.setWeatherDefaultScale(_isCelsius ? "C" : "F");
                }
                showScale();
                updateData();
            }
        });

        currentTemp = (TextView) this.findViewById(R.id.current_temp);
        currentDate = (TextView) this.findViewById(R.id.date);
        currentIcon = (ImageView) this.findViewById(R.id.current_icon);
        currentCondition = (TextView) this.findViewById(R.id.current_condition);

        windChill = (TextView) this.findViewById(R.id.windchill);
        windDirection = (TextView) this.findViewById(R.id.wind_direction);
        windSpeed = (TextView) this.findViewById(R.id.wind_speed);
        humidity = (TextView) this.findViewById(R.id.humidity);
        visibility = (TextView) this.findViewById(R.id.visibility);

        sunrise = (TextView) this.findViewById(R.id.sunrise);
        sunset = (TextView) this.findViewById(R.id.sunset);

        dailyView = this.findViewById(R.id.day_view);
        days = new ArrayList<View>();
        days.add(0, this.findViewById(R.id.day1));
        days.add(1, this.findViewById(R.id.day2));
        days.add(2, this.findViewById(R.id.day3));
        days.add(3, this.findViewById(R.id.day4));
        days.add(4, this.findViewById(R.id.day5));

        modeBtn = this.findViewById(R.id.modeBtn);
        // Flips and saves the mode, then fetches again because the request itself carries
        // _isHourly.
        modeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _isHourly = !_isHourly;
                if (mPreferences != null) {
                    mPreferences.setWeatherIsHourly(_isHourly);
                }
                showMode();
                requestWeatherUpdate();
            }
        });
        dailyImg = (ImageView) this.findViewById(R.id.img_daily);
        hourlyImg = (ImageView) this.findViewById(R.id.img_hourly);

        hourlyView = (HorizontalScrollView) this.findViewById(R.id.hourly_view);

        // On key down, left and right scroll the hourly strip by one hour_max_width, while Alt
        // with either arrow jumps to that end. Key up and every other key go to the scroll view's
        // own handling.
        hourlyView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {

                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            if (!event.isAltPressed()) {
                                // getDimension returns pixels as a float, and the cast truncates
                                // it to whole pixels.
                                doScrollX(-(int) WeatherActivity.this.getResources().getDimension(R.dimen.hour_max_width));
                                return true;
                            } else {
                                return hourlyView.fullScroll(View.FOCUS_LEFT);
                            }
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            if (!event.isAltPressed()) {
                                doScrollX((int) WeatherActivity.this.getResources().getDimension(R.dimen.hour_max_width));
                                return true;
                            } else {
                                return hourlyView.fullScroll(View.FOCUS_RIGHT);
                            }
                    }
                }

                return hourlyView.executeKeyEvent(event);
            }
        });

        LinearLayout hourlyViews = (LinearLayout) this.findViewById(R.id.hourly_layout);
        hours = new ArrayList<View>();

        if (hourlyViews != null) {
            // The rows are inflated once here and refilled on every update rather than rebuilt. If
            // hourly_layout is absent, the hours list stays empty.
            for (int index = 0; index < NUM_HOURS_AVAIL; index++) {
                View hourly = View.inflate(this, R.layout.weather_hourly, null);
                hourlyViews.addView(hourly);
                hours.add(index, hourly);
            }
        }

        // Placed after hourlyView is found, because showMode changes its visibility.
        showMode();

        forecast = (LinearLayout) this.findViewById(R.id.forecast);

        failureMsg = (RelativeLayout) this.findViewById(R.id.connectionfailure);

        // Content and failure panel both start hidden, so the screen shows neither until the first
        // fetch succeeds or fails.
        scaleBtn.setVisibility(View.INVISIBLE);
        currentCity.setVisibility(View.INVISIBLE);
        forecast.setVisibility(View.INVISIBLE);
        failureMsg.setVisibility(View.INVISIBLE);

        // This activity is passed as the listener, so ReturnHomeUtil can query
        // hasExitActivityOverride.
        _returnHomeTimer = new ReturnHomeUtil(this, _director, this);
    }

    /**
     * Runs on the fetch thread. The result is stored first so the posted runnable reads the new
     * value.
     */
    @Override
    public void onCurrentWeatherUpdated(RetrieveWeatherRunnable.CurrentWeather currentWeather) {
        try {
            _currentWeather = currentWeather;
            runOnUiThread(_notifyDataSetChanged);
        } catch (Exception e) {
            Ln.e(e);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent e) {
        // The command is only used in the debug log, and the key still goes to the default
        // handling.
        RoomKeyCommand.Command command = KeyboardMap.translateKeyToRoomCommand(keyCode);
        Ln.d(TAG, "Key released: " + keyCode + " : " + e.getCharacters() + "    Command: " + command);

        return super.onKeyUp(keyCode, e);
    }

    @Override
    protected void onPause() {
        // Cancelling stops later runs, but a fetch thread already started may still call back
        // after the pause.
        if (_timer != null) {
            _timer.cancel();
        }

        if (_timeReceiver != null) {
            unregisterReceiver(_timeReceiver);
        }

        if (_returnHomeTimer != null) {
            _returnHomeTimer.pause();
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Drops any timer left over before scheduling a new one. Delay 0 makes each resume fetch
        // at once, then every WEATHER_TIMEOUT ms.
        if (_timer != null) {
            _timer.cancel();
        }

        _timer = new Timer();
        _weatherTimerTask = new WeatherTimerTask();
        _timer.schedule(_weatherTimerTask, 0, WEATHER_TIMEOUT);

        if (_timeReceiver != null) {
            IntentFilter timeFilter = new IntentFilter(Intent.ACTION_TIME_TICK);
            registerReceiver(_timeReceiver, timeFilter);
        }

        if (_returnHomeTimer != null) {
            _returnHomeTimer.resume();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();

        if (_returnHomeTimer != null) {
            _returnHomeTimer.doInteract();
        }
    }

    /**
     * Fetches only when both latitude and longitude are set, or a zip code is. Otherwise it
     * returns silently. It is called from the Timer thread and the UI thread, and each call starts
     * its own thread.
     */
    public void requestWeatherUpdate() {
        if (((_latitude != null) && (_longitude != null)) || (_zipCode != null)) {
            Runnable runnable = new RetrieveWeatherRunnable(this, true, _latitude, _longitude, _zipCode, _isHourly);
            ((RetrieveWeatherRunnable) runnable).setOnUpdateListener(this);
            new Thread(runnable).start();
        }
    }

    /**
     * Replaces all three location fields with the city's values, even null ones, then fetches at
     * once. A null cityInfo is ignored.
     */
    public void updateCurrentCity(RetrieveCitiesRunnable.CityInfo cityInfo) {
        if (cityInfo != null) {
            _latitude = cityInfo.getLatitude();
            _longitude = cityInfo.getLongitude();
            _zipCode = cityInfo.getZipCode();
            requestWeatherUpdate();
        }
    }

    /**
     * Must run on the UI thread, since it writes views directly. Celsius pairs speed with kph and
     * distance with kms, and Fahrenheit pairs them with mph and miles.
     */
    public void updateData() {
        if (null != _currentWeather) {
            currentCity.setText(_currentWeather.getCity());
            currentTemp.setText(_currentWeather.getTemperature(_isCelsius));
            updateCurrentTime();
            currentIcon.setImageLevel(_currentWeather.getIconId());
            currentCondition.setText(_currentWeather.getCondition());
            windChill.setText(_currentWeather.getWindchill(_isCelsius));
            windDirection.setText(_currentWeather.getWindDirection());
            windSpeed.setText(_currentWeather.getWindSpeed(_isCelsius) + " " + getResources().getString(_isCelsius ? R.string.kph : R.string.mph));
            humidity.setText(_currentWeather.getHumidity());
            visibility.setText(_currentWeather.getVisibility(_isCelsius) + " " + getResources().getString(_isCelsius ? R.string.kms : R.string.miles));

            DateFormat timeForm = DateFormat.getTimeInstance(DateFormat.MEDIUM);

            //Sunrise and Sunset times
            Date sunriseDt = _currentWeather.getSunrise();
            Date sunsetDt = _currentWeather.getSunset();
            // A missing sunrise or sunset shows "--" instead of a time.
            this.sunrise.setText(sunriseDt != null ? timeForm.format(sunriseDt) : NOT_AVAILABLE);
            this.sunset.setText(sunsetDt != null ? timeForm.format(sunsetDt) : NOT_AVAILABLE);

            // Five matches the five day views collected in onCreate. A slot whose view or data is
            // null keeps its old text.
            if (_currentWeather.has5day()) {
                for (int i = 0; i < 5; i++) {
                    View day = days.get(i);
                    RetrieveWeatherRunnable.WeatherDay weatherDay = _currentWeather.getDayAtIndex(i);
                    if (day != null && weatherDay != null) {
                        TextView dayVal = (TextView) day.findViewById(R.id.day);
                        ImageView dayIcon = (ImageView) day.findViewById(R.id.icon);
                        TextView dayTemp = (TextView) day.findViewById(R.id.temp);
                        TextView dayCond = (TextView) day.findViewById(R.id.condition);

                        dayVal.setText(weatherDay.getDay());
                        dayIcon.setImageLevel(weatherDay.getIconId());
                        dayTemp.setText(weatherDay.getHigh(_isCelsius) + " | " + weatherDay.getLow(_isCelsius));
                        dayCond.setText(weatherDay.getCondition());
                    }
                }
            }

            // Every hourly row is refreshed even in daily mode, as long as the result has hourly
            // data.
            if (_currentWeather.hasHourly()) {
                for (int i = 0; i < NUM_HOURS_AVAIL; i++) {
                    View hour = hours.get(i);
                    RetrieveWeatherRunnable.WeatherHour weatherHour = _currentWeather.getHourAtIndex(i);
                    if (hour != null && weatherHour != null) {
                        TextView hourVal = (TextView) hour.findViewById(R.id.hour);
                        ImageView hourIcon = (ImageView) hour.findViewById(R.id.icon);
                        TextView hourTemp = (TextView) hour.findViewById(R.id.temp);
                        TextView hourCond = (TextView) hour.findViewById(R.id.chancePercent);

                        hourIcon.setImageLevel(weatherHour.getIconId());
                        hourTemp.setText(weatherHour.getTemp(_isCelsius));
                        hourCond.setText(weatherHour.getProbOfPrecip() + "%");

                        // Builds an hour-only label from the locale's short time pattern with
                        // ":mm" removed: "h:mm a" becomes "h a" and "HH:mm" becomes "HH". When the
                        // format is not a SimpleDateFormat, "hh a" is used instead.
                        if (weatherHour.getTime() != null) {
                            DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
                            String pattern;
                            if (dateFormat instanceof SimpleDateFormat) {
                                pattern = ((SimpleDateFormat) dateFormat).toPattern();
                            } else {
                                pattern = "hh a";
                            }
                            pattern = pattern.replace(":mm", "");
                            hourVal.setText((String) android.text.format.DateFormat.format(pattern, weatherHour.getTime()));
                        } else {
                            hourVal.setText("");
                        }
                    }
                }
            }

            // Shown only after a successful fill, which undoes both the initial hiding and any
            // earlier failure panel.
            scaleBtn.setVisibility(View.VISIBLE);
            currentCity.setVisibility(View.VISIBLE);
            forecast.setVisibility(View.VISIBLE);
            failureMsg.setVisibility(View.GONE);
        }
    }

    /**
     * Called on the fetch thread, so the failure panel change is posted to the UI thread.
     */
    @Override
    public void onWeatherRequestFailure() {
        try {
            runOnUiThread(_notifyWeatherFailure);
        } catch (Exception e) {
            Ln.e(e);
        }
    }

    /**
     * Reported to ReturnHomeUtil, which this activity registered as its listener in onCreate.
     */
    @Override
    public boolean hasExitActivityOverride() {
        return false;
    }

    /**
     * Runs on the Timer's background thread. requestWeatherUpdate then starts yet another thread
     * for the network work.
     */
    private class WeatherTimerTask extends TimerTask {
        @Override
        public void run() {
            requestWeatherUpdate();
        }
    }
}
