/*
 * Converts RoomHistoryEntity objects to and from rows of the RoomHistory table and keeps that
 * table's content URI and column names. toContentValues builds insert and update values,
 * fromCursor reads the cursor's current row back, and fromName builds a name-only entity.
 */
package com.obririo.tinychat.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

public class DBTables {


    public static ContentValues toContentValues(RoomHistoryEntity roomHistory) {
        ContentValues cv = new ContentValues();

        // An id of 0 or less is left out, so an insert lets the database assign _ID.
        if (roomHistory.id > 0)
            cv.put(RoomHistory._ID, roomHistory.id);

        // Null or empty strings are skipped, so an update does not overwrite a stored connect id
        // with nothing.
        if (!TextUtils.isEmpty(roomHistory.ConnectID)) {
            cv.put(RoomHistory.COLUMN_NAME_CONNECT_ID, roomHistory.ConnectID);
        }

        // Same rule for the name: a null or empty name is not written.
        if (!TextUtils.isEmpty(roomHistory.Name)) {
            cv.put(RoomHistory.COLUMN_NAME_NAME, roomHistory.Name);
        }


        // Negative counts are skipped; a new entity's 0 is written, so new rows start at usage 0.
        if (roomHistory.UsageCount >= 0) {
            cv.put(RoomHistory.COLUMN_NAME_USAGE_COUNT, roomHistory.UsageCount);
        }

        return cv;
    }

    public static RoomHistoryEntity fromCursor(Cursor cursor) {
        RoomHistoryEntity result = new RoomHistoryEntity();
        // The cursor must contain all four columns; getColumnIndex returns -1 for a missing one.
        result.id = cursor.getInt(cursor.getColumnIndex(RoomHistory._ID));
        result.ConnectID = cursor.getString(cursor.getColumnIndex(RoomHistory.COLUMN_NAME_CONNECT_ID));
        result.Name = cursor.getString(cursor.getColumnIndex(RoomHistory.COLUMN_NAME_NAME));
        result.UsageCount = cursor.getInt(cursor.getColumnIndex(RoomHistory.COLUMN_NAME_USAGE_COUNT));
        return result;
    }

    public static RoomHistoryEntity fromName(String name) {
        RoomHistoryEntity result = null;
        // Returns null for a null or empty name, so callers must check the result.
        if (!TextUtils.isEmpty(name)){
            result = new RoomHistoryEntity();
            result.Name = name;
        }
        return result;
    }

    /**
     * Implements BaseColumns to reuse its _ID column name next to the three columns below.
     */
    public static final class RoomHistory implements BaseColumns {
        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI =
                Uri.parse("content://" + DBContentProvider.AUTHORITY + "/RoomHistory");

        //  common table name
        static final String COMMON_TABLE_NAME = "RoomHistory";

        static final String COLUMN_NAME_CONNECT_ID = "connectID";

        static final String COLUMN_NAME_NAME = "name";

        /**
         * The primary sort key, descending, in both the provider's default order and the trimming
         * in DatabaseManager.
         */
        static final String COLUMN_NAME_USAGE_COUNT = "usage_count";
    }
}
