/*
 * Shows the thermostat's schedule presets as a list inside a themed dialog. A PresetsLoader fills
 * the list, and thermostat callbacks for added, changed and removed presets then keep it in step.
 * The fragment registers itself as a schedule and scale listener, and it removes itself in
 * onDestroy and when Done is pressed. A navigator listener clears the list when a reconnect starts
 * and closes the dialog when the reconnect ends. Done commits the thermostat's pending preset
 * values; cancelling reverts them. The add button opens ThermostatScheduleEditPresetDetailsDialog.
 * Loader 0 is restarted when the dialog is built and when the scale changes, and it is destroyed
 * in onStop.
 */
package com.galdetix.lightingandcomfort.dialog;

import android.app.Dialog;
import android.app.LoaderManager;
import android.content.DialogInterface;
import android.content.Loader;
import android.os.Bundle;
import android.view.View;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.android.ui.dialog.C4ThemedDialogFragment;
import com.galdetix.android.ui.recycler.object.RvSection;
import com.galdetix.android.ui.recycler.view.RvWidget;
import com.galdetix.android.ui.recycler.view.RvWidgetView;
import com.galdetix.commonui.navigator.Navigator;
import com.galdetix.director.data.Room;
import com.galdetix.director.device.Thermostat;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.activity.ThermostatActivity;
import com.galdetix.lightingandcomfort.data.PresetsLoader;
import com.galdetix.lightingandcomfort.recycler.EditPresetsBinding;
import com.galdetix.lightingandcomfort.recycler.EditPresetsViewHolder;

import java.util.ArrayList;
import java.util.List;

public class ThermostatScheduleEditPresetsDialog extends C4ThemedDialogFragment implements Thermostat.OnScheduleUpdateListener, Thermostat.OnScaleUpdateListener, LoaderManager.LoaderCallbacks<List<String>>{
    private ThermostatActivity mActivity;
    private RvWidget<String, EditPresetsViewHolder> rvWidget;
    private EditPresetsBinding binding;
    private Navigator.NavigatorListener mNavigatorListener;

    @Override
    protected void initializeBuilder(){
        // restartLoader, rather than reusing an existing loader, builds a fresh PresetsLoader each
        // time the dialog is built. Its result reaches onLoadFinished, which replaces all widget
        // data.
        getLoaderManager().restartLoader(0, null, this);
        mActivity = (ThermostatActivity)getActivity();
        binding = new EditPresetsBinding(mActivity, mActivity.getThermostat());
        rvWidget = new RvWidget<>(new RvWidgetView(getActivity()), binding);
        rvWidget.setNoResultsText(R.string.lac_thermostat_preset_list_empty);
        // The loading view stays up until onLoadFinished supplies the first list.
        rvWidget.showLoadingView(true);
        builder = new C4Dialog.C4DialogBuilder(getActivity(), rvWidget);
        builder.setTitle(R.string.lac_thermostat_edit_preset_title);

        ((C4Dialog.C4DialogBuilder) builder).setActionButton(R.drawable.sec_lck_add, new C4Dialog.C4DialogListener(){

            @Override
            public void onClick(Dialog dialog, View id){
                ThermostatScheduleEditPresetDetailsDialog dialogFragment = new ThermostatScheduleEditPresetDetailsDialog();
                mActivity.showDialogFragment(dialogFragment, "ThermostatScheduleEditPresetDetailsDialog");
            }
        }).setCancellable(true).setPositiveTitle(R.string.com_done).setPositiveListener(new C4Dialog.C4DialogListener(){
            @Override
            public void onClick(Dialog dialog, View id){
                Thermostat tstat = mActivity.getThermostat();
                if (tstat != null){
                    // Pending preset edits are committed only on this path. Cancelling goes
                    // through onCancel, which reverts them instead.
                    tstat.removeOnThermostatScheduleUpdateListener(ThermostatScheduleEditPresetsDialog.this);
                    tstat.removeOnScaleUpdateListener(ThermostatScheduleEditPresetsDialog.this);
                    tstat.changePresetPendingValues();
                }
                // Dismissing directly here skips onCancel, so the pending values that were just
                // committed are not reverted.
                getDialog().dismiss();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        // mActivity is read again here so it points at the activity the fragment is attached to
        // once that activity exists.
        mActivity = (ThermostatActivity)getActivity();
        Thermostat tstat = mActivity.getThermostat();
        if (tstat != null){
            tstat.addOnThermostatScheduleUpdateListener(this);
            tstat.addOnScaleUpdateListener(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Only the reconnect callbacks act; every other navigator event is ignored.
        mNavigatorListener = new Navigator.NavigatorListener(){

            @Override
            public void onCurrentRoomChanged(Room oldRoom, Room newRoom){}

            @Override
            public void onDirectorUpdateStarted(String filename){}

            @Override
            public void onReconnectStarted(){
                // The widget update is posted to the UI thread, which owns the views, whatever
                // thread delivers the navigator callback.
                getActivity().runOnUiThread(new Runnable(){

                    @Override
                    public void run(){
                        if (rvWidget != null){
                            // An empty list, not null, is set, so the widget keeps valid data
                            // while the reconnect runs.
                            rvWidget.setData(new ArrayList<>());
                        }
                    }
                });
            }

            @Override
            public void onReconnectFinished(boolean success){
                // The dialog closes whether the reconnect succeeded or failed.
                dismiss();
            }

            @Override
            public void onReconnectCanceled(){}

            @Override
            public void onDisableAppExecution(int errorCode, String reason){}
        };
        mActivity = (ThermostatActivity)getActivity();
        mActivity.getNavigator().addNavigatorListener(mNavigatorListener);

        Thermostat tstat = mActivity.getThermostat();
        if (tstat != null){
            tstat.addOnThermostatScheduleUpdateListener(this);
            tstat.addOnScaleUpdateListener(this);
        }
    }

    @Override
    public void onScaleChanged(Thermostat.Scale scale){
        // A scale change reloads the whole list through loader 0 instead of patching single rows.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onSchedulePresetAdded(final String newPresetName){
        getActivity().runOnUiThread(new Runnable(){
            public void run(){
                // The new preset goes just ahead of the widget's last item. For example, if
                // getLastItemPosition returns 5, the preset is inserted at 4. A result below 1
                // would give a negative index, which is clamped to 0.
                int index = rvWidget.getLastItemPosition() - 1;
                if (index < 0){
                    index = 0;
                }
                rvWidget.insert(index, newPresetName);
            }
        });
    }

    @Override
    public void onSchedulePresetChanged(final String oldPresetName, final String newPresetName){
        getActivity().runOnUiThread(new Runnable(){
            public void run(){
                // contentEquals compares the text. A real rename replaces one row; a same-name
                // change only redraws.
                if (!oldPresetName.contentEquals(newPresetName)){
                    int index = -1;
                    String listItem;
                    // The scan does not stop at the first hit, so if names repeat, the last
                    // matching row is the one replaced.
                    for (int i = 0; i < rvWidget.getDataSizeCount(); i++){
                        listItem = (String) rvWidget.getItemAt(i);
                        if (listItem.equals(oldPresetName)){
                            index = i;
                        }
                    }

                    // Removing and then inserting at the same index keeps the renamed preset in
                    // its old position.
                    rvWidget.remove(index);
                    rvWidget.insert(index, newPresetName);
                }else{
                    rvWidget.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onSchedulePresetRemoved(final String oldPresetName){
        getActivity().runOnUiThread(new Runnable(){
            public void run(){
                // The row is removed by matching its string value, not by index.
                rvWidget.removeObject(oldPresetName);
            }
        });
    }

    @Override
    public void onScheduleChanged(){}

    @Override
    public void onScheduleEventsChanged(){}

    @Override
    public void onStop(){
        super.onStop();
        // On the next build or scale change, a new loader is created from scratch.
        getLoaderManager().destroyLoader(0);
    }

    @Override
    public Loader<List<String>> onCreateLoader(int id, Bundle args){
        final ThermostatActivity activity = (ThermostatActivity)getActivity();
        Thermostat tstat = activity.getThermostat();
        // The third argument is true for this list; the thermostat may be null at this point.
        return new PresetsLoader(activity, tstat, true);
    }

    @Override
    public void onLoadFinished(Loader<List<String>> loader, List<String> data){
        // All presets go into one unlabelled section.
        List<RvSection<String>> sections = new ArrayList<>();
        sections.add(new RvSection<>(data));
        rvWidget.setData(sections);
        rvWidget.notifyDataSetChanged();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // The navigator listener is unregistered here, the only place it is removed.
        mActivity.getNavigator().removeNavigatorListener(mNavigatorListener);
        Thermostat tstat = mActivity.getThermostat();
        if (tstat != null){
            tstat.removeOnThermostatScheduleUpdateListener(this);
            tstat.removeOnScaleUpdateListener(this);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog){
        // Undoes any preset edits made since the dialog opened before the fragment handles the
        // cancel.
        mActivity.getThermostat().revertPresetPendingChanges();
        super.onCancel(dialog);
    }

    @Override
    public void onLoaderReset(Loader<List<String>> loader){}
}
