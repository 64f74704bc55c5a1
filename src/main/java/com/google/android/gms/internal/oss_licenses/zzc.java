/*
 * An immutable record of a string, a long, an int and a second string that can pass through a
 * Parcel. The first string drives both compareTo and toString, so sorted lists order and print by
 * it.
 */
package com.google.android.gms.internal.oss_licenses;

import android.os.Parcel;
import android.os.Parcelable;

import app.licenses.LicenseCreator;

public final class zzc implements Parcelable, Comparable {
    public static final Parcelable.Creator<zzc> CREATOR = new LicenseCreator();
    public final String d;
    public final long e;
    public final int f;
    public final String g;

    /**
     * Reads in the order writeToParcel writes: string, long, int, string. Changing one side alone
     * shifts every later field.
     */
    public zzc(Parcel parcel, LicenseCreator creator) {
        this.d = parcel.readString();
        this.e = parcel.readLong();
        this.f = parcel.readInt();
        this.g = parcel.readString();
    }

    public zzc(String str, long j, int i, String str2) {
        this.d = str;
        this.e = j;
        this.f = i;
        this.g = str2;
    }

    @Override
    public final int compareTo(Object obj) {
        // Ignores case, so "apache" sorts before "Zlib"; an argument of another class throws
        // ClassCastException.
        return this.d.compareToIgnoreCase(((zzc) obj).d);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final String toString() {
        return this.d;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.d);
        parcel.writeLong(this.e);
        parcel.writeInt(this.f);
        parcel.writeString(this.g);
    }
}
