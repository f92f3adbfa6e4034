/*
 * Resolves a director's network address from its common name and reports it through a
 * ResultReceiver. The constructor starts the lookup at once: the text after the last underscore of
 * the common name goes to DirectorAddressLookup on the IO scheduler. A non-empty address is sent
 * with code 200 under the HOST key, and a lookup error sends RESULT_CANCELED with an empty bundle.
 */
package com.galdetix.connection;

import android.app.Activity;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import com.galdetix.sddp.DirectorAddressLookup;
import com.galdetix.util.Ln;

public class SSDPService {

    private static final String TAG = "SSDPService";
    public static final String HOST = "host";
    private final String mCommonName;
    public static final String DIRECTOR_SSDP = "c4:director";
    private final DirectorAddressLookup mControlPoint;
    private final ResultReceiver mReceiver;

    public SSDPService(String commonName, String serviceType, long timeoutMillis, ResultReceiver mReceiver) {
        Ln.d(TAG, "SSDPService");
        mCommonName = commonName;
        this.mReceiver = mReceiver;
        mControlPoint = DirectorAddressLookup.create();
        findDeviceInList();
    }

    private void findDeviceInList() {
        Ln.d(TAG, "findDeviceInList");
        // Without a receiver there is nowhere to report, so nothing else runs.
        if (mReceiver == null) {
            Ln.e(TAG, "No receiver");
            return;
        }

        if (mCommonName == null) {
            Ln.e(TAG, "Invalid common name - not set");
            mReceiver.send(Activity.RESULT_CANCELED, Bundle.EMPTY);
            return;
        }

        String[] commonNameSplit = mCommonName.split("_");

        // String.split drops trailing empty pieces, so a name made only of underscores, such as
        // "__", gives an empty array.
        if (commonNameSplit.length == 0) {
            Ln.e(TAG, "Invalid common name");
            mReceiver.send(Activity.RESULT_CANCELED, Bundle.EMPTY);
            return;
        }

        // Example: "a_b_c" splits into three pieces and "c" is used; "a_b_" drops its empty tail
        // and uses "b".
        String cn = commonNameSplit[commonNameSplit.length - 1];
        // An empty name splits into one empty piece. Unlike the checks above, this case returns
        // without sending anything to the receiver.
        if (TextUtils.isEmpty(cn)) {
            Ln.e(TAG, "Common name is empty");
            return;
        }

        Ln.d(TAG, "cn: " + cn);

        mControlPoint.findDirectorAddress(cn)
                .subscribeOn(Schedulers.io())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String result) {
                        // the lookup may succeed without finding an address
                        if (result != null && !result.isEmpty()) {
                            Bundle directorResult = new Bundle();
                            directorResult.putString(HOST, result);
                            mReceiver.send(200, directorResult);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        mReceiver.send(Activity.RESULT_CANCELED, Bundle.EMPTY);
                    }
                });
    }

}
