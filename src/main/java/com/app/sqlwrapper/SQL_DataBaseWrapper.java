package com.app.sqlwrapper;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.lib.logger.Logger;

/**
 * Runs statements and queries on the database of SQL_DataBaseManager.
 */
public class SQL_DataBaseWrapper {

    private SQL_DataBaseWrapper() {
    }

    /**
     * Runs one statement that returns no rows (CREATE, INSERT, UPDATE, DELETE, DROP). A statement
     * that fails is logged and skipped.
     */
    public static void ExecuteQuery(String query) {
        SQL_DataBaseManager manager = SQL_DataBaseManager.getInstance();
        try {
            manager.openDatabase().execSQL(query);
        } catch (SQLException e) {
            Logger.e("SQL_DataBaseWrapper", query, e, true);
        } finally {
            manager.closeDatabase();
        }
    }

    /** Rows of a query; the caller closes the cursor and the database. */
    public static Cursor GetRawValues(SQLiteDatabase db, String query) {
        return db.rawQuery(query, null);
    }

    /** The columns of every row of table matching where ("" for all rows). */
    public static Cursor GetValues(SQLiteDatabase db, String[] columns, String where, String table) {
        return db.query(table, columns, where == null || where.isEmpty() ? null : where,
                null, null, null, null);
    }
}
