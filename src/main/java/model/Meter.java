/*
 * One meter reading event as basicmeterdata.php gives it: date, reading type, the meter's face
 * value, the consumption since the reading before, its unit and the days since that reading.
 * Parcelable so a list of readings can travel in an Intent (METERLIST).
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable lets a list of readings be put in an Intent and rebuilt on the receiving screen
 * through CREATOR.
 */
public class Meter implements Parcelable {

    private final int id;
    private final String readingDate;
    private final String readingType;
    private final String reading;
    private final String consumption;
    private final String consumptionUnit;
    /**
     * Every reading value is kept as text; nothing here parses numbers or dates.
     */
    private final String daysSinceReading;

    public Meter(int id, String readingDate, String readingType, String reading, String consumption,
                 String consumptionUnit, String daysSinceReading) {
        this.id = id;
        this.readingDate = readingDate;
        this.readingType = readingType;
        this.reading = reading;
        this.consumption = consumption;
        this.consumptionUnit = consumptionUnit;
        this.daysSinceReading = daysSinceReading;
    }

    /**
     * Reads in exactly the order writeToParcel writes, the int id and then the six strings;
     * changing the order or fields on one side without the other mixes the values up.
     */
    private Meter(Parcel in) {
        this(in.readInt(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readString(), in.readString());
    }

    public int getId() {
        return id;
    }

    public String getReadingDate() {
        return readingDate;
    }

    public String getReadingType() {
        return readingType;
    }

    public String getReading() {
        return reading;
    }

    public String getConsumption() {
        return consumption;
    }

    public String getConsumptionUnit() {
        return consumptionUnit;
    }

    public String getDaysSinceReading() {
        return daysSinceReading;
    }

    @Override
    public int describeContents() {
        // 0 because the object holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeString(readingDate);
        out.writeString(readingType);
        out.writeString(reading);
        out.writeString(consumption);
        out.writeString(consumptionUnit);
        out.writeString(daysSinceReading);
    }

    /**
     * Android finds this creator through the public static field named CREATOR; createFromParcel
     * rebuilds one reading and newArray makes the typed array for a list.
     */
    public static final Creator<Meter> CREATOR = new Creator<Meter>() {
        @Override
        public Meter createFromParcel(Parcel in) {
            return new Meter(in);
        }

        @Override
        public Meter[] newArray(int size) {
            return new Meter[size];
        }
    };
}
