/*
 * Decides what happens when a media service item is picked: show an actions dialog, or run one
 * action directly on the device. handleActionItem first looks for space-separated action ids in
 * the item's own data, then for the fixed ids of the list type. It turns them into Action objects
 * through the activity's action set and drops any whose filters disable them for the item. If
 * nothing is left, it runs a default action through executeAction. executeAction either opens the
 * keyboard dialog for edit actions or sends the command, and hands the device response back on the
 * UI thread. jumpToMediaServiceActivity relaunches the main activity, carrying the response, saved
 * items and open notifications in intent extras.
 */
package com.galdetix.listenandwatch.ui.mediaservice.util;

import android.content.Intent;
import android.os.Bundle;

import com.galdetix.director.device.mediaservice.Action;
import com.galdetix.director.device.mediaservice.ActionFilter;
import com.galdetix.director.device.mediaservice.ActionFilters;
import com.galdetix.director.device.mediaservice.BaseListType;
import com.galdetix.director.device.mediaservice.Command;
import com.galdetix.director.device.mediaservice.IActionId;
import com.galdetix.director.device.mediaservice.MediaServiceDevice;
import com.galdetix.director.device.mediaservice.NotificationEvent;
import com.galdetix.director.device.mediaservice.ResponseBundle;
import com.galdetix.listenandwatch.ui.mediaservice.activity.BaseMediaServiceActivity;
import com.galdetix.listenandwatch.ui.mediaservice.activity.MediaServiceActivity;
import com.galdetix.listenandwatch.ui.mediaservice.dialog.ActionsDialog;
import com.galdetix.listenandwatch.ui.mediaservice.dialog.KeyboardOnDemandDialogFragment;
import com.galdetix.listenandwatch.ui.mediaservice.listener.OnResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaServiceActionUtils
{
    /**
     * Packs title, subtitle, action ids, item data and images under the Bundle keys that
     * ActionsDialog reads, shows the dialog, and then clears the activity's selection.
     */
    private static void displayActionsDialog(final BaseMediaServiceActivity mediaServiceActivity,
            final OnResponseListener onResponseListener,
            String title,
            String subtitle,
            Object imageUrls,
            String[] actionIds,
            Map<String, Object> data)
    {
        Bundle arguments = new Bundle();
        arguments.putString("title", title);
        arguments.putString("subtitle", subtitle);
        arguments.putStringArray("actions", actionIds);
        // The caller's map must really be a HashMap so it can be stored as a Serializable; any
        // other Map type throws ClassCastException here.
        HashMap<String, Object> hashMap = (HashMap<String, Object>) data;
        arguments.putSerializable("data", hashMap);
        // imageUrls may be a single String or an ArrayList; for any other value, including null,
        // the "imageUrls" key is left out of the Bundle.
        if (imageUrls instanceof String)
        {
            arguments.putSerializable("imageUrls", (String) imageUrls);
        }
        else if (imageUrls instanceof ArrayList)
        {
            arguments.putSerializable("imageUrls", (ArrayList) imageUrls);
        }
        ActionsDialog.show(mediaServiceActivity, onResponseListener, arguments);
        mediaServiceActivity.clearSelection();
    }

    /**
     * A null action, for example from an id that getActionById could not resolve, is ignored.
     */
    public static void executeAction(final BaseMediaServiceActivity mediaServiceActivity,
            final OnResponseListener onResponseListener,
            final Action action,
            final ArrayList<Map<String, Object>> selectedData)
    {
        if (action == null)
        {
            return;
        }
        Command command = action.getCommand();

        // The device answers through this callback, and the answer is re-posted with
        // runOnUiThread. The listener therefore runs on the UI thread and receives the same
        // selectedData that started the action.
        MediaServiceDevice.Callback callback = new MediaServiceDevice.Callback()
        {
            @Override
            public void onResponse(final ResponseBundle response)
            {
                mediaServiceActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        onResponseListener.onResponse(response, selectedData);
                    }
                });
            }
        };
        // Edit actions send no command from here: the keyboard dialog gets the callback and edits
        // only the first selected item. With a null or empty selection nothing happens at all. All
        // other actions send their command with the whole selection.
        if (action.getEditProperty() != null)
        {
            // Use kbod edit control element
            if (selectedData != null && selectedData.size() > 0)
            {
                KeyboardOnDemandDialogFragment
                        .show(mediaServiceActivity.getFragmentManager(), callback, action, selectedData.get(0));
            }
        }
        else
        {
            mediaServiceActivity.getMediaServiceDevice().sendToProtocol(command, selectedData, callback);
        }
    }

    /**
     * Wraps the single map into a one-element list; null data becomes a null list, which makes the
     * lookup fall back to the defaults.
     */
    public static String[] getActionIds(String itemActionsProperty,
            String[] defaultActionsProperty,
            Map<String, Object> data)
    {
        ArrayList<Map<String, Object>> listData = null;
        if (data != null)
        {
            listData = new ArrayList<>();
            listData.add(data);
        }
        return getActionIds(itemActionsProperty, defaultActionsProperty, listData);
    }

    /**
     * Same wrapping as the getActionIds overload, so null data means no filtering data at all.
     */
    public static List<Action> getActions(String[] actionIds,
            Map<String, Object> data,
            BaseMediaServiceActivity mediaServiceActivity)
    {
        ArrayList<Map<String, Object>> listData = null;
        if (data != null)
        {
            listData = new ArrayList<>();
            listData.add(data);
        }
        return getActions(actionIds, listData, mediaServiceActivity);
    }

    /**
     * Returns the first non-null value of the property, scanning the maps in order. For example,
     * [{a: null}, {a: "play info"}] gives "play info". A null name or null list gives null. A
     * value that is not a String throws ClassCastException.
     */
    private static String getPropertyValue(String propertyName, List<Map<String, Object>> dataList)
    {
        String propertyValue = null;
        if (propertyName != null && dataList != null)
        {
            for (Map<String, Object> data : dataList)
            {
                propertyValue = (String) data.get(propertyName);
                if (propertyValue != null)
                {
                    break;
                }
            }
        }
        return propertyValue;
    }

    /**
     * Reads title and subtitle from the item using the list type's property names, then passes the
     * list type on as the IActionId source. data must not be null.
     */
    public static void handleActionItem(final BaseMediaServiceActivity mediaServiceActivity,
            final OnResponseListener onResponseListener,
            Object imageUrls,
            BaseListType listType,
            Map<String, Object> data)
    {
        String title = (String) data.get(listType.getTitleProperty());
        String subtitle = (String) data.get(listType.getSubtitleProperty());
        handleActionItem(mediaServiceActivity, onResponseListener, listType, title, subtitle, imageUrls, data);
    }

    public static void jumpToMediaServiceActivity(BaseMediaServiceActivity mediaServiceActivity)
    {
        jumpToMediaServiceActivity(mediaServiceActivity, null, null);
    }

    /**
     * Walks backwards so that remove(i) never shifts an index not yet visited. It drops null
     * entries and actions whose matching filter type is "Disable", ignoring case. The given list
     * is changed in place and returned. If selectedData is null, the list comes back untouched,
     * null entries included.
     */
    private static List<Action> removeDisabledActions(List<Action> actions, List<Map<String, Object>> selectedData)
    {
        if (actions != null && selectedData != null)
        {
            for (int i = actions.size() - 1; i >= 0; i--)
            {
                Action action = actions.get(i);
                if (action == null)
                {
                    actions.remove(i);
                    continue;
                }
                ActionFilters filters = action.getFilters();
                if (filters != null)
                {
                    ActionFilter actionFilter = filters.filterForItems(selectedData);
                    if (actionFilter != null && "Disable"
                            .equalsIgnoreCase(actionFilter.getType()))
                    {
                        actions.remove(i);
                    }
                }

            }
        }
        return actions;
    }

    /**
     * The device category extra is 4 when the device's menu type is LISTEN and 5 for any other
     * type.
     */
    public static void jumpToMediaServiceActivity(BaseMediaServiceActivity mediaServiceActivity, ResponseBundle response, ArrayList<Map<String, Object>> savedItems)
    {
        MediaServiceDevice device = mediaServiceActivity.getMediaServiceDevice();
        MediaServiceDevice.MediaServiceMenuType menuType = device.getUIMenuType();
        Intent intent = new Intent(mediaServiceActivity, MediaServiceActivity.class);
        intent.putExtra("com.galdetix.ui.DeviceCategory",
                menuType == MediaServiceDevice.MediaServiceMenuType.LISTEN
                        ? 4
                        : 5);
        intent.putExtra("com.galdetix.ui.DeviceId", device.getId());

        if (response != null)
        {
            MediaServiceUiUtils.addResponseToIntentExtra(intent, response);
        }

        if (savedItems != null)
        {
            intent.putExtra("EXTRA_SAVED_DATA", savedItems);
        }

        // FLAG_ACTIVITY_CLEAR_TOP makes an existing MediaServiceActivity in the task come forward
        // and finishes the activities above it, so no second copy is stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // preserve notifications by putting them in the extras
        ArrayList<NotificationEvent> events = new ArrayList<>(mediaServiceActivity.getOpenNotificationEvents());
        if (events.size() > 0)
        {
            intent.putExtra("EXTRA_SAVED_NOTIFICATIONS", events);
        }
        if (mediaServiceActivity instanceof MediaServiceActivity)
        {
            ((MediaServiceActivity) mediaServiceActivity).setDestroyNavOnFinish(false);
        }
        mediaServiceActivity.startActivity(intent);
    }

    /**
     * The property value is split on single spaces. For example, "play  info" with two spaces
     * gives ["play", "", "info"]. When the property is absent, the default array is returned as
     * given, which may be null.
     */
    public static String[] getActionIds(String itemActionsProperty,
            String[] defaultActionsProperty,
            List<Map<String, Object>> dataList)
    {
        String[] actionIds = null;
        String actionsStr = getPropertyValue(itemActionsProperty, dataList);
        if (actionsStr != null)
        {
            actionIds = actionsStr.split(" ");
        }
        else
        {
            actionIds = defaultActionsProperty;
        }
        return actionIds;
    }

    /**
     * Null ids give null rather than an empty list. Otherwise the ids are resolved through the
     * activity and disabled actions are removed for selectedData.
     */
    public static List<Action> getActions(String[] actionIds,
            List<Map<String, Object>> selectedData,
            BaseMediaServiceActivity mediaServiceActivity)
    {
        List<Action> actions = null;
        if (actionIds != null)
        {
            actions = mediaServiceActivity.getActions().getActionsByIds(actionIds);
            actions = removeDisabledActions(actions, selectedData);
        }
        return actions;
    }

    public static void handleActionItem(final BaseMediaServiceActivity mediaServiceActivity,
            final OnResponseListener onResponseListener,
            IActionId actionData,
            String title,
            String subtitle,
            Object imageUrls,
            Map<String, Object> data)
    {
        ArrayList<Map<String, Object>> listData = new ArrayList<>();
        listData.add(data);
        // An empty default array makes a missing item property give an empty action list, so
        // control falls through to the list-type actions.
        String[] itemActionIds = getActionIds(actionData.getItemActionIdsProperty(), new String[0], listData);
        List<Action> itemActions = getActions(itemActionIds, listData, mediaServiceActivity);
        String itemPropertyDefaultAction = getPropertyValue(actionData.getItemDefaultActionProperty(), listData);

        String[] actionIds = actionData.getActionIds();
        List<Action> actions = getActions(actionIds, listData, mediaServiceActivity);
        String defaultAction = actionData.getDefaultAction();

        // Item-level actions win over list-type actions. The dialog receives the id array, not the
        // filtered Action list.
        if (itemActions != null && itemActions.size() > 0)
        {
            displayActionsDialog(mediaServiceActivity, onResponseListener, title, subtitle, imageUrls, itemActionIds, data);
        }
        else if (actions != null && actions.size() > 0)
        {
            displayActionsDialog(mediaServiceActivity, onResponseListener, title, subtitle, imageUrls, actionIds, data);
        }
        else
        {
            // The item's own default action beats the list type's default, and an empty list-type
            // default is ignored. If neither exists, the tap does nothing.
            if (itemPropertyDefaultAction != null)
            {
                Action action = mediaServiceActivity.getActions().getActionById(itemPropertyDefaultAction);
                executeAction(mediaServiceActivity, onResponseListener, action, listData);
            }
            else if (defaultAction != null && defaultAction.length() > 0)
            {
                Action action = mediaServiceActivity.getActions().getActionById(defaultAction);
                executeAction(mediaServiceActivity, onResponseListener, action, listData);
            }
        }
    }
}
