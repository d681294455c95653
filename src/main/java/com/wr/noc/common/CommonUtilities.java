package com.wr.noc.common;

import android.content.Context;
import android.content.Intent;

/**
 * Helper class providing methods and constants common to other classes in the app.
 */
public final class CommonUtilities {
    
    //Debug & Logging
    public static final String TAG = "noc";
    /**
     * WARN and DEBUG are computed once, when the class loads; changing LOGLEVEL later does not
     * update them. LOGLEVEL 0 turns both off, 1 turns on DEBUG only, and 2 or more turns on both.
     */
    static int LOGLEVEL = 0;
    static boolean WARN = LOGLEVEL > 1;
    public static boolean DEBUG = LOGLEVEL > 0;
    
    //CONSTANTS 
    public static final String SERVER_URL = "https://monitor.example/";
    public static final String RESOURCE_MONITOR_URL = "https://monitor.example/server-resource-monitor";
    public static final String SERVER_IP = "203.0.113.10";
    public static final String FORGOT = "https://monitor.example/forgot";
    public static final String CONTACT_US_AND_SUPPORT = "https://monitor.example/#contact";
    
    //Version
    public static String VER = "dev1";

    //GCM Sender
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Broadcast action used to ask the UI to display a message.
     */
    static final String DISPLAY_MESSAGE_ACTION = "com.wr.noc.DISPLAY_MESSAGE";

    /**
     * Key under which displayMessage stores the text. Receivers must read the message with this
     * same key.
     */
    static final String EXTRA_MESSAGE = "message";
    
    //Social Program
    public static final String TWITTER_PAGE = "https://twitter.com/ExamplePage";
    public static final String FB_PAGE = "https://www.facebook.com/ExamplePage";
    public static final String GOOGLE_PLUS_PAGE = "https://plus.google.com/+ExamplePage";
    public static final String SERVER_MONITOR_PLAY = "https://play.google.com/store/apps/details?id=com.wr.noc";    

    /**
     * Notifies UI to display a message.
     *
     * @param context application's context.
     * @param message message to be displayed.
     */
    public static void displayMessage(Context context, String message) {
        // Only receivers registered for DISPLAY_MESSAGE_ACTION get this broadcast.
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }
}
