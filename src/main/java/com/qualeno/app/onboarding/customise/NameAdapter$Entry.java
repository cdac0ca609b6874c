/*
 * A parcelable tree node that pairs an optional LUID with a display name and a list of child
 * entries, and serves as the adapter's item type. The constructor turns a null name into an empty
 * string and null children into an empty list, so equals, hashCode and writeToParcel never meet
 * null in those fields. In a parcel the LUID is stored as a string, with an empty string meaning
 * no LUID. The name, the child count and each child follow, nested children included, and CREATOR
 * reads the same fields back in the same order.
 */
package com.qualeno.app.onboarding.customise;

import android.os.Parcel;
import android.os.Parcelable;

import com.qualeno.core.entity.LUID;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class NameAdapter$Entry implements Parcelable {
    public final LUID luid;
    public final String name;
    public final List<NameAdapter$Entry> children;

    public NameAdapter$Entry(LUID luid, String name, List<NameAdapter$Entry> children) {
        this.luid = luid;
        this.name = name != null ? name : "";
        // The caller's list is wrapped as a read-only view, not copied, so later changes to that
        // list still show through.
        this.children = children != null ? Collections.unmodifiableList(children)
                : Collections.<NameAdapter$Entry>emptyList();
    }

    public static final Creator<NameAdapter$Entry> CREATOR = new Creator<NameAdapter$Entry>() {
        @Override
        public final NameAdapter$Entry createFromParcel(Parcel in) {
            String luidStr = in.readString();
            String name = in.readString();
            int count = in.readInt();
            List<NameAdapter$Entry> children = new ArrayList<NameAdapter$Entry>(count);
            for (int i = 0; i < count; ++i) {
                NameAdapter$Entry child = in.readParcelable(NameAdapter$Entry.class.getClassLoader());
                children.add(child);
            }
            // An empty string marks a missing LUID, mirroring writeToParcel, so a null LUID comes
            // back as null.
            LUID luid = (luidStr.length() == 0 ? null : new LUID(luidStr));
            return new NameAdapter$Entry(luid, name, children);
        }

        @Override
        public final NameAdapter$Entry[] newArray(int size) {
            return new NameAdapter$Entry[size];
        }
    };

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && getClass() == o.getClass()) {
            NameAdapter$Entry entry = (NameAdapter$Entry) o;
            // LUIDs match when both are null or both are equal; children are then compared element
            // by element through List.equals, which recurses into nested entries.
            if (luid != null ? !luid.equals(entry.luid) : entry.luid != null) {
                return false;
            } else if (!name.equals(entry.name)) {
                return false;
            } else {
                return children.equals(entry.children);
            }
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        int result = luid != null ? luid.hashCode() : 0;
        result = 31 * result + name.hashCode();
        result = 31 * result + children.hashCode();
        return result;
    }

    @Override
    public final String toString() {
        return name;  //for ArrayAdapter
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // The order of these writes must match the reads in createFromParcel exactly, or every
        // later field is read out of place.
        out.writeString(luid == null ? "" : luid.toString());
        out.writeString(name);
        out.writeInt(children.size());
        for (NameAdapter$Entry child : children) {
            out.writeParcelable(child, flags);
        }
    }
}
