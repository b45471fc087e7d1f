/*
 * Provides networking and timing helpers: the Wi-Fi IPv4 address as dotted text, a sleep that
 * lasts its full duration despite interrupts, and Timeouter, which runs a handler on its own
 * thread after a delay unless it is cancelled first. Timeouter keeps its handler, deadline, cancel
 * flag and thread under its own monitor. The worker waits on that monitor, so cancel can wake it
 * early, and it clears mThread when done so another timeout can be scheduled.
 */
package com.symetra.netcast.sdk;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

class NetworkUtils {

    public static String getWifiIp(Context context) {

        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        String ip;
        if (!wm.isWifiEnabled()) {
            // With Wi-Fi off, the loopback address is returned instead.
            ip = "127.0.0.1";
        } else {
            WifiInfo wi = wm.getConnectionInfo();
            int ipAdd = wi.getIpAddress();
            ip = intToIp(ipAdd);
        }
        return ip;
    }

    /**
     * The lowest byte becomes the first octet: 0x0100A8C0 gives 192.168.0.1.
     */
    private static String intToIp(int i) {
        return (i & 0xFF) + "." +
                ((i >> 8) & 0xFF) + "." +
                ((i >> 16) & 0xFF) + "." +
                (i >> 24 & 0xFF);
    }

    public static void sleep(long timeMilles) {
        // Uses a nanoTime deadline, so a sleep cut short by an interrupt resumes for only the time
        // left; zero or a negative duration returns at once.
        long endTime = timeMilles * 1000 * 1000 + System.nanoTime();
        long timeRemaining = (endTime - System.nanoTime()) / 1000000;

        while (timeRemaining > 0) {
            try {
                Thread.sleep(timeRemaining);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            timeRemaining = (endTime - System.nanoTime()) / 1000000;
        }
    }


    public static class Timeouter {
        Runnable mHandler = null;
        Thread mThread = null;
        long mTimeoutTime = 0;
        boolean mCancelled = false;

        public void schduleTimeout(Runnable handler, long timeoutMillis) {
            if (handler == null || timeoutMillis < 0) return;

            EMCLog.d("Timeouter", "scheduling timeout! " + this, new Exception());

            // Scheduling again before the earlier thread finishes throws, even while its handler
            // is still running.
            if (mThread != null) {
                throw new RuntimeException("Can not schedule timeout. Another timeout is scheduled.");
            }
            synchronized (Timeouter.this) {
                mCancelled = false;
                mHandler = handler;
                mTimeoutTime = System.nanoTime() + timeoutMillis * 1000 * 1000;
                mThread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        boolean fire;
                        synchronized (Timeouter.this) {
                            // Remaining time is recomputed after each wake, since wait can return
                            // early on notify, on interrupt or spuriously.
                            long timeRemaining = (mTimeoutTime - System.nanoTime()) / 1000000;

                            while (timeRemaining > 0 && !mCancelled) {
                                try {
                                    Timeouter.this.wait(timeRemaining);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                timeRemaining = (mTimeoutTime - System.nanoTime()) / 1000000;
                            }
                            fire = !mCancelled;
                        }
                        if (fire) {
                            // Runs outside the Timeouter lock: a handler may wait for a lock
                            // (the session's) whose holder calls cancel, which takes this one.
                            mHandler.run();
                        }
                        synchronized (Timeouter.this) {
                            mThread = null;
                        }

                    }
                });
                mThread.start();
            }


        }

        public boolean isScheduled() {
            synchronized (Timeouter.this) {
                return (mThread != null);
            }

        }

        public void cancel() {
            EMCLog.d("Timeouter", "canceling timeout!" + this);
            synchronized (Timeouter.this) {
                mCancelled = true;
                // Wakes the waiting worker so it sees mCancelled and exits without firing; a
                // cancel after the handler has started does not stop it.
                notify();
            }
        }


    }
}
