/*
 * Holds one parsed action (type, url, eventId, message and a list of ZgParam) and is Parcelable so
 * ZgRespond can write it as a typed array. writeToParcel and the Parcel constructor must keep the
 * same order: four strings, a count, then the params array only when the count is positive.
 */
package com.telnerix.android.engine.xml.pojo.flow;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ZgAction implements android.os.Parcelable {

    private String type;

    private String url;

    private String eventId;

    private String message;

    private ArrayList<ZgParam> paramsList;

    /**
     * The params list starts empty, so adds and the size read in writeToParcel work without
     * calling a setter first.
     */
    public ZgAction() {
        paramsList = new ArrayList<ZgParam>();
    }

    public static final Parcelable.Creator<ZgAction> CREATOR = new Parcelable.Creator<ZgAction>() {
        public ZgAction createFromParcel(Parcel in) {
            return new ZgAction(in);
        }

        public ZgAction[] newArray(int size) {
            return new ZgAction[size];
        }
    };

    // Constructor
    public ZgAction(Parcel in) {
        type = in.readString();
        url = in.readString();
        eventId = in.readString();
        message = in.readString();

        // Reads the count that writeToParcel wrote, and for zero reads nothing further, matching
        // the writer that skips the array.
        int size = in.readInt();
        paramsList = new ArrayList<ZgParam>();
        if (size > 0) {
            // readTypedArray fills a pre-sized array, so newArray creates one of the written
            // length, and its elements are then copied into the list in order.
            ZgParam[] arrayElem = ZgParam.CREATOR.newArray(size);
            in.readTypedArray(arrayElem, ZgParam.CREATOR);

            for (ZgParam elem : arrayElem) {
                paramsList.add(elem);
            }
        }
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(type);
        out.writeString(url);
        out.writeString(eventId);
        out.writeString(message);

        int size = paramsList.size();
        out.writeInt(size);

        if (size > 0) {
            // The flags are handed on to each ZgParam's own writer.
            out.writeTypedArray(paramsList.toArray(new ZgParam[size]), flags);
        }
    }

    // Getters and Setters

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ArrayList<ZgParam> getParamsList() {
        return paramsList;
    }

    public void setParamsList(ArrayList<ZgParam> paramsList) {
        this.paramsList = paramsList;
    }
}
