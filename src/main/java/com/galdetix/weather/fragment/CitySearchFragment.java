/*
 * Shows a cancellable dialog where the user types a city name, looks up matching cities on
 * background threads and lists them. Picking a city hands it to the host WeatherActivity and
 * closes the dialog. Lookups are throttled: the first one fires at once and opens a one-second
 * timer window. Text typed during that window is held in pendingRequest, and only the latest is
 * sent, either when the timer fires, when a result arrives or when a lookup fails. Each lookup
 * takes a number from _requestGeneration, and answers whose number is no longer current are
 * dropped, so stale results never overwrite newer ones or a cleared list.
 */
package com.galdetix.weather.fragment;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.android.ui.dialog.C4ThemedDialogFragment;
import com.galdetix.weather.R;
import com.galdetix.weather.activity.WeatherActivity;
import com.galdetix.weather.adapter.CitySearchAdapter;
import com.galdetix.weather.utils.RetrieveCitiesRunnable;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class CitySearchFragment extends C4ThemedDialogFragment implements RetrieveCitiesRunnable.OnCitiesUpdateListener
{
    private ArrayAdapter<RetrieveCitiesRunnable.CityInfo> _listAdapter;
    private ListView _results;
    private EditText _input;
    private ImageButton _clearButton;
    /**
     * Length in milliseconds of the throttle window opened by requestCityList.
     */
    private final long TIMER_DELAY = 1000;
    /**
     * Non-null while a throttle window is open; null means the next lookup may fire at once.
     */
    private Timer timer;
    /**
     * Latest text deferred during the throttle window; an empty string means nothing is waiting,
     * and a newer deferral replaces an older one.
     */
    private String pendingRequest;
    /**
     * Bumped for every lookup sent and whenever the text drops below three characters; a callback
     * carrying an older number is ignored.
     */
    private final AtomicInteger _requestGeneration = new AtomicInteger();

    /**
     * Creates the dialog, shows it under C4ThemedDialogFragment.TAG and returns the instance so
     * the caller can keep it.
     */
    public static CitySearchFragment show(FragmentManager fragmentManager)
    {
        CitySearchFragment result = new CitySearchFragment();
        result.show(fragmentManager, C4ThemedDialogFragment.TAG);
        return result;
    }

    /**
     * Runs on each layout pass and keeps asking for the soft keyboard until immResultReceiver
     * reports it shown and removes this listener.
     */
    private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout()
        {
            showKeyboard();
        }
    };

    private ResultReceiver immResultReceiver = new ResultReceiver(new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg)
        {
            return false;
        }
    }))
    {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData)
        {
            super.onReceiveResult(resultCode, resultData);
            // Once the keyboard is shown, stop trying to show it on every layout pass
            if (resultCode == InputMethodManager.RESULT_SHOWN || resultCode == InputMethodManager.RESULT_UNCHANGED_SHOWN)
            {
                _input.getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
            }
        }
    };

    /**
     * Asks for the keyboard on _input as an implicit request; the outcome is reported to
     * immResultReceiver.
     */
    private void showKeyboard()
    {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(_input, InputMethodManager.SHOW_IMPLICIT, immResultReceiver);
    }

    /**
     * Hides the keyboard of _input's window unless it was forced open, and returns whether the
     * input method hid it.
     */
    private boolean hideSoftKeyboard()
    {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        return inputMethodManager.hideSoftInputFromWindow(_input.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Builds the dialog content and wires its listeners; _clearButton is looked up after the text
     * and editor listeners are set, which is fine because they only touch it when they fire.
     */
    @Override
    protected void initializeBuilder()
    {
        View layout = getActivity().getLayoutInflater().inflate(R.layout.fragment_city_search, null);
        layout.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
        builder = new C4Dialog.C4DialogBuilder(getActivity(), layout);
        builder.setCancellable(true);

        _results = (ListView) layout.findViewById(R.id.listView);
        _listAdapter = new CitySearchAdapter(getActivity(), android.R.id.text1);
        _results.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                RetrieveCitiesRunnable.CityInfo city = (RetrieveCitiesRunnable.CityInfo) parent.getItemAtPosition(position);
                if (city != null)
                {
                    Activity parentActivity = getActivity();
                    // Only a WeatherActivity host can take the chosen city; with any other host
                    // the tap does nothing and the dialog stays open.
                    if(parentActivity!=null  && parentActivity instanceof WeatherActivity) {
                        ((WeatherActivity)parentActivity).updateCurrentCity(city);
                        dismiss();
                    }
                }
            }
        });
        _results.setAdapter(_listAdapter);

        _input = (EditText) layout.findViewById(R.id.search);
        _input.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Lookups start only above three characters: a four-letter prefix asks for cities,
                // while exactly three characters neither asks nor clears the list.
                if (s.length() > 3)
                {
                    requestCityList(s.toString(), false);
                }
            }

            @Override
            public void afterTextChanged(final Editable s)
            {
                hideOrShowClearButton();

                // Below three characters the list is emptied and the generation is bumped, so any
                // answer still in flight is thrown away; clearing pendingRequest stops the timer
                // from sending deferred text.
                if(s.length() <3){
                    _requestGeneration.incrementAndGet();
                    pendingRequest = "";
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            _listAdapter.clear();
                        }
                    });
                }
            }
        });
        _input.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView view, int keyCode, KeyEvent event)
            {
                // The search key skips throttling and sends the text at once, then moves focus to
                // the clear button, whose focus listener hides the keyboard.
                if (keyCode == EditorInfo.IME_ACTION_SEARCH)
                {
                    requestCityList(view.getText().toString(), true);
                    _clearButton.requestFocus();
                    return true;
                }

                return false;
            }
        });
        _input.requestFocus();

        _clearButton = (ImageButton) layout.findViewById(R.id.clear_search);
        _clearButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Setting empty text runs afterTextChanged, which empties the list and invalidates
                // answers still in flight.
                _input.setText("");
                _clearButton.setVisibility(View.INVISIBLE);
                _input.requestFocusFromTouch();
            }
        });
        _clearButton.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    hideSoftKeyboard();
                }
            }
        });

        // Sets the button's starting visibility from whatever text the field starts with.
        hideOrShowClearButton();
    }

    /**
     * With no open window, starts the one-second timer and sends this lookup now. With a window
     * open, a non-immediate call only replaces pendingRequest, while an immediate call still sends
     * at once and leaves the timer running. Example: typing 'Lond' then 'Londo' within a second
     * sends 'Lond' at once and sends 'Londo' when the timer fires or when the 'Lond' answer
     * arrives, whichever comes first.
     */
    public void requestCityList(String input, boolean immediate)
    {
        if (timer == null)
        {
            timer = new Timer();
            timer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    sendPendingRequest();
                }
            }, TIMER_DELAY);
        }
        else if (!immediate)
        {
            pendingRequest = input;
            return;
        }

        // The text about to be sent supersedes anything deferred.
        pendingRequest = "";
        if (input != null)
        {
            // The captured number ties this lookup's callbacks to it; a later lookup or a short
            // text makes them stale.
            final int generation = _requestGeneration.incrementAndGet();
            RetrieveCitiesRunnable retrieveCitiesRunnable = new RetrieveCitiesRunnable(getActivity(), input);
            retrieveCitiesRunnable.setOnUpdateListener(new RetrieveCitiesRunnable.OnCitiesUpdateListener()
            {
                @Override
                public void onCitiesRequestFailure()
                {
                    // A stale failure is ignored; a current one lets the deferred text, if any, be
                    // sent.
                    if (generation == _requestGeneration.get())
                    {
                        CitySearchFragment.this.onCitiesRequestFailure();
                    }
                }

                @Override
                public void onCitiesUpdated(List<RetrieveCitiesRunnable.CityInfo> cities)
                {
                    CitySearchFragment.this.onCitiesUpdated(cities, generation);
                }
            });
            // Each lookup runs on its own new thread.
            Thread thread = new Thread(retrieveCitiesRunnable);
            thread.start();
        }
    }

    /**
     * Closes the throttle window and, when text is waiting, sends it through requestCityList,
     * which opens a new window. Called from the timer thread, after each result and after a
     * failure.
     */
    private void sendPendingRequest()
    {
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }

        if (!TextUtils.isEmpty(pendingRequest))
        {
            requestCityList(pendingRequest, false);
        }
    }

    private void hideOrShowClearButton()
    {
        _clearButton.setVisibility(_input.getText().length() > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Text deferred before the fragment paused is dropped on resume.
        pendingRequest = "";
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Sizes the dialog window from the popup dimensions once the dialog exists.
        int dialogWidth = getResources().getDimensionPixelSize(R.dimen.city_search_popup_width);
        int dialogHeight = getResources().getDimensionPixelSize(R.dimen.city_search_popup_height);
        getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
    }

    @Override
    public void onCitiesRequestFailure()
    {
        sendPendingRequest();
    }

    /**
     * Reads the current generation, so a list delivered through this public entry point is treated
     * as the answer to the latest lookup.
     */
    @Override
    public void onCitiesUpdated(final List<RetrieveCitiesRunnable.CityInfo> cities)
    {
        onCitiesUpdated(cities, _requestGeneration.get());
    }

    private void onCitiesUpdated(final List<RetrieveCitiesRunnable.CityInfo> cities, final int generation)
    {
        // The adapter is touched only on the UI thread, and only by the answer to the latest lookup.
        Activity activity = getActivity();
        // Once the fragment is detached there is no activity to post to, so the answer is dropped.
        if (activity == null)
        {
            return;
        }
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Checked again on the UI thread, because a newer lookup or a cleared field may
                // have bumped the generation after this answer was posted.
                if (generation != _requestGeneration.get())
                {
                    return;
                }
                // Change notifications are held off while the list is rebuilt, so the view redraws
                // once, at notifyDataSetChanged.
                _listAdapter.setNotifyOnChange(false);
                _listAdapter.clear();

                if (cities != null && cities.size() > 0)
                {
                    for (int i = 0; i < cities.size(); i++)
                    {
                        RetrieveCitiesRunnable.CityInfo city = cities.get(i);
                        // Entries that are null or have no name are left out.
                        if (city != null && !TextUtils.isEmpty(city.getName()))
                        {
                            _listAdapter.add(city);
                        }
                    }
                }

                _listAdapter.notifyDataSetChanged();

                // After a search-key lookup the clear button holds focus; when results are
                // present, focus moves to the list.
                if (_clearButton.hasFocus() && _listAdapter.getCount() > 0)
                {
                    _results.requestFocus();
                }

                // Each answer ends the current window early and sends the latest deferred text, if
                // any.
                sendPendingRequest();
            }
        });
    }
}
