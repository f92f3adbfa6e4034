/*
 * Robolectric tests that open WeatherActivity through the "com.galdetix.weather.WEATHER_ACTIVITY"
 * action with a ZIP code and check what it shows, with a WeatherStandIn server reached through
 * WeatherServiceLocator.PROPERTY_URL. The server is started and the property set before each test,
 * and both are undone after it. Answers arrive asynchronously, so each test either waits on a view
 * condition with MiscJobsSupport.await or runs MiscJobsSupport.idle before reading views.
 */
package com.galdetix.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galdetix.app.MiscJobsSupport;
import com.galdetix.weather.activity.WeatherActivity;
import com.galdetix.weather.utils.WeatherServiceLocator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.weather.WeatherStandIn;

/** Job 40: the weather screen, started by the action the app defines for it, against the weather stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WeatherJobsTest {
    private WeatherStandIn mStandIn;

    @Before
    public void startStandIn() throws Exception {
        // Port 0 picks a free port, and the property carries the address getUrl reports.
        mStandIn = new WeatherStandIn(0).start();
        System.setProperty(WeatherServiceLocator.PROPERTY_URL, mStandIn.getUrl());
    }

    @After
    public void stopStandIn() {
        mStandIn.stop();
        System.clearProperty(WeatherServiceLocator.PROPERTY_URL);
    }

    private WeatherActivity open(String zip) {
        Intent intent = new Intent("com.galdetix.weather.WEATHER_ACTIVITY").putExtra(WeatherActivity.EXTRA_ZIPCODE, zip);
        // setup() drives the activity through create, start and resume, so its views exist when
        // the tests look them up.
        return Robolectric.buildActivity(WeatherActivity.class, intent).setup().get();
    }

    @Test
    public void showsWeatherSwitchesScaleAndCity() {
        WeatherActivity activity = open("84043");
        final TextView city = (TextView) activity.findViewById(R.id.current_city);
        // The city becoming visible marks the first answer as shown, and the text checks below
        // rely on that.
        MiscJobsSupport.await(() -> city.getVisibility() == View.VISIBLE);
        assertEquals("Lehi, UT", city.getText().toString());
        TextView temp = (TextView) activity.findViewById(R.id.current_temp);
        assertEquals("39", temp.getText().toString());
        activity.findViewById(R.id.scaleBtn).performClick();
        // This is checked without waiting, so the scale switch must update the text at once. The
        // value 4 equals 39 read as Fahrenheit and converted to Celsius: (39 − 32) × 5 / 9 ≈ 3.9,
        // rounded.
        assertEquals("4", temp.getText().toString());

        activity.findViewById(R.id.search).performClick();
        // Idling lets the dialog fragment be added, so the lookup by tag below finds it.
        MiscJobsSupport.idle();
        Dialog search = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("C4ThemedDialogFragment")).getDialog();
        ((EditText) search.findViewById(R.id.search)).setText("Paris");
        final ListView results = (ListView) search.findViewById(R.id.listView);
        // Waits for the lookup of "Paris" to answer with exactly one entry before clicking
        // position 0.
        MiscJobsSupport.await(() -> results.getCount() == 1);
        results.performItemClick(null, 0, 0);
        MiscJobsSupport.await(() -> city.getText().toString().equals("Paris, France"));
        assertEquals("11", temp.getText().toString());
    }

    @Test
    public void clearedSearchStaysEmptyWhenTheLookupAnswers() throws Exception {
        WeatherActivity activity = open("84043");
        activity.findViewById(R.id.search).performClick();
        MiscJobsSupport.idle();
        Dialog search = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("C4ThemedDialogFragment")).getDialog();
        ((EditText) search.findViewById(R.id.search)).setText("Paris");
        search.findViewById(R.id.clear_search).performClick();
        ListView results = (ListView) search.findViewById(R.id.listView);
        // The stand-in answers the lookup within this time.
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            MiscJobsSupport.idle();
            // Asserting on every pass, not once at the end, catches a late lookup answer that
            // refills the list after the clear.
            assertEquals(0, results.getCount());
        }
    }

    @Test
    public void unknownPlaceShowsFailure() {
        WeatherActivity activity = open("00000");
        final View failure = activity.findViewById(R.id.connectionfailure);
        // The failure view showing, with the city still hidden, is how an unknown ZIP code
        // surfaces.
        MiscJobsSupport.await(() -> failure.getVisibility() == View.VISIBLE);
        assertTrue(activity.findViewById(R.id.current_city).getVisibility() != View.VISIBLE);
    }
}
