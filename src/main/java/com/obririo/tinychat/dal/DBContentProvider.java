package com.obririo.tinychat.dal;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provider over the single RoomHistory table in tinychat.db. Every operation targets that table;
 * delete and update apply the selection to the whole table whichever URI was passed.
 */
public class DBContentProvider extends ContentProvider {
    // Constants and data members

    private static final Logger LOG = LoggerFactory.getLogger( DBContentProvider.class );
    // Database constants
    public static final String DATABASE_NAME = "tinychat.db";

    /**
     * Must equal the authority declared for this provider in the manifest. CONTENT_URI and both
     * MIME types are built from it.
     */
    public static final String AUTHORITY = "air.com.tinychat.mobile.providers.db";


        static final String ROOM_HISTORY_CONTENT_TYPE = "vnd.android.cursor.dir/vnd." + AUTHORITY
            + ".RoomHistory";
        static final String ROOM_HISTORY_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd."
            + AUTHORITY + ".RoomHistory";

    // UriMatcher constants
    static final int URI_CODE_ROOM_HISTORY_LIST =       0;
    static final int URI_CODE_ROOM_HISTORY_ID =         1;

    // Helper class for opening the database
    private DBHelper dbHelper;
    // UriMatcher used to match against incoming requests
    static UriMatcher uriMatcher =
            new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // This will allow us to distinguish between Uri for a single room history item vs. uri for the whole room history list
        uriMatcher.addURI(AUTHORITY, "RoomHistory", URI_CODE_ROOM_HISTORY_LIST);
        // # matches one numeric segment, so RoomHistory/12 maps to the item code and a bare
        // RoomHistory maps to the list code.
        uriMatcher.addURI(AUTHORITY, "RoomHistory/#", URI_CODE_ROOM_HISTORY_ID);
    }

    @Override
    public boolean onCreate() {
        dbHelper = new DBHelper(getContext());
        // A constructor never returns null, so this always reports success. The database is opened
        // later, in getDb().
        return (dbHelper == null) ? false : true;
    }

    // access to the data base
    private SQLiteDatabase getDb() {
        // Reads also go through the writable handle.
        return dbHelper.getWritableDatabase();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = getDb();
        // A null selection deletes every row. Observers of the URI are notified even when nothing
        // was deleted.
        int rowsModified = db.delete(DBTables.RoomHistory.COMMON_TABLE_NAME, selection,
                        selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsModified;
    }

    @Override
    public String getType(Uri uri) {
        String contentType = null;

        // An unmatched URI returns null as its type.
        switch (uriMatcher.match(uri)) {
            case URI_CODE_ROOM_HISTORY_LIST:
                contentType = ROOM_HISTORY_CONTENT_TYPE;
                break;
            case URI_CODE_ROOM_HISTORY_ID:
                contentType = ROOM_HISTORY_CONTENT_ITEM_TYPE;
                break;
        }

        return contentType;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = 0;

        // Only the list URI accepts inserts, because the new row's id comes from the database.
        switch (uriMatcher.match(uri)) {
            case URI_CODE_ROOM_HISTORY_LIST:
                id = getDb().insert(DBTables.RoomHistory.COMMON_TABLE_NAME, null, values);
                break;
            default:
                // invalid uri
                throw new IllegalArgumentException("Wrong URI: " + uri);
        }

        // Check the ID to see if it was successful
        // After the notification is posted, loaders referencing the uri sent will reload their data
        if (id > -1) {
            getContext().getContentResolver().notifyChange(uri, null);
            // SQLiteDatabase.insert returns -1 on failure, so any id from 0 up is success. Id 7
            // gives .../RoomHistory/7.
            return ContentUris.withAppendedId(uri, id);
        } else {
            throw new SQLException("Failed to insert row into " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Cursor cursor;
        switch (uriMatcher.match(uri)) {
            case URI_CODE_ROOM_HISTORY_ID:
                // The pattern ends in #, so the last segment is numeric. The id is ANDed onto any
                // selection the caller passed: "name=?" becomes "name=? AND _id = 7".
                long id = ContentUris.parseId(uri);
                if (TextUtils.isEmpty(selection)) {
                    selection = BaseColumns._ID + " = " + id;
                } else {
                    selection += " AND " + BaseColumns._ID + " = " + id;
                }
                break;
            case URI_CODE_ROOM_HISTORY_LIST:
                // Default list order: most used first, with ties sorted by name, giving
                // "usage_count DESC, name ASC".
                if (TextUtils.isEmpty(sortOrder))
                    sortOrder = String.format("%s DESC, %s ASC", DBTables.RoomHistory.COLUMN_NAME_USAGE_COUNT,
                            DBTables.RoomHistory.COLUMN_NAME_NAME);
                break;
            default:
                throw new IllegalArgumentException("Wrong Uri: " + uri);
        }
        cursor = getDb().query(DBTables.RoomHistory.COMMON_TABLE_NAME, projection, selection,
                selectionArgs, null, null, sortOrder);

        // Tells the cursor what Uri to watch so we can requery on changes to this uri (either individual room history items or the room history in general)
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        SQLiteDatabase db = getDb();

        // The selection alone decides which rows change; the URI only decides who gets notified.
        int modifyCount = db.update(DBTables.RoomHistory.COMMON_TABLE_NAME, values, selection, selectionArgs);

        getContext().getContentResolver().notifyChange(uri, null);

        return modifyCount;
    }

        /*
         * Helper class that actually creates and manages
         * the provider's underlying data repository.
         */

    public class DBHelper extends SQLiteAssetHelper {

        public DBHelper(Context context) {
            // Schema version 3. The helper compares it with the stored database's version when it
            // opens.
            super(context, DATABASE_NAME, null, 3);
        }
    }

}
