/*
 * Stores string settings as key/value rows in the catalystLocalStorage table of the database from
 * MockReactDatabaseSupplier, so a value saved by setProperty is what getProperty returns later.
 */
package com.htc.glassesca.record

import android.content.Context
import com.htc.glassesca.mock.MockReactDatabaseSupplier

/**
 * Key-value settings in the catalystLocalStorage table.
 */
object Settings {
    /**
     * Returns "" when the key is absent.
     */
    fun getProperty(context: Context, key: String): String {
        val db = MockReactDatabaseSupplier.getInstance(context).get()
        db.rawQuery("SELECT value FROM catalystLocalStorage WHERE key = ?", arrayOf(key)).use { cursor ->
            return if (cursor.moveToFirst()) cursor.getString(0) else ""
        }
    }

    fun setProperty(context: Context, key: String, value: String) {
        val db = MockReactDatabaseSupplier.getInstance(context).get()
        // The key and value are bound as arguments, so quotes or other SQL characters inside them
        // need no escaping.
        db.execSQL("INSERT OR REPLACE INTO catalystLocalStorage (key, value) VALUES (?, ?)", arrayOf(key, value))
    }
}
