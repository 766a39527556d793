/*
 * Pins DatabaseHelper's rule for status changes: a change applies only when its time bound is
 * later than the message's last local change, and an applied change marks the message as pending
 * until markMessageSynced clears it.
 */
package com.dorlalor.osvv;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The status rule that sync rests on: which status changes apply, and which wait to be pushed. */
@RunWith(AppTestRunner.class)
public class DatabaseHelperTest {

    /**
     * Counts the account's messages still waiting to have their status pushed.
     */
    private static int pending(DatabaseHelper db, long accountID) {
        Cursor c = db.getAllMessagesInNeedOfSync(accountID);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    @Test
    public void aStatusChangeAppliesOnlyOverAnOlderOneAndWaitsToBePushed() {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // The last argument is the account id; a freshly inserted message is not pending.
        long message = db.insertMessage("u1", 1000, "5551230001", "Alice", 0, "body", true, 7);
        assertEquals(0, pending(db, 7));

        // Never changed here: a change with any later bound applies, and is to be pushed.
        db.updateMessageStatus(message, 2, false, 1);
        assertEquals(2, db.getMessageStatus(message));
        assertEquals(1, pending(db, 7));
        // Marking it synced takes it off the pending list.
        db.markMessageSynced(message);
        assertEquals(0, pending(db, 7));

        // Changed just now: a change bounded by an earlier time leaves it alone.
        db.updateMessageStatus(message, 1, false, System.currentTimeMillis() - 60000);
        assertEquals(2, db.getMessageStatus(message));
        assertEquals(0, pending(db, 7));
        // A bound of Long.MAX_VALUE is later than any change, so this one applies.
        db.updateMessageStatus(message, 3, true, Long.MAX_VALUE);
        assertEquals(3, db.getMessageStatus(message));
    }
}
