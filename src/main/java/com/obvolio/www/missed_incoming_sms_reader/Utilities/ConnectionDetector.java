/*
 * Asks the system connectivity service whether there is an active network and whether it is
 * connected.
 */
package com.obvolio.www.missed_incoming_sms_reader.Utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionDetector {

    private Context mContext;

    public ConnectionDetector(Context context) {
        mContext = context;
    }

    /**
     * True when the active network is connected.
     */
    public boolean isConnectingToInternet() {
        ConnectivityManager connectivity =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no service the answer is false, not an exception.
        if (connectivity == null) {
            return false;
        }
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        // No active network gives null, which also counts as offline; a network that is only
        // connecting counts as offline too.
        return info != null && info.isConnected();
    }
}
