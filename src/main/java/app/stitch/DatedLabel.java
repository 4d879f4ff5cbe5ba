/*
 * Holds a name, an int value and a date that can be passed through an Android Parcel. Equality and
 * hashing use only value. The fields are written in the order name, value, then the date's epoch
 * milliseconds, and the private parcel constructor reads them back in that same order for CREATOR.
 */
package app.stitch;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public final class DatedLabel implements Parcelable {
    public String name;
    private int value;
    public Date date;
    
    public DatedLabel(String name, int value, Date date) {
        this.name = name;
        this.value = value;
        this.date = date;
    }
    
    /**
     * Two labels are equal when their value fields match, whatever their names or dates; hashCode
     * returns that same value, so the two stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        return ((DatedLabel)o).value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(value);
        // The date is stored as milliseconds from getTime, so only that instant survives the round
        // trip.
        dest.writeLong(date.getTime());
    }
    
    public static final Parcelable.Creator<DatedLabel> CREATOR = new Parcelable.Creator<DatedLabel>() {
        @Override
        public DatedLabel createFromParcel(Parcel source) {
            return new DatedLabel(source);
        }
        
        @Override
        public DatedLabel[] newArray(int size) {
            return new DatedLabel[size];
        }
    };
    
    /**
     * Reads must follow the write order in writeToParcel exactly; the date is rebuilt from the
     * stored milliseconds.
     */
    private DatedLabel(Parcel source) {
        name = source.readString();
        value = source.readInt();
        date = new Date(source.readLong());
    }
}
