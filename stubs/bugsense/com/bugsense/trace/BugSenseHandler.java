package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the BugSense crash-report client, which no package registry serves. It sends
 * nothing anywhere: a session start and each reported exception are written to the Android log.
 */
public final class BugSenseHandler {

    private static final String TAG = "BugSense";

    private BugSenseHandler() {
    }

    /**
     * apiKey goes unused here, unlike in the BugSense client.
     */
    public static void initAndStartSession(final Context context, final String apiKey) {
        Log.i(TAG, "session started for " + context.getPackageName());
    }

    public static void sendException(final Exception exception) {
        Log.e(TAG, "exception reported", exception);
    }
}
