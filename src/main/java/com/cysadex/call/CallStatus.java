/*
 * Carries a call running on another device, its id and number, across processes as a Parcelable,
 * and picks out the one reported call from a parcelable array.
 */
package com.cysadex.call;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A call of the user's on another device, which can be pulled to this one.
 */
public class CallStatus implements Parcelable {
    public final String callId;
    public final String number;

    public CallStatus(String callId, String number) {
        this.callId = callId;
        this.number = number;
    }

    /**
     * The status when exactly one call is reported; null for none or several.
     */
    public static CallStatus fromParcelableArray(Parcelable[] statuses) {
        // Example: an array of two statuses gives null, as does an empty or null array. The single
        // element must be a CallStatus, or the cast throws.
        return statuses != null && statuses.length == 1 ? (CallStatus) statuses[0] : null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order, callId then number, must match the read order in CREATOR. Otherwise the
        // two fields come back swapped.
        out.writeString(callId);
        out.writeString(number);
    }

    public static final Creator<CallStatus> CREATOR = new Creator<CallStatus>() {
        @Override
        public CallStatus createFromParcel(Parcel in) {
            return new CallStatus(in.readString(), in.readString());
        }

        @Override
        public CallStatus[] newArray(int size) {
            return new CallStatus[size];
        }
    };
}
