/*
 * Checks that SQL_DataBaseManager, initialised with a one-entry map from table name to column
 * definition, creates the database that SQL_DataBaseWrapper's raw statements and queries then
 * share. Two rows are inserted, then a statement against a table that does not exist is run. A
 * query filtered on param_dev='1' must then return just the second row.
 */
package com.app.sqlwrapper;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SQL_DataBaseWrapperTest {
    @Test
    public void statementsAndQueriesShareTheDatabaseMadeFromTheTableMap() {
        SQL_DataBaseManager.initialize(RuntimeEnvironment.getApplication(), "md_db", Collections.singletonMap(
                "table_dev_params", "( _id integer primary key autoincrement, param_code text not null, param_dev text not null);"), 1);
        SQL_DataBaseWrapper.ExecuteQuery("INSERT INTO table_dev_params (param_code, param_dev) VALUES ('lat', '0'),('lng', '1')");
        // The map never created this table, yet the test goes on. So ExecuteQuery must not throw
        // here, and the two rows inserted above must stay in place.
        SQL_DataBaseWrapper.ExecuteQuery("INSERT INTO no_such_table VALUES (1)");
        Cursor cursor = SQL_DataBaseWrapper.GetValues(SQL_DataBaseManager.getInstance().openDatabase(),
                new String[]{"param_code"}, "param_dev='1'", "table_dev_params");
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("lng", cursor.getString(0));
        cursor.close();
        // The cursor is closed before the database is handed back through the same manager
        // instance that opened it.
        SQL_DataBaseManager.getInstance().closeDatabase();
    }
}
