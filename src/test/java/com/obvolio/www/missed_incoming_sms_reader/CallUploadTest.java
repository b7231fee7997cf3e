/*
 * Calls addMissedCallNumberInDB directly and checks the outcome. With the server up, the call is
 * posted and its local row deleted; past the quota, a notification appears and the row is still
 * deleted; with forwarding on, the call goes to the other-DB URL and the row stays; offline or
 * refused, the rows stay and their table is queued once. Uploads run asynchronously, so tests poll
 * with waitFor instead of asserting at once.
 */
package com.obvolio.www.missed_incoming_sms_reader;

import static com.obvolio.www.missed_incoming_sms_reader.TestSupport.recorded;
import static com.obvolio.www.missed_incoming_sms_reader.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.obvolio.www.missed_incoming_sms_reader.Sync.StubProvider;
import com.obvolio.www.missed_incoming_sms_reader.missedCall.insertMissedCallDetailsInDatabase;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StubServer;

/** Each recorded call goes to the (stub) call-log service, or on to the user's own DB, or waits offline. */
@RunWith(RobolectricTestRunner.class)
public class CallUploadTest {

    private StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void serverUpAndSignedIn() throws Exception {
        // Every test starts from the same server settings, quota 100 and down false, and changes
        // them before recording if it needs to.
        server = TestSupport.stubServer();
        server.quota = 100;
        server.down = false;
        // emailId is sent as the emailid field of each upload, as the first test checks.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("phone_count", "1").putString("emailId", "owner@example.com").commit();
    }

    @Test
    public void uploadedCallIsDeletedLocally() throws Exception {
        record("555", "false");

        // An empty local table shows the upload finished and the row was deleted.
        waitFor(() -> recorded().equals("[]"));
        Map<String, String> entry = last("/UpdateSmsMissedcallLogOnline");
        assertEquals("555", entry.get("from"));
        assertEquals("MissedCall", entry.get("type"));
        assertEquals("owner@example.com", entry.get("emailid"));
        // phone_count "1" produces the label "Sim 1" in received_on_mobile_number.
        assertEquals("Sim 1", entry.get("received_on_mobile_number"));
    }

    @Test
    public void callPastTheQuotaNotifiesAndIsDeletedLocally() throws Exception {
        // With a quota of 0 the very first call is already over the limit.
        server.quota = 0;
        record("556", "false");

        waitFor(() -> recorded().equals("[]"));
        List<Notification> notifications =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, notifications.size());
        assertEquals("Limit Exceeded", shadowOf(notifications.get(0)).getContentTitle().toString());
    }

    @Test
    public void callForwardedToOtherDbStaysLocally() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("toggle_db", true)
                .putString("last_other_db_url", "https://other-db.example/SaveLog").commit();
        // Counted first so waitFor can see a new /SaveLog entry even when earlier ones exist.
        int before = server.stored("/SaveLog").size();
        // With toggle_db on and toOtherDb "true", the call is posted to last_other_db_url, which
        // the server records under that URL's path, /SaveLog.
        record("557", "true");

        waitFor(() -> server.stored("/SaveLog").size() > before);
        Map<String, String> entry = last("/SaveLog");
        assertEquals("557", entry.get("from"));
        // The date-time given to record arrives unchanged as date_and_time.
        assertEquals("2026-12-16 10:00:00", entry.get("date_and_time"));
        assertEquals("MissedCall", entry.get("type"));
        // A forwarded row stays in the local table, unlike a call accepted by the service.
        assertEquals("[557 MissedCall]", recorded());
    }

    @Test
    public void offlineCallsStayAndQueueTheirTableOnce() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        record("558", "false");
        record("559", "false");

        // Both rows are still unsynced: neither the spreadsheet flag nor the other-DB flag has
        // been set.
        Cursor calls = app.getContentResolver().query(StubProvider.CONTENT_URI_MISSED_CALL_LOG, null,
                StubProvider.missed_call__synced_with_spreadsheet + "=0 AND " + StubProvider.missed_call__synced_with_otherdb + "=0",
                null, null);
        assertEquals(2, calls.getCount());
        calls.close();
        Cursor queued = app.getContentResolver().query(StubProvider.CONTENT_URI_SYNC_TABLE, null, null, null, null);
        // Two calls, but only one queue entry for their table.
        assertEquals(1, queued.getCount());
        queued.moveToFirst();
        assertEquals("missed_call_log_table", queued.getString(queued.getColumnIndex(StubProvider.table_name)));
        queued.close();
    }

    @Test
    public void callTheServiceRefusesStaysAndQueuesItsTable() throws Exception {
        // down makes the server refuse requests, so the upload fails after the call is stored.
        server.down = true;
        record("560", "false");

        // Waits on the queue because the failed upload and the queueing that follows happen
        // asynchronously.
        waitFor(() -> queued() == 1);
        assertEquals("[560 MissedCall]", recorded());
    }

    /**
     * Counts every row in the sync queue, whatever the table.
     */
    private int queued() {
        Cursor queued = app.getContentResolver().query(StubProvider.CONTENT_URI_SYNC_TABLE, null, null, null, null);
        int count = queued.getCount();
        queued.close();
        return count;
    }

    private void record(String number, String toOtherDb) {
        // Records a call with a fixed date-time and type MissedCall; toOtherDb is passed as the
        // text "true" or "false".
        new insertMissedCallDetailsInDatabase(app).addMissedCallNumberInDB(number, "2026-12-16 10:00:00", toOtherDb, "MissedCall");
    }

    private Map<String, String> last(String path) {
        List<Map<String, String>> entries = server.stored(path);
        // The last entry, since stored() keeps every request to that path; it throws an index
        // error if there is none.
        return entries.get(entries.size() - 1);
    }
}
