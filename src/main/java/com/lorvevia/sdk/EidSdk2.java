/*
 * Exposes the shared EidJni as a static API driven by the native start, stop, pause and resume
 * calls rather than by a Java read thread. start registers the caller's CheckCardCB and status
 * callback, which then get events directly from EidJni. Because EidSdk uses the same EidJni
 * instance from getInst, callbacks registered through one class replace those registered through
 * the other.
 */
package com.lorvevia.sdk;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;

import valrilia.UsbCardReader;

public class EidSdk2 {

    public static final EidJni mJni = EidJni.getInst();

    public static boolean init(Context context, boolean tarID, String appID) {
        return mJni.init(context, tarID, appID);
    }

    public static boolean initUart(Context context, boolean tarID, String appID, String uartName, int baudRate) {
        return mJni.initUart(appID, uartName, baudRate);
    }

    public static void release() {
        // Stops the native session first, then closes and clears the USB connection, and only then
        // disconnects and releases the native side.
        mJni.stop();
        UsbCardReader instance = UsbCardReader.getInstance();
        UsbDeviceConnection connection = instance.connection;
        if (connection != null) {
            connection.close();
        }
        instance.connection = null;
        mJni.disconnect();
        mJni.release();
    }

    public static String getSAMIDToStr() {
        return mJni.getSAMID();
    }

    public static String getProVersion() {
        return mJni.getProVersion();
    }

    public static String getHardVersion() {
        return mJni.getHardVersion();
    }

    public static boolean start(CheckCardCB checkCard, IdcardStatusCB idcardStatus) {
        mJni.setCheckCardCB(checkCard);
        mJni.setIdcardStatusCB(idcardStatus);
        // APDU mode is switched off before start and its result is ignored; only start's result is
        // returned.
        mJni.onApduMode(false);
        return mJni.start();
    }

    public static boolean isStart() {
        return mJni.isStart();
    }

    public static boolean stop() {
        return mJni.stop();
    }

    public static boolean pause() {
        return mJni.pause();
    }

    public static boolean isPause() {
        // Only the exact pause status counts here, while isStart accepts any status at or above
        // the starting one.
        return mJni.getStatus() == Codes.ES_IDCARD_PAUSE;
    }

    public static boolean resume() {
        return mJni.resume();
    }

    public static boolean restart() {
        return mJni.restart();
    }

    public static void setLogCB(LogCB callback) {
        mJni.setLogCB(callback);
    }

    public static void setApduCB(ApduCB callback) {
        mJni.setApduCB(callback);
    }

    public static boolean sendApduA(byte[] apdu) {
        return mJni.sendApduNfcA(apdu);
    }

    public static boolean sendApduB(byte[] apdu) {
        return mJni.sendApduNfcB(apdu);
    }

    public static boolean onApduMode(boolean bOpen) {
        return mJni.onApduMode(bOpen);
    }

    public static boolean onRestartNfc() {
        return mJni.onRestartNfc();
    }

    public static boolean onUpdateFile(String fileName) {
        return mJni.update(fileName);
    }

    /**
     * These update calls are thin pass-throughs to the native update entry points; onUpdateFile
     * takes a file name, and the others take no file.
     */
    public static boolean onUpdateBegin() {
        return mJni.onUpdateBegin();
    }

    public static boolean onUpdateData(byte[] data, int dataLen) {
        return mJni.onUpdateData(data, dataLen);
    }

    public static boolean onUpdateSuccess() {
        return mJni.onUpdateSuccess();
    }

    public static boolean onUpdateError() {
        return mJni.onUpdateError();
    }
}
