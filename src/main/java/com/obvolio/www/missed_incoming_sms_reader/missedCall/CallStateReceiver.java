/*
 * Records calls in the app's call log through insertMissedCallDetailsInDatabase, driven by phone
 * state broadcasts. Each broadcast carries only the new state. Static fields carry the previous
 * state and the RINGING/OFFHOOK markers from one broadcast to the next. The caller's number is
 * saved in shared preferences at RINGING because rows are written at IDLE. When
 * CommonUtilities.toggle_first_case is set, the receiver first tries to end the incoming call
 * through the hidden ITelephony interface and records every IDLE as a missed call. Otherwise the
 * "itemname" preference decides whether answered calls are recorded as well.
 */
package com.obvolio.www.missed_incoming_sms_reader.missedCall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.internal.telephony.ITelephony;
import com.obvolio.www.missed_incoming_sms_reader.Utilities.CommonUtilities;

import java.lang.reflect.Method;

public class CallStateReceiver extends BroadcastReceiver {

    public static final String TAG = "PHONE STATE";
    /**
     * This is the last state handled. A broadcast repeating the same state is ignored by comparing
     * against it. It is static so it outlives any single receiver instance.
     */
    private static String mLastState;
    /**
     * RINGING sets this to "RINGING" and mOffhookState to "OFFHOOK_". Answering turns
     * mOffhookState into "OFFHOOK", so at IDLE "OFFHOOK" means answered and "OFFHOOK_" means
     * missed.
     */
    private static String mRingingState = null;
    private static String mOffhookState = null;
    private static String mLastState3 = null;
    SharedPreferences prefs;
    private ITelephony telephonyService;


    @Override
    public void onReceive(Context context, Intent intent) {

       String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
       prefs = PreferenceManager.getDefaultSharedPreferences( context );


        // The SDK version is only logged; nothing below branches on it.
        int currentapiVersion;
        try {
            currentapiVersion = Build.VERSION.SDK_INT;
            Log.d(TAG, "Build version is: " + currentapiVersion);

        } catch (Exception e) {
        }


        Log.d(TAG, "Toggle button db: " + prefs.getBoolean("toggle_db", false));
        Log.d(TAG, "Toggle button reject: " + prefs.getBoolean("toggle_reject", false));

        // The auto-reject mode follows the static CommonUtilities.toggle_first_case flag. The
        // toggle_reject preference logged above is not consulted.
        if(CommonUtilities.toggle_first_case) {



            try {
                TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

                try {
                    // Hidden ITelephony is reached by reflection to end the incoming call
                    Class classTelephony = Class.forName(telephonyManager.getClass().getName());

                    // getITelephony is not public, so setAccessible is needed before invoke. If
                    // the method is missing, the exception is printed and the state handling below
                    // still runs.
                    Method methodGetITelephony = classTelephony.getDeclaredMethod("getITelephony");

                    methodGetITelephony.setAccessible(true);

                    telephonyService = (ITelephony) methodGetITelephony.invoke(telephonyManager);

                    String phoneNumber = intent.getExtras().getString("incoming_number");

                    Log.d("INCOMING", phoneNumber);

                    // endCall is only attempted on broadcasts that carry an incoming_number extra.
                    if (phoneNumber != null) {
                        telephonyService.endCall();
                        Log.d(TAG, "HANG UP " + phoneNumber);

                    }

                } catch (Exception | NoSuchMethodError e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }




                    Log.d(TAG, "Auto reject is on");
                    // This change check also updates mLastState, which is why the second chain
                    // below never acts while this mode is on.
                    if (!state.equals(mLastState)) {
                        mLastState = state;
                        Log.e(TAG, state);

                        if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)) {

                            try {
                                String phoneNr = intent.getExtras().getString("incoming_number");
                                // The number is stored at RINGING because the IDLE branch reads it
                                // back from preferences when it writes the row.
                                prefs.edit().putString("incoming_number", phoneNr).apply();
                            } catch (
                                    Exception e) {
                            }

                        } else if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE)) {
                            {

                                Log.d(TAG, "Auto reject is on and miscall");

                                Log.d(TAG, "rehected call no in prefs: " + prefs.getString("incoming_number", "null"));
                                // Every change to IDLE in this mode writes a MissedCall row with
                                // the last stored number, or the string "null" if none was stored.
                                // send_to_other_db receives "true" or "false" from toggle_db.
                                new insertMissedCallDetailsInDatabase(context).addMissedCallNumberInDB(prefs.getString("incoming_number", "null"),
                                        CommonUtilities.getCurrentDatTime(),String.valueOf(prefs.getBoolean("toggle_db", false)),"MissedCall");


                            }
                        }

                        }



        }
            // When the auto-reject block ran above, mLastState already equals state here, so this
            // chain only acts in the other mode. Example: RINGING arrives after IDLE. The first
            // block sets mLastState to RINGING, and this test then fails.
            if (!state.equals(mLastState)) {
                mLastState = state;
                Log.e(TAG, state);

                if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)) {
                    {

                        try {
                            mRingingState = "RINGING";
                            mOffhookState = "OFFHOOK_";
                            String phoneNr = intent.getExtras().getString("incoming_number");
                            prefs.edit().putString("incoming_number", phoneNr).apply();
                        } catch (Exception e) {
                        }

                    }
                } else if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                    {

                        try {
                            // An outgoing call reaches OFFHOOK without RINGING, so mRingingState
                            // stays unset and the next IDLE records nothing.
                            mOffhookState = "OFFHOOK";

                        } catch (Exception e) {
                        }


                    }
                } else if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE)) {
                    {

                        try {


                            // The user's choice is matched by its label text. Any other itemname
                            // value writes nothing at IDLE.
                            if (prefs.getString("itemname", null).equalsIgnoreCase("All Incoming & Missed Calls")) {
                                Log.d(TAG, "position is : 1");
                                Log.d(TAG, "Auto reject is off and selected All incoming calls");
                                // Example: RINGING, OFFHOOK, IDLE leaves RINGING/OFFHOOK and
                                // writes a ReceivedCall row. RINGING then IDLE leaves
                                // RINGING/OFFHOOK_ and writes a MissedCall row.
                                if (mRingingState.equalsIgnoreCase("RINGING") && mOffhookState.equalsIgnoreCase("OFFHOOK")) {
                                    Log.d(TAG, "Auto reject is off and selected All incoming call1");

                                    String phoneNr = intent.getExtras().getString("incoming_number");
                                    Log.d(TAG, "Phone phoneNr call from " + phoneNr);
                                    // Both markers are cleared so a later IDLE without a new
                                    // RINGING cannot record the same call again.
                                    mRingingState = null;
                                    mOffhookState = null;

                                    // The row uses the number saved at RINGING; phoneNr from this
                                    // IDLE broadcast is only logged.
                                    new insertMissedCallDetailsInDatabase(context).addMissedCallNumberInDB(prefs.getString("incoming_number", "null"),
                                            CommonUtilities.getCurrentDatTime(),String.valueOf(prefs.getBoolean("toggle_db", false)),"ReceivedCall");

                                } else if (mRingingState.equalsIgnoreCase("RINGING") && mOffhookState.equalsIgnoreCase("OFFHOOK_")) {
                                    Log.d(TAG, "Auto reject is off and selected All incoming call2");

                                    String phoneNr = intent.getExtras().getString("incoming_number");
                                    Log.d(TAG, "Phone phoneNr missed call from " + phoneNr);
                                    mRingingState = null;
                                    mOffhookState = null;
                                    Log.d(TAG, "mised call no in prefs: " + prefs.getString("incoming_number", "null"));
                                    new insertMissedCallDetailsInDatabase(context).addMissedCallNumberInDB(prefs.getString("incoming_number", "null"),
                                            CommonUtilities.getCurrentDatTime(),String.valueOf(prefs.getBoolean("toggle_db", false)),"MissedCall");

                                }





                            } else if (prefs.getString("itemname", null).equalsIgnoreCase("Only Missed Calls")) {
                                Log.d(TAG, "Auto reject is off and selected only miscall");
                                Log.d(TAG, "position is : 2");

                                // Here an answered call writes nothing and leaves the markers set.
                                // The next RINGING overwrites them.
                                if (mRingingState.equalsIgnoreCase("RINGING") && mOffhookState.equalsIgnoreCase("OFFHOOK_")) {
                                    String phoneNr = intent.getExtras().getString("incoming_number");
                                    Log.d(TAG, "Phone phoneNr missed call from " + phoneNr);
                                    mRingingState = null;
                                    mOffhookState = null;
                                    Log.d(TAG, "mised call no in prefs: " + prefs.getString("incoming_number", "null"));
                                    new insertMissedCallDetailsInDatabase(context).addMissedCallNumberInDB(prefs.getString("incoming_number", "null"),
                                            CommonUtilities.getCurrentDatTime(),String.valueOf(prefs.getBoolean("toggle_db", false)),"MissedCall");

                                }



                            }



                        } catch (Exception e) {
                        }


                    }



                }
            }


        }


}
