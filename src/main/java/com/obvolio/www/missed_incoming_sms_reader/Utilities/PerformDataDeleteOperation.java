/*
 * Deletes call rows through the content resolver, matching on number and date-time together.
 */
package com.obvolio.www.missed_incoming_sms_reader.Utilities;

import android.content.Context;
import android.net.Uri;

import com.obvolio.www.missed_incoming_sms_reader.Sync.StubProvider;

public class PerformDataDeleteOperation {

    /**
     * Deletes the call row of the table at uri whose number is from and whose date-time is
     * dateTime. Callers pass the number and date-time the call-log service echoed back.
     */
    public void PerformDataDeleteOperation(Uri uri, String from, String dateTime, Context context) {
        // The values are bound as selection arguments, so they match literally; every row with
        // that exact pair is deleted, not just the first. The method is declared void, so despite
        // its name it is an ordinary method called on an instance.
        context.getContentResolver().delete(uri,
                StubProvider.missed_call_number + "=? AND " + StubProvider.missed_call_date_time + "=?",
                new String[]{from, dateTime});
    }
}
