/*
 * Supplies an in-memory SQLite database holding a single key/value table. getWritableDatabase
 * builds it on demand and rebuilds it after it is closed. The instance is a lazily created
 * singleton, and the context argument goes unused.
 */
package com.htc.glassesca.mock;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class MockReactDatabaseSupplier {
    private SQLiteDatabase mMockDb;
    static MockReactDatabaseSupplier instance = null;
    public static MockReactDatabaseSupplier getInstance(Context context) {
        if (instance == null) {
            instance = new MockReactDatabaseSupplier(context);
        }
        return instance;
    }

    public MockReactDatabaseSupplier(Context context) {

    }

    public synchronized SQLiteDatabase getWritableDatabase() {
        if (mMockDb == null || !mMockDb.isOpen()) {
            // SQLiteDatabase.create(null) opens an in-memory database, so stored rows are lost on
            // each close and rebuild.
            mMockDb = SQLiteDatabase.create(null);
            createStorageTable(mMockDb);
        }

        return mMockDb;
    }

    public synchronized SQLiteDatabase get() {
        return getWritableDatabase();
    }

    private void createStorageTable(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS catalystLocalStorage" +
                        " (" +
                        "key TEXT PRIMARY KEY," +
                        " value TEXT NOT NULL" +
                        ")");
    }

    public synchronized void clearAndCloseDatabase() {
        if (mMockDb != null) {
            mMockDb.close();
            mMockDb = null;
        }
    }

    /**
     * Only closes the in-memory database and reports true. A later get() starts with an empty
     * table.
     */
    public synchronized boolean deleteDatabase() {
        clearAndCloseDatabase();
        return true;
    }
}
