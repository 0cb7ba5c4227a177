/*
 * Wraps an android Location so it can travel in a Parcel, writing and reading it in Location's own
 * parcel format.
 */
package cc.garlaro.garlaro11;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

public class  LocationData
  implements android.os.Parcelable
{


    Location location;





    public void setLocation(Location location) {
        this.location = location;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the flags are zero.
        return 0;
    }

    public static final Parcelable.Creator<LocationData> CREATOR = new
            Parcelable.Creator<LocationData>() {
                @Override
                public LocationData createFromParcel(Parcel in) {
                    LocationData mLocationData = new LocationData();
                    mLocationData.location = Location.CREATOR.createFromParcel(in);
                    return mLocationData;
                }

                @Override
                public LocationData[] newArray(int size) {
                    return new LocationData[size];
                }
            };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only the wrapped Location, matching what CREATOR reads back; setLocation must
        // have been called first, or the write fails on the null field.
        location.writeToParcel(dest, flags);
    }
}
