/*
 * Builds the security settings screen for one partition as titled sections of switch and slider
 * rows, and applies each row's change through a callback. On each background load it clears the
 * partition's extras, adds a partition section with three switches and a touchpanel section with
 * one volume slider, and seeds each row from the partition or the alarm audio stream. It then
 * copies only visible sections and rows into the returned list. The entry/exit, chime and panel
 * chime callbacks update the partition and then send its UI association command. The volume
 * callback sets the alarm stream volume.
 */
package com.galdetix.security.data;

import android.content.Context;
import android.media.AudioManager;
import android.text.TextUtils;

import com.galdetix.android.ui.recycler.object.RvSection;
import com.galdetix.director.data.DirectorExtras;
import com.galdetix.director.device.SecuritySystem;
import com.galdetix.security.R;
import com.galdetix.util.IntegerUtil;
import com.galdetix.util.Ln;

import java.util.ArrayList;
import java.util.List;

public class SecuritySettingsLoader extends SupportLoaderBase<List<RvSection<DirectorExtras.ExtraObject>>> {
    public static final String TAG = "SecuritySettingsLoader";

    Context mContext;

    /**
     * Partition whose extras are rebuilt on each load and whose flags the callbacks change; it is
     * also the lock that load holds while building.
     */
    private final SecuritySystem mPartition;


    /**
     * Applies the slider value as the alarm stream volume; flag 0 asks AudioManager to show no
     * volume panel and play no sound.
     */
    DirectorExtras.ExtraCommandCallback mChimeVolumeCallback = new DirectorExtras.ExtraCommandCallback()
    {
        @Override
        public void execute(Object value)
        {
            Ln.v(TAG, "ChimeVolume callback: " + value.toString());
            AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, IntegerUtil.parseInt(value.toString()), 0);
        }
    };

    DirectorExtras.ExtraCommandCallback mShowEntryExitCallback = new DirectorExtras.ExtraCommandCallback()
    {
        @Override
        public void execute(Object value)
        {
            Ln.v(TAG, "ShowEntryExit callback: " + value.toString());
            // Turning entry/exit display off also forces the chime flag off and stops any status
            // audio, so the chime cannot stay on without display.
            boolean bValue = Boolean.valueOf(value.toString());
            mPartition.setShowEntryExit(bValue);
            if (!bValue)
            {
                mPartition.setChimeEntryExit(false);
                mPartition.stopStatusAudio();
            }
            mPartition.sendUIAssociationCommand();
        }
    };

    DirectorExtras.ExtraCommandCallback mChimeEntryExitCallback = new DirectorExtras.ExtraCommandCallback()
    {
        @Override
        public void execute(Object value)
        {
            Ln.v(TAG, "ChimeEntryExit callback: " + value.toString());
            boolean bValue = Boolean.valueOf(value.toString());
            mPartition.setChimeEntryExit(bValue);
            mPartition.sendUIAssociationCommand();
            // Turning the chime on starts status audio right away only during an entry or exit
            // delay (compared case-insensitively); otherwise audio waits for the partition's own
            // state handling.
            if (bValue)
            {
                String currentState = mPartition.getCurrentState();
                if (currentState != null && (currentState.equalsIgnoreCase("ENTRY_DELAY") || currentState.equalsIgnoreCase("EXIT_DELAY")))
                {
                    mPartition.startStatusAudio();
                }
            }
            else
            {
                mPartition.stopStatusAudio();
            }
        }
    };

    DirectorExtras.ExtraCommandCallback mPanelChimeCallback = new DirectorExtras.ExtraCommandCallback()
    {
        @Override
        public void execute(Object value)
        {
            Ln.v(TAG, "PanelChime callback: " + value.toString());
            // The value is read as a boolean string, so any text other than "true" in any case
            // turns the panel chime off.
            mPartition.setPanelChime(Boolean.valueOf(value.toString()));
            mPartition.sendUIAssociationCommand();
        }
    };


    public SecuritySettingsLoader(Context context, SecuritySystem partition)
    {
        super(context);
        mPartition = partition;
        mContext = context;
    }


    @Override
    public List<RvSection<DirectorExtras.ExtraObject>> loadInBackground()
    {
        List<RvSection<DirectorExtras.ExtraObject>> settings = new ArrayList<RvSection<DirectorExtras.ExtraObject>>();
        // Locking the partition keeps the clear-and-rebuild of its shared extras in one piece
        // against other code that synchronizes on the same object.
        synchronized (mPartition)
        {
            final DirectorExtras.Extras allExtras = mPartition.getExtras();
            // Sections are cleared first so repeated loads do not add the rows twice.
            allExtras.clearSections();

            String sectionTitle = mContext.getString(R.string.sec_extras_partition_header);
            DirectorExtras.ExtraSection partitionSection = allExtras.addSection(sectionTitle);
            // The "1" to "4" strings are the row ids passed to addObject; each row's value string
            // is set from current state after it is added.
            DirectorExtras.ExtraObject extra = allExtras.addObject(partitionSection, Integer.toString(DirectorExtras.SWITCH), "1", mContext.getString(R.string.sec_show_entry_exit), "");
            extra.callback = mShowEntryExitCallback;
            extra.setExtrasValue(Boolean.toString(mPartition.hasShowEntryExit()));

            extra = allExtras.addObject(partitionSection, Integer.toString(DirectorExtras.SWITCH), "2", mContext.getString(R.string.sec_chime_entry_exit), "");
            extra.callback = mChimeEntryExitCallback;
            extra.setExtrasValue(Boolean.toString(mPartition.hasChimeEntryExit()));
            // The chime switch is greyed out while entry/exit display is off; this flag is set
            // only when the list is built, not by the callbacks.
            extra.disabled = !mPartition.hasShowEntryExit();

            extra = allExtras.addObject(partitionSection, Integer.toString(DirectorExtras.SWITCH), "3", mContext.getString(R.string.sec_panel_chime), "");
            extra.callback = mPanelChimeCallback;
            extra.setExtrasValue(Boolean.toString(mPartition.hasPanelChime()));

            sectionTitle = mContext.getString(R.string.sec_extras_touchpanel_header);
            DirectorExtras.ExtraSection touchpanelSection = allExtras.addSection(sectionTitle);
            extra = allExtras.addObject(touchpanelSection, Integer.toString(DirectorExtras.SLIDER), "4", mContext.getString(R.string.sec_chime_volume), "");
            extra.callback = mChimeVolumeCallback;
            // The slider starts at the current alarm stream volume, the same stream the volume
            // callback writes.
            extra.setExtrasValue(Integer.toString(((AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_ALARM)));

            for (DirectorExtras.ExtraSection section : allExtras.sections)
            {
                if (!section.hidden && section.objects.size() != 0)
                {
                    // A section with an empty label gets a single space as its title.
                    RvSection<DirectorExtras.ExtraObject> set = new RvSection<>(!TextUtils.isEmpty(section.label) ? section.label : " ");
                    for (DirectorExtras.ExtraObject obj : section.objects)
                    {
                        if (!obj.hidden && obj.isValidComponent)
                        {
                            set.add(obj);
                        }
                    }
                    // Sections whose rows are all hidden or invalid are dropped rather than shown
                    // empty.
                    if (set.size() > 0)
                    {
                        settings.add(set);
                    }
                }
            }
        }
        return settings;
    }


    /**
     * Nothing is freed: the rows belong to the partition's extras, which the next load clears and
     * rebuilds.
     */
    @Override
    protected void onReleaseData(List<RvSection<DirectorExtras.ExtraObject>> data)
    {
    }

}
