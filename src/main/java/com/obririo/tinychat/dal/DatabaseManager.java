/*
 * Static helpers that read and write room history through the application's ContentResolver, so
 * every change passes through the content provider, which notifies observers. saveRoomHistory is
 * the main entry: it finds a room by name ignoring case and, when found, raises and writes back
 * the usage count; otherwise it trims the table to its most-used rows and inserts the new one.
 * Every method reads the static application context, which must be set before any call.
 */
package com.obririo.tinychat.dal;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.obririo.tinychat.TinychatApplication;

import java.util.ArrayList;
import java.util.List;

public class DatabaseManager {

    // Delete a row from the room history table
    public static int deleteRoomHistory(Uri uri, RoomHistoryEntity roomHistoryEntity) {
        ContentResolver resolver = TinychatApplication.applicationContext.getContentResolver();
        // Deletes by the entity's id only; the provider uses the uri just for change notification.
        return resolver.delete(uri,
                String.format("%s=%s", DBTables.RoomHistory._ID, roomHistoryEntity.id),
                null
        );
    }

    // Insert a new row into the room history table
    public static Uri insertRoomHistory(RoomHistoryEntity roomHistoryEntity) {
        ContentResolver resolver = TinychatApplication.applicationContext.getContentResolver();
        // Inserts at the list URI, since the provider throws IllegalArgumentException for
        // single-row URIs on insert; returns the new row's URI.
        return resolver.insert(DBTables.RoomHistory.CONTENT_URI, DBTables.toContentValues(roomHistoryEntity));
    }

    public static Uri saveRoomHistory(RoomHistoryEntity entity){

        // Lookup ignores case, so "Lobby" and "lobby" map to the same row.
        Uri result = getRoomHistoryUri(entity);
        // Trimming keeps this many rows before the insert, so the table holds at most 51 right
        // afterwards.
        int keptRowCount = 50;
        // Only a new room triggers trimming: rows ranked after the 50th by usage count descending,
        // then name ascending, are deleted, e.g. 60 stored rows drop to 50.
        if (result == null) {
            {
                //delete the least used rooms to clean up storage
                TinychatApplication.applicationContext.getContentResolver().delete(DBTables.RoomHistory.CONTENT_URI,
                    String.format("%s NOT IN (SELECT %s FROM %s ORDER BY %s LIMIT %d)",
                        DBTables.RoomHistory._ID,
                        DBTables.RoomHistory._ID,
                        DBTables.RoomHistory.COMMON_TABLE_NAME,
                        String.format("%s DESC, %s ASC", DBTables.RoomHistory.COLUMN_NAME_USAGE_COUNT,
                            DBTables.RoomHistory.COLUMN_NAME_NAME),
                        keptRowCount),
                    null);

                result = insertRoomHistory(entity);
            }

        } else {

            // Writes the caller's UsageCount plus one, not the stored count plus one, and changes
            // the entity in place; an entity holding 4 writes 5.
            entity.UsageCount++;
            // Updates the row matched by name; fields skipped by toContentValues keep their stored
            // values.
            updateRoomHistory(result, entity);
        }

        return result;
    }

    public static List<String> getRoomHistoryNames() {
        List<String> results = new ArrayList<String>();
        ContentResolver resolver = TinychatApplication.applicationContext.getContentResolver();
        Cursor cursor = null;

        try {
            // With no selection or sort order, the provider returns every row ordered by usage
            // count descending, then name.
            cursor = resolver.query(
                    DBTables.RoomHistory.CONTENT_URI,
                    null,
                    null,
                    null,
                    null
            );
            if ((cursor != null)) {
                while (cursor.moveToNext()) {
                    results.add(DBTables.fromCursor(cursor).Name);
                }
            }
        }
        finally {
            // Closed in finally so an exception while reading does not leave the cursor open.
            if ((cursor != null) && !cursor.isClosed()) cursor.close();
        }
        return results;
    }

    public static synchronized RoomHistoryEntity findRoomHistoryByName(String name) {
        RoomHistoryEntity result = null;

        Cursor cursor = null;
        try {
            ContentResolver resolver = TinychatApplication.applicationContext.getContentResolver();

            // The name is a bound argument; String.valueOf turns a null name into the text "null"
            // instead of passing null.
            cursor = resolver.query(
                    DBTables.RoomHistory.CONTENT_URI,
                    null,
                    String.format("lower(%s)=lower(?)", DBTables.RoomHistory.COLUMN_NAME_NAME),
                    new String[]{String.valueOf(name)},
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                result = DBTables.fromCursor(cursor);
                ContentUris.withAppendedId(DBTables.RoomHistory.CONTENT_URI, result.id);
            }
        }
        finally {
            if ((cursor != null) && !cursor.isClosed()) cursor.close();
        }

        return result;
    }

    public static synchronized Uri getRoomHistoryUri(RoomHistoryEntity entity) {
        Uri uri = null;

        RoomHistoryEntity findedEntity = findRoomHistoryByName(entity.Name);
        if (findedEntity != null) {
            uri = ContentUris.withAppendedId(DBTables.RoomHistory.CONTENT_URI, findedEntity.id);
        }
        return uri;
    }

    public static int updateRoomHistory(Uri uri, RoomHistoryEntity entity) {
        ContentResolver resolver = TinychatApplication.applicationContext.getContentResolver();
        ContentValues cv = DBTables.toContentValues(entity);
        // Limits the update to the id in the uri's last segment; the list URI ends in RoomHistory,
        // so parseId throws NumberFormatException unless a single-row URI is given.
        return resolver.update(uri,
                cv, String.format("%s='%s'", DBTables.RoomHistory._ID, ContentUris.parseId(uri)), null);
    }

}
