/*
 * Keeps a place as a row of the Places table through ActiveAndroid and lets it cross Android
 * component boundaries as a Parcel. The Parcel constructor and writeToParcel handle the same
 * fields in the same order, with category as a nested Parcelable and sounds as a list, so a field
 * added to one must be added to the other at the same position. CREATOR is the hook Android calls
 * to rebuild a Place, or an array of them, from a Parcel.
 */
package com.pelvitia.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.ArrayList;
import java.util.List;

@Table(name = "Places")
public class Place extends Model implements Parcelable, Cloneable {

    /**
     * Unique on pid: saving a Place whose pid already exists replaces the stored row instead of
     * failing.
     */
    @Column(name = "pid", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
    public int id;
    /**
     * Stored as a reference to a Category row, and deleting or updating that row cascades to this
     * place.
     */
    @Column(name = "Category", onDelete = Column.ForeignKeyAction.CASCADE, onUpdate = Column.ForeignKeyAction.CASCADE)
    public Category category;
    @Column(name = "title")
    public String title;
    @Column(name = "description")
    public String description;
    @Column(name = "author")
    public String author;
    @Column(name = "signature")
    public String signature;
    @Column(name = "heat")
    public String heat;
    @Column(name = "image")
    public String image;
    @Column(name = "sounds")
    public List<Sound> sounds;

    public Place() {
    }

    public Place(int id, String title, Category category, String description, String author, String signature, String heat, String image, ArrayList<Sound> sounds) {
        super();

        this.id = id;
        this.title = title;
        this.category = category;
        this.description = description;
        this.author = author;
        this.signature = signature;
        this.heat = heat;
        this.image = image;
        this.sounds = sounds;
    }

    protected Place(Parcel in) {
        id = in.readInt();
        // The class loader lets the Parcel find the Category class when it rebuilds the category.
        category = in.readParcelable(Category.class.getClassLoader());
        title = in.readString();
        description = in.readString();
        author = in.readString();
        signature = in.readString();
        heat = in.readString();
        image = in.readString();
        // readList fills an existing list, so one must be created first.
        sounds =  new ArrayList<>();
        in.readList(sounds, Sound.class.getClassLoader());
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Makes a shallow copy, so the clone shares the same category and sounds list objects as
        // the original.
        return super.clone();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeParcelable(category, flags);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(author);
        dest.writeString(signature);
        dest.writeString(heat);
        dest.writeString(image);
        dest.writeList(sounds);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Place> CREATOR = new Creator<Place>() {
        @Override
        public Place createFromParcel(Parcel in) {
            return new Place(in);
        }

        @Override
        public Place[] newArray(int size) {
            return new Place[size];
        }
    };
}
