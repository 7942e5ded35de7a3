/*
 * Checks DatabaseManager's room history. A save inserts a row, or, for a name already present in
 * any case, updates that row and raises its UsageCount. Names are listed by UsageCount, highest
 * first, then by name.
 */
package com.obririo.tinychat.dal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obririo.tinychat.AppTest;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/**
 * J57: the room history kept by DatabaseManager through DBContentProvider, which Robolectric
 * registers from the manifest's provider entry (authority air.com.tinychat.mobile.providers.db).
 */
public class RoomHistoryTest extends AppTest {

    private static void save(String name) {
        DatabaseManager.saveRoomHistory(DBTables.fromName(name));
    }

    @Test
    public void savedRoomsAreListedFoundUpdatedAndDeleted() {
        save("beta");
        save("alpha");
        save("gamma");
        // Equal usage: by name.
        assertEquals(Arrays.asList("alpha", "beta", "gamma"), DatabaseManager.getRoomHistoryNames());

        // The id is taken before the revisit to show that the row was updated, not added again.
        long id = DatabaseManager.findRoomHistoryByName("gamma").id;
        save("Gamma"); // a revisit, matched without regard to case: its row is updated, not added
        assertEquals(Arrays.asList("Gamma", "alpha", "beta"), DatabaseManager.getRoomHistoryNames());
        RoomHistoryEntity found = DatabaseManager.findRoomHistoryByName("GAMMA");
        assertEquals(id, found.id);
        // The row was inserted at 0 and raised to 1 by the revisit, which puts Gamma ahead of
        // alpha and beta.
        assertEquals(1, found.UsageCount);
        assertNull(DatabaseManager.findRoomHistoryByName("delta"));

        assertEquals(1, DatabaseManager.deleteRoomHistory(DBTables.RoomHistory.CONTENT_URI, found));
        assertEquals(Arrays.asList("alpha", "beta"), DatabaseManager.getRoomHistoryNames());
    }

    @Test
    public void aNewRoomTrimsTheHistoryToTheFiftyMostUsedFirst() {
        // Two saves put zz-visited at count 1, above every room saved once.
        save("zz-visited");
        save("zz-visited");
        // zz-visited plus room10 to room58 make 50, so room59 is added without a trim. room60's
        // save then drops the last row in listing order, room59, and inserts itself, giving 51.
        for (int i = 10; i < 61; i++) save("room" + i);
        List<String> names = DatabaseManager.getRoomHistoryNames();
        assertEquals(51, names.size());
        assertEquals("zz-visited", names.get(0));   // most used survives every trim
        assertTrue(names.contains("room60"));        // the newest is inserted after the trim
        assertFalse(names.contains("room59"));       // least used, last by name: trimmed
        assertTrue(names.contains("room58"));
    }
}
