/*
 * Exposes an app-local SQLite database with three tables (SMS log, missed-call log and a sync
 * bookkeeping table) through a ContentProvider addressed by content URIs. onCreate builds a
 * DatabaseHelper and keeps the writable database in db, which query, insert, update and delete all
 * use afterwards. The static uriMatcher turns each incoming URI into one of three codes that pick
 * the table. A URI with a second path segment names a single row, and the two withRowId helpers
 * add that id to the selection and its arguments. Successful inserts, and every update and delete,
 * notify observers of the URI, and query registers its cursor against that same URI.
 */
package com.obvolio.www.missed_incoming_sms_reader.Sync;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.HashMap;

/**
 * Each public data method first dispatches on uriMatcher.match. Any URI outside the six registered
 * patterns reaches the default branch, which throws IllegalArgumentException.
 */
public class StubProvider extends ContentProvider {

    public static final String TAG = "StubProvider";
    public static final String PROVIDER_NAME = "com.obvolio.www.missed_incoming_sms_reader.provider";
    //table name variables
    public static final String TABLE_SMS_LOG = "sms_log";
    public static final String TABLE_SYNC_TABLE = "sync_table";
    public static final String TABLE_MISSED_CALL_LOG = "missed_call_log_table";
    //Content table url
    public static final String URL_SMS_LOG = "content://" + PROVIDER_NAME + "/" + TABLE_SMS_LOG;
    public static final String URL_SYNC_TABLE = "content://" + PROVIDER_NAME + "/" + TABLE_SYNC_TABLE;
    public static final String URL_MISSED_CALL_LOG = "content://" + PROVIDER_NAME + "/" + TABLE_MISSED_CALL_LOG;

    public static final Uri CONTENT_URI_SMS_LOG = Uri.parse(URL_SMS_LOG);
    public static final Uri CONTENT_URI_SYNC_TABLE = Uri.parse(URL_SYNC_TABLE);
    public static final Uri CONTENT_URI_MISSED_CALL_LOG = Uri.parse(URL_MISSED_CALL_LOG);
    /**
     * Match codes returned by uriMatcher; the table URI and its row form share one code, so each
     * code selects a table, not a URI shape.
     */
    public static final int uriCode_sms_log = 1;
    public static final int uriCode_synctable = 2;
    public static final int uriCode_missed_call_log = 3;
    /**
     * Handed to setProjectionMap in all three query cases.
     */
    private static HashMap<String, String> values;
    public static final UriMatcher uriMatcher;

    static {
        // With NO_MATCH as the root code, match returns -1 for an unregistered path, which falls
        // to each switch's default.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(PROVIDER_NAME, "sms_log", uriCode_sms_log);
        // A trailing segment such as sms_log/5 maps to the same code as the bare table; query,
        // update and delete add that row id to the selection.
        uriMatcher.addURI(PROVIDER_NAME, "sms_log/*", uriCode_sms_log);
        uriMatcher.addURI(PROVIDER_NAME, "sync_table", uriCode_synctable);
        // "*" accepts any single segment, not only digits, so sync_table/abc also matches and
        // "abc" becomes the bound id argument.
        uriMatcher.addURI(PROVIDER_NAME, "sync_table/*", uriCode_synctable);
        uriMatcher.addURI(PROVIDER_NAME, "missed_call_log_table", uriCode_missed_call_log);
        uriMatcher.addURI(PROVIDER_NAME, "missed_call_log_table/*", uriCode_missed_call_log);

    }

    // Column names
    public static final String sms_id = "sms_id";
    public static final String message_received_from_mobile_number = "message_received_from_mobile_number";
    public static final String message = "message";
    public static final String message_received_on_sim = "message_received_on_sim";
    public static final String message_received_date_time = "message_received_date_time";
    /**
     * Holds the same string as send_to_other_db_mis; the two live in different tables, so they do
     * not collide.
     */
    public static final String send_to_other_db_sms = "send_to_other_db";
    public static final String sms_type = "sms_type ";
    public static final String sms_synced_with_spreadsheet = "sms_synced_with_spreadsheet";
    public static final String sms_synced_with_otherdb = "sms_synced_with_otherdb";

    /**
     * Missed-call log columns; missed_call_id is the key that withRowId targets for row URIs of
     * that table.
     */
    public static final String missed_call_id = "missed_call_id";
    public static final String missed_call_number = "missed_call_number";
    public static final String missed_call_received_on_sim = "missed_call_received_on_sim";
    public static final String missed_call_date_time = "missed_call_date_time";
    public static final String send_to_other_db_mis = "send_to_other_db";
    public static final String call_type = "call_type";
    public static final String missed_call__synced_with_spreadsheet = "missed_call__synced_with_spreadsheet";
    public static final String missed_call__synced_with_otherdb = "missed_call__synced_with_otherdb";

    /**
     * Sync table columns; table_id is the row key and table_name is declared UNIQUE in
     * CREATE_DB_TABLE_SYNC.
     */
    public static final String table_id = "table_id";
    public static final String table_name = "table_name";
    public static final String table_is_inserted = "table_is_inserted";
    public static final String table_is_updated = "table_is_updated";

    /**
     * sms_id is an AUTOINCREMENT key, so SQLite assigns it and never reuses it, and insert hands
     * it back as the row id in the returned URI.
     */
    static final String CREATE_DB_TABLE_SMS_LOG =
            "CREATE TABLE " + TABLE_SMS_LOG
                    + "(" + sms_id + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE,"
                    + message_received_from_mobile_number + " TEXT,"
                    + message + " TEXT, " + message_received_on_sim + " TEXT, "
                    + message_received_date_time + " TEXT,"
                    + send_to_other_db_sms + " TEXT,"
                    + "sms_type TEXT,"
                    + sms_synced_with_spreadsheet + " INTEGER,"
                    + sms_synced_with_otherdb + " INTEGER"
                    + ");";
    /**
     * Because table_name is UNIQUE, a second insert with an existing name fails, and insert then
     * returns null.
     */
    static final String CREATE_DB_TABLE_SYNC =
            "CREATE TABLE " + TABLE_SYNC_TABLE
                    + "(`" + table_id + "` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
                    + "`" + table_name + "` TEXT UNIQUE,"
                    + "`" + table_is_inserted + "` INTEGER,"
                    + "`" + table_is_updated + "` INTEGER"
                    + ");";
    static final String CREATE_DB_TABLE_MISSED_CALL_LOG =
            "CREATE TABLE " + TABLE_MISSED_CALL_LOG
                    + "("
                    + missed_call_id + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE,"
                    + missed_call_number + " TEXT,"
                    + missed_call_received_on_sim + " TEXT,"
                    + missed_call_date_time + " TEXT,"
                    + send_to_other_db_mis + " TEXT,"
                    + call_type + " TEXT,"
                    + missed_call__synced_with_spreadsheet + " INTEGER,"
                    + missed_call__synced_with_otherdb + " INTEGER"
                    + ");";
    /**
     * Assigned once in onCreate and shared by every CRUD method; it stays null only if opening
     * failed.
     */
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        Log.d(TAG, "Databace on create");
        Context context = getContext();
        // Constructing the helper opens nothing; getWritableDatabase creates the file and runs
        // DatabaseHelper.onCreate on first use.
        DatabaseHelper dbHelper = new DatabaseHelper(context);

        db = dbHelper.getWritableDatabase();
        // Returns true only when a database handle was obtained.
        return (db == null) ? false : true;
    }

    @Nullable
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (uriMatcher.match(uri)) {
            case uriCode_sms_log:
                qb.setTables(TABLE_SMS_LOG);
                selection = withRowId(uri, sms_id, selection);
                qb.setProjectionMap(values);
                break;
            case uriCode_synctable:
                qb.setTables(TABLE_SYNC_TABLE);
                selection = withRowId(uri, table_id, selection);
                qb.setProjectionMap(values);
                break;
            case uriCode_missed_call_log:
                qb.setTables(TABLE_MISSED_CALL_LOG);
                selection = withRowId(uri, missed_call_id, selection);
                qb.setProjectionMap(values);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Appends the id after the caller's arguments, so the values line up with the placeholders
        // built above: args {"1"} for sms_log/5 become {"1","5"}.
        selectionArgs = withRowId(uri, selectionArgs);
        Cursor c;

        // The two branches differ only in sortOrder; without one, SQLite returns rows in no
        // guaranteed order.
        if (sortOrder == null) {
            c = qb.query(db, projection, selection, selectionArgs,
                    null, null, null);
            /**
             * register to watch a content URI for changes
             */
            c.setNotificationUri(getContext().getContentResolver(), uri);
        } else {
            c = qb.query(db, projection, selection, selectionArgs,
                    null, null, sortOrder);
            /**
             * register to watch a content URI for changes
             */
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return c;
    }

    @Nullable
    @Override
    public String getType(Uri uri) {
        // Table and row URIs share a match code, so both get the same dir MIME type.
        String mimeType = null;
        switch (uriMatcher.match(uri)) {
            case uriCode_sms_log:
                mimeType = "vnd.android.cursor.dir/" + TABLE_SMS_LOG;
                break;
            case uriCode_synctable:
                mimeType = "vnd.android.cursor.dir/" + TABLE_SYNC_TABLE;
                break;
            case uriCode_missed_call_log:
                mimeType = "vnd.android.cursor.dir/" + TABLE_MISSED_CALL_LOG;
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        return mimeType;
    }

    @Nullable
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (uriMatcher.match(uri)) {
            case uriCode_synctable:
                // db.insert returns -1 on failure, for example a duplicate table_name. Then
                // nothing is notified and null is returned; otherwise the new row's URI.
                long syncRowID = db.insert(TABLE_SYNC_TABLE, "", values);
                // The check keeps a failed insert (-1) from producing a URI or a change
                // notification.
                if (syncRowID > 0) {
                    Uri _uri = ContentUris.withAppendedId(CONTENT_URI_SYNC_TABLE, syncRowID);
                    getContext().getContentResolver().notifyChange(_uri, null);
                    return _uri;
                }
                return null;
            case uriCode_sms_log:
                long rowID = db.insert(TABLE_SMS_LOG, "", values);
                if (rowID > 0) {
                    Uri _uri = ContentUris.withAppendedId(CONTENT_URI_SMS_LOG, rowID);
                    getContext().getContentResolver().notifyChange(_uri, null);
                    return _uri;
                }
                return null;
            case uriCode_missed_call_log:
                long missedCallRowID = db.insert(TABLE_MISSED_CALL_LOG, "", values);
                if (missedCallRowID > 0) {
                    Uri _uri = ContentUris.withAppendedId(CONTENT_URI_MISSED_CALL_LOG, missedCallRowID);
                    getContext().getContentResolver().notifyChange(_uri, null);
                    return _uri;
                }
                return null;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }


    /**
     * Tries a plain insert first. If a constraint rejects it, the row whose idColumnName equals
     * the value in values is updated through this provider's update, which also sends the
     * notification. It returns the new row id on insert, but on the fallback it returns the number
     * of rows update changed. values must carry idColumnName for the fallback to find the row.
     */
    private long insertOrUpdateById(SQLiteDatabase db, Uri uri, String table, ContentValues values, String idColumnName)
            throws SQLException {
        long rowId;
        try {
            rowId = db.insertOrThrow(table, null, values);
        } catch (SQLiteConstraintException e) {
            // cannot insert because a record with the same id already exists
            // update instead
            final String selection = idColumnName + "=?";
            final String[] selectionArgs = {values.getAsString(idColumnName)};
            rowId = update(uri, values, selection, selectionArgs);
        }
        return rowId;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        // Prepared before the switch so every branch gets the id appended after the caller's own
        // arguments.
        selectionArgs = withRowId(uri, selectionArgs);

        switch (uriMatcher.match(uri)) {
            case uriCode_sms_log:
                // A null selection on the table URI removes every row of the table.
                count = db.delete(TABLE_SMS_LOG, withRowId(uri, sms_id, selection), selectionArgs);
                break;
            case uriCode_synctable:
                count = db.delete(TABLE_SYNC_TABLE, withRowId(uri, table_id, selection), selectionArgs);
                break;
            case uriCode_missed_call_log:
                count = db.delete(TABLE_MISSED_CALL_LOG, withRowId(uri, missed_call_id, selection), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException(
                        "Unknown URI " + uri);
        }

        // Notifies even when count is 0, so observers of the URI are told after every delete call.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        int count = 0;
        // Same row-id handling as delete: the id is appended once here, and withRowId adds its
        // placeholder in each branch.
        selectionArgs = withRowId(uri, selectionArgs);

        switch (uriMatcher.match(uri)) {
            case uriCode_sms_log:
                // An empty or null selection on a table URI updates every row of that table.
                count = db.update(TABLE_SMS_LOG, values,
                        withRowId(uri, sms_id, selection), selectionArgs);
                break;
            case uriCode_synctable:
                count = db.update(TABLE_SYNC_TABLE, values,
                        withRowId(uri, table_id, selection), selectionArgs);
                break;
            case uriCode_missed_call_log:
                count = db.update(TABLE_MISSED_CALL_LOG, values,
                        withRowId(uri, missed_call_id, selection), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException(
                        "Unknown URI " + uri);
        }

        // Always notifies on the given URI, whatever the number of rows changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /** For a row URI such as sms_log/5, selection narrowed to the row whose idColumn matches. */
    private static String withRowId(Uri uri, String idColumn, String selection) {
        // "sms_log" has one path segment and "sms_log/5" has two, so only the row form gains the
        // extra id clause.
        return uri.getPathSegments().size() > 1 ? DatabaseUtils.concatenateWhere(selection, idColumn + "=?") : selection;
    }

    /** For a row URI, selectionArgs with the row id added for withRowId's "?". */
    private static String[] withRowId(Uri uri, String[] selectionArgs) {
        // The last segment, such as "5", is bound as a string; SQLite's type affinity lets it
        // compare against the INTEGER key.
        return uri.getPathSegments().size() > 1
                ? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()}) : selectionArgs;
    }


    /**
     * SQLite database helper
     */
    public class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Context
         */
        Context context;
        /**
         * Log tag for this helper; onOpen logs under the literal "StubProvider" instead.
         */
        private static final String TAG = "DatabaseHelper";
        /**
         * Database information
         */
        static final String DATABASE_NAME = "SMS_MissedCall_ReceiverDb";
        /**
         * SQLiteOpenHelper compares this with the stored version on open, and calls onUpgrade or
         * onDowngrade when they differ.
         */
        static final int DATABASE_VERSION = 1;
    /**
     * SQLite Database object
     */
    private SQLiteDatabase db;




        /**
         * The database name and version are fixed here, and the null factory gives the default
         * cursors.
         */
        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.context = context;
        }

        /**
         * Runs only when the database file does not exist yet, inside the helper's transaction,
         * creating all three tables together.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_DB_TABLE_SMS_LOG);
            db.execSQL(CREATE_DB_TABLE_SYNC);
            db.execSQL(CREATE_DB_TABLE_MISSED_CALL_LOG);
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            Log.d("StubProvider", "Databace on open");
            super.onOpen(db);
            if (!db.isReadOnly()) {
                db.execSQL("PRAGMA foreign_keys=ON;");
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only logs, so raising DATABASE_VERSION leaves existing tables and rows as they are.
            Log.d(TAG, "Update database");
        }

        @Override
        @SuppressLint("NewApi")
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d(TAG, "Database Downgraded");
             // The base implementation throws SQLiteException, so opening a file with a higher
             // stored version fails after this log line.
             super.onDowngrade(db, oldVersion, newVersion);
        }

        @Override
        protected void finalize() throws Throwable {
            // Only delegates to the inherited finalize.
            super.finalize();
        }
    }

}
