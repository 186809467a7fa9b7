/*
 * Offers a static, polling-style API on the shared EidJni. connect starts a background thread that
 * calls read until read fails or a stop is requested, and cardCallback stores what each card event
 * reports in static fields. checkCard then replays those stored values to the caller's CheckCardCB
 * until the card leaves. Both the callback and checkCard guard these fields with the jni object's
 * monitor. release stops the thread before disconnecting and releasing the native side.
 */
package com.lorvevia.sdk;

public class EidSdk {

    public static final EidJni jni = EidJni.getInst();
    public static Thread readThread;
    /**
     * Volatile so the read thread sees a stop set from another thread between read calls; the
     * thread also sets it when read fails.
     */
    public static volatile boolean stopRequested;

    public static boolean init(String appID) {
        // Takes the USB HID path with the default IDs and no Context.
        return jni.init(null, true, appID);
    }

    public static void release() {
        // The flag is set before join so the loop ends after its current read; disconnect and
        // release run only after the thread has finished.
        stopRequested = true;
        if (readThread != null) {
            try {
                readThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            readThread = null;
        }
        jni.disconnect();
        jni.release();
    }

    public static boolean isConnect() {
        // True only while the read loop runs; once read fails, the thread ends and this returns
        // false even without release.
        return readThread != null && readThread.isAlive();
    }

    public static boolean connect() {
        if (jni.connect()) {
            // A repeated connect reuses the running thread instead of starting a second one; a
            // thread whose loop has ended is replaced.
            if (readThread != null && readThread.isAlive()) {
                return true;
            }
            // Installs cardCallback before the first read; this also swaps the IdcardCB to
            // idcardListener.
            jni.setCheckCardCB(cardCallback);
            stopRequested = false;
            readThread = new Thread(() -> {
                // The first false from read ends this loop, and a later connect starts a new
                // thread.
                while (!stopRequested && jni.read()) {}
                stopRequested = true;
            });
            readThread.start();
            return true;
        }
        return false;
    }

    public static String getSAMIDToStr() {
        return jni.getSAMID();
    }

    public static String getProVersion() {
        return jni.getProVersion();
    }

    public static String getHardVersion() {
        return jni.getHardVersion();
    }

    public static final CheckCardCB cardCallback = new CheckCardCB() {
        @Override
        public void onNotify(int type, String data) {
            // Takes the same lock as checkCard, so an update never lands partway through a replay
            // pass.
            synchronized (jni) {
                switch (type) {
                    // LEAVE resets every stored value, so values from one card are never replayed
                    // for the next.
                    case Codes.ESIDCARD_NOTIFY_LEAVE: {
                        setCardPresent(false);
                        pendingUuid = null;
                        pendingText = null;
                        pendingResult = null;
                        lastErrorCode = 0;
                        break;
                    }
                    case Codes.ESIDCARD_NOTIFY_FIND: {
                        setCardPresent(true);
                        break;
                    }
                    case Codes.ESIDCARD_NOTIFY_SUCCESS: {
                        // Each stored value overwrites any earlier value not yet replayed.
                        pendingResult = data;
                        break;
                    }
                    case Codes.ESIDCARD_NOTIFY_REQID: {
                        pendingText = data;
                        break;
                    }
                    case Codes.ESIDCARD_NOTIFY_UUID: {
                        pendingUuid = data;
                        break;
                    }
                    case Codes.ESIDCARD_NOTIFY_FIND_RF:
                    case Codes.ESIDCARD_NOTIFY_RF_UID:
                    case Codes.ESIDCARD_NOTIFY_RF_SUCCESS: {
                        break;
                    }
                    // Any type not listed is recorded here. checkCard replays it only when it is
                    // negative, and then on every pass until the next LEAVE.
                    default: {
                        lastErrorCode = type;
                        break;
                    }
                }
            }
        }
    };

    public static boolean cardPresent = false;
    public static String pendingUuid = null;
    public static String pendingText = null;
    public static String pendingResult = null;
    public static int lastErrorCode = 0;

    /**
     * Returns false at once if no card is present. Otherwise it blocks and polls every 1 ms,
     * replaying stored results until the card leaves, then reports 0 and returns true. An interrupt
     * ends the polling at once, keeps the thread's interrupt status and returns true without the 0.
     * Callbacks run while the jni lock is held.
     */
    public static boolean checkCard(CheckCardCB callback) {
        synchronized (jni) {
            if (!cardPresent) {
                return false;
            }
        }

        // Example: after FIND, UUID, REQID and SUCCESS events, one pass reports FIND, the UUID,
        // the text and the result in that order. Later passes report nothing new until LEAVE
        // clears cardPresent, and the next pass then reports LEAVE and the method returns true.
        // Values that arrive and are cleared by a LEAVE between two passes are never replayed.
        while (true) {
            synchronized (jni) {
                if (pendingUuid != null) {
                    // Replay order is FIND and UUID, then REQID, then SUCCESS.
                    callback.onNotify(Codes.ESIDCARD_NOTIFY_FIND, null);
                    callback.onNotify(Codes.ESIDCARD_NOTIFY_UUID, pendingUuid);
                    pendingUuid = null;
                }
                if (pendingText != null) {
                    callback.onNotify(Codes.ESIDCARD_NOTIFY_REQID, pendingText);
                    pendingText = null;
                }
                if (pendingResult != null) {
                    callback.onNotify(Codes.ESIDCARD_NOTIFY_SUCCESS, pendingResult);
                    pendingResult = null;
                }
                // Unlike the values above, the error is not cleared here, so it repeats on every
                // pass.
                if (lastErrorCode < 0) {
                    callback.onNotify(lastErrorCode, null);
                }
                if (!cardPresent) {
                    callback.onNotify(Codes.ESIDCARD_NOTIFY_LEAVE, null);
                    break;
                }
            }
            try {
                Thread.sleep(1L);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                break;
            }
        }
        return true;
    }

    public static void setLogCB(LogCB callback) {
        jni.setLogCB(callback);
    }

    /**
     * Returns the value just assigned.
     */
    public static boolean setCardPresent(boolean present) {
        return cardPresent = present;
    }
}
