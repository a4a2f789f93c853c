/*
 * Holds one name/value pair that can be parcelled. The no-argument constructor leaves both fields
 * null until the setters fill them.
 */
package com.telnerix.android.engine.xml.pojo.flow;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One name/value parameter of a flow action. Parcel order is name, then value.
 */
public class ZgParam implements android.os.Parcelable {

    private String name;

    private String value;

    public ZgParam() {
    }

    public static final Parcelable.Creator<ZgParam> CREATOR = new Parcelable.Creator<ZgParam>() {
        public ZgParam createFromParcel(Parcel in) {
            return new ZgParam(in);
        }

        public ZgParam[] newArray(int size) {
            return new ZgParam[size];
        }
    };

    /**
     * Reads name before value to match writeToParcel. A null string that was written is read back
     * as null.
     */
    public ZgParam(Parcel in) {
        name = in.readString();
        value = in.readString();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeString(value);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
