/*
 * Stores tab history in an SQLite database named "inbrowser", schema version 1, with one
 * tabhistory row per saved tab holding its UUID as text, URL, title and creation time. add,
 * update, delete and load run under a static lock shared by every instance; each opens a database
 * and closes it before returning. An upgrade to a new schema version drops the table and recreates
 * it, discarding the stored rows.
 */
package nu.draranor.inbrowser.lib.handler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import nu.draranor.inbrowser.lib.model.TabItem;

public class PersistenceHandler extends SQLiteOpenHelper {

    private Context context;
    private static Object syncObject = new Object();
    /**
     * Counts calls to getReadableDatabase and getWritableDatabase. close() lowers the count and
     * only closes the helper once it reaches zero. Example: two gets and then close() leave the
     * count at 1 with the helper still open; a second close() reaches 0 and closes it.
     */
    private int openedConnections;

    public PersistenceHandler(Context context) {
        super(context, "inbrowser", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The id column is the SQLite row key; rows are looked up by tabid, which is not declared
        // unique.
        String CREATE_TABHISTORY_TABLE = "CREATE TABLE tabhistory" +
                "(" +
                "id INTEGER PRIMARY KEY," +
                "tabid TEXT," +
                "url TEXT," +
                "title TEXT," +
                "created INTEGER" +
                ")";
        db.execSQL(CREATE_TABHISTORY_TABLE);
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        openedConnections++;
        return super.getReadableDatabase();
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        openedConnections++;
        return super.getWritableDatabase();
    }

    @Override
    public synchronized void close() {
        openedConnections--;

        if (openedConnections == 0) {
            super.close();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // A failure while dropping or recreating the table is logged and not rethrown.
            clear(db);
        } catch (Exception ex) {
            Log.e(PersistenceHandler.class.getName(), "Error clearing run-in-background-history database", ex);
        }
    }

    void clear(SQLiteDatabase db) throws Exception {
        // Passing null makes this open a writable database itself; onUpgrade passes the one it was
        // given.
        if(db == null) {
            db = this.getWritableDatabase();
        }
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS tabhistory");
        // Create tables again
        onCreate(db);
    }

    void add(TabItem tabitem) throws Exception {
        synchronized (syncObject) {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("tabid", tabitem.getTabId().toString()); // TabItem ID
            values.put("url", tabitem.getUrl());
            values.put("title", tabitem.getTitle());
            values.put("created", Long.valueOf(tabitem.getDateCreated()));

            // Inserting Row
            db.insert("tabhistory", null, values);
            db.close();
        }
    }

    void update(UUID tabId, String url, String title) throws Exception {
        synchronized (syncObject) {
            SQLiteDatabase db = this.getWritableDatabase();

            // updating row
            ContentValues values = new ContentValues();
            values.put("url", url);
            values.put("title", title);

            // Changes every row with that tabid and inserts nothing when none match, so an item
            // must be added before it can be updated.
            db.update("tabhistory", values, "tabid = ?",
                    new String[]{tabId.toString()});
            db.close();
        }
    }

    void delete(UUID tabId) throws Exception {
        synchronized (syncObject) {
            SQLiteDatabase db = this.getWritableDatabase();

            // deleting row
            db.delete("tabhistory", "tabid = ?",
                    new String[]{tabId.toString()});

            db.close();
        }
    }

    boolean contains(UUID tabid) throws Exception {
        SQLiteDatabase db = this.getReadableDatabase();
        boolean found;

        String selectQuery = "SELECT tabid FROM tabhistory WHERE tabid = ?";
        // True when at least one row has the tabid; with no match, moveToFirst returns false.
        Cursor cursor = db.rawQuery(selectQuery, new String[]{tabid.toString()});
        found = cursor.moveToFirst();
        cursor.close();
        db.close();
        return found;
    }

    Set<TabItem> load() throws Exception {
        synchronized (syncObject) {
            Set<TabItem> tabs = new HashSet<>();

            String selectQuery = "SELECT  * FROM tabhistory";

            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            // An empty table makes moveToFirst return false, and the method returns an empty set.
            // A tabid that is not a valid UUID makes UUID.fromString throw
            // IllegalArgumentException, and a missing column makes getColumnIndexOrThrow throw;
            // either one leaves the method through its throws clause.
            if (cursor.moveToFirst()) {
                do {
                    String url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
                    String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                    UUID tabId = UUID.fromString(cursor.getString(cursor.getColumnIndexOrThrow("tabid")));
                    // add writes this column as a Long. It is read back here as text and parsed,
                    // so "1500" becomes 1500L.
                    long dateCreated = Long.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("created")));

                    tabs.add(new TabItem(url, title, dateCreated, tabId));
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
            return tabs;
        }
    }
}
