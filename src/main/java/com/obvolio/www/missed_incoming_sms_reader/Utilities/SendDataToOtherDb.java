/*
 * Runs one POST off the main thread. doInBackground maps five positional strings to named form
 * fields and sends them through JSONParser; onPostExecute then logs the reply on the main thread.
 */
package com.obvolio.www.missed_incoming_sms_reader.Utilities;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Forwards one call to the user's own database at the URL saved as last_other_db_url. It takes
 * the same from, message, date_and_time, send_to_other_db, type as NetworkAccessMissedCall.
 */
public class SendDataToOtherDb extends AsyncTask<String, String, JSONObject> {

    private static final String Tag = SendDataToOtherDb.class.getName();
    private Context mContext;

    public SendDataToOtherDb(Context context) {
        mContext = context;
    }

    @Override
    protected JSONObject doInBackground(String... args) {
        // Fewer than five arguments throws here, before any request is made.
        HashMap<String, String> params = new HashMap<>();
        params.put("from", args[0]);
        params.put("message", args[1]);
        params.put("date_and_time", args[2]);
        params.put("send_to_other_db", args[3]);
        params.put("type", args[4]);
        // The URL is read when the task runs, not when it is built, so the latest saved URL is
        // used; if none is saved, url is null and makeHttpRequest returns null.
        String url = PreferenceManager.getDefaultSharedPreferences(mContext).getString("last_other_db_url", null);
        return new JSONParser().makeHttpRequest(url, "POST", params);
    }

    @Override
    protected void onPostExecute(JSONObject json) {
        // json is null for any failure, so this then logs "null"; there is no retry and no local
        // bookkeeping here.
        Log.d(Tag, "Other DB response: " + json);
    }
}
