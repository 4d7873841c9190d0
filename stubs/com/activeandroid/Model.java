/*
 * Stand-in for ActiveAndroid's Model (see ActiveAndroid.java): a row of its class's table, saved
 * and loaded field by field, values always bound as parameters.
 */
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public abstract class Model {
    private Long mId;

    public final Long getId() {
        return mId;
    }

    /**
     * Inserts this model, or updates its row when it has one, and returns the row's Id.
     */
    public final Long save() {
        SQLiteDatabase db = ActiveAndroid.getDatabase(getClass());
        ContentValues values = new ContentValues();
        try {
            // This stub stores only int, float, boolean, String and Model fields, as
            // ActiveAndroid.columns picks them; a real ActiveAndroid model also stores long,
            // double, byte array, enum and date fields.
            for (Field field : ActiveAndroid.columns(getClass())) {
                String name = field.getAnnotation(Column.class).name();
                Object value = field.get(this);
                if (value == null) {
                    values.putNull(name);
                } else if (value instanceof Model) {
                    values.put(name, ((Model) value).getId());
                } else if (value instanceof Boolean) {
                    values.put(name, (Boolean) value ? 1 : 0);
                } else if (value instanceof Float) {
                    values.put(name, (Float) value);
                } else if (value instanceof Integer) {
                    values.put(name, (Integer) value);
                } else {
                    values.put(name, (String) value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        String table = ActiveAndroid.tableName(getClass());
        if (mId == null) {
            // insertOrThrow makes a failed insert throw an SQLException here, unlike
            // ActiveAndroid, which calls insert and leaves the id at -1.
            mId = db.insertOrThrow(table, null, values);
        } else {
            db.update(table, values, "Id = ?", new String[]{mId.toString()});
        }
        return mId;
    }

    /**
     * Reads every row of the cursor into a new instance; a model field is loaded by its Id.
     */
    public static <T extends Model> List<T> load(Class<T> type, Cursor cursor) {
        List<T> rows = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                T row = type.newInstance();
                ((Model) row).mId = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
                for (Field field : ActiveAndroid.columns(type)) {
                    int index = cursor.getColumnIndexOrThrow(field.getAnnotation(Column.class).name());
                    Class<?> fieldType = field.getType();
                    if (cursor.isNull(index)) {
                        continue;
                    } else if (fieldType == int.class || fieldType == Integer.class) {
                        field.set(row, cursor.getInt(index));
                    } else if (fieldType == float.class || fieldType == Float.class) {
                        field.set(row, cursor.getFloat(index));
                    } else if (fieldType == boolean.class || fieldType == Boolean.class) {
                        field.set(row, cursor.getInt(index) != 0);
                    } else if (fieldType == String.class) {
                        field.set(row, cursor.getString(index));
                    } else {
                        field.set(row, byId(fieldType.asSubclass(Model.class), cursor.getLong(index)));
                    }
                }
                rows.add(row);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }
        return rows;
    }

    private static <T extends Model> T byId(Class<T> type, long id) {
        List<T> rows = load(type, ActiveAndroid.getDatabase(type).rawQuery(
                "SELECT * FROM " + ActiveAndroid.tableName(type) + " WHERE Id = ?", new String[]{Long.toString(id)}));
        return rows.isEmpty() ? null : rows.get(0);
    }
}
