/*
 * Base fragment for media service screens that are paged inside a BaseMediaServiceActivity. It
 * keeps the activity, the screen id taken from the "screen" argument, the data command, the
 * replies, and the pager position and page mode reported through ISplitScreenFragment. requestData
 * sends mDataCommand to the activity's media service device. The reply returns on the UI thread to
 * onDataCommand, which stores it and shows any error in a dialog. onResponse handles follow-on
 * replies: it drops the pager pages after this one, then hands the reply to MediaServiceUiUtils.
 * Subclasses must set mDataCommand before requesting data; otherwise only an error is logged.
 */
package com.galdetix.listenandwatch.ui.mediaservice.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.director.device.mediaservice.Command;
import com.galdetix.director.device.mediaservice.IScreen;
import com.galdetix.director.device.mediaservice.MediaServiceDevice;
import com.galdetix.director.device.mediaservice.ResponseBundle;
import com.galdetix.listenandwatch.R;
import com.galdetix.listenandwatch.ui.mediaservice.activity.BaseMediaServiceActivity;
import com.galdetix.listenandwatch.ui.mediaservice.listener.OnResponseListener;
import com.galdetix.listenandwatch.ui.mediaservice.util.MediaServiceUiUtils;
import com.galdetix.util.Ln;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScreenBaseFragment extends Fragment implements ISplitScreenFragment, OnResponseListener {
    private static final String TAG = "ScreenBaseFragment";

    protected BaseMediaServiceActivity mActivity;

    protected String mScreenId;
    protected String mTitle;
    protected Command mDataCommand;
    /**
     * Starts empty rather than null, so subclasses can test its size without a null check.
     */
    protected List<Map<String, Object>> mDataCache = new ArrayList<>();
    protected ResponseBundle mResponses;
    protected int mPageIndex = -1;
    private int mPageMode = 1;
    /**
     * Holds the last reply given to onResponse, kept apart from mResponses, which holds
     * data-command replies.
     */
    protected ResponseBundle mDefaultResponses;

    /**
     * Stays -1 until setPagerPosition is called; it is passed to the activity before every command
     * is sent.
     */
    protected int mPagerPosition = -1;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = (BaseMediaServiceActivity)getActivity();

        // With no arguments, or no screen in them, mScreenId keeps whatever setScreenId gave it.
        if(getArguments() != null) {
            IScreen screen = (IScreen)getArguments().getSerializable("screen");
            if (screen != null) {
                mScreenId = screen.getId();
            }
        }
    }

    /**
     * Responsible for processing the response from the SDK after a data command is sent.
     *
     * @param response the response after a data command is called.
     */
    protected void onDataCommand(ResponseBundle response) {
        // The reply is stored before the attachment check, so a reply that arrives while the
        // fragment is detached is still kept.
        mResponses = response;

        if (!isAdded()) {
            // The fragment may no longer be attached when the response arrives.
            return;
        }

        if(response.getError() != null) {
            onError(response.getError());
        }
    }

    protected void onError(String error) {
        // Uses getActivity() rather than mActivity, and the only action offered is an OK button.
        new C4Dialog.C4SimpleDialogBuilder(getActivity()).setMessage(error).setPositiveTitle(R.string.com_ok).create().show();
    }

    protected void requestData(ArrayList<Map<String, Object>> data) {
        if (mDataCommand != null) {
            // The room-state check comes first; a false result or a missing activity means nothing
            // is sent and no callback is made.
            if (!checkRoomState()) {
                return;
            }

            MediaServiceDevice.Callback callback = new MediaServiceDevice.Callback() {
                @Override
                public void onResponse(final ResponseBundle response) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onDataCommand(response);
                        }
                    });
                }
            };

            if (mActivity.getMediaServiceDevice() == null) {
                Log.e(TAG, "Media service device is null. Can't send command.");
                return;
            }

            mActivity.updateSystemValues(mPagerPosition);

            // When the fragment's arguments carry search parameters, those are sent instead, and
            // the data list is not used.
            if (MediaServiceDevice.SearchParams.hasArguments(getArguments())) {
                MediaServiceDevice.SearchParams params = new MediaServiceDevice.SearchParams(getArguments());
                mActivity.getMediaServiceDevice().sendToProtocol(mDataCommand, params, callback);
            } else {
                mActivity.getMediaServiceDevice().sendToProtocol(mDataCommand, data, callback);
            }
        } else {
            Ln.e(TAG, "This Media Service device is invalid, there is no data command.");
        }
    }

    private boolean checkRoomState() {
        return mActivity != null && mActivity.checkRoomState();
    }

    @Override
    public Command getDataCommand() {
        return mDataCommand;
    }

    @Override
    public int getPageMode() {
        return mPageMode;
    }

    @Override
    public void setPageMode(int mode) {
        mPageMode = mode;
    }

    @Override
    public int getPagerPosition() {
        return mPagerPosition;
    }

    @Override
    public void setPagerPosition(int index) {
        mPagerPosition = index;
    }


    public String getScreenId() {
        return mScreenId;
    }

    public void setScreenId(String id) {
        mScreenId = id;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    @Override
    public void onResponse(ResponseBundle response, ArrayList<Map<String, Object>> itemData) {
        // A reply without a clicked entry goes through the three-argument form with a null entry.
        onResponse(response, null, itemData);
    }

    public void onResponse(final ResponseBundle response, HashMap<String, Object> entry, final ArrayList<Map<String, Object>> currentParams) {
        // Passes the index just past this page; for example, a page at position 2 passes 3 before
        // the new reply is handled.
        mActivity.removePagesAfter(mPagerPosition + 1);
        mDefaultResponses = response;
        MediaServiceUiUtils.handleResponse(response, entry, currentParams, mActivity);
    }

    @Override
    public boolean allowSplitScreen() {
        // Split screen is allowed by default; subclasses in this package return false instead.
        return true;
    }
}
