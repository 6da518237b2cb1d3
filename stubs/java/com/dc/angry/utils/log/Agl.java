package com.dc.angry.utils.log;

import android.util.Log;

/**
 * Stand-in for the host SDK's logger, through android.util.Log.
 */
public final class Agl {
    private static final String TAG = "Agl";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
