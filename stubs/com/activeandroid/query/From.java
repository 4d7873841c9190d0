/*
 * Stand-in for ActiveAndroid's query builder (see com.activeandroid.ActiveAndroid): the table part
 * of a Select or Delete, with its where clause and order; arguments are bound as parameters.
 */
package com.activeandroid.query;

import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

public final class From {
    private final Class<? extends Model> mType;
    private final boolean mDelete;
    private String mWhere;
    private String[] mArguments;
    private String mOrderBy;

    From(Class<? extends Model> type, boolean delete) {
        mType = type;
        mDelete = delete;
    }

    public From where(String clause, Object... args) {
        mWhere = clause;
        mArguments = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            mArguments[i] = arg instanceof Model ? String.valueOf(((Model) arg).getId())
                    : arg instanceof Boolean ? ((Boolean) arg ? "1" : "0") : String.valueOf(arg);
        }
        return this;
    }

    public From orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    /**
     * The rows read back as models, or for a Delete, an empty list once they are deleted.
     */
    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        SQLiteDatabase db = ActiveAndroid.getDatabase(mType);
        String table = ActiveAndroid.tableName(mType);
        if (mDelete) {
            db.delete(table, mWhere, mArguments);
            // ActiveAndroid returns null for a Delete; this stub gives an empty list.
            return new ArrayList<>();
        }
        String sql = "SELECT * FROM " + table + (mWhere == null ? "" : " WHERE " + mWhere)
                + (mOrderBy == null ? "" : " ORDER BY " + mOrderBy);
        return (List<T>) Model.load(mType, db.rawQuery(sql, mArguments));
    }
}
