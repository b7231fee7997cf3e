/*
 * Exercises LoginActivity under Robolectric: the permission request on start, the network check
 * before the account chooser, registration with the server after an account is chosen, and the
 * shortcut for an owner who is already signed in. The sign-in results are checked in the default
 * preferences, in SessionManager's file and in the requests the server stored.
 */
package com.obvolio.www.missed_incoming_sms_reader;

import static com.obvolio.www.missed_incoming_sms_reader.TestSupport.showsText;
import static com.obvolio.www.missed_incoming_sms_reader.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.obvolio.www.missed_incoming_sms_reader.Utilities.SessionManager;
import com.obvolio.www.missed_incoming_sms_reader.activity.LoginActivity;
import com.obvolio.www.missed_incoming_sms_reader.activity.MainActivity;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.StubServer;

/** Sign in with a Google account and register with the (stub) registration server. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private static final String EMAIL = "owner@example.com";
    private StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        server = TestSupport.stubServer();
    }

    private void grantPermissions() {
        // The four permissions the activity asks for on start; granting them first keeps the
        // permission dialogs out of the sign-in tests.
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE);
    }

    @Test
    public void chosenAccountIsRegisteredAndOpensMainActivity() throws Exception {
        grantPermissions();
        // Adds a Google-type account with the same name the chooser's result will return.
        shadowOf(AccountManager.get(app)).addAccount(new Account(EMAIL, "com.google"));
        // The device id set here must come back as imeiNumber in the registration.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        // setup() runs create, start and resume, so the activity is fully shown before the click.
        final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        activity.findViewById(R.id.circleButton).performClick();
        // With a network present, the click starts the account chooser for a result.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", picker.intent.getAction());
        // Returns the chooser's answer the way the platform would, with the account name under
        // KEY_ACCOUNT_NAME.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, EMAIL));

        // Registration runs asynchronously, and the activity finishes when the flow ends, so
        // waiting on isFinishing waits for all of it.
        waitFor(activity::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        List<Map<String, String>> registrations = server.stored("/CustomerRegistration");
        // Reads the last stored registration instead of assuming it is the only one.
        Map<String, String> registration = registrations.get(registrations.size() - 1);
        assertEquals(EMAIL, registration.get("organizationEmail"));
        assertEquals("356938035643809", registration.get("imeiNumber"));
        // fcmId only has to be non-empty; its value is not checked.
        assertFalse(registration.get("fcmId").isEmpty());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // StubServer.spreadsheetKey gives the key the server hands out for this email, which the
        // activity must store.
        assertEquals(StubServer.spreadsheetKey(EMAIL), prefs.getString("spreadsheetkey", null));
        assertEquals(EMAIL, prefs.getString("emailId", null));
        // This "1" is the value the upload tests turn into the label "Sim 1".
        assertEquals("1", prefs.getString("phone_count", null));
        assertTrue(prefs.getBoolean("emailSelected", false));
        // A new SessionManager reads the same named preferences, so the flag was set where later
        // launches will look.
        assertTrue(new SessionManager(app).isLoggedIn());
    }

    @Test
    public void offlineClickShowsSnackbarAndNoPicker() {
        grantPermissions();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        activity.findViewById(R.id.circleButton).performClick();
        // Idling lets the Snackbar post its view before its text is searched for.
        shadowOf(activity.getMainLooper()).idle();

        // When offline, no chooser is started at all.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(showsText(activity.findViewById(R.id.coordinatorLayout), "Please make sure you are connected to internet"));
    }

    @Test
    public void signedInOwnerGoesStraightToMainActivity() {
        grantPermissions();
        // A session saved beforehand makes the activity skip sign-in during setup.
        new SessionManager(app).createLoginSession(EMAIL);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // The activity is already finishing right after setup, with MainActivity as the activity
        // it started.
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedPermissionsAreExplainedAndAskedAgain() {
        // Nothing is granted in this test, so the activity requests all four permissions on start.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The requested array is reused as the result's permissions, so results line up with the
        // request.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(4, asked.length);
        int[] refused = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};

        // No rationale wanted ("don't ask again"): nothing is shown.
        activity.onRequestPermissionsResult(1, asked, refused);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Now rationale is wanted for READ_SMS, and three permissions are granted, so only
        // READ_PHONE_STATE is still missing.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_SMS, true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.GET_ACCOUNTS);
        // The grant results still say DENIED for all four, yet the re-request below names only
        // READ_PHONE_STATE, so the activity checks current grants rather than trusting this array.
        activity.onRequestPermissionsResult(1, asked, refused);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The leading space is part of the expected dialog text.
        assertEquals(" SMS, PHONE and CONTACTS Permissions is required for this app", shadowOf(dialog).getMessage().toString());
        // The positive button asks again for the missing permissions, and idling runs that
        // request.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Cancel leaves a Snackbar whose action asks again.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Only GET_ACCOUNTS is missing now, so the Snackbar's action must ask for it alone.
        shadowOf(app).denyPermissions(Manifest.permission.GET_ACCOUNTS);
        // READ_SMS still wants a rationale, so the dialog appears again.
        activity.onRequestPermissionsResult(1, asked, refused);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(showsText(activity.findViewById(R.id.coordinatorLayout),
                "Please provide required permissions to enable app perform it's functionality"));
        // snackbar_action is the support library's id for the Snackbar's button.
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertArrayEquals(new String[]{Manifest.permission.GET_ACCOUNTS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
