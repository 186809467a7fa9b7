/*
 * Bridges Java to the native library loaded as _eididcard_sdk. Most methods are native entry
 * points, and a thin Java layer picks the transport (USB HID, UART or BLE) by calling a set*
 * method before the native init with a type string. A single shared instance comes from getInst.
 * The on* methods route an event to the listener registered with the matching set*CB, or write it
 * to logcat when none is set. For card events, setCheckCardCB installs idcardListener, which turns
 * raw byte payloads into strings before they reach the CheckCardCB.
 */
package com.lorvevia.sdk;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.util.Log;

import com.lorvevia.util.HexUtil;

import java.util.Arrays;

import valrilia.UsbCardReader;

public class EidJni {

    /**
     * Created on the first getInst call and reused after that.
     */
    public static EidJni instance;
    /**
     * Set by initUsbHid and read by openUsbHid to reach the USB device; it stays null if only the
     * UART or BLE path was used.
     */
    public Context usbContext;

    static {
        // Runs once, when the class is first used and before any native method can be called; if
        // the library cannot be found, UnsatisfiedLinkError is thrown and the class cannot be
        // used.
        System.loadLibrary("_eididcard_sdk");
    }

    public native String Test();

    public native boolean setPublicKey(int type, String key);

    public native boolean setAppID(String appID);

    public native boolean setHost(int id, String host, int port);

    public native boolean setHostEnable(int id, boolean bEnable);

    public native boolean setOnlyReqID(boolean bOnlyReqID);

    public native boolean setImg(boolean bImg);

    public native boolean setUart(String devName, int baudRate);

    public native boolean setUsbHid(boolean tarID, int vid, int pid);

    public native boolean setUsbHidIODelay(int delay);

    public native boolean setTransDelay(int delay);

    /**
     * Uses USB HID with a fixed default vendor ID and product ID; call initUsbHid to target
     * another device.
     */
    public boolean init(Context context, boolean tarID, String appID) {
        return initUsbHid(context, tarID, appID, 0x483, 0xe806);
    }

    /**
     * The context is stored before the native init because openUsbHid needs it to reach the
     * device; the setUsbHid result is ignored and only init's result is returned.
     */
    public boolean initUsbHid(Context context, boolean tarID, String appID, int vid, int pid) {
        usbContext = context;
        setUsbHid(tarID, vid, pid);
        return init(appID, "USBHID");
    }

    /**
     * The serial port is configured first so the native init with type UART has the device name
     * and baud rate; setUart's own result is not checked.
     */
    public boolean initUart(String appID, String devName, int baudRate) {
        setUart(devName, baudRate);
        return init(appID, "UART");
    }

    /**
     * Needs no transport setup before init; only the type string differs.
     */
    public boolean initBle(String appID) {
        return init(appID, "BLE");
    }

    /**
     * The type string selects the transport; the Java wrappers pass USBHID, UART or BLE.
     */
    public native boolean init(String appID, String type);

    public native void release();

    public native boolean start();

    /**
     * Counts any status numerically at or above Codes.ES_IDCARD_STARTING as started, so it depends
     * on the status codes being ordered that way.
     */
    public boolean isStart() {
        return getStatus() >= Codes.ES_IDCARD_STARTING;
    }

    public native int getStatus();

    public native boolean stop();

    public native boolean pause();

    public native boolean resume();

    public native boolean connect();

    public native boolean disconnect();

    public native boolean read();

    public native String getSAMID();

    public native String getProVersion();

    public native String getHardVersion();

    public native boolean restart();

    /**
     * 发送指令
     *
     * @param localOrNfc 操作对象 (-1:重启 0:本地，可配置参数 1:NFC，可下发APDU指令)
     * @param cmd        指令
     * @param param      参数
     * @param dataByte   数据
     * @param dataLen    数据长度
     * @return true:成功
     */
    public native boolean sendCmd(byte localOrNfc, byte cmd, byte param, byte[] dataByte, int dataLen);

    public native boolean update(String fileName);

    public native boolean onUpdateBegin();

    public native boolean onUpdateData(byte[] data, int dataLen);

    public native boolean onUpdateSuccess();

    public native boolean onUpdateError();

    public native byte[] wltUnpack(byte[] wltFile);

    /**
     * Sends the NFC restart command to the restart target; there is no payload, so data is null
     * and the length is 0.
     */
    public boolean onRestartNfc() {
        return sendCmd(HidCmd.HID_CMD_TYPE_RESTART, HidCmd.HID_CMD_RESTART_NFC, (byte) 0, null, 0);
    }

    /**
     * Both branches send the same local NFC configuration command and differ only in the APDU on
     * or off parameter.
     */
    public boolean onApduMode(boolean bOpen) {
        if (bOpen) {
            return sendCmd(HidCmd.HID_CMD_TYPE_LOCAL, HidCmd.HID_CMD_NFC_CFG, HidCmd.HID_CMD_PARAM_NFC_APDU_ON, null, 0);
        } else {
            return sendCmd(HidCmd.HID_CMD_TYPE_LOCAL, HidCmd.HID_CMD_NFC_CFG, HidCmd.HID_CMD_PARAM_NFC_APDU_OFF, null, 0);
        }
    }

    /**
     * Passes the whole array as payload; a null apdu throws NullPointerException on apdu.length
     * before anything is sent.
     */
    public boolean sendApduNfcA(byte[] apdu) {
        return sendCmd(HidCmd.HID_CMD_TYPE_NFC, HidCmd.HID_CMD_NFCA_APDU, (byte) 0, apdu, apdu.length);
    }

    /**
     * Same as sendApduNfcA, but with the NFC-B APDU command.
     */
    public boolean sendApduNfcB(byte[] apdu) {
        return sendCmd(HidCmd.HID_CMD_TYPE_NFC, HidCmd.HID_CMD_NFCB_APDU, (byte) 0, apdu, apdu.length);
    }

    public native boolean onHidRead(byte[] data);

    /**
     * Outgoing HID data goes through this callback; while it is null, onHidWrite returns false.
     */
    public HidWriteCB hidWriteCB = null;

    public void setHidWriteCB(HidWriteCB hidCallBack) {
        hidWriteCB = hidCallBack;
    }


    /**
     * Returns the callback's result, or false when no writer is registered.
     */
    public boolean onHidWrite(byte[] data) {
        if (hidWriteCB != null) {
            return hidWriteCB.write(data);
        }
        return false;
    }

    // Returns the file descriptor of the opened USB connection, or 0 on failure
    public int openUsbHid(int vid, int pid) {
        // The reader singleton connects with the context stored by initUsbHid, so calling this
        // before initUsbHid passes null as the context.
        UsbCardReader instance = UsbCardReader.getInstance();
        if (!instance.connect(usbContext, vid, pid)) {
            return 0;
        }
        UsbDeviceConnection connection = instance.connection;
        if (connection == null) {
            return 0;
        }
        return connection.getFileDescriptor();
    }

    /**
     * Closes and clears the connection held by the reader singleton; with no open connection it
     * only sets the field to null again.
     */
    public void closeUsbHid() {
        UsbCardReader instance = UsbCardReader.getInstance();
        UsbDeviceConnection connection = instance.connection;
        if (connection != null) {
            connection.close();
        }
        instance.connection = null;
    }

    /**
     * Double-checked locking: the unlocked check skips synchronization once the instance exists,
     * and the check inside the lock stops two threads from each creating one.
     */
    public static EidJni getInst() {
        if (instance == null) {
            synchronized (EidJni.class) {
                if (instance == null) {
                    instance = new EidJni();
                }
            }
        }
        return instance;
    }

    public LogCB logCB;

    public void setLogCB(LogCB callBack) {
        logCB = callBack;
    }

    /**
     * With a listener set, the message goes to the listener and also to logcat at debug level
     * under the tag C++. Only when no listener is set is the level mapped to a logcat priority,
     * and unknown levels fall back to debug.
     */
    public void onLogCB(int level, String log) {
        if (logCB != null) {
            logCB.onLogCB(level, log);
            Log.d("C++", log);
            return;
        }
        switch (level) {
            case Codes.ES_LOG_LEVEL_INFO:
                Log.i(TAG, log);
                break;
            case Codes.ES_LOG_LEVEL_WARN:
                Log.w(TAG, log);
                break;
            case Codes.ES_LOG_LEVEL_ERROR:
                Log.e(TAG, log);
                break;
            default:
                Log.d(TAG, log);
                break;
        }
    }

    public IdcardCB idcardCB;

    public void setIdcardCB(IdcardCB callBack) {
        idcardCB = callBack;
    }

    /**
     * Forwards raw events to the listener; without one, it logs the type and, when the payload is
     * not empty, its bytes.
     */
    public void onIdcardCB(int type, byte[] data) {
        if (idcardCB != null) {
            idcardCB.onNotify(type, data);
            return;
        }
        if (data != null && data.length > 0) {
            Log.i(TAG, String.format("onIdcardCB: type=%d, data=%s", type, Arrays.toString(data)));
        } else {
            Log.i(TAG, String.format("onIdcardCB: type=%d", type));
        }
    }

    public CheckCardCB checkCardCB;
    /**
     * Adapts raw card events for checkCardCB. For example, a FIND event whose first byte equals
     * ESIDCARD_RFTYPE_NFCA becomes the string A, and any other first byte becomes B. SUCCESS and
     * REQID payloads are decoded with the platform default charset, UUID and RF_UID bytes become a
     * string through HexUtil.Hex2StringNoSpace, and every other type passes null.
     */
    public final IdcardCB idcardListener = new IdcardCB() {
        @Override
        public void onNotify(int type, byte[] data) {
            if (checkCardCB == null) {
                return;
            }
            switch (type) {
                case Codes.ESIDCARD_NOTIFY_FIND:
                case Codes.ESIDCARD_NOTIFY_FIND_RF:
                    if (data[0] == Codes.ESIDCARD_RFTYPE_NFCA) {
                        checkCardCB.onNotify(type, String.format("%c", 'A'));
                    } else {
                        checkCardCB.onNotify(type, String.format("%c", 'B'));
                    }
                    break;
                case Codes.ESIDCARD_NOTIFY_SUCCESS:
                case Codes.ESIDCARD_NOTIFY_REQID:
                    checkCardCB.onNotify(type, new String(data));
                    break;
                case Codes.ESIDCARD_NOTIFY_UUID:
                case Codes.ESIDCARD_NOTIFY_RF_UID:
                    checkCardCB.onNotify(type, HexUtil.Hex2StringNoSpace(data));
                    break;
                default:
                    checkCardCB.onNotify(type, null);
                    break;
            }
        }
    };

    /**
     * Also replaces any IdcardCB set earlier with idcardListener, so raw card events stop reaching
     * that earlier listener.
     */
    public void setCheckCardCB(CheckCardCB callBack) {
        checkCardCB = callBack;
        setIdcardCB(idcardListener);
    }

    public IdcardStatusCB idcardStatusCB;

    public void setIdcardStatusCB(IdcardStatusCB callBack) {
        idcardStatusCB = callBack;
    }

    /**
     * Forwards the status to the listener; otherwise it logs it at info level.
     */
    public void onIdcardStatusCB(int status) {
        if (idcardStatusCB != null) {
            idcardStatusCB.onNotify(status);
            return;
        }
        Log.i(TAG, String.format("onIdcardStatusCB: type=%d", status));
    }

    public ApduCB apduCB;

    public void setApduCB(ApduCB callBack) {
        apduCB = callBack;
    }

    /**
     * The listener gets a fixed first argument of 1 ahead of cmd, param and data. Without a
     * listener the event is logged, and a null or empty payload is written as data=null.
     */
    public void onApduCB(byte cmd, byte param, byte[] data) {
        if (apduCB != null) {
            apduCB.onNotify((byte) 1, cmd, param, data);
            return;
        }
        if (data != null && data.length > 0) {
            Log.i(TAG, String.format("onApduCB: cmd=%d, param=%d, data=%s", cmd, param, Arrays.toString(data)));
        } else {
            Log.i(TAG, String.format("onApduCB: cmd=%d, param=%d, data=null", cmd, param));
        }
    }

    private static final String TAG = EidJni.class.getSimpleName();
}
