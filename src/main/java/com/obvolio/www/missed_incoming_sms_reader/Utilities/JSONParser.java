/*
 * Performs one blocking HTTP request with form-encoded parameters and parses the reply as a
 * JSONObject, turning every error into a logged null. It blocks the calling thread, so callers run
 * it off the main thread, as SendDataToOtherDb does from doInBackground.
 */
package com.obvolio.www.missed_incoming_sms_reader.Utilities;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class JSONParser {

    private static final String Tag = JSONParser.class.getName();

    /**
     * Sends params form-encoded to url, in the body for "POST" and in the query otherwise, and
     * returns the reply parsed as JSON. Returns null on any failure.
     */
    public JSONObject makeHttpRequest(String url, String method, HashMap<String, String> params) {
        HttpURLConnection connection = null;
        try {
            StringBuilder query = new StringBuilder();
            // Joins key=value pairs with &, with each side URL-encoded as UTF-8; for example
            // from="+1 555" becomes from=%2B1+555. HashMap order is unspecified, so the parameter
            // order can vary. A null map throws inside the try and so also yields null.
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            }
            boolean post = "POST".equalsIgnoreCase(method);
            // A GET with parameters gets "?query" appended; a POST or an empty query uses url
            // unchanged. A null url makes the URL constructor throw, which ends in the catch.
            connection = (HttpURLConnection) new URL(post || query.length() == 0 ? url : url + "?" + query).openConnection();
            // 15 seconds each for connecting and reading, so a stalled server ends in the catch
            // with null instead of hanging.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (post) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(query.toString().getBytes("UTF-8"));
                out.close();
            }

            // getInputStream throws for HTTP error statuses of 400 and above, so those replies
            // also return null and their body is never read.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder reply = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // The newline re-added after each line does not change how the JSON parses.
                reply.append(line).append('\n');
            }
            reader.close();
            // A body that is not a JSON object, such as an array or an empty reply, throws
            // JSONException and returns null.
            return new JSONObject(reply.toString());
        } catch (Exception e) {
            Log.e(Tag, "Request to " + url + " failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                // Runs on success and on failure alike, so the connection is released either way.
                connection.disconnect();
            }
        }
    }
}
