/*
 * Builds an immutable record of the mother from the Flutter map, reading numeric keys through
 * number() so a missing key becomes 0. The same fields travel through a Parcel, written and read
 * in one fixed order.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.Map;

/**
 * The mother a test is for, made from the map that Flutter sends: "name", "id", "doctorName",
 * "organization" (text), "age" (a number) and "lmpDate" (the LMP date in milliseconds since the
 * epoch). A key that is missing gives null, or 0 for numbers.
 */
public class MotherInfo implements Parcelable {
    private final String name;
    private final String id;
    private final Date lmpDate;
    private final String doctorName;
    private final String organization;
    private final int age;

    public MotherInfo(Map<String, Object> params) {
        name = (String) params.get("name");
        id = (String) params.get("id");
        // A missing lmpDate becomes 0 ms, so the date is the epoch, never null.
        lmpDate = new Date(number(params.get("lmpDate")).longValue());
        doctorName = (String) params.get("doctorName");
        organization = (String) params.get("organization");
        age = number(params.get("age")).intValue();
    }

    private static Number number(Object value) {
        // Accepting any Number lets the map carry an int or a long. A value of another type, such
        // as a string, throws ClassCastException. An age given as a long of 30 yields intValue 30.
        return value == null ? 0 : (Number) value;
    }

    /**
     * Fields are read in exactly writeToParcel's order; changing one side without the other
     * misreads every later field.
     */
    protected MotherInfo(Parcel in) {
        name = in.readString();
        id = in.readString();
        lmpDate = new Date(in.readLong());
        doctorName = in.readString();
        organization = in.readString();
        age = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(id);
        // lmpDate cannot be null here, since both constructors always create a Date.
        dest.writeLong(lmpDate.getTime());
        dest.writeString(doctorName);
        dest.writeString(organization);
        dest.writeInt(age);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MotherInfo> CREATOR = new Creator<MotherInfo>() {
        @Override
        public MotherInfo createFromParcel(Parcel in) {
            return new MotherInfo(in);
        }

        @Override
        public MotherInfo[] newArray(int size) {
            return new MotherInfo[size];
        }
    };

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public Date getLmpDate() {
        return lmpDate;
    }

    public String getDoctorName() {
        return doctorName;
    }

    public String getOrganization() {
        return organization;
    }

    public int getAge() {
        return age;
    }
}
