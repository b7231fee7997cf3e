package com.obvolio.www.missed_incoming_sms_reader;

import static com.obvolio.www.missed_incoming_sms_reader.TestSupport.showsText;
import static com.obvolio.www.missed_incoming_sms_reader.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.obvolio.www.missed_incoming_sms_reader.Utilities.SessionManager;
import com.obvolio.www.missed_incoming_sms_reader.activity.LoginActivity;
import com.obvolio.www.missed_incoming_sms_reader.activity.MainActivity;

import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stub.StubServer;

/** J1: sign in with a Google account and register with the (stub) registration server. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private static final String EMAIL = "owner@example.com";
    private static StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void permissionsGranted() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE);
    }

    @Test
    public void chosenAccountIsRegisteredAndOpensMainActivity() throws Exception {
        shadowOf(AccountManager.get(app)).addAccount(new Account(EMAIL, "com.google"));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        activity.findViewById(R.id.circleButton).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, EMAIL));

        waitFor(activity::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        List<Map<String, String>> registrations = server.stored("/CustomerRegistration");
        Map<String, String> registration = registrations.get(registrations.size() - 1);
        assertEquals(EMAIL, registration.get("organizationEmail"));
        assertEquals("356938035643809", registration.get("imeiNumber"));
        assertFalse(registration.get("fcmId").isEmpty());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(StubServer.spreadsheetKey(EMAIL), prefs.getString("spreadsheetkey", null));
        assertEquals(EMAIL, prefs.getString("emailId", null));
        assertEquals("1", prefs.getString("phone_count", null));
        assertTrue(prefs.getBoolean("emailSelected", false));
        assertTrue(new SessionManager(app).isLoggedIn());
    }

    @Test
    public void offlineClickShowsSnackbarAndNoPicker() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        activity.findViewById(R.id.circleButton).performClick();
        shadowOf(activity.getMainLooper()).idle();

        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(showsText(activity.findViewById(R.id.coordinatorLayout), "Please make sure you are connected to internet"));
    }
}
