/*
 * Parcelable creator for zzc licence entries: createFromParcel hands the parcel and this creator
 * to the zzc constructor, and newArray allocates an empty typed array.
 */
package app.licenses;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.internal.oss_licenses.zzc;

/**
 * Recreates zzc licence entries from a Parcel.
 */
public final class LicenseCreator implements Parcelable.Creator<zzc> {
    @Override
    public final zzc createFromParcel(Parcel parcel) {
        return new zzc(parcel, this);
    }

    @Override
    public final zzc[] newArray(int size) {
        return new zzc[size];
    }
}
