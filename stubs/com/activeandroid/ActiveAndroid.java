/*
 * Stand-in for the ActiveAndroid ORM (com.activeandroid), which no registry here serves: a small
 * working replacement written from this app's calls. One table per @Table model, on the app's own
 * SQLite database.
 */
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ActiveAndroid {
    private static SQLiteDatabase sDatabase;
    private static final Set<Class<?>> sTables = new HashSet<>();

    private ActiveAndroid() {
    }

    /**
     * Opens the database of the given application, replacing any opened before.
     */
    public static synchronized void initialize(Context context) {
        if (sDatabase != null) {
            sDatabase.close();
        }
        sDatabase = context.openOrCreateDatabase("Application.db", Context.MODE_PRIVATE, null);
        sDatabase.execSQL("PRAGMA foreign_keys = ON");
        sTables.clear();
    }

    public static synchronized SQLiteDatabase getDatabase() {
        return sDatabase;
    }

    /**
     * The database with the model's table in it, created on first use after the tables it
     * references.
     */
    public static synchronized SQLiteDatabase getDatabase(Class<?> type) {
        // Tables are created lazily on first use here; ActiveAndroid creates every model's table
        // when its database is created.
        if (sTables.add(type)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName(type))
                    .append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : columns(type)) {
                Column column = field.getAnnotation(Column.class);
                sql.append(", ").append(column.name()).append(' ').append(sqlType(field.getType()));
                if (Model.class.isAssignableFrom(field.getType())) {
                    getDatabase(field.getType());
                    sql.append(" REFERENCES ").append(tableName(field.getType())).append("(Id) ON DELETE ")
                            .append(column.onDelete().sql()).append(" ON UPDATE ").append(column.onUpdate().sql());
                }
                if (column.unique()) {
                    sql.append(" UNIQUE ON CONFLICT ").append(column.onUniqueConflict().name());
                }
            }
            sDatabase.execSQL(sql.append(')').toString());
        }
        return sDatabase;
    }

    public static String tableName(Class<?> type) {
        return type.getAnnotation(Table.class).name();
    }

    /**
     * The stored fields: those marked @Column whose type maps to a column; others, such as lists,
     * are not stored.
     */
    static List<Field> columns(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Field field : type.getDeclaredFields()) {
            if (field.isAnnotationPresent(Column.class) && sqlType(field.getType()) != null) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private static String sqlType(Class<?> type) {
        if (type == int.class || type == Integer.class || type == Boolean.class || type == boolean.class
                || Model.class.isAssignableFrom(type)) {
            return "INTEGER";
        } else if (type == float.class || type == Float.class) {
            return "REAL";
        } else if (type == String.class) {
            return "TEXT";
        }
        // Long, double and Date fields also end here and go unstored, unlike ActiveAndroid, which
        // maps them.
        return null;
    }
}
