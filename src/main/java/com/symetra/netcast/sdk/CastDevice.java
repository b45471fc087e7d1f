/*
 * Describes one cast device: its IPv4 address, port, names, network details and icons. It can be
 * passed between Android components through a Parcel. The Parcel constructor and writeToParcel
 * must read and write the fields in the same order. Equality and hashing depend only on the device
 * id. getIcon picks the icon that best fits a requested size, and FRIENDLY_NAME_COMPARATOR sorts
 * devices by name without regard to case.
 */
package com.symetra.netcast.sdk;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class CastDevice implements Parcelable {

    /**
     * Shared stateless comparator. Both devices must have a non-null friendly name.
     */
    public static final Comparator<CastDevice> FRIENDLY_NAME_COMPARATOR = new ComparatorImpl();

    private String mFriendlyName; // human readable name
    private String mModelName;
    private String mManufacturer;
    private String mLanguage; // device language
    private String mTimezone; // device timezone

    private Uri mApplicationUrl;

    /**
     * Holds IPv4 only. When unparceling, an address that parses to any other family is dropped and
     * this stays null.
     */
    private Inet4Address mIpAddress;
    private String mDeviceId;
    private String macAddr;

    private String mKeyCode;

    private int mPort;
    private int mNetworkId;
    private String mNetworkSsid;

    /**
     * Never null after either constructor. Only setIcons can replace it.
     */
    private ArrayList<CastDeviceIcon> mIcons; // collection of CastDeviceIcon objects

    private boolean isAp;

    /**
     * Every other field stays null, zero or false until its setter is called.
     */
    public CastDevice(Inet4Address ipAddress, int port) {
        mPort = port;
        mIpAddress = ipAddress;

        mIcons = new ArrayList<CastDeviceIcon>(0);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding or moving a field on one
     * side without the other shifts every later read.
     */
    public CastDevice(Parcel in) {
        mDeviceId = in.readString();

        // The address arrives as text through writeValue, so an unset address comes back as null.
        // The text came from getHostAddress, so getByName parses a literal. On failure mIpAddress
        // stays null.
        String ia = (String) in.readValue(null);
        if (ia != null) {
            try {
                InetAddress ipAddrIpv4 = InetAddress.getByName(ia);
                if (ipAddrIpv4 instanceof Inet4Address) {
                    mIpAddress = (Inet4Address) ipAddrIpv4;
                }
            } catch (UnknownHostException e) {
            }
        }

        mPort = in.readInt();
        mFriendlyName = in.readString();
        macAddr = in.readString();
        mKeyCode = in.readString();
        mNetworkId = in.readInt();
        mNetworkSsid = in.readString();
        mLanguage = in.readString();
        mTimezone = in.readString();
        // One byte encodes the flag: 1 means true, anything else false.
        isAp = in.readByte() == 1;
        mManufacturer = in.readString();
        mModelName = in.readString();
        // Pairs with the static Uri.writeToParcel in writeToParcel, so a null URL round-trips.
        mApplicationUrl = Uri.CREATOR.createFromParcel(in);
        mIcons = new ArrayList<CastDeviceIcon>(1);
        // Fills the list with icons rebuilt through CastDeviceIcon's CREATOR, found via its class
        // loader.
        in.readList(mIcons, CastDeviceIcon.class.getClassLoader());
    }

    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getMacAddr() {
        return macAddr;
    }

    public void setMacAddr(String macAddr) {
        this.macAddr = macAddr;
    }

    public void setPort(int port) {
        mPort = port;
    }

    public int getPort() {
        return mPort;
    }

    /**
     * Null if the address was never given or was dropped while unparceling.
     */
    public InetAddress getIpAddress() {
        return mIpAddress;
    }

    public void setFriendlyName(String friendlyName) {
        mFriendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }

    public void setKeyCode(String key) {
        mKeyCode = key;
    }

    public String getKeyCode() {
        return mKeyCode;
    }

    public void setNetworkId(int networkid) {
        mNetworkId = networkid;
    }

    public int getNetworkId() {
        return mNetworkId;
    }

    public void setNetworkSsid(String networssid) {
        mNetworkSsid = networssid;
    }

    public String getNetworkSsid() {
        return mNetworkSsid;
    }

    public void setLanguage(String language) {
        mLanguage = language;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public void setTimezone(String timezone) {
        mTimezone = timezone;
    }

    public String getTimezone() {
        return mTimezone;
    }

    public void setManufacturer(String manufacturer) {
        mManufacturer = manufacturer;
    }

    public String getManufacturer() {
        return mManufacturer;
    }

    public void setModelName(String modelName) {
        mModelName = modelName;
    }

    public String getModelName() {
        return mModelName;
    }

    public void setApplicationUrl(Uri applicationUrl) {
        mApplicationUrl = applicationUrl;
    }

    public Uri getApplicationUrl() {
        return mApplicationUrl;
    }

    /**
     * Stores the given list itself. getIcon, hasIcons and getIcons all read this list.
     */
    public void setIcons(ArrayList<CastDeviceIcon> icons) {
        mIcons = icons;
    }

    /**
     * A read-only view over the current list, not a snapshot. Later changes to the list show
     * through.
     */
    public List<CastDeviceIcon> getIcons() {
        return Collections.unmodifiableList(mIcons);
    }

    /**
     * Picks the smallest icon at least as large as the preferred size, else the largest icon
     * smaller in both dimensions, else the first icon.
     */
    public CastDeviceIcon getIcon(int preferredWidth, int preferredHeight) {

        // No icons: null, the only case that returns null.
        if (mIcons.isEmpty()) {
            return null;
        }

        // A non-positive width or height means no size preference, so the first icon is returned.
        if (preferredWidth <= 0 || preferredHeight <= 0) {
            return mIcons.get(0);
        }

        CastDeviceIcon bestLarger = null;
        CastDeviceIcon bestSmaller = null;

        for (Iterator<CastDeviceIcon> iter = mIcons.iterator(); iter.hasNext(); ) {
            CastDeviceIcon icon = iter.next();
            final int w = icon.getWidth();
            final int h = icon.getHeight();

            // A larger candidate replaces bestLarger only if it is smaller in both dimensions. For
            // 48x48 wanted with icons 32x32, 64x64 and 128x128, bestLarger ends as 64x64. An icon
            // such as 40x60 falls into neither group.
            if (w >= preferredWidth && h >= preferredHeight) {
                // Only a strict win in both dimensions replaces the current pick, so equal or
                // mixed candidates keep the earlier icon. For 48x48 with 64x128 then 100x64, the
                // pick stays 64x128.
                if (bestLarger == null || (bestLarger.getWidth() > w && bestLarger.getHeight() > h))
                    bestLarger = icon;
            } else if (w < preferredWidth && h < preferredHeight) {
                // A smaller candidate replaces bestSmaller only if it is larger in both dimensions.
                if (bestSmaller == null || (bestSmaller.getWidth() < w && bestSmaller.getHeight() < h))
                    bestSmaller = icon;
            }
        }

        // For 48x48 with icons 16x16 and 32x32, no icon is larger, so 32x32 wins. If the only icon
        // is 40x60, the first icon is returned.
        return (bestLarger != null) ? bestLarger : ((bestSmaller != null) ? bestSmaller : mIcons.get(0));
    }

    public boolean isAp() {
        return isAp;
    }

    public void setAp(boolean isAp) {
        this.isAp = isAp;
    }

    public boolean hasIcons() {
        return !mIcons.isEmpty();
    }

    @Override
    public String toString() {
        // Prints as "name (id)". Unset parts appear as "null".
        return mFriendlyName + " (" + mDeviceId + ")";
    }

    /**
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof CastDevice)) {
            return false;
        }

        CastDevice rd = (CastDevice) o;

        // Only the device id counts, and two null ids are equal. So two devices without ids are
        // equal whatever their address or name.
        return getDeviceId() == null ? (rd.getDeviceId() == null)
                : getDeviceId().equals(rd.getDeviceId());

    }

    @Override
    public int hashCode() {
        // Matches equals: a null id hashes to 0.
        return mDeviceId == null ? 0 : mDeviceId.hashCode();
    }

    /**
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mDeviceId);
        // Text form or null, written with a type tag so the reader's readValue returns a String or
        // null.
        dest.writeValue(mIpAddress == null ? null : mIpAddress.getHostAddress());

        dest.writeInt(mPort);
        dest.writeString(mFriendlyName);
        dest.writeString(macAddr);
        dest.writeString(mKeyCode);
        dest.writeInt(mNetworkId);
        dest.writeString(mNetworkSsid);
        dest.writeString(mLanguage);
        dest.writeString(mTimezone);
        dest.writeByte((byte) (isAp ? 1 : 0));
        dest.writeString(mManufacturer);
        dest.writeString(mModelName);
        Uri.writeToParcel(dest, mApplicationUrl);
        // Each icon is written as a Parcelable and read back with CastDeviceIcon.CREATOR.
        dest.writeList(mIcons);
    }

    public static final Parcelable.Creator<CastDevice> CREATOR = new Parcelable.Creator<CastDevice>() {

        @Override
        public CastDevice createFromParcel(Parcel in) {
            return new CastDevice(in);
        }

        @Override
        public CastDevice[] newArray(int size) {
            return new CastDevice[size];
        }
    };

    private static final class ComparatorImpl implements Comparator<CastDevice> {
        @Override
        public int compare(CastDevice d0, CastDevice d1) {
            // Negative, zero or positive by case-insensitive name order, e.g. "abc" and "ABC"
            // compare as 0.
            return d0.getFriendlyName().compareToIgnoreCase(d1.getFriendlyName());
        }
    }
}
