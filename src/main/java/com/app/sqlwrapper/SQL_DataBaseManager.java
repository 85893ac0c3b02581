package com.app.sqlwrapper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Map;

/**
 * Owns the app's SQLite database. Its tables are created from the map of table names to column
 * definitions given to initialize. Each openDatabase is paired with a closeDatabase; the database
 * is closed when the last user closes it.
 */
public class SQL_DataBaseManager {
    private static SQL_DataBaseManager instance;

    private final SQLiteOpenHelper helper;
    private SQLiteDatabase database;
    private int openCounter = 0;

    private SQL_DataBaseManager(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    /**
     * tables: table name -> "( column definitions );", as after "CREATE TABLE name". Called once
     * when the application starts.
     */
    public static synchronized void initialize(Context context, String name, Map<String, String> tables, int version) {
        instance = new SQL_DataBaseManager(new SQLiteOpenHelper(context.getApplicationContext(), name, null, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (Map.Entry<String, String> table : tables.entrySet()) {
                    db.execSQL("CREATE TABLE IF NOT EXISTS " + table.getKey() + " " + table.getValue());
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                onCreate(db);
            }
        });
    }

    public static synchronized SQL_DataBaseManager getInstance() {
        if (instance == null)
            throw new IllegalStateException(SQL_DataBaseManager.class.getSimpleName()
                    + " is not initialized, call initialize(..) first.");
        return instance;
    }

    public synchronized SQLiteDatabase openDatabase() {
        openCounter++;
        if (openCounter == 1 || database == null || !database.isOpen())
            database = helper.getWritableDatabase();
        return database;
    }

    public synchronized void closeDatabase() {
        if (openCounter == 0) return;
        openCounter--;
        if (openCounter == 0) database.close();
    }
}
