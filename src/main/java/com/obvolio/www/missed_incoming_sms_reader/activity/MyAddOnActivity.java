/*
 * Handles a Google Docs add-on launch. It reads the document id, session state and account from
 * intent extras, passes the session state to the shared Singleton, and builds an OAuth2 credential
 * for that account with the CommonUtilities scopes. It then compares the document id with the
 * spreadsheet key saved in default shared preferences. A match opens MainActivity. A mismatch
 * shows a warning dialog whose confirm button opens the saved spreadsheet in a viewer and closes
 * this activity. Both paths report RESULT_OK.
 */
package com.obvolio.www.missed_incoming_sms_reader.activity;

import android.accounts.Account;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;
import com.obvolio.www.missed_incoming_sms_reader.Singleton;
import com.obvolio.www.missed_incoming_sms_reader.Utilities.CommonUtilities;

import java.util.Arrays;

public class MyAddOnActivity extends Activity {

    public static final String Tag = MyAddOnActivity.class.getName();
    String sessionState;
    String docId;
    GoogleAccountCredential mCredential;
    ProgressDialog mProgress;
    Account account;
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Read intent-supplied parameters.
        docId = getIntent().getStringExtra("com.google.android.apps.docs.addons.DocumentId");
        sessionState =
                getIntent().getStringExtra("com.google.android.apps.docs.addons.SessionState");
        account = getIntent().getParcelableExtra("com.google.android.apps.docs.addons.Account");

        // The session state goes into the Singleton so code outside this activity can read it
        // after onCreate returns. It is whatever the caller supplied, and is null if the extra was
        // absent.
        Singleton.getInstance().setSessionState(sessionState);

        Log.d(Tag,"docId: "+docId);
        Log.d(Tag,"sessionState: "+sessionState);
        Log.d(Tag,"account: "+account);
        Log.d(Tag,"singelton account: "+(Singleton.getInstance().getAccount()));
        Log.d(Tag,"singelton spreadsheetkey: "+(Singleton.getInstance().getSpreadsheetkey()));

        // The progress dialog is only created and given its message here; onCreate never shows it.
        mProgress = new ProgressDialog(this);
        mProgress.setMessage("Getting Data from spreadsheet");
        // Initialize credentials.
        mCredential = GoogleAccountCredential.usingOAuth2(
                getApplicationContext(), Arrays.asList(CommonUtilities.SCOPES))
                .setBackOff(new ExponentialBackOff())
                .setSelectedAccount(account);

        prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
        Log.d(Tag,"shared preference spreadsheetkey: "+prefs.getString("spreadsheetkey", null));
        // Calling equals on docId means an unset saved key (null) simply fails the match and leads
        // to the warning branch.
        if(docId.equals(prefs.getString("spreadsheetkey", null)) ){
            Intent intent = new Intent(getApplicationContext(),MainActivity.class);
            // FLAG_ACTIVITY_NO_ANIMATION starts MainActivity without the usual transition
            // animation.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);

        }
              else {
            Log.d(Tag,"shared preference in else loop: "+prefs.getString("spreadsheetkey", null));
            Toast.makeText(this, "in else loop", Toast.LENGTH_SHORT).show();

                try {
            // Errors while building or showing the dialog are caught and printed, so onCreate
            // still reaches setResult below.
            new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText("Warning")
                    .setContentText("Please use same spreadsheet as emailed to you.")
                    .setConfirmText("Go to my Spreadsheet")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            Log.d(Tag,"Spreadsheet key: "+prefs.getString("spreadsheetkey", null));

                            String url = "https://docs.google.com/spreadsheets/d/"+prefs.getString("spreadsheetkey", null);
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(url));
                            startActivity(i);
                            // Finishing after handing off to the viewer means the add-on activity
                            // does not stay behind it.
                            finish();


                        }
                    })
                    .show();
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }

        }



        // You can return a supported result or cancel the invocation here.
        setResult(Activity.RESULT_OK);

              }

}
