/*
 * Saves one call event to the local missed-call table through the app's content provider, then
 * tries to upload it. addMissedCallNumberInDB inserts the row with both sync flags at 0. If the
 * device is online it starts NetworkAccessMissedCall with the same values; offline, it queues the
 * table for later syncing. The task POSTs the event, with the account email and SIM label, to the
 * call-log service. Its result decides whether the local row is forwarded to another database,
 * deleted, or kept and queued for sync.
 */
package com.obvolio.www.missed_incoming_sms_reader.missedCall;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.obvolio.www.missed_incoming_sms_reader.Sync.StubProvider;
import com.obvolio.www.missed_incoming_sms_reader.Sync.addToSync;
import com.obvolio.www.missed_incoming_sms_reader.Utilities.ConnectionDetector;
import com.obvolio.www.missed_incoming_sms_reader.Utilities.JSONParser;
import com.obvolio.www.missed_incoming_sms_reader.Utilities.PerformDataDeleteOperation;
import com.obvolio.www.missed_incoming_sms_reader.Utilities.SendDataToOtherDb;
import com.obvolio.www.missed_incoming_sms_reader.Utilities.showNotification;

import java.util.HashMap;

import org.json.JSONObject;

public class insertMissedCallDetailsInDatabase {

    private static final String Tag = insertMissedCallDetailsInDatabase.class.getName();
    private Context mContext;
    private String success = "EXCEPTION";
    private SharedPreferences prefs;
    /**
     * passData is set before the task starts and is read again by the task's onPostExecute, so the
     * values forwarded to the other database match those uploaded.
     */
    String[] passData;

    public insertMissedCallDetailsInDatabase(Context context){

          mContext = context;
          prefs = PreferenceManager.getDefaultSharedPreferences( mContext );


    }

    /**
     * In CallStateReceiver, otherdb is toggle_db as "true" or "false" and type is "MissedCall" or
     * "ReceivedCall". If any step throws, the exception is printed and the steps after it,
     * including upload and sync queuing, do not run.
     */
    public void addMissedCallNumberInDB(String incomingNumber,String currentDatTime,String otherdb,String type){



        try {
            Log.d(Tag,"incomingNumber: "+incomingNumber);
            ContentValues contentvalues = new ContentValues();
            //passing defferent values in database
            contentvalues.put("missed_call_number", incomingNumber);
            contentvalues.put("missed_call_date_time", currentDatTime);
            // New rows start marked as not synced, both with the spreadsheet and with the other
            // database.
            contentvalues.put("missed_call__synced_with_spreadsheet", 0);
            contentvalues.put("missed_call__synced_with_otherdb",0);
            contentvalues.put("send_to_other_db",otherdb);

            // With phone_count "2" the SIM is stored as "NA"; any other value stores "Sim 1". The
            // upload applies the same rule to received_on_mobile_number.
            if(prefs.getString("phone_count",null).equals("2")){

                contentvalues.put("missed_call_received_on_sim", "NA");

            }
            else {

                contentvalues.put("missed_call_received_on_sim", "Sim 1");
            }
            contentvalues.put("call_type", type);



            mContext.getContentResolver().insert(StubProvider.CONTENT_URI_MISSED_CALL_LOG, contentvalues);

            Log.d(Tag,"Entered inserted values in DB Missed Call");
            //entry in database complete

            if(new ConnectionDetector(mContext).isConnectingToInternet()) {


                // The order here (number, message, time, otherdb, type) must match the args
                // indices read in doInBackground. The message slot is "NA" for a call.
                passData = new String[]{incomingNumber, "NA", currentDatTime,otherdb,type};

                Log.d(Tag,"Entering  NetworkAccessMissedCall");

                new NetworkAccessMissedCall().execute(passData);
            }

            else {
                Log.d(Tag,"Entering  addToSync");
                // Offline, the whole table is queued by name rather than this row; the row itself
                // is already stored as unsynced.
                new addToSync(mContext).insertTableForSyncing("missed_call_log_table");
            }

        } catch (Exception e) {
            e.printStackTrace(System.err);
        }




    }


    /**
     * This is an inner class so it can use the enclosing mContext and passData. The from and
     * date_and_time fields come from the server reply and identify the local row that
     * onPostExecute deletes.
     */
    public class NetworkAccessMissedCall extends AsyncTask<String, String, String> {
        SharedPreferences prefs;
        JSONParser jsonParser = new JSONParser();
        String date_and_time;
        String from;

        @Override
        protected String doInBackground(String... args) {
            try {

                prefs = PreferenceManager.getDefaultSharedPreferences( mContext );
                HashMap<String, String> params = new HashMap<String, String>();

                params.put("emailid", prefs.getString("emailId", "null"));

                if(prefs.getString("phone_count",null).equals("2")){

                    params.put( "received_on_mobile_number", "NA" );

                }
                else {
                    params.put( "received_on_mobile_number", "Sim 1" );
                }



                params.put("from",args[0]);
                params.put("message",args[1]);
                params.put("date_and_time",args[2]);
                params.put("send_to_other_db",args[3]);
                params.put("type",args[4]);

                Log.d("request", "starting");
                JSONObject jsonobject = jsonParser.makeHttpRequest("https://call-log-service.example/UpdateSmsMissedcallLogOnline", "POST", params);
                // check log cat fro response
                Log.d(Tag, "URL Response =" + jsonobject);

                // check for success tag
                if (jsonobject != null && jsonobject .has("response")) {

                    String value = jsonobject.getString("response");




                    if (value.equalsIgnoreCase("Success")) {
                        // The server echoes the number and time, and onPostExecute uses them to
                        // find the local row. If either key is missing, getString throws and the
                        // task returns null.
                        date_and_time=jsonobject.getString("dateandtime");
                        from=jsonobject.getString("from");



                           }

                    else  if (value.equalsIgnoreCase("Limit exceed")) {
                        Log.d(Tag,"Limit exceeded ");
                        date_and_time = jsonobject.getString("dateandtime");
                        from = jsonobject.getString("from");

                        // This branch runs when the service reports the daily quota used. The
                        // row's identifiers are still read so the row can be removed locally.
                        new showNotification().showNotification(mContext,"Limit Exceeded","Your free quota of 100 calls/sms per day has reached. To receive more calls/sms's per day, call +00-00-000-00000 or email us at sales@vendor.example" );
                    }

                    Log.d(Tag,"JSON result: "+jsonobject.toString());
                    return value;
                }




            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returned on an exception, a null reply or a missing "response" key. onPostExecute
            // then keeps the row and queues its table for sync.
            return null;

        }

        @Override
        protected void onPostExecute(String success) {

            // Success with toggle_db on forwards passData to the other DB and keeps the local row.
            // Success with toggle_db off, or "Limit exceed", deletes it. Any other result leaves
            // from and date_and_time null: the row stays and its table is queued for sync.
            if (success!=null&&success.equalsIgnoreCase("Success")) {
                if(prefs.getBoolean("toggle_db", false)) {
                    // The other database is skipped only when last_other_db_url is the literal
                    // string "null". An unset key reads "Not set" and passes. When skipped, the
                    // row is kept and nothing is sent.
                    if (!(prefs.getString("last_other_db_url", "Not set").equals("null"))) {
                        Log.d(Tag,"EditText data is "+prefs.getString("last_other_db_url", "Not set"));
                        new SendDataToOtherDb(mContext).execute(passData);

                    }
                }
                   else {
                    // The row is matched by the number and time the server returned, not by any
                    // local id.
                    new PerformDataDeleteOperation().PerformDataDeleteOperation(StubProvider.CONTENT_URI_MISSED_CALL_LOG, from,date_and_time,mContext);
                }


            }
            else if (from == null || date_and_time == null) {
                new addToSync(mContext).insertTableForSyncing("missed_call_log_table");
            }
            else {
                new PerformDataDeleteOperation().PerformDataDeleteOperation(StubProvider.CONTENT_URI_MISSED_CALL_LOG, from,date_and_time,mContext);
            }

        }

    }

}
