/*
 * Holds a user profile's text fields and relationship flags so they can be passed between Android
 * components as a Parcel. CREATOR rebuilds an instance by calling the private constructor, which
 * is the only constructor shown, so every instance here comes from a parcel. writeToParcel and
 * that constructor must handle the same fields in the same order and with the same types. After
 * construction, only the user id and user name can change.
 */
package com.teltalin.forandroid.modeller;

import android.os.Parcel;
import android.os.Parcelable;

public class ModelItems implements Parcelable {

    private final String profilePicture;
    private final String followByCount;
    private final String followsCount;
    private final String mediaCount;
    private final String userFullName;
    private final String website;
    private final String bio;
    private String userId;
    private String userName;
    private final String token;
    private final boolean isFollowing;
    private final boolean isPrivate;
    private final boolean isRequested;
    /**
     * This initial false is always overwritten, because the constructor body runs after field
     * initializers and reads the value from the parcel.
     */
    private boolean isCheckedRelationBefore = false;

    /**
     * Reads ten strings and then four flag bytes, in exactly the order writeToParcel writes them.
     * Adding or moving a field on one side but not the other shifts every later value.
     */
    private ModelItems(Parcel in) {
        this.userId = in.readString();
        this.userName = in.readString();
        this.token = in.readString();
        this.userFullName = in.readString();
        this.bio = in.readString();
        this.website = in.readString();
        this.mediaCount = in.readString();
        this.followsCount = in.readString();
        this.followByCount = in.readString();
        this.profilePicture = in.readString();
        // Any nonzero byte counts as true, and writeToParcel writes only 1 or 0.
        this.isPrivate = in.readByte() != 0;
        this.isFollowing = in.readByte() != 0;
        // The flags are read as private, following, checked-before, requested, which is not their
        // declaration order, so follow the write order when editing.
        this.isCheckedRelationBefore = in.readByte() != 0;
        this.isRequested = in.readByte() != 0;
    }

    public static final Creator<ModelItems> CREATOR = new Creator<ModelItems>() {
        @Override
        public ModelItems createFromParcel(Parcel in) {
            return new ModelItems(in);
        }

        @Override
        public ModelItems[] newArray(int size) {
            return new ModelItems[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    public String getUserName() {
        return userName;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(userId);
        parcel.writeString(userName);
        parcel.writeString(token);
        parcel.writeString(userFullName);
        parcel.writeString(bio);
        parcel.writeString(website);
        parcel.writeString(mediaCount);
        parcel.writeString(followsCount);
        parcel.writeString(followByCount);
        parcel.writeString(profilePicture);
        parcel.writeByte((byte) (isPrivate ? 1 : 0));
        parcel.writeByte((byte) (isFollowing ? 1 : 0));
        parcel.writeByte((byte) (isCheckedRelationBefore ? 1 : 0));
        parcel.writeByte((byte) (isRequested ? 1 : 0));
    }
}
