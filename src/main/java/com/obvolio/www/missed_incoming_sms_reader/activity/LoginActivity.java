/*
 * Runs the login screen that ties a Google account and this device to a server-side registration.
 * On start it skips straight to MainActivity when SessionManager already holds a session, and
 * otherwise asks for four runtime permissions. A button tap, once permissions are granted and the
 * network is up, opens the account picker. onActivityResult hands the chosen name to mCredential
 * and starts registerUser, which posts the email, device id and push token. A "Success" reply
 * carrying a spreadsheetKey fills Singleton and the default preferences, creates the session and
 * opens MainActivity.
 */
package com.obvolio.www.missed_incoming_sms_reader.activity;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;

import at.markushi.ui.CircleButton;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.firebase.iid.FirebaseInstanceId;
import com.obvolio.www.missed_incoming_sms_reader.R;
import com.obvolio.www.missed_incoming_sms_reader.Singleton;
import com.obvolio.www.missed_incoming_sms_reader.Utilities.CommonUtilities;
import com.obvolio.www.missed_incoming_sms_reader.Utilities.ConnectionDetector;
import com.obvolio.www.missed_incoming_sms_reader.Utilities.JSONParser;
import com.obvolio.www.missed_incoming_sms_reader.Utilities.SessionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements EasyPermissions.PermissionCallbacks so the GET_ACCOUNTS request made in chooseAccount
 * reports back through onPermissionsGranted and onPermissionsDenied.
 */
public class LoginActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {

    /**
     * Key under which the picked account name is kept in the activity-private preferences from
     * getPreferences, not in the default preferences held by prefs.
     */
    private static final String PREF_ACCOUNT_NAME = "accountName";
    private static final String Tag = LoginActivity.class.getName();
    private static final String ACCOUNT_TYPE = "com.obvolio.www.missed_incoming_sms_reader";
    private static final String AUTHORITY = "com.obvolio.www.missed_incoming_sms_reader.provider";
    private static final String ACCOUNT = "SMSReader";
    /**
     * Must match the case in onActivityResult that reads the picker's reply.
     */
    private static final int REQUEST_ACCOUNT_PICKER = 1000;




    private static final int REQUEST_PERMISSION_GET_ACCOUNTS = 1003;
    /**
     * Built in onCreate. It receives the selected account in onActivityResult and is read again by
     * registerUser when the reply arrives.
     */
    private GoogleAccountCredential mCredential;
    private Account mAccount;
    private ContentResolver resolver;
    /**
     * Written by chooseAccount and reset to null when registration gets no spreadsheetKey.
     */
    String accountName = null;
    CoordinatorLayout coordinatorLayout;
    private CircleButton circleButton;
    SessionManager sessionManager;
    /**
     * Default shared preferences, read by registerUser for a cached fcmId and written with the
     * login results.
     */
    private SharedPreferences prefs;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.loginlayout);

        // The application context is used so these preferences are the app-wide defaults, the same
        // ones MainActivity can read.
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        sessionManager = new SessionManager(this);

        // finish() does not return from onCreate, so the view setup below still runs before the
        // activity closes.
        if (sessionManager.isLoggedIn()) {
            // user is already logged in, redirect him to Main Activity
            Intent i = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(i);
            finish();
        }

        // The OAuth scopes come from CommonUtilities.SCOPES, and the credential starts with no
        // account selected.
        mCredential = GoogleAccountCredential.usingOAuth2(
                getApplicationContext(), Arrays.asList(CommonUtilities.SCOPES));
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        circleButton = (CircleButton) findViewById(R.id.circleButton);

        circleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                    // When a permission is missing, this call launches the system prompt and
                    // returns false, so the tap does nothing more and the user taps again after
                    // granting.
                    if (checkAndRequestPermissions()) {
                        try {
                            // Without a connection the account picker is not opened, because the
                            // registration that follows it needs the network.
                            if (new ConnectionDetector(getApplicationContext()).isConnectingToInternet()){
                                chooseAccount();
                            }
                            else
                            {
                                Snackbar snackbar = Snackbar.make(coordinatorLayout,"Please make sure you are connected to internet", Snackbar.LENGTH_LONG);
                                snackbar.show();
                            }
                        } catch (Exception e) {
                            // Any exception from the connectivity check or the picker launch is
                            // only printed, and the screen stays as it is.
                            e.printStackTrace(System.err);
                        }
                    }
            }
        });

        // Requests permissions as soon as the screen opens, so the prompt usually comes before the
        // first tap.
        checkAndRequestPermissions();
    }

    /**
     * Adds each of the four permissions that is not yet granted, in the order READ_SMS,
     * RECEIVE_SMS, GET_ACCOUNTS, READ_PHONE_STATE, and requests just those. For example, with only
     * RECEIVE_SMS missing, the request array is {RECEIVE_SMS} and the method returns false. It
     * returns true only when all four are already held, and in that case it makes no request.
     */
    private boolean checkAndRequestPermissions() {

            int requestReadSMSPermission = ContextCompat.checkSelfPermission(LoginActivity.this,Manifest.permission.READ_SMS);
            int requestReceiveSMSPermission = ContextCompat.checkSelfPermission(LoginActivity.this,Manifest.permission.RECEIVE_SMS);
            int requestContactPermission = ContextCompat.checkSelfPermission(LoginActivity.this,Manifest.permission.GET_ACCOUNTS);
            int requestPhoneStatePermission = ContextCompat.checkSelfPermission(LoginActivity.this,Manifest.permission.READ_PHONE_STATE);

            List<String> permissionNeeded = new ArrayList<>();

            if(requestReadSMSPermission != PackageManager.PERMISSION_GRANTED)
            {
                permissionNeeded.add(Manifest.permission.READ_SMS);
            }
            if(requestReceiveSMSPermission != PackageManager.PERMISSION_GRANTED)
            {
                permissionNeeded.add(Manifest.permission.RECEIVE_SMS);
            }
            if(requestContactPermission != PackageManager.PERMISSION_GRANTED)
            {
                permissionNeeded.add(Manifest.permission.GET_ACCOUNTS);
            }
            if(requestPhoneStatePermission != PackageManager.PERMISSION_GRANTED)
            {
                permissionNeeded.add(Manifest.permission.READ_PHONE_STATE);
            }
            if (!permissionNeeded.isEmpty()) {
                // Request code 1 is the code that onRequestPermissionsResult handles, and the
                // reply arrives there.
                ActivityCompat.requestPermissions(this, permissionNeeded.toArray(new String[permissionNeeded.size()]), 1);
                return false;
            }
            else {
                return true;
            }
    }

    /**
     * One listener serves both buttons, so it has to tell them apart by the which argument it
     * receives.
     */
    private void showDialogOK(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", okListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,@NonNull String permissions[],@NonNull int[] grantResults) {
        // Only request code 1 is handled. The switch takes no action for any other code.
        switch (requestCode) {
            case 1: {
                // The four entries are seeded as granted so that permissions left out of this
                // request, because they were already held, do not count as denied. The results
                // received then overwrite the entries they cover.
                Map<String, Integer> perms = new HashMap<>();
                // Initial
                perms.put(Manifest.permission.READ_SMS, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.RECEIVE_SMS, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.GET_ACCOUNTS, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
                // The bound on both lengths keeps the loop inside the shorter array. With three
                // permissions and one result, only the first permission's entry is updated.
                for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                    perms.put(permissions[i], grantResults[i]);
                }
                // Explain the need for permissions unless every requested one was granted
                if (!(grantResults.length > 0 && !perms.containsValue(PackageManager.PERMISSION_DENIED))
                        && (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_SMS)
                        || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECEIVE_SMS)
                        || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.GET_ACCOUNTS)
                        || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE))) {
                    // The dialog shows only when a requested permission is not granted and the
                    // system asks for a rationale for one of the four.
                    // After "don't ask again" no rationale is requested, so nothing is shown.
                    showDialogOK(" SMS, PHONE and CONTACTS Permissions is required for this app",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            // checkAndRequestPermissions recomputes which
                                            // permissions are still missing, so only those are
                                            // asked for again.
                                            checkAndRequestPermissions();
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            // proceed with logic by disabling the related features or quit the app.
                                            Snackbar snackbar = Snackbar.make(coordinatorLayout, "Please provide required permissions to enable app perform it's functionality", Snackbar.LENGTH_LONG)
                                                    .setAction("Permissions", new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            // The snackbar action gives the user one more route
                                                            // back to the system prompt after pressing Cancel.
                                                            checkAndRequestPermissions();
                                                        }
                                                    });
                                            snackbar.show();
                                            break;
                                    }
                                }
                            });
                }
            }
        }
    }

    /**
     * Callback for when a permission is granted using the EasyPermissions
     * library.
     * @param requestCode The request code associated with the requested
     *         permission
     * @param list The requested permission list. Never null.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> list)
    {
        // With GET_ACCOUNTS now granted, chooseAccount takes its picker branch instead of
        // requesting the permission again.
        chooseAccount();
    }

    /**
     * Callback for when a permission is denied using the EasyPermissions
     * library.
     * @param requestCode The request code associated with the requested
     *         permission
     * @param list The requested permission list. Never null.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> list)
    {
        onRequestPermissionsResult(requestCode, new String[] {Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS}, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // data may be null here, for instance when the picker is cancelled.
        Log.d(Tag,"OnActivity Result :" + requestCode + "  ->Result code :" + resultCode + "  -> Data :" + data);

        switch (requestCode) {
            case REQUEST_ACCOUNT_PICKER:
                // A cancelled picker or a reply without extras falls through with no effect, and
                // the user can tap the button again.
                if (resultCode == RESULT_OK && data != null &&
                        data.getExtras() != null) {
                    String account_name = data.getStringExtra(
                            AccountManager.KEY_ACCOUNT_NAME);
                    if (account_name != null) {
                        Log.d(Tag, "REQUEST_ACCOUNT_PICKER if");
                        // These are the same activity-private preferences that chooseAccount reads
                        // under PREF_ACCOUNT_NAME.
                        SharedPreferences settings =
                                getPreferences(Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString(PREF_ACCOUNT_NAME, account_name);
                        editor.apply();
                        // The credential looks up a device account with this name. The null check
                        // below covers the case where no match is found.
                        mCredential.setSelectedAccountName(account_name);

                        if (mCredential.getSelectedAccount() != null) {
                            Singleton.getInstance().setAccount(mCredential.getSelectedAccount());
                        }

                        // Registration runs off the main thread, and the selected account name is
                        // passed as the email to register.
                        new registerUser().execute(mCredential.getSelectedAccountName());

                        // The "fromActivityAddOn" extra only controls this log line.
                        if (!getIntent().getBooleanExtra("fromActivityAddOn", false)) {
                            Log.d(Tag, "email in shared preference: " + prefs.getString("emailId", "not set"));
                        }
                    } else {
                        Log.d(Tag, "REQUEST_ACCOUNT_PICKER else");
                    }
                }
                break;
        }
    }

    /**
     * When GET_ACCOUNTS is held, this reads the saved name and opens the account picker, whose
     * result comes back through onActivityResult under REQUEST_ACCOUNT_PICKER. Without the
     * permission it asks for it through EasyPermissions and shows the given rationale text.
     */
    @AfterPermissionGranted(REQUEST_PERMISSION_GET_ACCOUNTS)
    private void chooseAccount() {
        if (EasyPermissions.hasPermissions(
                this, Manifest.permission.GET_ACCOUNTS)) {
            // Get the previously selected account name from shared pref
            SharedPreferences settings =
                    getPreferences(Context.MODE_PRIVATE);
            accountName =
                    settings.getString(PREF_ACCOUNT_NAME, null);

            accountName = null;     // the saved name is ignored, so the picker is always shown

            Log.d(Tag, "accountName chooseAccount() : "+ accountName);

            if (accountName != null) {

                mCredential.setSelectedAccountName(accountName);
                Log.d(Tag, "mCredential 4:" + mCredential.getSelectedAccount());
            } else {
                // if nothing saved go with selecting one
                startActivityForResult(
                        mCredential.newChooseAccountIntent(),
                        REQUEST_ACCOUNT_PICKER);
                Log.d(Tag, "chooseAccount else startActivityForRes");
            }
        } else {
            // Request the GET_ACCOUNTS permission via a user dialog
            Log.d(Tag, "chooseAccount else req permission ");
            EasyPermissions.requestPermissions(
                    this,
                    "This app needs to access your Google mAccount (via Contacts).",
                    REQUEST_PERMISSION_GET_ACCOUNTS,
                    Manifest.permission.GET_ACCOUNTS);
            Log.d(Tag, "chooseAccount else()");
        }

        // The picker is asynchronous, so no account from it has been selected yet at this point.
        Log.d(Tag, "mCredential 7:" + mCredential.getSelectedAccount());
    }

    /**
     * getDeviceId needs READ_PHONE_STATE. Any exception, such as a SecurityException, is swallowed
     * and the method returns null. Because it is called from doInBackground, it runs on the
     * background thread and also stores the value it gets in Singleton.
     */
    public String getIMEI() {

        String deviceUniqueIdentifier = null;
        try {
            TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            deviceUniqueIdentifier = tm.getDeviceId();

            Log.d(Tag, "IMEI No: " + deviceUniqueIdentifier);
            Singleton.getInstance().setIMEINumber(deviceUniqueIdentifier);

        } catch (Exception e) {
            // nothing to do
        }
        return deviceUniqueIdentifier;
    }

    /**
     * Takes the account email and yields the server's JSON, or null on any failure. The progress
     * dialog is shown in onPreExecute and dismissed in onPostExecute.
     */
    private class registerUser extends AsyncTask<String, String, JSONObject> {

        /**
         * Stays null if building the dialog throws in onPreExecute.
         */
        SweetAlertDialog pDialog;
        JSONParser jsonParser = new JSONParser();
        /**
         * Replaced by the server's "response" value when one is present.
         */
        String success = "EXCEPTION";
        StringBuffer stringBuffer;
        /**
         * Set in doInBackground and read in onPostExecute, which AsyncTask runs after
         * doInBackground completes.
         */
        String email;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                pDialog = new SweetAlertDialog(LoginActivity.this, SweetAlertDialog.PROGRESS_TYPE);
                pDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
                pDialog.setTitleText("Registering");
                pDialog.setContentText("Please wait while registration in progress");
                // Not cancelable, so the user cannot dismiss it while the request is running. Only
                // onPostExecute closes it.
                pDialog.setCancelable(false);
                pDialog.show();
            } catch (Exception e) {
                // notting to do
            }

        }

        @Override
        protected JSONObject doInBackground(String... args) {

            try {
                email = args[0];
                Singleton.getInstance().setIMEINumber(getIMEI());

                HashMap<String, String> params = new HashMap<>();
                params.put("organizationEmail", args[0]);
                // The value may be null when getIMEI failed, and HashMap accepts a null value.
                params.put("imeiNumber", Singleton.getInstance().getIMEInumber());

                // The token can still be null before it has been generated. The code then uses the
                // "fcmId" entry in the default preferences, and if that entry is absent it sends
                // the literal string "null".
                String fcmId = FirebaseInstanceId.getInstance().getToken();

                if (fcmId != null) {
                    params.put("fcmId", fcmId);
                } else {
                    params.put("fcmId", prefs.getString("fcmId", "null"));
                }

                Log.d(Tag, "organizationEmail: " + params);

                // Sends the three fields as a POST. Any exception thrown from here on is caught
                // below, and the task then returns null.
                JSONObject json = jsonParser.makeHttpRequest(
                        "https://registration.example/CustomerRegistration", "POST", params);

                Log.d("JSON ", json.toString());
                if (json != null) {
                    Log.d("JSON result", json.toString());
                    return json;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A null result reaches onPostExecute, which then only dismisses the dialog.
            return null;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.M)
        protected void onPostExecute(JSONObject json) {

            try {
                // The comparison below ignores case, so "SUCCESS" also passes. Any other response,
                // or none at all, shows no message, and only the dialog is dismissed.
                if (json != null && json.has("response")) {
                    success = json.getString("response");

                    if(success.equalsIgnoreCase("Success")) {
                        if (json != null && json.has("spreadsheetKey") && json.get("spreadsheetKey") != null) {
                            // The spreadsheet key and the account go into Singleton for use in
                            // this process, and the preferences written below keep them across
                            // restarts.
                            Singleton.getInstance().setSpreadsheetkey(json.getString("spreadsheetKey"));
                            Singleton.getInstance().setAccount(mCredential.getSelectedAccount());
                            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                            // Each value is written in its own edit. These keys live in the
                            // default preferences, apart from the account name that
                            // onActivityResult saved in the activity-private store.
                            prefs.edit().putBoolean("emailSelected", true).apply();
                            prefs.edit().putString("spreadsheetkey", json.getString("spreadsheetKey")).apply();
                            prefs.edit().putString("emailId", email).apply();
                            Log.d(Tag, "email-id in shared preference is: " + prefs.getString("emailId", "Null"));

                            // getPhoneCount() exists only from API 23
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                // Before API 23 the count is fixed at "1", because the platform
                                // has no getPhoneCount to ask.
                                prefs.edit().putString("phone_count", "1").apply();
                                // The session is created before navigating, so the next onCreate
                                // sees isLoggedIn and redirects at once.
                                sessionManager.createLoginSession(email);
                                Intent i = new Intent(LoginActivity.this, MainActivity.class);
                                startActivity(i);
                                finish();
                            } else {
                                // Stored as a string, for example "2" on a dual-SIM device.
                                prefs.edit().putString("phone_count", String.valueOf(telephonyManager.getPhoneCount())).apply();
                                sessionManager.createLoginSession(email);
                                Intent i = new Intent(LoginActivity.this, MainActivity.class);
                                startActivity(i);
                                finish();
                            }
                            // Before API 23 this call throws NoSuchMethodError, which the catch
                            // below takes. By then the session, the preferences and the navigation
                            // are already done, so only these log lines are skipped.
                            Log.d(Tag, "PHONE COUNT 1 IS " + String.valueOf(telephonyManager.getPhoneCount()));
                            Log.d(Tag, "PHONE COUNT 2 IS " + prefs.getString("phone_count", null));
                        } else {
                            // Clears the chosen name so that the next attempt starts over from the
                            // picker, while the user sees the retry message.
                            accountName = null;
                            Snackbar snackbar = Snackbar.make(coordinatorLayout, "Unable to login. Please try again.", Snackbar.LENGTH_LONG);
                            snackbar.show();
                        }
                    }
                }
            }
            catch(NoSuchMethodError e){
                // getPhoneCount() is missing on older platform versions
            }
            catch (Exception e) {
                // notting to do
            }

            // pDialog is null if building it threw in onPreExecute. The dialog is dismissed on every
            // path, including after finish().
            if (pDialog != null) {
                pDialog.dismiss();
            }
        }
    }
}
