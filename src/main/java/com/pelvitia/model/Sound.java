/*
 * Keeps one sound of a place as a row of the Sounds table through ActiveAndroid and lets it travel
 * as a Parcel. The Parcel constructor and writeToParcel must keep the same field order. Place is
 * not parcelled, so a Sound rebuilt from a Parcel has a null place. The nullable enabled flag is
 * packed into one byte with three states.
 */
package com.pelvitia.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "Sounds")
public class Sound extends Model implements Parcelable, Cloneable {

    /**
     * Unique on sid: saving a Sound with an existing sid replaces the old row.
     */
    @Column(name = "sid", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
    public int id;
    @Column(name = "Place", onDelete = Column.ForeignKeyAction.CASCADE, onUpdate = Column.ForeignKeyAction.CASCADE)
    public Place place;
    @Column(name = "name")
    public String name;
    @Column(name = "path")
    public String path;
    @Column(name = "type")
    public int type;
    @Column(name = "priority")
    public int priority;
    @Column(name = "volume")
    public float volume;
    /**
     * Boxed so it can hold null as a third state besides true and false.
     */
    @Column(name = "enabled")
    public Boolean enabled;


    public Sound() {
    }

    public Sound(int id, String name, String path, int type, int priority, float volume, Boolean enabled) {
        super();

        this.id = id;
        this.name = name;
        this.path = path;
        this.type = type;
        this.priority = priority;
        this.volume = volume;
        this.enabled = enabled;

    }

    protected Sound(Parcel in) {
        id = in.readInt();
        name = in.readString();
        path = in.readString();
        type = in.readInt();
        priority = in.readInt();
        volume = in.readFloat();
        byte tmpEnabled = in.readByte();
        // Decodes the byte from writeToParcel: 0 gives null, 1 gives true, and any other value
        // gives false.
        enabled = tmpEnabled == 0 ? null : tmpEnabled == 1;
    }

    @Override
    public Sound clone() {
        // Makes a shallow copy that shares the place reference, and any exception while copying
        // returns null rather than propagating.
        try {
            return (Sound) super.clone();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return "Sound{" +
                "id=" + id +
                ", place=" + place +
                ", name='" + name + '\'' +
                ", path='" + path + '\'' +
                ", type=" + type +
                ", priority=" + priority +
                ", volume=" + volume +
                ", enabled=" + enabled +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(path);
        dest.writeInt(type);
        dest.writeInt(priority);
        dest.writeFloat(volume);
        // Encodes the three states as null to 0, true to 1 and false to 2. For example, enabled ==
        // false writes 2, which reads back as false.
        dest.writeByte((byte) (enabled == null ? 0 : enabled ? 1 : 2));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Sound> CREATOR = new Creator<Sound>() {
        @Override
        public Sound createFromParcel(Parcel in) {
            return new Sound(in);
        }

        @Override
        public Sound[] newArray(int size) {
            return new Sound[size];
        }
    };
}
