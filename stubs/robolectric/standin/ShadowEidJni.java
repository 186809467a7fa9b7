// Stand-in for the reader's native library _eididcard_sdk, the maker's binary, which can't be had here:
// a Robolectric shadow of EidJni that replaces its static initializer (so no library is loaded) and each
// of its native methods, and calls back into EidJni's own Java methods as the library does. It speaks
// the stand-ins' own frames (see CardReader) with the card-reader stand-in.
package standin;

import static com.lorvevia.sdk.Codes.ES_EID_SDK_IOTYPE_BLE;
import static com.lorvevia.sdk.Codes.ES_EID_SDK_IOTYPE_UART;
import static com.lorvevia.sdk.Codes.ES_EID_SDK_IOTYPE_USBHID;

import com.lorvevia.sdk.Codes;
import com.lorvevia.sdk.EidJni;
import com.lorvevia.sdk.HidCmd;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps each setting in a map and answers with success, so apart from the link type, UART path and
 * USB ids the values change nothing here. init must come before start, which otherwise returns
 * false. On USB or UART, start opens the found reader and runs a thread that calls read until stop
 * clears the reader and then joins that thread. On BLE, commands go out through onHidWrite and
 * notifications come back through onHidRead. Incoming frames are split by kind into card, APDU and
 * fact callbacks, card events are dropped while paused, and each status change is reported through
 * onIdcardStatusCB.
 */
@Implements(value = EidJni.class, isInAndroidSdk = false)
public class ShadowEidJni {
    static final int UPDATE_PIECE = 256;

    @RealObject
    EidJni jni;
    final Map<String, Object> settings = new HashMap<>();
    final ByteArrayOutputStream bleIn = new ByteArrayOutputStream();
    volatile int status = Codes.ES_IDCARD_STOP;
    volatile String type;
    volatile CardReader reader;
    String uartPath, samId, proVersion, hardVersion;
    int vid, pid;
    Thread pump;

    @Implementation
    protected static void __staticInitializer__() {
        // EidJni's own initializer but for System.loadLibrary.
        ReflectionHelpers.setStaticField(EidJni.class, "TAG", EidJni.class.getSimpleName());
    }

    @Implementation
    protected String Test() {
        return "native-library stand-in";
    }

    boolean set(String name, Object value) {
        settings.put(name, value);
        return true;
    }

    @Implementation
    protected boolean setPublicKey(int type, String key) {
        return set("publicKey" + type, key);
    }

    @Implementation
    protected boolean setAppID(String appID) {
        return set("appID", appID);
    }

    @Implementation
    protected boolean setHost(int id, String host, int port) {
        return set("host" + id, host + ":" + port);
    }

    @Implementation
    protected boolean setHostEnable(int id, boolean enable) {
        return set("hostEnable" + id, enable);
    }

    @Implementation
    protected boolean setOnlyReqID(boolean onlyReqID) {
        return set("onlyReqID", onlyReqID);
    }

    @Implementation
    protected boolean setImg(boolean img) {
        return set("img", img);
    }

    @Implementation
    protected boolean setUart(String devName, int baudRate) {
        uartPath = devName;
        return set("baudRate", baudRate);
    }

    @Implementation
    protected boolean setUsbHid(boolean tarID, int vid, int pid) {
        this.vid = vid;
        this.pid = pid;
        return set("tarID", tarID);
    }

    @Implementation
    protected boolean setUsbHidIODelay(int delay) {
        return set("usbHidIODelay", delay);
    }

    @Implementation
    protected boolean setTransDelay(int delay) {
        return set("transDelay", delay);
    }

    @Implementation
    protected boolean init(String appID, String type) {
        if (!Arrays.asList(ES_EID_SDK_IOTYPE_USBHID, ES_EID_SDK_IOTYPE_UART, ES_EID_SDK_IOTYPE_BLE).contains(type)) {
            log(Codes.ES_LOG_LEVEL_ERROR, "init: unknown link type " + type);
            return false;
        }
        this.type = type;
        setAppID(appID);
        status = Codes.ES_IDCARD_STOP;
        log(Codes.ES_LOG_LEVEL_INFO, "init: " + type);
        return true;
    }

    @Implementation
    protected void release() {
        stop();
        disconnect();
        type = null;
        log(Codes.ES_LOG_LEVEL_INFO, "release");
    }

    @Implementation
    protected boolean start() {
        if (type == null) {
            return false;
        }
        setStatus(Codes.ES_IDCARD_STARTING);
        if (!ES_EID_SDK_IOTYPE_BLE.equals(type)) {
            CardReader found = ES_EID_SDK_IOTYPE_USBHID.equals(type)
                    ? CardReader.byDescriptor(jni.openUsbHid(vid, pid)) : CardReader.atPath(uartPath);
            if (found == null) {
                setStatus(Codes.ES_IDCARD_ERROR_IO);
                log(Codes.ES_LOG_LEVEL_ERROR, "start: no reader on the " + type + " link");
                return false;
            }
            open(found);
            pump = new Thread(() -> {
                while (read()) {
                }
            });
            pump.start();
        }
        setStatus(Codes.ES_IDCARD_RUNNING);
        log(Codes.ES_LOG_LEVEL_INFO, "start: running");
        return true;
    }

    @Implementation
    protected int getStatus() {
        return status;
    }

    @Implementation
    protected boolean stop() {
        if (status == Codes.ES_IDCARD_STOP) {
            return true;
        }
        setStatus(Codes.ES_IDCARD_STOPPING);
        Thread running = pump;
        pump = null;
        if (running != null) {
            reader = null;
            try {
                running.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (ES_EID_SDK_IOTYPE_USBHID.equals(type)) {
            jni.closeUsbHid();
        }
        setStatus(Codes.ES_IDCARD_STOP);
        log(Codes.ES_LOG_LEVEL_INFO, "stop");
        return true;
    }

    @Implementation
    protected boolean pause() {
        if (status != Codes.ES_IDCARD_RUNNING) {
            return false;
        }
        setStatus(Codes.ES_IDCARD_PAUSE);
        return true;
    }

    @Implementation
    protected boolean resume() {
        if (status != Codes.ES_IDCARD_PAUSE) {
            return false;
        }
        setStatus(Codes.ES_IDCARD_RUNNING);
        return true;
    }

    @Implementation
    protected boolean restart() {
        stop();
        return start();
    }

    /** The EidSdk path, with no Context: opens the reader of the set ids directly. */
    @Implementation
    protected boolean connect() {
        CardReader found = ES_EID_SDK_IOTYPE_USBHID.equals(type) ? CardReader.withIds(vid, pid) : null;
        if (found == null) {
            log(Codes.ES_LOG_LEVEL_ERROR, String.format("connect: no reader 0x%x:0x%x", vid, pid));
            return false;
        }
        open(found);
        return true;
    }

    @Implementation
    protected boolean disconnect() {
        reader = null;
        return true;
    }

    /** Waits a short bounded time for one frame of the open link and hands it on. */
    @Implementation
    protected boolean read() {
        CardReader open = reader;
        if (open == null) {
            return false;
        }
        byte[] frame = open.nextFrame(100);
        if (frame != null) {
            receive(frame);
        }
        return reader != null;
    }

    @Implementation
    protected String getSAMID() {
        return samId;
    }

    @Implementation
    protected String getProVersion() {
        return proVersion;
    }

    @Implementation
    protected String getHardVersion() {
        return hardVersion;
    }

    @Implementation
    protected boolean sendCmd(byte localOrNfc, byte cmd, byte param, byte[] dataByte, int dataLen) {
        byte[] frame = CardReader.frame(localOrNfc, cmd, param, dataLen == 0 ? new byte[0] : Arrays.copyOf(dataByte, dataLen));
        CardReader open = reader;
        if (open != null) {
            return open.fromHost(frame);
        }
        if (ES_EID_SDK_IOTYPE_BLE.equals(type) && status >= Codes.ES_IDCARD_STARTING) {
            return jni.onHidWrite(frame);
        }
        log(Codes.ES_LOG_LEVEL_WARN, "sendCmd: no open link");
        return false;
    }

    @Implementation
    protected boolean update(String fileName) {
        byte[] file;
        try {
            file = Files.readAllBytes(Paths.get(fileName));
        } catch (IOException e) {
            log(Codes.ES_LOG_LEVEL_ERROR, "update: can't read " + fileName);
            return false;
        }
        if (!onUpdateBegin()) {
            return false;
        }
        for (int at = 0; at < file.length; at += UPDATE_PIECE) {
            byte[] piece = Arrays.copyOfRange(file, at, Math.min(file.length, at + UPDATE_PIECE));
            if (!onUpdateData(piece, piece.length)) {
                return false;
            }
        }
        return sendUpdate(HidCmd.HID_CMD_PARAM_UPDATE_END, null, 0);
    }

    boolean sendUpdate(byte step, byte[] data, int dataLen) {
        return sendCmd(HidCmd.HID_CMD_TYPE_LOCAL, HidCmd.HID_CMD_UPDATE, step, data, dataLen);
    }

    @Implementation
    protected boolean onUpdateBegin() {
        return sendUpdate(HidCmd.HID_CMD_PARAM_UPDATE_BEGIN, null, 0);
    }

    @Implementation
    protected boolean onUpdateData(byte[] data, int dataLen) {
        return sendUpdate(HidCmd.HID_CMD_PARAM_UPDATE_DATA, data, dataLen);
    }

    @Implementation
    protected boolean onUpdateSuccess() {
        return sendUpdate(HidCmd.HID_CMD_PARAM_UPDATE_SUCCESS, null, 0);
    }

    @Implementation
    protected boolean onUpdateError() {
        return sendUpdate(HidCmd.HID_CMD_PARAM_UPDATE_ERROR, null, 0);
    }

    /** The stand-in cards carry their photo as a ready PNG. */
    @Implementation
    protected byte[] wltUnpack(byte[] wltFile) {
        return wltFile == null || wltFile.length == 0 ? null : wltFile;
    }

    /** BLE: a notification from the reader; a frame may span several. */
    @Implementation
    protected boolean onHidRead(byte[] data) {
        for (byte[] frame : CardReader.join(bleIn, data)) {
            receive(frame);
        }
        return true;
    }

    void open(CardReader found) {
        reader = found;
        found.open();
        log(Codes.ES_LOG_LEVEL_INFO, "link open");
    }

    /** A frame from the reader: kind 0 a card event, 1 an APDU answer, 2 the reader's own facts. */
    void receive(byte[] frame) {
        byte kind = frame[2], a = frame[3], b = frame[4];
        byte[] data = Arrays.copyOfRange(frame, 5, frame.length);
        if (kind == CardReader.KIND_CARD && status != Codes.ES_IDCARD_PAUSE) {
            jni.onIdcardCB(a, data);
        } else if (kind == CardReader.KIND_APDU) {
            jni.onApduCB(a, b, data);
        } else if (kind == CardReader.KIND_FACT) {
            String text = new String(data, StandardCharsets.UTF_8);
            if (a == 'S') {
                samId = text;
            } else if (a == 'P') {
                proVersion = text;
            } else if (a == 'H') {
                hardVersion = text;
            }
        }
    }

    void setStatus(int status) {
        this.status = status;
        jni.onIdcardStatusCB(status);
    }

    void log(int level, String text) {
        jni.onLogCB(level, text);
    }
}
