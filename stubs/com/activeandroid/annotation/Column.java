/*
 * Stand-in for ActiveAndroid's @Column (see com.activeandroid.ActiveAndroid): a stored field, its
 * column name and constraints.
 */
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    /**
     * Only two conflict actions exist here, unlike ActiveAndroid, which also has ROLLBACK, FAIL
     * and IGNORE.
     */
    enum ConflictAction {
        ABORT, REPLACE
    }

    enum ForeignKeyAction {
        NO_ACTION, CASCADE;

        public String sql() {
            return name().replace('_', ' ');
        }
    }

    String name();

    boolean unique() default false;

    ConflictAction onUniqueConflict() default ConflictAction.ABORT;

    ForeignKeyAction onDelete() default ForeignKeyAction.NO_ACTION;

    ForeignKeyAction onUpdate() default ForeignKeyAction.NO_ACTION;
}
