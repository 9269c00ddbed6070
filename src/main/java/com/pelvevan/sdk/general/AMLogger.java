package com.pelvevan.sdk.general;

import android.util.Log;

/**
 * This class for logging information
 */
public class AMLogger {
    /**
     * Starts false, so nothing is logged until enableSdkLogger is called.
     */
    private boolean logger;

    private static AMLogger instance = null;

    private AMLogger(){
        this.logger = false;
    }

    /**
     * @return shared instance of logger
     */
    public static AMLogger getInstance() {
        // All static methods go through this one instance, so the flag is shared by every caller.
        if (instance == null)
            instance = new AMLogger();
        return instance;
    }

    /**
     * Debug log message for tag with text
     * @param tag - tag for log
     * @param text - text for log
     */
    public static void d(String tag, String text) {
        // When the flag is off the message is dropped, not buffered, so it is never shown later.
        if (getInstance().logger)
            Log.d(tag, text);
    }

    /**
     * Error log message for tag with text
     * @param tag - tag for log
     * @param text - text for log
     */
    public static void e(String tag, String text) {
        if (getInstance().logger)
            Log.e(tag, text);
    }

    /**
     * Info log message for tag with text
     * @param tag - tag for log
     * @param text - text for log
     */
    public static void i(String tag, String text) {
        if (getInstance().logger)
            Log.i(tag, text);
    }

    /**
     * Verbose log message for tag with text
     * @param tag - tag for log
     * @param text - text for log
     */
    public static void v(String tag, String text) {
        if (getInstance().logger)
            Log.v(tag, text);
    }

    /**
     * Warning log message for tag with text
     * @param tag - tag for log
     * @param text - text for log
     */
    public static void w(String tag, String text) {
        if (getInstance().logger)
            Log.w(tag, text);
    }

    /**
     * Enable sdk logger
     */
    public static void enableSdkLogger() {
        // Turns on output for every tag at once; there is no per-level or per-tag switch.
        getInstance().logger = true;
    }

    /**
     * Disable sdk logger
     */
    public static void disableSdkLogger() {
        getInstance().logger = false;
    }

    /**
     * @return value current state of sdk logger
     */
    public static boolean isEnableSdkLogger() {
        return getInstance().logger;
    }
}
