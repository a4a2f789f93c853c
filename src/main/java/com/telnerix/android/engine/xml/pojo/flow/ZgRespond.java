/*
 * Top-level parse result: the view text plus the ordered list of actions, made Parcelable. The
 * parcel order is the view string, the action count, then the actions array only when that count
 * is positive.
 */
package com.telnerix.android.engine.xml.pojo.flow;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ZgRespond implements android.os.Parcelable {

    private ArrayList<ZgAction> actionsList;

    private String view;


    /**
     * Starts with an empty action list, so writeToParcel can read its size without a prior setter
     * call.
     */
    public ZgRespond() {
        actionsList = new ArrayList<ZgAction>();
    }


    public static final Parcelable.Creator<ZgRespond> CREATOR = new Parcelable.Creator<ZgRespond>() {
        public ZgRespond createFromParcel(Parcel in) {
            return new ZgRespond(in);
        }

        public ZgRespond[] newArray(int size) {
            return new ZgRespond[size];
        }
    };

    // Constructor
    public ZgRespond(Parcel in) {

        view = in.readString();

        int size = in.readInt();
        actionsList = new ArrayList<ZgAction>();
        // A count of zero reads nothing further, mirroring writeToParcel, and each action is
        // rebuilt through ZgAction.CREATOR, which also reads that action's params.
        if (size > 0) {
            ZgAction[] arrayElem = ZgAction.CREATOR.newArray(size);
            in.readTypedArray(arrayElem, ZgAction.CREATOR);

            for (ZgAction elem : arrayElem) {
                actionsList.add(elem);
            }
        }
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(view);

        int size = actionsList.size();
        out.writeInt(size);

        if (size > 0) {
            out.writeTypedArray(actionsList.toArray(new ZgAction[size]), flags);
        }

    }

    // Getters and Setters

    public ArrayList<ZgAction> getActionsList() {
        return actionsList;
    }

    public void setActionsList(ArrayList<ZgAction> actionsList) {
        this.actionsList = actionsList;
    }

    public String getView() {
        return view;
    }

    public void setView(String view) {
        this.view = view;
    }
}
