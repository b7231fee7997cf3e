package com.obvolio.www.missed_incoming_sms_reader;

import static com.obvolio.www.missed_incoming_sms_reader.TestSupport.showsText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.obvolio.www.missed_incoming_sms_reader.activity.MainActivity;
import com.obvolio.www.missed_incoming_sms_reader.activity.MyAddOnActivity;
import com.obvolio.www.missed_incoming_sms_reader.activity.SendSmsActvity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Opened as a Docs add-on; the send-SMS screen. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

    private static final String KEY = "1AbCdEfSpreadsheetKey";

    @Test
    public void addOnOpensMainActivityOnlyForTheOwnSpreadsheet() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("spreadsheetkey", KEY).commit();

        Activity own = openAddOn(KEY);
        assertEquals(MainActivity.class.getName(), shadowOf(own).getNextStartedActivity().getComponent().getClassName());

        Activity other = openAddOn("someOtherDocument");
        assertFalse(other.isFinishing());
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(showsText(warning.getWindow().getDecorView(), "Please use same spreadsheet as emailed to you."));
        warning.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        Intent viewer = shadowOf(other).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("https://docs.google.com/spreadsheets/d/" + KEY, viewer.getDataString());
        assertTrue(other.isFinishing());
    }

    private static Activity openAddOn(String documentId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyAddOnActivity.class)
                .putExtra("com.google.android.apps.docs.addons.DocumentId", documentId)
                .putExtra("com.google.android.apps.docs.addons.SessionState", "session")
                .putExtra("com.google.android.apps.docs.addons.Account", new Account("owner@example.com", "com.google"));
        return Robolectric.buildActivity(MyAddOnActivity.class, intent).setup().get();
    }

    @Test
    public void sendSmsScreenShowsItsLayout() {
        SendSmsActvity activity = Robolectric.buildActivity(SendSmsActvity.class).setup().get();
        assertTrue(showsText(activity.findViewById(android.R.id.content), activity.getString(R.string.send_sms)));
    }
}
