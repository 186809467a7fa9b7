// Stand-in for the ID-card reader, a device that isn't here: one class that plays the reader on a USB
// HID, UART or BLE link, on which a test or the example puts and removes a card.
//
// Its frames with the native-library stand-in are the stand-ins' own: two bytes, big-endian, the length
// of what follows; then kind, a, b, data. Host to reader: localOrNfc, cmd, param and the data, as
// sendCmd got them. Reader to host: kind 0 a card event (a its type), 1 an APDU answer (a and b SW1 and
// SW2), 2 a fact of the reader's own (a 'S' SAM id, 'P' program version, 'H' hardware version).
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import com.lorvevia.sdk.Codes;
import com.lorvevia.sdk.HidCmd;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** On BLE it stands between the client's GATT and the client's callback: it takes the client's writes. */
public class CardReader extends BluetoothGattCallback {
    public static final UUID SERVICE = UUID.fromString("00001820-0000-1000-8000-00805F9B34FB");
    public static final UUID WRITE = UUID.fromString("00002A56-0000-1000-8000-00805F9B34FB");
    public static final UUID NOTIFY = UUID.fromString("00002A57-0000-1000-8000-00805F9B34FB");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final byte KIND_CARD = 0, KIND_APDU = 1, KIND_FACT = 2;
    /** Every reader made; a reader's USB descriptor is its index here plus one. */
    static final List<CardReader> all = new CopyOnWriteArrayList<>();
    /** Readers by USB device name or UART path. */
    static final Map<String, CardReader> byName = new ConcurrentHashMap<>();

    final String samId, proVersion, hardVersion;
    final BlockingQueue<byte[]> toHost = new LinkedBlockingQueue<>();
    final ByteArrayOutputStream bleIn = new ByteArrayOutputStream();
    volatile BluetoothGatt gatt;
    volatile BluetoothGattCallback client;
    volatile BluetoothGattCharacteristic notifyCharacteristic;
    volatile boolean notifying;
    volatile int mtu;
    /** The present card's type, uid, request id and JSON, or null. */
    volatile byte[][] card;
    boolean apduOn;
    ByteArrayOutputStream collecting;
    volatile byte[] firmware;

    public CardReader(String samId, String proVersion, String hardVersion) {
        this.samId = samId;
        this.proVersion = proVersion;
        this.hardVersion = hardVersion;
        all.add(this);
    }

    /** Plugs the reader in over USB: a device with one HID interface, with or without permission. */
    public CardReader usb(int vendorId, int productId, boolean permission) {
        UsbConfiguration configuration = new UsbConfiguration(1, "hid", 0, 50);
        configuration.setInterfaces(new UsbInterface[] {new UsbInterface(0, 0, "hid", UsbConstants.USB_CLASS_HID, 0, 0)});
        String name = String.format("/dev/bus/usb/001/%04x%04x", vendorId, productId);
        UsbDevice device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "stand-in", "ID card reader",
                "1.0", new UsbConfiguration[] {configuration}, "0001", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        byName.put(name, this);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, permission);
        return this;
    }

    public CardReader usb(boolean permission) {
        return usb(0x483, 0xe806, permission);
    }

    public CardReader uart(String path) {
        byName.put(path, this);
        return this;
    }

    /** Shows the reader in a BLE scan; a reader that doesn't answer leaves every connect pending. */
    public CardReader ble(String mac, boolean answering) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName("ID card reader");
        int state = adapter.getState();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON); // there is a scanner only while on
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
        shadowOf(adapter).setState(state);
        shadowOf(device).setGattConnectionInterceptor(g -> {
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(notify);
            shadowOf(g).addDiscoverableService(service);
            shadowOf(g).allowCharacteristicNotification(notify);
            notifyCharacteristic = notify;
            notifying = false;
            mtu = 23;
            client = shadowOf(g).getGattCallback();
            gatt = g;
            shadowOf(g).setGattCallback(this);
            if (answering) {
                new Handler(Looper.getMainLooper()).post(() -> shadowOf(g).notifyConnection(mac));
            }
        });
        return this;
    }

    public void putCard(char type, byte[] uid, String reqId, String json) {
        card = new byte[][] {{(byte) type}, uid, reqId.getBytes(StandardCharsets.UTF_8), json.getBytes(StandardCharsets.UTF_8)};
        reportCard();
    }

    public void removeCard() {
        card = null;
        send(KIND_CARD, Codes.ESIDCARD_NOTIFY_LEAVE, 0, new byte[0]);
    }

    /** An error event: a negative type. */
    public void sendError(int type) {
        send(KIND_CARD, type, 0, new byte[0]);
    }

    /** The firmware that the last complete update left. */
    public byte[] firmware() {
        return firmware;
    }

    void reportCard() {
        byte[][] present = card;
        int[] types = {Codes.ESIDCARD_NOTIFY_FIND, Codes.ESIDCARD_NOTIFY_UUID, Codes.ESIDCARD_NOTIFY_REQID, Codes.ESIDCARD_NOTIFY_SUCCESS};
        for (int i = 0; present != null && i < types.length; i++) {
            send(KIND_CARD, types[i], 0, present[i]);
        }
    }

    /** A link opened: the reader reports itself. */
    void open() {
        toHost.clear();
        send(KIND_FACT, 'S', 0, samId.getBytes(StandardCharsets.UTF_8));
        send(KIND_FACT, 'P', 0, proVersion.getBytes(StandardCharsets.UTF_8));
        send(KIND_FACT, 'H', 0, hardVersion.getBytes(StandardCharsets.UTF_8));
    }

    byte[] nextFrame(long waitMillis) {
        try {
            return toHost.poll(waitMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /** A whole frame from the host. */
    synchronized boolean fromHost(byte[] frame) {
        byte type = frame[2], cmd = frame[3], param = frame[4];
        byte[] data = Arrays.copyOfRange(frame, 5, frame.length);
        if (type == HidCmd.HID_CMD_TYPE_NFC) {
            boolean answered = apduOn && card != null && (cmd == HidCmd.HID_CMD_NFCA_APDU || cmd == HidCmd.HID_CMD_NFCB_APDU);
            send(KIND_APDU, answered ? 0x90 : 0x6F, 0x00, answered ? data : new byte[0]);
        } else if (type == HidCmd.HID_CMD_TYPE_RESTART) {
            if (cmd == HidCmd.HID_CMD_RESTART_NFC) {
                reportCard();
            }
        } else if (cmd == HidCmd.HID_CMD_NFC_CFG && (param == HidCmd.HID_CMD_PARAM_NFC_APDU_ON || param == HidCmd.HID_CMD_PARAM_NFC_APDU_OFF)) {
            apduOn = param == HidCmd.HID_CMD_PARAM_NFC_APDU_ON;
        } else if (cmd == HidCmd.HID_CMD_UPDATE) {
            if (param == HidCmd.HID_CMD_PARAM_UPDATE_BEGIN) {
                collecting = new ByteArrayOutputStream();
            } else if (collecting != null && param == HidCmd.HID_CMD_PARAM_UPDATE_DATA) {
                collecting.write(data, 0, data.length);
            } else if (collecting != null && (param == HidCmd.HID_CMD_PARAM_UPDATE_END || param == HidCmd.HID_CMD_PARAM_UPDATE_SUCCESS)) {
                firmware = collecting.toByteArray();
                collecting = null;
            } else if (param == HidCmd.HID_CMD_PARAM_UPDATE_ERROR) {
                collecting = null;
            }
        }
        return true;
    }

    /** To the host: on BLE as notifications of at most MTU - 3 bytes, while the client listens. */
    synchronized void send(int kind, int a, int b, byte[] data) {
        byte[] frame = frame(kind, a, b, data);
        if (client == null) {
            toHost.add(frame);
            return;
        }
        for (int at = 0; notifying && at < frame.length; at += mtu - 3) {
            byte[] piece = Arrays.copyOfRange(frame, at, Math.min(frame.length, at + mtu - 3));
            client.onCharacteristicChanged(gatt, notifyCharacteristic, piece);
        }
    }

    static byte[] frame(int kind, int a, int b, byte[] data) {
        int length = 3 + data.length;
        byte[] frame = new byte[2 + length];
        frame[0] = (byte) (length >> 8);
        frame[1] = (byte) length;
        frame[2] = (byte) kind;
        frame[3] = (byte) a;
        frame[4] = (byte) b;
        System.arraycopy(data, 0, frame, 5, data.length);
        return frame;
    }

    /** Adds a piece to what came before and takes out the frames now whole. */
    static List<byte[]> join(ByteArrayOutputStream buffer, byte[] piece) {
        List<byte[]> frames = new ArrayList<>();
        synchronized (buffer) {
            buffer.write(piece, 0, piece.length);
            byte[] all = buffer.toByteArray();
            int at = 0;
            while (all.length - at >= 2) {
                int end = at + 2 + ((all[at] & 0xff) << 8 | (all[at + 1] & 0xff));
                if (end > all.length) {
                    break;
                }
                frames.add(Arrays.copyOfRange(all, at, end));
                at = end;
            }
            buffer.reset();
            buffer.write(all, at, all.length - at);
        }
        return frames;
    }

    static CardReader byDescriptor(int descriptor) {
        return descriptor > 0 && descriptor <= all.size() ? all.get(descriptor - 1) : null;
    }

    static int descriptorOf(UsbDevice device) {
        CardReader reader = byName.get(device.getDeviceName());
        return reader == null ? 0 : all.indexOf(reader) + 1;
    }

    static CardReader atPath(String path) {
        return path == null ? null : byName.get(path);
    }

    /** The reader plugged in over USB with these ids, if any. */
    static CardReader withIds(int vendorId, int productId) {
        UsbManager manager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (device.getVendorId() == vendorId && device.getProductId() == productId) {
                return byName.get(device.getDeviceName());
            }
        }
        return null;
    }

    // BLE: the client's GATT events pass through the reader on their way to the client's callback.

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        client.onConnectionStateChange(g, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        client.onServicesDiscovered(g, status);
    }

    @Override
    public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
        this.mtu = mtu;
        client.onMtuChanged(g, mtu, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
        notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        client.onDescriptorWrite(g, descriptor, status);
        if (notifying) {
            open();
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        for (byte[] frame : join(bleIn, c.getValue())) {
            fromHost(frame);
        }
        client.onCharacteristicWrite(g, c, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
        client.onCharacteristicRead(g, c, value, status);
    }
}
