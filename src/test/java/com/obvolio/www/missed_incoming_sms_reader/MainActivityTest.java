/*
 * Checks that MainActivity writes each widget change to the default preferences and to the static
 * reject flag, that a new instance shows the saved values again, and that the call-state listener
 * it registers logs a missed call only when a call rings and goes idle without being answered.
 */
package com.obvolio.www.missed_incoming_sms_reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import com.obvolio.www.missed_incoming_sms_reader.Utilities.CommonUtilities;
import com.obvolio.www.missed_incoming_sms_reader.activity.MainActivity;
import com.obvolio.www.missed_incoming_sms_reader.missedCall.phoneStateListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The settings that call recording reads; the call-state listener it registers. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void settingsAreSavedAndShownAgain() {
        // Changes are made through the widgets so the activity's own listeners write the
        // preferences.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((Spinner) activity.findViewById(R.id.spinnerMode)).setSelection(1);
        ((Switch) activity.findViewById(R.id.toggleReject)).setChecked(true);
        ((EditText) activity.findViewById(R.id.editOtherDbUrl)).setText("https://other-db.example/SaveLog");
        ((Switch) activity.findViewById(R.id.toggleDb)).setChecked(true);
        // The URL is typed before forwarding is switched on because it is saved only at that
        // moment; idling delivers the spinner's selection callback, which is posted instead of run
        // at once.
        shadowOf(activity.getMainLooper()).idle();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Position 1 of call_modes is "Only Missed Calls"; the name, not the index, is what gets
        // saved.
        assertEquals("Only Missed Calls", prefs.getString("itemname", null));
        assertTrue(prefs.getBoolean("toggle_reject", false));
        assertTrue(CommonUtilities.toggle_first_case);
        assertTrue(prefs.getBoolean("toggle_db", false));
        assertEquals("https://other-db.example/SaveLog", prefs.getString("last_other_db_url", null));

        // Cleared so the next checks show that onCreate sets the flag from the saved preference.
        CommonUtilities.toggle_first_case = false;
        MainActivity reopened = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The saved name maps back to position 1.
        assertEquals(1, ((Spinner) reopened.findViewById(R.id.spinnerMode)).getSelectedItemPosition());
        assertTrue(((Switch) reopened.findViewById(R.id.toggleReject)).isChecked());
        assertTrue(CommonUtilities.toggle_first_case);
        assertTrue(((Switch) reopened.findViewById(R.id.toggleDb)).isChecked());
        assertEquals("https://other-db.example/SaveLog", ((EditText) reopened.findViewById(R.id.editOtherDbUrl)).getText().toString());

        ((Switch) reopened.findViewById(R.id.toggleReject)).setChecked(false);
        // Switch listeners fire synchronously, so the preference and the flag are false at once,
        // without idling.
        assertFalse(prefs.getBoolean("toggle_reject", true));
        assertFalse(CommonUtilities.toggle_first_case);
    }

    @Test
    public void registeredListenerLogsOnlyUnansweredCalls() {
        // Only setup is needed, because onCreate registers the listener with the telephony
        // service.
        Robolectric.buildActivity(MainActivity.class).setup();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

        // Ring, answer, hang up: the call was answered, so no missed-call line is logged.
        telephony(telephony, TelephonyManager.CALL_STATE_RINGING, "444");
        telephony(telephony, TelephonyManager.CALL_STATE_OFFHOOK, "444");
        telephony(telephony, TelephonyManager.CALL_STATE_IDLE, "444");
        assertFalse(logged("Missed call from: 444"));

        // Ringing then going idle with no OFFHOOK is logged as missed.
        telephony(telephony, TelephonyManager.CALL_STATE_RINGING, "445");
        telephony(telephony, TelephonyManager.CALL_STATE_IDLE, "445");
        assertTrue(logged("Missed call from: 445"));
    }

    private void telephony(TelephonyManager telephony, int state, String number) {
        // setCallState notifies the registered listeners, and idling runs their callbacks before
        // the next state.
        shadowOf(telephony).setCallState(state, number);
        shadowOf(app.getMainLooper()).idle();
    }

    private static boolean logged(String message) {
        // Looks for an exact message among the logs tagged with the listener's class name.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(phoneStateListener.class.getName())) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }
}
