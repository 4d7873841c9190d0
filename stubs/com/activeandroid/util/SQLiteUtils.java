/*
 * Stand-in for ActiveAndroid's SQLiteUtils (see com.activeandroid.ActiveAndroid): runs given SQL
 * as given.
 */
package com.activeandroid.util;

import com.activeandroid.ActiveAndroid;

public final class SQLiteUtils {
    private SQLiteUtils() {
    }

    public static void execSql(String sql) {
        ActiveAndroid.getDatabase().execSQL(sql);
    }
}
