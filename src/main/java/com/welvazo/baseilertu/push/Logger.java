package com.welvazo.baseilertu.push;

import android.util.Log;

public class Logger {

    public static String TAG = "ClaimDi";

    private static boolean isLogging = true;

    public Logger() {
    }

    public static void logInfo(String log) {
        if (isLogging) {
            Log.i(TAG, log);
        }
    }

    public static void logInfo(String TAG, String log) {
        if (isLogging) {
            Log.i(TAG, log);
        }
    }

    public static void logError(String log) {
        if (isLogging) {
            Log.e(TAG, log);
        }
    }

    public static void logError(String TAG, String log) {
        if (isLogging) {
            Log.e(TAG, log);
        }
    }
}
