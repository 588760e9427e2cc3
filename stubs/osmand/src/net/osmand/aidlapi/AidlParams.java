// Stand-in for OsmAnd's AIDL API (net.osmand.aidlapi, no registry serves it): AidlParams, the Parcelable base whose
// subclasses travel as a Bundle inside the Parcel.
package net.osmand.aidlapi;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public abstract class AidlParams implements Parcelable {

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle();
        writeToBundle(bundle);
        dest.writeBundle(bundle);
    }

    protected final void readFromParcel(Parcel in) {
        Bundle bundle = in.readBundle(getClass().getClassLoader());
        if (bundle != null) readFromBundle(bundle);
    }

    public abstract void writeToBundle(Bundle bundle);

    protected abstract void readFromBundle(Bundle bundle);

    @Override
    public int describeContents() {
        return 0;
    }
}
