/*
 * Shows a non-cancellable progress dialog while an SSDPService searches for a system by common
 * name, then reports the outcome to a listener and closes. The fragment retains its instance, so
 * the search object and any pending result survive activity recreation. A result that arrives
 * while the fragment is detached is stored in fields and replayed from onActivityCreated. The
 * listener comes from show, unless the host activity implements the interface, in which case
 * onAttach replaces it.
 */
package com.galdetix.commonui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.galdetix.android.ui.dialog.C4ProgressDialogBuilder;
import com.galdetix.android.ui.dialog.ProgressDialogFragment;
import com.galdetix.commonui.R;
import com.galdetix.connection.SSDPService;
import com.galdetix.util.Ln;

public class FindSystemDialog extends ProgressDialogFragment
{
    public static String TAG = "FindSystemDialog";
    public static final long DEFAULT_DELAY = 5000;

    private SSDPService mSSDP;
    private String mCommonName = "";
    private int mResultCode;
    private String mHost;
    private long mDelay = 0;
    /**
     * Set when a result arrives and cleared once it is handled, so a result received while
     * detached is delivered once on reattachment.
     */
    private Boolean mResultReceived = false;
    private IFindSystemDialogListener mListener;

    public FindSystemDialog()
    {
        super();
    }

    public static FindSystemDialog getDialog(FragmentActivity activity)
    {
        FindSystemDialog dialog = null;

        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(TAG);
        if(fragment != null)
        {
            dialog = (FindSystemDialog)fragment;
        }

        return dialog;
    }

    public static void show(FragmentActivity activity, String commonName, long delay)
    {
        show(activity, commonName, delay, null);
    }

    /**
     * Arguments go both into fields and into the argument bundle, and onCreate reads them back
     * from the bundle.
     */
    public static void show(FragmentActivity activity, String commonName, long delay, IFindSystemDialogListener listener)
    {
        FindSystemDialog dlg = new FindSystemDialog();
        dlg.mListener = listener;
        dlg.putExtras(commonName, delay);
        dlg.showAllowingStateLoss(activity.getSupportFragmentManager(), TAG);
    }

    public interface IFindSystemDialogListener
    {
        void onSystemFound(String hostname);
        void onSystemNotFound();
    }

    /**
     * Status 200 with a non-empty host reports that host, while 200 with an empty host reports
     * nothing. Any other code reports not found, and the dialog is dismissed in every case.
     */
    private void onSSDPResultReceived(int resultCode, String hostname)
    {
        Ln.d(TAG, "onSSDPResultReceived");
        if(resultCode == 200)
        {
            if (!TextUtils.isEmpty(hostname))
            {
                Ln.d(TAG, "Host: " + hostname);
                mListener.onSystemFound(hostname);
            }
        }
        else
        {
            mListener.onSystemNotFound();
        }

        this.dismissAllowingStateLoss();
        mResultReceived = false;
    }

    private void putExtras(String commonName, long delay)
    {
        mCommonName = commonName;
        mDelay = delay;

        Bundle args = new Bundle();
        args.putString("commonName", commonName);
        args.putLong("delay", delay);

        this.setArguments(args);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        Ln.d(TAG, "onActivityCreated");
        if(mResultReceived)
        {
            Ln.d(TAG, "mResultReceived = true");
            onSSDPResultReceived(mResultCode, mHost);
        }
        else
        {
            Ln.d(TAG, "mResultReceived = false");
        }

        // Only one SSDPService is constructed per retained instance, so activity recreation does
        // not create another.
        if(mSSDP == null)
        {
            Ln.d(TAG, "Creating SSDPService...");
            // The Handler binds to the current thread's looper, so results are delivered on the
            // thread that runs onActivityCreated.
            mSSDP = new SSDPService(mCommonName, "c4:director", mDelay, new ResultReceiver(new Handler())
            {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData)
                {
                    mResultCode = resultCode;
                    mHost = resultData.getString("host");
                    Ln.d(TAG, "onReceiverResults");
                    mResultReceived = true;

                    // When the fragment is not added, the result waits in the fields until
                    // onActivityCreated replays it.
                    if(FindSystemDialog.this.isAdded())
                    {
                        onSSDPResultReceived(mResultCode, mHost);
                    }
                }
            });
        }

    }

    @Override
    public void onAttach(Context activity)
    {
        super.onAttach(activity);

        FragmentActivity a = getActivity();
        if(a == null)
        {
            return;
        }

        // An activity that implements the interface takes precedence over a listener given to
        // show. Without either, attaching throws.
        if(a instanceof IFindSystemDialogListener)
        {
            mListener = (IFindSystemDialogListener)a;
        }
        else if(mListener == null)
        {
            throw new ClassCastException("Activity must implement fragment FindSystemDialogListener.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mSSDP, mListener and any pending result across
        // configuration changes.
        setRetainInstance(true);

        Bundle args = getArguments();
        if(args != null)
        {
            mCommonName = args.getString("commonName");
            mDelay = args.getLong("delay");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        C4ProgressDialogBuilder builder = new C4ProgressDialogBuilder(getActivity());
        builder.setTitle(R.string.com_finding_system_title)
               .setMessage(R.string.com_finding_system)
               .setNegativeTitle(R.string.com_cancel)
               .setCancellable(false);
        return( builder.create() );
    }
};
