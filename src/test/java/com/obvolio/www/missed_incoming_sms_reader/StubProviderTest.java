package com.obvolio.www.missed_incoming_sms_reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.obvolio.www.missed_incoming_sms_reader.Sync.StubProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The provider as the manifest registers it, reached through a ContentResolver. */
@RunWith(RobolectricTestRunner.class)
public class StubProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void eachTableIsInsertedQueriedUpdatedAndDeleted() {
        check(StubProvider.CONTENT_URI_SMS_LOG, StubProvider.message_received_from_mobile_number);
        check(StubProvider.CONTENT_URI_SYNC_TABLE, StubProvider.table_name);
        check(StubProvider.CONTENT_URI_MISSED_CALL_LOG, StubProvider.missed_call_number);

        // table_name is UNIQUE, so a second row of the same name is refused.
        ContentValues queued = new ContentValues();
        queued.put(StubProvider.table_name, StubProvider.TABLE_MISSED_CALL_LOG);
        resolver.insert(StubProvider.CONTENT_URI_SYNC_TABLE, queued);
        assertNull(resolver.insert(StubProvider.CONTENT_URI_SYNC_TABLE, queued));
    }

    private void check(Uri uri, String column) {
        String table = uri.getLastPathSegment();
        assertEquals("vnd.android.cursor.dir/" + table, resolver.getType(uri));

        ContentValues values = new ContentValues();
        values.put(column, "first");
        Uri first = resolver.insert(uri, values);
        values.put(column, "second");
        Uri second = resolver.insert(uri, values);
        assertEquals(table, ContentUris.parseId(first) + 1, ContentUris.parseId(second));
        assertEquals(table, 2, count(uri, null, null));
        assertEquals(table, 1, count(second, null, null));

        values.put(column, "changed");
        assertEquals(table, 1, resolver.update(uri, values, column + "=?", new String[]{"first"}));
        assertEquals(table, 1, count(uri, column + "=?", new String[]{"changed"}));

        assertEquals(table, 1, resolver.delete(uri, column + "=?", new String[]{"second"}));
        assertEquals(table, 1, count(uri, null, null));

        // A row URI acts on its own row alone.
        assertEquals(table, 1, resolver.update(first, values, null, null));
        assertEquals(table, 0, resolver.delete(second, null, null));
        assertEquals(table, 1, resolver.delete(first, null, null));
        assertEquals(table, 0, count(uri, null, null));
    }

    @Test
    public void unknownUriIsRefused() {
        Uri unknown = Uri.parse("content://" + StubProvider.PROVIDER_NAME + "/no_such_table");
        try {
            resolver.query(unknown, null, null, null, null);
            fail("query of an unknown URI");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("no_such_table"));
        }
        try {
            resolver.insert(unknown, new ContentValues());
            fail("insert into an unknown URI");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("no_such_table"));
        }
    }

    private int count(Uri uri, String selection, String[] args) {
        Cursor cursor = resolver.query(uri, null, selection, args, null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }
}
