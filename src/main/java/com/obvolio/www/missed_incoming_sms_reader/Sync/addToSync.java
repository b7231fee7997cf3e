/*
 * Records, through the app's content provider, that a given table has new local rows waiting to be
 * uploaded.
 */
package com.obvolio.www.missed_incoming_sms_reader.Sync;

import android.content.ContentValues;
import android.content.Context;

/**
 * Queues a table whose rows wait for the next sync.
 */
public class addToSync {

    /**
     * Used only to reach the content resolver.
     */
    private Context mContext;

    public addToSync(Context context) {
        mContext = context;
    }

    /**
     * Adds table to sync_table as inserted and not updated. table_name is UNIQUE, so a table
     * already queued stays there once.
     */
    public void insertTableForSyncing(String table) {
        // The flags 1 and 0 mark the queue entry as an insert, not an update; the resolver sends
        // the row to whichever provider owns CONTENT_URI_SYNC_TABLE.
        ContentValues values = new ContentValues();
        values.put(StubProvider.table_name, table);
        values.put(StubProvider.table_is_inserted, 1);
        values.put(StubProvider.table_is_updated, 0);
        mContext.getContentResolver().insert(StubProvider.CONTENT_URI_SYNC_TABLE, values);
    }
}
