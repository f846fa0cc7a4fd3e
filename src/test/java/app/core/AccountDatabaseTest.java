/*
 * Checks AccountDatabase end to end on Robolectric's SQLite. It first confirms that initTables
 * makes each of the seven tables with its columns in the expected order. It then inserts messages
 * with ids taken from maxId, updates one, deletes by condition, reads newest first and clears the
 * table. One test runs these steps in order, so each assertion rests on the rows the earlier steps
 * left.
 */
package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountDatabaseTest {

    /**
     * The table name comes first, then its columns in declared order; the test compares everything
     * after the name with the cursor's column names.
     */
    private static final String[][] TABLES = {
            {"EFLACCESSIBLEACCOUNTS", "ID", "ACCOUNTIDENTIFIER"},
            {"EFLRECENTSTATEMENTS", "ID", "STATEMENTIDENTIFIER", "STATEMENTDATE", "CLOSINGBALANCE", "STATEMENTDOWNLOADID"},
            {"EFLPROPERTIES", "ID", "PROPERTYIDENTIFIER", "SHORTADDRESS"},
            {"EFLSERVICES", "ID", "PROPERTYIDENTIFIER", "SERVICEIDENTIFIER", "SERVICETYPE", "INVOICEDUPTO",
                    "NEXTONSITEMETERREADING", "NEXTINVOICEEXPECTED", "DATEAVAILABLE", "CONSUMPTIONUNIT"},
            {"EFLCONSUMPTIONGRAPHBAND", "ID", "SERVICEIDENTIFIER", "TITLE"},
            {"EFLMENU", "ID", "PARENT", "TARGET", "ICONINDEX"},
            {"EFLMESSAGES", "ID", "TITLE", "MESSAGE", "TIMESTAMP", "STATUS"}};

    @Test
    public void tablesAreMadeAndRowsInsertedQueriedUpdatedAndDeleted() {
        Context context = RuntimeEnvironment.getApplication();
        // Tables are made through one instance and used through another, so they must outlive the
        // instance that created them.
        new AccountDatabase(context).initTables();
        AccountDatabase db = new AccountDatabase(context).open();
        for (String[] table : TABLES) {
            // A null column list and a null order read every column, so getColumnNames gives the
            // table's full layout.
            Cursor columns = db.query(table[0], null, null);
            assertArrayEquals(Arrays.copyOfRange(table, 1, table.length), columns.getColumnNames());
            columns.close();
        }

        // Ids come from maxId + 1, as the callers make them; they count as numbers (as text, 9 > 10).
        for (int i = 1; i <= 10; i++) {
            ContentValues row = new ContentValues();
            row.put("ID", db.maxId("EFLMESSAGES") + 1);
            row.put("TITLE", "title " + i);
            row.put("STATUS", "1");
            assertNotEquals(-1, db.insert("EFLMESSAGES", row));
        }
        // Ten inserts start from an empty table: maxId is 0 before the first, so the ids run from
        // 1 to 10.
        assertEquals(10, db.maxId("EFLMESSAGES"));

        ContentValues read = new ContentValues();
        read.put("STATUS", "2");
        assertTrue(db.update("EFLMESSAGES", read, "ID = ?", new String[] {"10"}));
        assertTrue(db.deleteRows("EFLMESSAGES", "ID = ?", new String[] {"9"}));
        // With row 9 gone, ID DESC gives 10 and then 8, nine rows in all.
        Cursor newest = db.query("EFLMESSAGES", new String[] {"ID", "TITLE", "STATUS"}, "ID DESC");
        assertEquals(9, newest.getCount());
        newest.moveToFirst();
        assertEquals("10 title 10 2", newest.getLong(0) + " " + newest.getString(1) + " " + newest.getString(2));
        newest.moveToNext();
        assertEquals(8, newest.getLong(0));
        newest.close();

        assertTrue(db.deleteAll("EFLMESSAGES"));
        // A second deleteAll finds no rows and reports false; maxId of the emptied table falls
        // back to 0.
        assertFalse(db.deleteAll("EFLMESSAGES"));
        assertEquals(0, db.maxId("EFLMESSAGES"));
        db.close();
    }
}
