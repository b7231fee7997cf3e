/*
 * Drives the call-state receiver that the manifest registers with sequences of PHONE_STATE
 * broadcasts, and checks which calls are stored, by number and type, under each recording mode and
 * with auto-reject on. Each test runs offline, so recorded calls stay in the local table, where
 * TestSupport.recorded reads them, instead of being uploaded and deleted.
 */
package com.obvolio.www.missed_incoming_sms_reader;

import static com.obvolio.www.missed_incoming_sms_reader.TestSupport.recorded;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.obvolio.www.missed_incoming_sms_reader.Utilities.CommonUtilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Calls recorded from PHONE_STATE broadcasts, delivered to the receiver the manifest registers. */
@RunWith(RobolectricTestRunner.class)
public class CallStateReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void offlineAndSignedIn() {
        // The static flag outlives a single test in the same JVM, so it is reset before each one.
        CommonUtilities.toggle_first_case = false;
        // A null active network makes ConnectionDetector report offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // phone_count "1" is what a sign-in stores, so calls are handled as for a signed-in owner;
        // commit writes it before returning.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("phone_count", "1").commit();
    }

    @Test
    public void allCallsModeRecordsAnsweredAndMissedCalls() {
        mode("All Incoming & Missed Calls");
        answeredCall("111");
        missedCall("222");
        // An answered call is stored with type ReceivedCall, a missed one with MissedCall.
        assertEquals("[111 ReceivedCall, 222 MissedCall]", recorded());
    }

    @Test
    public void missedCallsModeRecordsOnlyMissedCalls() {
        mode("Only Missed Calls");
        answeredCall("111");
        missedCall("222");
        assertEquals("[222 MissedCall]", recorded());
    }

    @Test
    public void noModeSavedRecordsNothing() {
        // With no itemname saved, no mode applies, so not even the missed call is stored.
        missedCall("222");
        assertEquals("[]", recorded());
    }

    /** Auto-reject: every call ends as MissedCall, though ending it fails on SDK 35. */
    @Test
    public void autoRejectRecordsEveryCallAsMissed() {
        // Set directly, just as MainActivity's reject switch would set it.
        CommonUtilities.toggle_first_case = true;
        missedCall("333");
        answeredCall("334");
        assertEquals("[333 MissedCall, 334 MissedCall]", recorded());
    }

    /**
     * Answered means RINGING, then OFFHOOK, then IDLE; missedCall below leaves out OFFHOOK.
     */
    private static void answeredCall(String number) {
        broadcast(TelephonyManager.EXTRA_STATE_RINGING, number);
        broadcast(TelephonyManager.EXTRA_STATE_OFFHOOK, number);
        broadcast(TelephonyManager.EXTRA_STATE_IDLE, number);
    }

    private static void missedCall(String number) {
        broadcast(TelephonyManager.EXTRA_STATE_RINGING, number);
        broadcast(TelephonyManager.EXTRA_STATE_IDLE, number);
    }

    /**
     * Sent through the application, so it reaches receivers registered for this action.
     */
    private static void broadcast(String state, String number) {
        Intent intent = new Intent("android.intent.action.PHONE_STATE");
        intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        // incoming_number is the extra that carries the caller's number in this broadcast.
        intent.putExtra("incoming_number", number);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Idling the main looper delivers the broadcast and runs the receiver before the next
        // state is sent, so the states arrive in order.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void mode(String itemname) {
        // commit stores the mode synchronously, before any broadcast is sent.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("itemname", itemname).commit();
    }
}
