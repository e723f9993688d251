package io.privobex.android.sdk.base.identity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The signed-in member, or the guest, on whose behalf the SDK calls the CMS.
 */
public class Identity implements Parcelable {

    /*** No member: requests carry no member token. */
    public static final Identity GUEST = new Identity((String) null);

    private final String token;

    public Identity(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(token);
    }

    public static final Creator<Identity> CREATOR = new Creator<Identity>() {
        @Override
        public Identity createFromParcel(Parcel in) {
            return new Identity(in.readString());
        }

        @Override
        public Identity[] newArray(int size) {
            return new Identity[size];
        }
    };
}
