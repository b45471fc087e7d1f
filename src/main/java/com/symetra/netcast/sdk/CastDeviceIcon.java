/*
 * Holds one device icon's width, height, colour depth and image URI, and carries them through a
 * Parcel. CastDevice.getIcon chooses among these icons by width and height only.
 */
package com.symetra.netcast.sdk;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents the icon information of a {@link CastDevice}.
 */
public final class CastDeviceIcon implements Parcelable {

    /**
     * newArray goes to createArray, and createFromParcel goes to newInstance and then the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<CastDeviceIcon> CREATOR = new Parcelable.Creator<CastDeviceIcon>() {

        public CastDeviceIcon newInstance(Parcel in) {
            return new CastDeviceIcon(in);
        }

        public CastDeviceIcon[] createArray(int size) {
            return new CastDeviceIcon[size];
        }

        @Override
        public CastDeviceIcon[] newArray(int size) {
            return createArray(size);
        }

        @Override
        public CastDeviceIcon createFromParcel(Parcel in) {
            return newInstance(in);
        }
    };

    private int mWidth; // icon width
    private int mHeight; // icon height
    private int mDepth; // color depth of image

    private Uri mImageUri; // URI for icon

    public CastDeviceIcon(int width, int height, int depth, Uri url) {
        mWidth = width;
        mHeight = height;
        mDepth = depth;
        mImageUri = url;
    }

    /**
     * Reads width, height, depth, then the URI text, in the order writeToParcel writes them.
     */
    public CastDeviceIcon(Parcel in) {
        mWidth = in.readInt();
        mHeight = in.readInt();
        mDepth = in.readInt();
        // The URI travels as text through writeValue, so a missing URI stays null instead of
        // parsing a value.
        String uri = (String) in.readValue(null);
        if (uri != null) {
            mImageUri = Uri.parse(uri);
        }
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getDepth() {
        return mDepth;
    }

    /**
     * Returns the URI of the icon image, or null if none is set.
     */
    public Uri getUrl() {
        return mImageUri;
    }

    /**
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mWidth);
        dest.writeInt(mHeight);
        dest.writeInt(mDepth);
        // Writing null when no URI is set lets the Parcel constructor skip Uri.parse.
        dest.writeValue(mImageUri == null ? null : mImageUri.toString());
    }

    /**
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
