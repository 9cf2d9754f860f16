package com.cydevia.lagujudika;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

final class CachePolicy {
    private CachePolicy() {
    }

    /**
     * The cache lives on external storage, which must be mounted for writing.
     */
    static boolean isAvailable() {
        // Storage mounted read-only counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Downloads need a network that is up.
     */
    static boolean isDownloadAllowed() {
        ConnectivityManager connectivity = (ConnectivityManager) AndromoApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService can return null, and getActiveNetworkInfo gives null with no network;
        // both refuse downloads.
        NetworkInfo network = connectivity != null ? connectivity.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }
}
