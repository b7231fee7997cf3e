/*
 * Wraps a private preferences file that holds a logged-in flag and the email the session was
 * created with.
 */
package com.obvolio.www.missed_incoming_sms_reader.Utilities;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers in its own preferences that the owner has signed in.
 */
public class SessionManager {

    private static final String PREF_NAME = "LoginSession";
    private static final String KEY_IS_LOGGED_IN = "isLoggedIn";
    private static final String KEY_EMAIL = "email";
    private SharedPreferences pref;

    public SessionManager(Context context) {
        // A separate named file, distinct from the default preferences that hold the app's
        // settings.
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void createLoginSession(String email) {
        // apply writes to disk in the background, but the in-memory value changes at once, so
        // isLoggedIn returns true immediately afterwards.
        pref.edit().putBoolean(KEY_IS_LOGGED_IN, true).putString(KEY_EMAIL, email).apply();
    }

    public boolean isLoggedIn() {
        // False until createLoginSession has run; nothing in this class clears it.
        return pref.getBoolean(KEY_IS_LOGGED_IN, false);
    }
}
