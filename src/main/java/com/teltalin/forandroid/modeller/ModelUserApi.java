/*
 * Carries a user's name, picture, full name, id and two coordinate values between Android
 * components as a Parcel. CREATOR rebuilds an instance through the private constructor, which must
 * read two doubles and then four strings in the same order that writeToParcel writes them.
 */
package com.teltalin.forandroid.modeller;

import android.os.Parcel;
import android.os.Parcelable;

public class ModelUserApi implements Parcelable {
    private String username;
    private final double x_position;
    private final double y_position;
    private final String profile_picture;
    private final String full_name;
    private final String user_id;

    private ModelUserApi(Parcel in) {
        this.x_position = in.readDouble();
        this.y_position = in.readDouble();
        this.username = in.readString();
        this.profile_picture = in.readString();
        this.full_name = in.readString();
        this.user_id = in.readString();
    }

    public static final Creator<ModelUserApi> CREATOR = new Creator<ModelUserApi>() {
        @Override
        public ModelUserApi createFromParcel(Parcel in) {
            return new ModelUserApi(in);
        }

        @Override
        public ModelUserApi[] newArray(int size) {
            return new ModelUserApi[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Username is the only field that can be changed after the object is rebuilt from a parcel.
     */
    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeDouble(x_position);
        parcel.writeDouble(y_position);
        parcel.writeString(username);
        parcel.writeString(profile_picture);
        parcel.writeString(full_name);
        parcel.writeString(user_id);
    }
}
