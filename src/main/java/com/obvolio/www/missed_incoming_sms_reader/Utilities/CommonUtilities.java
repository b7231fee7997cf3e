/*
 * Holds shared constants, one process-wide flag and a helper that timestamps calls.
 */
package com.obvolio.www.missed_incoming_sms_reader.Utilities;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CommonUtilities {

    /**
     * OAuth scopes asked of the signed-in Google account: the app works on the user's spreadsheet.
     */
    public static final String[] SCOPES = {"https://www.googleapis.com/auth/spreadsheets"};

    /**
     * Auto-reject mode, switched by MainActivity's toggle and read by CallStateReceiver.
     */
    public static boolean toggle_first_case = false;

    /**
     * The time a call is recorded under, such as "2018-03-01 14:05:09".
     */
    public static String getCurrentDatTime() {
        // A formatter is built per call, so no SimpleDateFormat, which is not thread-safe, is
        // shared between threads; Locale.US keeps the digits ASCII on any device locale, and the
        // time is in the device's default zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
