package com.obvolio.www.missed_incoming_sms_reader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvolio.www.missed_incoming_sms_reader.Sync.StubProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import stub.StubServer;

/** What the tests share: the stub server, waiting for background work, reading the screen and the call log. */
final class TestSupport {

    private static StubServer server;

    /**
     * The stub server, started once for all tests. It starts inside the Android environment, so
     * that both ends of a connection use that environment's TLS provider.
     */
    static StubServer stubServer() throws Exception {
        if (server == null) {
            server = new StubServer();
        }
        return server;
    }

    /** Runs the main looper until condition holds, as background tasks post their results there. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** True when a view under root shows text. */
    static boolean showsText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return true;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (showsText(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The recorded calls as "number type", in the order they were written. */
    static String recorded() {
        List<String> rows = new ArrayList<>();
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                StubProvider.CONTENT_URI_MISSED_CALL_LOG, null, null, null, StubProvider.missed_call_id);
        while (cursor.moveToNext()) {
            rows.add(cursor.getString(cursor.getColumnIndex(StubProvider.missed_call_number)) + " "
                    + cursor.getString(cursor.getColumnIndex(StubProvider.call_type)));
        }
        cursor.close();
        return rows.toString();
    }
}
