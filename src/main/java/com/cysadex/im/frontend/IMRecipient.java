/*
 * A chat or meeting recipient as a Parcelable that holds only its address. The display name is
 * looked up on demand through the ContactLookup passed in, not stored.
 */
package com.cysadex.im.frontend;

import android.os.Parcel;
import android.os.Parcelable;

import max.ContactLookup;

/**
 * A contact to add to a chat or meeting, by address.
 */
public class IMRecipient implements Parcelable {
    public final String address;

    public IMRecipient(String address) {
        this.address = address;
    }

    public String getDisplayName(ContactLookup lookup) {
        // Nothing is cached, so each call asks the lookup again and reflects the contact's current
        // name.
        return lookup.lookupName(address);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(address);
    }

    public static final Creator<IMRecipient> CREATOR = new Creator<IMRecipient>() {
        @Override
        public IMRecipient createFromParcel(Parcel in) {
            // Only the address is written and read, so a recipient is rebuilt from that one
            // string.
            return new IMRecipient(in.readString());
        }

        @Override
        public IMRecipient[] newArray(int size) {
            return new IMRecipient[size];
        }
    };
}
