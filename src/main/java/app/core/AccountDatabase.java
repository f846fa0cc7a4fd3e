/*
 * Wraps one SQLite database file behind a nested SQLiteOpenHelper and offers insert, query, update
 * and delete calls on any table named by the caller. Tables are created once. initTables builds a
 * second instance that carries the create statements and opens it, and the helper runs onCreate
 * when the file does not exist yet. open must come before any data method, because only open sets
 * database. Each data method records its table in tableName, which onUpgrade reads later.
 */
package app.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Map;

import schema.TableStatements;

public class AccountDatabase {
    private final Context context;
    private OpenHelper helper;
    private SQLiteDatabase database;
    /**
     * Set only by the two-argument constructor and read by onCreate. Because the field is static,
     * every instance sees the last statements stored.
     */
    static String[] createStatements;

    /**
     * Field initializers run before the constructor body, so the helper is always built with this
     * value. A higher value makes the helper call onUpgrade on an existing file.
     */
    int version = 1;
    String tableName;

    public AccountDatabase(Context context)
    {
        this.context = context;
        helper = new OpenHelper(this.context);
    }

    public AccountDatabase (Context context, String[] statements)
    {
        this.context = context;
        createStatements = statements;
        helper = new OpenHelper(this.context);
    }

    public void close()
    {
        helper.close();
    }

    public void initTables()
    {
        try {
            TableStatements tableStatements = new TableStatements();

            String[] statements;
            statements = new String[]{
                    tableStatements.accessibleAccountsTable(),
                    tableStatements.recentStatementsTable(),
                    tableStatements.propertiesTable(),
                    tableStatements.servicesTable(),
                    tableStatements.consumptionGraphBandTable(),
                    tableStatements.menuTable(),
                    tableStatements.messagesTable()
            };

            // A new instance is needed because only this constructor stores the statements.
            // Opening it triggers onCreate for a new file, and closing it releases the connection
            // straight away.
            AccountDatabase ad = new AccountDatabase(context, statements);
            ad.open();
            ad.close();
        }
        catch (Exception ex){
        }

    }

    /**
     * Returns true only when at least one row matched. Like every data method, this throws if open
     * was never called.
     */
    public boolean deleteRows(String table, String where, String[] whereargs)
    {
        tableName = table;
        return database.delete(tableName, where, whereargs) > 0;
    }

    public boolean deleteAll(String table)
    {
        tableName = table;
        return database.delete(tableName, null, null) > 0;
    }



    /**
     * With no selection, every row comes back in orderby order. The caller owns the cursor and
     * must close it.
     */
    public Cursor query(String table, String[] columns, String orderby)
    {
        tableName = table;
        return database.query(tableName, columns, null, null, null, null, orderby);
    }

    /**
     * Like query above, but only rows matching selection, with each ? taken from selectionArgs.
     */
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String orderBy)
    {
        tableName = table;
        return database.query(tableName, columns, selection, selectionArgs, null, null, orderBy);
    }

    /**
     * Every value is stored in its string form: an Integer 5 is put as "5". The result is the new
     * row id, or -1 when the insert fails.
     */
    public long insert(String table, ContentValues cv)
    {
        tableName = table;
        String item;

        ContentValues cv_fixed = new ContentValues();

        for (Map.Entry<String, Object> entry : cv.valueSet()) {
            item = cv.getAsString(entry.getKey());

            cv_fixed.put(entry.getKey(),item);
        }

        return database.insert(tableName, null, cv_fixed);

    }

    public int maxId(String table)
    {
        String query = "select max(id) from " + table;

        Cursor cursor = database.rawQuery(query, null);
        int maxid =0;

        if (cursor != null) {
            try {
                cursor.moveToFirst();
                // For ids 3 and 7 this gives 7. For an empty table max(id) is NULL, parseInt
                // throws, and maxid stays 0.
                maxid = Integer.parseInt(cursor.getString(0));
            }
            catch (Exception ex)
            {
            }
        }

        cursor.close();
        cursor.deactivate();
        return maxid;

    }

    private class OpenHelper extends SQLiteOpenHelper {

        OpenHelper(Context context)
        {
            super(context, "noquefl.db", null, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            try {
                // The statements run in array order, and the first failure stops the loop. If
                // createStatements is still null, the loop throws, the exception is caught, and no
                // table is created.
                for (String statement : createStatements) {
                    db.execSQL(statement);
                }
            }
            catch (Exception ex)
            {
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            db.execSQL("DROP TABLE IF EXISTS " + tableName);
            onCreate(db);
        }
    }

    /**
     * getWritableDatabase creates or upgrades the file as needed. Returning this allows chained
     * calls.
     */
    public AccountDatabase open() {
        database = helper.getWritableDatabase();

        return this;
    }

    public boolean update(String table, ContentValues cv, String whereClause, String [] whereArgs)
    {
        tableName = table;

        // True when at least one row changed.
        return database.update(tableName, cv, whereClause, whereArgs) >0;
    }
}
