/*
 * Shows and controls a radio tuner in the current room. onCreate looks up the tuner by device id
 * and disables controls the tuner does not support. It then renders the first status text. Each
 * device update and each room media refresh reruns updateControls. That method builds a multi-line
 * status from the room's media info, filling gaps from the tuner itself. Button handlers forward
 * to the tuner. On XM tuners, tune up and down become channel up and down, and a search button is
 * shown. Presets are picked from a dialog or from TunerPresetListActivity, both numbering presets
 * from 1.
 */
package com.galdetix.listenandwatch.ui.transport;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.android.ui.recycler.RvAdapter;
import com.galdetix.android.ui.recycler.SimpleRvAdapter;
import com.galdetix.android.ui.recycler.view.RvWidget;
import com.galdetix.android.ui.recycler.view.RvWidgetView;
import com.galdetix.director.data.Room;
import com.galdetix.director.device.Device;
import com.galdetix.director.device.Tuner;
import com.galdetix.director.device.XMTuner;
import com.galdetix.listenandwatch.R;

import java.util.ArrayList;
import java.util.List;

public class TunerActivity extends AVDeviceActivity implements TunerSearchDialog.ITunerSearchCallbacks
{
    private static final String TAG = "TunerActivity";

    private TextView _mediaInfo;
    /**
     * Holds the last intent started by onTunerPresetListClicked.
     */
    Intent intent=null;
    /**
     * Device updates are sent through runOnUiThread because views may only be changed on the UI
     * thread; runOnUiThread runs the runnable at once if it is already on that thread.
     */
    private final Device.OnDeviceUpdateListener _updateListener = new Device.OnDeviceUpdateListener()
    {
        @Override
        public void onDeviceUpdated(Device device)
        {
            runOnUiThread(_updateControlsRunnable);
        }
    };

    /**
     * One shared runnable instance is posted for every update, so no new object is made per
     * callback.
     */
    private final Runnable _updateControlsRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            updateControls();
        }
    };

    private Tuner _tuner;

    /**
     * Maps the media info's tuner type to a localized band label for the status line. An empty
     * type falls back to the tuner's current band, then to the XM label if the device is an XM
     * tuner. An unknown non-empty type, such as "DABBand", yields "" and leaves a blank after the
     * channel number.
     */
    private String convertTunerTypeToBand(String tunerType)
    {
        String result = "";

        if (TextUtils.isEmpty(tunerType))
        {
            Tuner.TunerBand currBand = _tuner.getCurrentBand();
            if (currBand == Tuner.TunerBand.AM)
            {
                result = getString(R.string.law_av_am);
            }
            else if (currBand == Tuner.TunerBand.FM)
            {
                result = getString(R.string.law_av_fm);
            }
            else if (currBand == Tuner.TunerBand.XM)
            {
                result = getString(R.string.law_av_xm);
            }

            // Reached when the current band is none of AM, FM or XM but the device type says XM.
            if (TextUtils.isEmpty(result) && _tuner.getDeviceType() == Device.DeviceType.xmTunerDeviceType)
            {
                result = getString(R.string.law_av_xm);
            }
        }
        else
        {
            if (tunerType.equals("AMBand"))
            {
                result = getString(R.string.law_av_am);
            }
            else if (tunerType.equals("FMBand"))
            {
                result = getString(R.string.law_av_fm);
            }
            else if (tunerType.equals("XMBand") || tunerType.equals("XM"))
            {
                result = getString(R.string.law_av_xm);
            }
        }

        return result;
    }

    /**
     * Looks up the tuner by device id and disables the controls it doesn't support. If the id
     * resolves to no device, the screen goes home, as it does without a room, and _tuner stays
     * null, which updateControls checks for.
     */
    private void initializeControls()
    {
        // The cast means a device of another class under this id throws ClassCastException rather
        // than going home.
        _tuner = (Tuner) _navigator.getCurrentRoom().deviceWithID(_deviceId);

        if (_tuner == null)
        {
            onGoHome();
            return;
        }
        // From here on, every device update reruns updateControls.
        _tuner.setOnUpdateListener(_updateListener);

        _mediaInfo = (TextView) findViewById(R.id.tuner_media_info);
        TextView mediaFMBand = (TextView) findViewById(R.id.tuner_fm);
        TextView mediaAMBand = (TextView) findViewById(R.id.tuner_am);
        TextView presetList = (TextView) findViewById(R.id.preset_list);



        // Without discrete band control, FM is blanked and AM is relabelled as a single band
        // button; onTuneAMClicked then toggles the band instead of selecting AM.
        if (!_tuner.getHasDiscreetBandControl())
        {
            mediaFMBand.setText("");
            mediaFMBand.setFocusable(false);
            mediaFMBand.setEnabled(false);
            mediaAMBand.setText(R.string.law_av_band);
        }

        // With no presets, the preset list label is cleared and disabled.
        if (_tuner.numPresets() == 0)
        {
            presetList.setText("");
            presetList.setFocusable(false);
            presetList.setEnabled(false);
        }

        ImageButton mediaPresetUp = (ImageButton) findViewById(R.id.tuner_preset_up);
        ImageButton mediaPresetDown = (ImageButton) findViewById(R.id.tuner_preset_down);

        if (!_tuner.getHasPresetUpDownControl())
        {
            mediaPresetUp.setImageDrawable(null);
            mediaPresetUp.setFocusable(false);
            mediaPresetUp.setEnabled(false);
            mediaPresetDown.setImageDrawable(null);
            mediaPresetDown.setFocusable(false);
            mediaPresetDown.setEnabled(false);
        }

        ImageView mediaNext = (ImageView) findViewById(R.id.tuner_sf);
        ImageView mediaPrev = (ImageView) findViewById(R.id.tuner_sb);

        // Read into a local so the XM branch below can force it to false without touching the
        // tuner.
        boolean hasDiscreetChannelControl = _tuner.getHasDiscreetChannelControl();
        if (_tuner != null && _tuner.getDeviceType() == Device.DeviceType.xmTunerDeviceType)
        {
            // XM tuners hide the band buttons and the seek buttons
            hasDiscreetChannelControl = false;

            mediaAMBand.setText("");
            mediaAMBand.setFocusable(false);
            mediaAMBand.setEnabled(false);

            mediaFMBand.setText("");
            mediaFMBand.setFocusable(false);
            mediaFMBand.setEnabled(false);
        }

        if (!hasDiscreetChannelControl)
        {
            mediaNext.setImageBitmap(null);
            mediaNext.setFocusable(false);
            mediaNext.setEnabled(false);
            mediaPrev.setImageBitmap(null);
            mediaPrev.setFocusable(false);
            mediaPrev.setEnabled(false);
        }
    }

    /**
     * Builds the status text in a fixed order: a title or channel line, then a channel or tuner
     * name line, then artist, then genre. Room media info wins; tuner values fill only the fields
     * it leaves empty.
     */
    private void updateControls()
    {
        // Also reached from the update listener and updateRoomMediaControls, so it must tolerate
        // no tuner bound or no current room.
        if (_tuner == null || _navigator.getCurrentRoom() == null)
        {
            return;
        }

        Room.MediaInfo mediaInfo = _navigator.getCurrentRoom().getCurrentMediaInfo();

        String title        = null;
        String artist       = null;
        String channelName  = null;
        String channelNum   = null;
        String radioText    = null;
        String mediaPSN     = null;
        String tunerType    = null;
        String tunerGenre   = null;

        if (mediaInfo != null)
        {
            title        = mediaInfo.getTitle();
            artist       = mediaInfo.getArtist();
            channelNum   = mediaInfo.getTunerChannel();
            radioText    = mediaInfo.getTunerRadioText();
            tunerType    = mediaInfo.getTunerType();
            mediaPSN     = mediaInfo.getTunerPSN();
            tunerGenre   = mediaInfo.getTunerGenre();
            channelName  = mediaInfo.getTunerChannelName();
        }

        // Channel, PSN and radio text fall back to the tuner only when it reports feedback; artist
        // and channel name fall back regardless.
        if (_tuner.getHasFeedback())
        {
            if (TextUtils.isEmpty(channelNum))
            {
                channelNum = _tuner.getLastChannel();
            }
            if (TextUtils.isEmpty(mediaPSN))
            {
                mediaPSN = _tuner.getPSN();
            }
            if (TextUtils.isEmpty(radioText))
            {
                radioText = _tuner.getRadioText();
            }
        }

        String band = convertTunerTypeToBand(tunerType);

        if (TextUtils.isEmpty(artist))
        {
            artist = _tuner.getArtist();
        }
        if (TextUtils.isEmpty(channelName))
        {
            channelName = _tuner.getChannelName();
        }
        // The cast assumes any device of XM type is an XMTuner instance.
        if (TextUtils.isEmpty(tunerGenre) && _tuner.getDeviceType() == Device.DeviceType.xmTunerDeviceType)
        {
            // Get the Channel category from the XM Device
            tunerGenre = ((XMTuner) _tuner).getCurrentCategoryName();
        }

        boolean shownChannelNum = false;
        String str = "";

        // Example with no title, channel "101", band FM, no channel name, PSN "ROCK" and radio
        // text "Hits": the first line is "<channel label>: 101 FM - ROCK", "Hits" goes on the next
        // line, and the tuner name follows below.
        if (TextUtils.isEmpty(title))
        {
            if (TextUtils.isEmpty(channelNum))
            {
                // With neither title nor channel, only the tuner name appears, and the block below
                // adds nothing.
                str = _tuner.getName() + "\n";
            }
            else
            {
                shownChannelNum = true;
                str = getString(R.string.law_av_channel) + ": " + channelNum + " " + band;

                if (!TextUtils.isEmpty(channelName))
                {
                    str = str + " - " + channelName;

                    if (!TextUtils.isEmpty(mediaPSN))
                    {
                        str = str + "\n" + mediaPSN;
                    }

                    if (!TextUtils.isEmpty(radioText))
                    {
                        str = str + "\n" + radioText;
                    }
                }
                else if (!TextUtils.isEmpty(mediaPSN))
                {
                    str = str + " - " + mediaPSN;

                    if (!TextUtils.isEmpty(radioText))
                    {
                        str = str + "\n" + radioText;
                    }
                }
                else if (!TextUtils.isEmpty(radioText))
                {
                    str = str + " - " + radioText;
                }

                str = str + "\n";
            }
        }
        else
        {
            str = title + "\n";
        }

        // if we have a channel, but haven't yet shown it, add this line
        if (!shownChannelNum && !TextUtils.isEmpty(channelNum))
        {
            str = str + getString(R.string.law_av_channel) + ": " + channelNum + " " + band;

            if (!TextUtils.isEmpty(channelName))
            {
                str = str + " - " + channelName;

                if (!TextUtils.isEmpty(mediaPSN))
                {
                    str = str + "\n" + mediaPSN;
                }

                if (!TextUtils.isEmpty(radioText))
                {
                    str = str + "\n" + radioText;
                }
            }
            else if (!TextUtils.isEmpty(mediaPSN))
            {
                str = str + " - " + mediaPSN;

                if (!TextUtils.isEmpty(radioText))
                {
                    str = str + "\n" + radioText;
                }
            }
            else if (!TextUtils.isEmpty(radioText))
            {
                str = str + " - " + radioText;
            }

            str = str + "\n";
        }
        else if (shownChannelNum)
        {
            str += _tuner.getName() + "\n";
        }


        if (!TextUtils.isEmpty(artist))
        {
            str = str + getString(R.string.law_music_artist) + ": " + artist + "\n";
        }

        if (!TextUtils.isEmpty(tunerGenre))
        {
            str = str + getString(R.string.law_music_genre) + ": " + tunerGenre + "\n";
        }

        if (_mediaInfo != null)
            _mediaInfo.setText(str);
    }

    @Override
    protected View getInnerContentView()
    {
        return _layoutInflater.inflate(R.layout.tuner_activity, null);
    }

    @Override
    public Tuner getTuner()
    {
        return _tuner;
    }

    /**
     * Returns null only when no tuner is bound; otherwise the cast assumes the tuner is an
     * XMTuner.
     */
    @Override
    public XMTuner getXMTuner()
    {
        if (_tuner == null)
        {
            return null;
        }
        else
        {
            return (XMTuner) _tuner;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without a current room, nothing is set up and _tuner stays null.
        if (_navigator.getCurrentRoom() == null)
        {
            return;
        }

        initializeControls();
        // Must follow initializeControls, which binds _tuner and _mediaInfo that updateControls
        // reads.
        updateControls();

        if (_tuner instanceof XMTuner)
            findViewById(R.id.search).setVisibility(View.VISIBLE);
    }

    public void onPresetDownClicked(View v)
    {
        _tuner.presetDown();
    }

    public void onPresetListClicked(final View v)
    {
        // Builds labels "Preset 1" to "Preset n" for a tuner with n presets; row index i stands
        // for preset i+1.
        String[] presetList = new String[_tuner.numPresets()];
        List<String> lst = new ArrayList<String>();
        for (int i=0; i<_tuner.numPresets(); ++i)
        {
            presetList[i] = "Preset " +(i+1);
            lst.add(presetList[i]);
        }

        final RvWidget widget = new SimpleRvAdapter.Builder(new RvWidgetView(this))
                .withData(lst)
                .build();
        // Select the clicked preset
        widget.setOnItemClickListener(new RvAdapter.OnItemClickListener() {
            @Override
            public void onItemClicked(View view, Object item) {
                // Presets count from 1, as the row labels do.
                _tuner.selectPreset(widget.getAdapterIndex(view) + 1);
            }
        });

        new C4Dialog.C4DialogBuilder(this, widget)
                .setTitle(R.string.law_av_preset_list)
                .create()
                .show();
    }

    public void onPresetUpClicked(View v)
    {
        _tuner.presetUp();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Asks the tuner for fresh state on each resume; the reply arrives through the update
        // listener. _tuner is null if no room or device was found.
        if (_tuner != null)
            _tuner.getUpdatedInfo();
    }

    public void onSearchClicked(View v)
    {
        TunerSearchDialog.showSearchDialog(getFragmentManager(), null);
    }

    public void onTuneAMClicked(View v)
    {
        // Matches initializeControls: without discrete band control, this button is the generic
        // band button.
        if (_tuner.getHasDiscreetBandControl())
        {
            _tuner.selectAMBand();
        }
        else
        {
            _tuner.toggleBand();
        }
    }

    public void onTuneDownClicked(View v)
    {
        // XM tuners step channels; other tuners use the inherited track back and forward handlers.
        if (_tuner != null && _tuner.getDeviceType() == Device.DeviceType.xmTunerDeviceType)
        {
            onChannelDownClicked(v);
        }
        else
        {
            onTrackBackClicked(v);
        }
    }

    public void onTuneFMClicked(View v)
    {
        _tuner.selectFMBand();
    }

    public void onTuneUpClicked(View v)
    {
        if (_tuner != null && _tuner.getDeviceType() == Device.DeviceType.xmTunerDeviceType)
        {
            onChannelUpClicked(v);
        }
        else
        {
            onTrackForwardClicked(v);
        }
    }

    public void onTunerPresetListClicked(View v)
    {
        intent = new Intent(this, TunerPresetListActivity.class);
        // The tuner id is passed so the list activity can look up the same device.
        intent.putExtra("com.galdetix.ui.DeviceId", _tuner.getId());
        startActivity(intent);
    }

    @Override
    protected void updateRoomMediaControls()
    {
        // After the base class refreshes its media controls, the tuner status text is rebuilt as
        // well.
        super.updateRoomMediaControls();
        updateControls();
    }
}
