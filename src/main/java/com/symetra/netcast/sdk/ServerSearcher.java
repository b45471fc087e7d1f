/*
 * Finds cast devices in two ways during one search: a Wi-Fi scan for access points whose BSSID
 * starts with a listed prefix, and a single UDP probe whose replies are parsed as header lines.
 * startSearch opens a socket and starts two threads that share mSocket, mPendingExit and
 * mCastList. The search thread sends the probe, waits about a second, then calls doStop(false),
 * which sets mPendingExit and closes the socket. The result thread runs the scan, receives replies
 * until mPendingExit, reports each new device, then calls onResultList and onFinish and clears the
 * thread fields, which ends isSearching().
 */
package com.symetra.netcast.sdk;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

public class ServerSearcher {
    private static final String TAG                           = "ServerSearcher";

    /**
     * Fixed endpoint given to every access-point device found by the Wi-Fi scan, whatever its
     * BSSID.
     */
    private final String AP_IP   = "192.168.1.1";
    private final int AP_PORT    = 8888;

    /**
     * BSSID prefixes of three octets each, compared case-insensitively by matchDevice.
     */
    private String[] maclist = {"98:3b:16", "02:1a:11"};

    /**
     * System property naming the address the search probe is sent to.
     */
    public static final String SEARCH_ADDRESS_PROPERTY = "netcast.search.address";

    /**
     * onStart runs on the caller's thread inside startSearch, even when startSearch then returns
     * false, and in that case no onFinish follows. onResult, onResultList and onFinish run on the
     * result thread.
     */
    public static interface IOnSearchResultListener {
        void onStart();
        void onResult(CastDevice result);
        void onResultList(ArrayList<CastDevice> result);
        void onFinish();
    }

    CastContext              mContext;
    DatagramSocket           mSocket                         = null;
    /**
     * Cleared when each search starts; onResultList is handed this same list, so a later search
     * empties what an earlier listener received.
     */
    ArrayList<CastDevice>    mCastList = new ArrayList<CastDevice>();
    String                   mFunction                       = "";
    InetAddress              mGroup                          = null;
    IOnSearchResultListener  mListener                       = null;
    private WifiManager mWifiManager = null;

    volatile Thread          mSearchThread                = null;
    volatile Thread          mResultThread                = null;
    boolean                  mPendingExit                    = false;

    /**
     * Starts searching for devices. Returns true if already searching.
     */
    public synchronized boolean startSearch(CastContext context, IOnSearchResultListener listener) {
        // An ongoing search keeps its own listener; the new one is not stored and gets no
        // callbacks.
        if (isSearching()) {
            return true;
        }

        mContext = context;
        mListener = listener;
        mFunction = NetConstValues.DATA_SERVER_FUNCTION;
        mPendingExit = false;

        if (mListener != null) {
            mListener.onStart();
        }

        try {
            mSocket = new DatagramSocket();
            // Without the system property the default broadcast constant is used; getByName also
            // accepts a host name here.
            mGroup = InetAddress.getByName(System.getProperty(SEARCH_ADDRESS_PROPERTY, NetConstValues.BROADCAST_ADDR));
        } catch (Exception e) {
            // Any failure leaves no socket, no threads and isSearching() false.
            if (mSocket != null) {
                mSocket.close();
            }
            mSocket = null;
            mGroup = null;
            return false;
        }

        // Both threads use mSocket: replies to the probe come back to this socket's local port and
        // are read by the result thread.
        mSearchThread = new Thread(mSearchingRunnable);
        mResultThread = new Thread(mResultRunnable);

        mSearchThread.start();
        mResultThread.start();

        return true;
    }

    public synchronized boolean isSearching() {
        return mSearchThread != null;
    }

    /**
     * Blocks the caller until both threads have ended.
     */
    public synchronized void stop() {
        if (!isSearching()) {
            return;
        }
        doStop(true);
    }

    /**
     * The search thread passes false because a thread cannot join itself; stop() passes true.
     */
    private void doStop(boolean joinThreads) {
        mPendingExit = true;
        // Read once: the search thread and stop() may both run this, and the result thread clears
        // the fields when it ends.
        Thread searchThread = mSearchThread, resultThread = mResultThread;
        DatagramSocket socket = mSocket;

        // Wakes the search thread from its one-second sleep so it reaches its finally block
        // sooner.
        if (searchThread != null)
            searchThread.interrupt();

        // A join interrupted by the caller is retried, so stop() returns only once both threads
        // have ended.
        for (boolean exited = false; !exited && joinThreads;) {
            try {
                if (searchThread != null) {
                    searchThread.join();
                }
                if (resultThread != null) {
                    resultThread.join();
                }
                exited = true;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Clearing mSearchThread is what makes isSearching() return false again: here only once
        // both threads have ended, else by the result thread when it ends.
        if (joinThreads) {
            mSearchThread = null;
            mResultThread = null;
        }

        // Closing the socket makes a blocked receive throw. Because mPendingExit was set first,
        // the result loop then ends after its 500 ms pause.
        if (socket != null) {
            mSocket = null;
            socket.close();
        }
        Log.e(TAG, "finished broadcast");
    }

    /**
     * Sends one probe, waits about one second for replies, then stops the whole search from its
     * finally block; the search ends once the result thread has reported. Every search therefore
     * lasts roughly 1000 ms, plus the result thread's wind-down, unless stop() ends it sooner.
     */
    Runnable mSearchingRunnable  = new Runnable() {
        @Override
        public void run() {
            try {
                byte[] buf = CodecUtils.encodeString("search-" + mFunction);
                final DatagramPacket searchPacket = new DatagramPacket(buf, buf.length, mGroup, NetConstValues.BRAODCAST_PORT);

                // Skips the send when stop() has already asked the search to end.
                if (!mPendingExit) {
                    Log.e(TAG, "broadcasting...");
                    mSocket.send(searchPacket);

                    // Decoded back only for the log line.
                    String dataStr = CodecUtils.decodeString(Arrays.copyOf(searchPacket.getData(), searchPacket.getLength()));
                    Log.d(TAG, "send message:" + dataStr);

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }
            } catch (IOException e) {
            } finally {
                // Runs after an IOException too, so the socket is closed and the result loop still
                // ends.
                doStop(false);
            }

            Log.e(TAG, "searching thread exited");
        }
    };

    Runnable mResultRunnable     = new Runnable() {

        @Override
        public void run() {
            // Endpoints already reported in this search; a repeated reply from the same address
            // and port is ignored.
            ArrayList<InetSocketAddress> founds = new ArrayList<InetSocketAddress>();

            mWifiManager = (WifiManager) mContext.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);

            mCastList.clear();
            // The Wi-Fi scan runs once per search, so each access point is listed once.
            searchDevices();
            while (!mPendingExit) {

                // listen for response
                final DatagramPacket resultPacket = new DatagramPacket(new byte[256], 256);
                try {
                    // The continue re-checks mPendingExit, so a socket closed by doStop ends the
                    // loop. Read once, since doStop may null the field meanwhile.
                    DatagramSocket socket = mSocket;
                    if (socket == null) {
                        Log.d(TAG, "socket is null, find the reason!!!");
                        continue;
                    }
                    socket.receive(resultPacket);
                } catch (IOException e) {
                    // Also reached when doStop closes the socket; after the pause the loop
                    // re-checks mPendingExit.
                    EMCLog.e(TAG, "Failed receive something, try later");
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ex2) {
                    }
                    continue;
                }

                if (resultPacket.getLength() <= 0) {
                    EMCLog.d(TAG, "Received datagram with length < 0");
                    continue;
                }

                Log.e(TAG, "address:" + resultPacket.getAddress().getHostAddress());

                if (resultPacket.getLength() > 0) {
                    String dataStr = "";
                    try {
                        dataStr = CodecUtils.decodeString(Arrays.copyOf(resultPacket.getData(),
                                resultPacket.getLength()));
                        Log.d(TAG, "Received a broadcast:" + dataStr);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Replies are kept only if they contain the DIAL service string; the probe
                    // itself, if echoed back, is dropped here.
                    if (!dataStr.contains("urn:dial-multiscreen-org:service:dial:2")) {
                        continue;
                    }

                    // StringTokenizer drops the empty tokens between CR and LF. Each line is split
                    // at its first ": "; lines without it, such as a status line, are skipped, a
                    // repeated header keeps its last value, and header names match
                    // case-sensitively.
                    StringTokenizer st = new StringTokenizer(dataStr, "\r\n");
                    HashMap<String, String> headers = new HashMap<String, String>();
                    String str;
                    while (st.hasMoreTokens()) {
                        try {
                            str = st.nextToken();
                            Log.e(TAG, "str = " + str);
                            String[] splitvalue = str.split(": ", 2);
                            if (splitvalue.length == 2) {
                                Log.e(TAG, "Received a Header:" + splitvalue[0] + ":"
                                        + splitvalue[1]);
                                headers.put(splitvalue[0], splitvalue[1]);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    InetSocketAddress deviceAddress = null;
                    try {
                        // Port comes from the Host header: "Host: tv:8008" gives "8008", so 8008.
                        // A missing header, a value without a colon (index 1 out of range) or a
                        // non-numeric port all fall back to DATA_SERVER_PORT.
                        int httpPort = NetConstValues.DATA_SERVER_PORT;
                        try {
                            final String HOST_KEY = "Host";
                            String hostValue = headers.get(HOST_KEY);
                            if (hostValue == null) {
                                throw new Exception("response don't has " + HOST_KEY + " key");
                            }
                            String[] strs = hostValue.split(":", 2);
                            httpPort = Integer.parseInt(strs[1]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The IP always comes from the datagram's source, not from the Host
                        // header.
                        String address = resultPacket.getAddress().getHostAddress();
                        deviceAddress = new InetSocketAddress(address, httpPort);
                        Log.e(TAG, "found " + deviceAddress);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Without a listener, replies are neither reported nor added to mCastList.
                    if (deviceAddress != null && mListener != null) {
                        if (!founds.contains(deviceAddress)) {
                            Log.e(TAG, "Adding " + deviceAddress
                                            + " to result set and notify the listener");
                            founds.add(deviceAddress);

                            CastDevice device = new CastDevice((Inet4Address)deviceAddress.getAddress(), deviceAddress.getPort());

                            // Each missing header becomes an empty string.
                            String friendName = headers.get("FriendName");
                            if (friendName == null) {
                                friendName = "";
                            }
                            device.setFriendlyName(friendName);

                            String  macAddr = headers.get("MacAddress");
                            if (macAddr == null) {
                                macAddr = "";
                            }
                            device.setMacAddr(macAddr);

                            String language = headers.get("Language");
                            if (language == null) {
                                language = "";
                            }
                            device.setLanguage(language);

                            String timezone = headers.get("TimeZone");
                            if (timezone == null) {
                                timezone = "";
                            }
                            device.setTimezone(timezone);
                            // Marks a device found by UDP reply, as opposed to the scan's
                            // access-point devices.
                            device.setAp(false);

                            mCastList.add(device);
                            mListener.onResult(device);
                        }
                    }
                }

            }

            // onResultList gets every device of this search, scan results first, then UDP replies
            // in arrival order.
            if (mListener != null) {
                mListener.onResultList(mCastList);
                mListener.onFinish();
                Log.e(TAG, "onFinish...");
            }

            // The search ends here, after its results are out: only now may a new one start.
            mResultThread = null;
            mSearchThread = null;

            Log.e(TAG, "result thread exited");
        }
    };

    /**
     * startScan only requests a scan; getScanResults returns whatever results the system currently
     * holds, so the list may come from an earlier scan.
     */
    private void searchDevices() {
        //wifi manager
        boolean isStartScan = mWifiManager.startScan();
        if (isStartScan)
        {
            List<ScanResult> scanResults = mWifiManager.getScanResults();
            if (scanResults != null) {
                for (ScanResult scanResult : scanResults) {

                    // Hidden networks, with an empty or null SSID, are skipped.
                    if (scanResult.SSID == null || scanResult.SSID.length() == 0)
                        continue;

                    String mac = scanResult.BSSID;

                    //Check whether the BSSID prefix matches a known device
                    boolean isFound = matchDevice(mac);
                    if (isFound)
                    {
                        //BSSID assemblied keyCode
                        String []octets=scanResult.BSSID.split(":");
                        // Last two octets joined without the colon: BSSID "aa:bb:cc:dd:ee:ff"
                        // gives "eeff".
                        String keyCode=octets[octets.length-2] + octets[octets.length-1];

                        // A literal IP, so no name lookup is needed before the cast to
                        // Inet4Address.
                        InetSocketAddress apAddress = new InetSocketAddress(AP_IP, AP_PORT);
                        CastDevice device = new CastDevice(
                                (Inet4Address)apAddress.getAddress(),
                                AP_PORT);
                        device.setFriendlyName(scanResult.SSID);
                        device.setMacAddr(scanResult.BSSID);
                        device.setKeyCode(keyCode);
                        device.setAp(true);
                        // Unlike UDP replies, access-point devices are listed even when there is
                        // no listener.
                        mCastList.add(device);

                        if (mListener != null) {
                            mListener.onResult(device);
                        }
                        Log.d(TAG, "AP devices:" + device.getFriendlyName());
                    }
                }
            }
        }
        else
        {
            // When the first request is refused, a second scan request is made and only its result
            // is logged; no devices are added.
            Log.d(TAG, "start scan:" + mWifiManager.startScan());
        }
    }

    /**
     * Restrict the MAC address starting to needed
     *
     * @param mac
     */
    private boolean matchDevice(String mac) {
        // Compares the first eight characters, the first three octets with their colons; mac needs
        // at least eight characters.
        boolean isFound = false;
        for (String name : maclist) {
            if (mac.substring(0, 8).equalsIgnoreCase(name)) {
                isFound = true;
                break;
            }
        }
        return isFound;
    }

    /**
     * Lets callers test a BSSID against the same prefix list the scan uses.
     */
    public boolean isDevice(String mac) {
        return matchDevice(mac);
    }
}
