/*
 * Stores categories in the ActiveAndroid table Categories, with a unique cid column and a name,
 * and passes them between screens as a Parcelable. The parcel carries only id and name, written
 * and read in the same order; nothing from the Model base class goes into it.
 */
package com.pelvitia.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "Categories")
public class Category extends Model implements Parcelable {

    /**
     * Unique with REPLACE, so a Category saved with an existing cid replaces that row.
     */
    @Column(name = "cid", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
    public int id;
    @Column(name = "name")
    public String name;

    public Category() {
    }

    public Category(int id, String name) {
        super();

        this.id = id;
        this.name = name;
    }

    /**
     * Reads in the order writeToParcel writes; changing one order without the other would swap or
     * corrupt the fields.
     */
    protected Category(Parcel in) {
        id = in.readInt();
        name = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };
}
