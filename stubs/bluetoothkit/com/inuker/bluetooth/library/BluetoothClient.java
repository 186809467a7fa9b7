// Stand-in for BluetoothKit, which no registry here serves: a small working replacement with only the
// members that EsBleManager and BleSdk call. It does the BLE work over android.bluetooth, one request
// at a time, and answers each request on the main looper, never inside the call that asked for it.
package com.inuker.bluetooth.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.listener.BluetoothStateListener;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleMtuResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleReadResponse;
import com.inuker.bluetooth.library.connect.response.BleUnnotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.IntConsumer;

public class BluetoothClient {
    static final int STATUS_CONNECTED = 16;
    static final int STATUS_DISCONNECTED = 32;
    static final int CODE_SUCCESS = 0;
    static final int CODE_FAIL = -1;
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    final Context context;
    final Handler main = new Handler(Looper.getMainLooper());
    final Map<BluetoothStateListener, BroadcastReceiver> stateReceivers = new HashMap<>();
    final Map<String, List<BleConnectStatusListener>> statusListeners = new ConcurrentHashMap<>();
    final Map<String, Link> links = new ConcurrentHashMap<>();
    ScanCallback scanCallback;
    SearchResponse searchResponse;
    final Runnable searchTimeUp = () -> endSearch(false);

    public BluetoothClient(Context context) {
        this.context = context;
    }

    public void registerBluetoothStateListener(BluetoothStateListener listener) {
        if (stateReceivers.containsKey(listener)) {
            return;
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                listener.onBluetoothStateChanged(state == BluetoothAdapter.STATE_ON);
            }
        };
        stateReceivers.put(listener, receiver);
        context.registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    public void unregisterBluetoothStateListener(BluetoothStateListener listener) {
        BroadcastReceiver receiver = stateReceivers.remove(listener);
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
    }

    public boolean isBluetoothOpened() {
        return BluetoothAdapter.getDefaultAdapter().isEnabled();
    }

    public void openBluetooth() {
        BluetoothAdapter.getDefaultAdapter().enable();
    }

    public void closeBluetooth() {
        BluetoothAdapter.getDefaultAdapter().disable();
    }

    public void search(SearchRequest request, SearchResponse response) {
        endSearch(true);
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            // Bluetooth is off: there is nothing to scan with.
            main.post(response::onSearchCanceled);
            return;
        }
        searchResponse = response;
        main.post(response::onSearchStarted);
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                SearchResult found = new SearchResult(result.getDevice());
                main.post(() -> response.onDeviceFounded(found));
            }
        };
        scanner.startScan(scanCallback);
        main.postDelayed(searchTimeUp, request.duration);
    }

    public void stopSearch() {
        endSearch(true);
    }

    void endSearch(boolean canceled) {
        SearchResponse response = searchResponse;
        if (response == null) {
            return;
        }
        main.removeCallbacks(searchTimeUp);
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
        searchResponse = null;
        scanCallback = null;
        main.post(canceled ? response::onSearchCanceled : response::onSearchStopped);
    }

    public void registerConnectStatusListener(String mac, BleConnectStatusListener listener) {
        ((CopyOnWriteArrayList<BleConnectStatusListener>) statusListeners
                .computeIfAbsent(mac, m -> new CopyOnWriteArrayList<>())).addIfAbsent(listener);
    }

    public void unregisterConnectStatusListener(String mac, BleConnectStatusListener listener) {
        List<BleConnectStatusListener> listeners = statusListeners.get(mac);
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    public int getConnectStatus(String mac) {
        Link link = links.get(mac);
        return link != null && link.connected ? STATUS_CONNECTED : STATUS_DISCONNECTED;
    }

    public void connect(String mac, BleConnectOptions options, BleConnectResponse response) {
        Link link = new Link(mac, options, response);
        Link old = links.put(mac, link);
        if (old != null) {
            old.close();
        }
        link.attempt();
    }

    public void disconnect(String mac) {
        Link link = links.remove(mac);
        if (link != null) {
            link.close();
        }
    }

    /** Requests run at once and are never queued here, so there is none to clear. */
    public void clearRequest(String mac, int type) {
    }

    public void requestMtu(String mac, int mtu, BleMtuResponse response) {
        Link link = connected(mac);
        if (link == null) {
            main.post(() -> response.onResponse(CODE_FAIL, null));
            return;
        }
        link.mtuResponse = response;
        if (!link.gatt.requestMtu(mtu)) {
            link.mtuResponse = null;
            main.post(() -> response.onResponse(CODE_FAIL, null));
        }
    }

    public void notify(String mac, UUID service, UUID character, BleNotifyResponse response) {
        Link link = connected(mac);
        if (link != null) {
            link.notifyResponses.put(character, response);
        }
        writeClientConfig(link, service, character, true, response::onResponse);
    }

    public void unnotify(String mac, UUID service, UUID character, BleUnnotifyResponse response) {
        Link link = connected(mac);
        if (link != null) {
            link.notifyResponses.remove(character);
        }
        writeClientConfig(link, service, character, false, response::onResponse);
    }

    void writeClientConfig(Link link, UUID service, UUID character, boolean enable, IntConsumer response) {
        BluetoothGattCharacteristic c = characteristic(link, service, character);
        BluetoothGattDescriptor config = c == null ? null : c.getDescriptor(CLIENT_CONFIG);
        if (config == null || !link.gatt.setCharacteristicNotification(c, enable)) {
            main.post(() -> response.accept(CODE_FAIL));
            return;
        }
        link.descriptorResponse = response;
        byte[] value = enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
        if (link.gatt.writeDescriptor(config, value) != BluetoothStatusCodes.SUCCESS) {
            link.descriptorResponse = null;
            main.post(() -> response.accept(CODE_FAIL));
        }
    }

    /** One ATT write: at most MTU - 3 bytes of the value go out. */
    public void write(String mac, UUID service, UUID character, byte[] value, BleWriteResponse response) {
        Link link = connected(mac);
        BluetoothGattCharacteristic c = characteristic(link, service, character);
        if (c == null) {
            main.post(() -> response.onResponse(CODE_FAIL));
            return;
        }
        link.writeResponse = response::onResponse;
        byte[] sent = Arrays.copyOf(value, Math.min(value.length, link.mtu - 3));
        if (link.gatt.writeCharacteristic(c, sent, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
                != BluetoothStatusCodes.SUCCESS) {
            link.writeResponse = null;
            main.post(() -> response.onResponse(CODE_FAIL));
        }
    }

    public void read(String mac, UUID service, UUID character, BleReadResponse response) {
        Link link = connected(mac);
        BluetoothGattCharacteristic c = characteristic(link, service, character);
        if (c == null) {
            main.post(() -> response.onResponse(CODE_FAIL, null));
            return;
        }
        link.readResponse = response;
        if (!link.gatt.readCharacteristic(c)) {
            link.readResponse = null;
            main.post(() -> response.onResponse(CODE_FAIL, null));
        }
    }

    Link connected(String mac) {
        Link link = links.get(mac);
        return link != null && link.connected ? link : null;
    }

    static BluetoothGattCharacteristic characteristic(Link link, UUID service, UUID character) {
        BluetoothGattService s = link == null ? null : link.gatt.getService(service);
        return s == null ? null : s.getCharacteristic(character);
    }

    void reportStatus(String mac, int status) {
        List<BleConnectStatusListener> listeners = statusListeners.get(mac);
        if (listeners != null) {
            for (BleConnectStatusListener listener : listeners) {
                main.post(() -> listener.onConnectStatusChanged(mac, status));
            }
        }
    }

    /** One GATT link: a connect with its retries and timeouts, then the requests on it. */
    class Link extends BluetoothGattCallback {
        final String mac;
        final BleConnectOptions options;
        final BleConnectResponse connectResponse;
        final Runnable timeout = this::timedOut;
        final Map<UUID, BleNotifyResponse> notifyResponses = new ConcurrentHashMap<>();
        volatile BluetoothGatt gatt;
        volatile boolean connected;
        volatile int mtu = 23;
        int connectRetries, discoverRetries;
        volatile BleMtuResponse mtuResponse;
        volatile BleReadResponse readResponse;
        /**
         * Each link keeps one pending answer for each kind of request, so a second write, read or
         * descriptor write sent before the first is answered takes over the callback, and the
         * first caller never hears back; BluetoothKit instead queues a device's requests and runs
         * them one at a time.
         */
        volatile IntConsumer descriptorResponse, writeResponse;

        Link(String mac, BleConnectOptions options, BleConnectResponse response) {
            this.mac = mac;
            this.options = options;
            this.connectResponse = response;
            connectRetries = options.connectRetry;
            discoverRetries = options.serviceDiscoverRetry;
        }

        void attempt() {
            main.postDelayed(timeout, options.connectTimeout);
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
            gatt = device.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
        }

        void discover() {
            main.postDelayed(timeout, options.serviceDiscoverTimeout);
            gatt.discoverServices();
        }

        void timedOut() {
            if (!connected) {
                gatt.close();
                if (connectRetries-- > 0) {
                    attempt();
                    return;
                }
            } else if (discoverRetries-- > 0) {
                discover();
                return;
            }
            links.remove(mac, this);
            close();
            main.post(() -> connectResponse.onResponse(CODE_FAIL, null));
        }

        void close() {
            main.removeCallbacks(timeout);
            if (connected) {
                gatt.disconnect();
            }
            gatt.close();
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                main.removeCallbacks(timeout);
                connected = true;
                reportStatus(mac, STATUS_CONNECTED);
                discover();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && connected) {
                connected = false;
                links.remove(mac, this);
                g.close();
                reportStatus(mac, STATUS_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            main.removeCallbacks(timeout);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                timedOut();
                return;
            }
            BleGattProfile profile = new BleGattProfile(g.getServices());
            main.post(() -> connectResponse.onResponse(CODE_SUCCESS, profile));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            BleMtuResponse response = mtuResponse;
            mtuResponse = null;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                this.mtu = mtu;
            }
            if (response != null) {
                main.post(() -> response.onResponse(status == BluetoothGatt.GATT_SUCCESS ? CODE_SUCCESS : CODE_FAIL, mtu));
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            IntConsumer response = descriptorResponse;
            descriptorResponse = null;
            answer(response, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            IntConsumer response = writeResponse;
            writeResponse = null;
            answer(response, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            BleReadResponse response = readResponse;
            readResponse = null;
            if (response != null) {
                main.post(() -> response.onResponse(status == BluetoothGatt.GATT_SUCCESS ? CODE_SUCCESS : CODE_FAIL, value));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            BleNotifyResponse response = notifyResponses.get(c.getUuid());
            if (response != null) {
                main.post(() -> response.onNotify(c.getService().getUuid(), c.getUuid(), value));
            }
        }

        void answer(IntConsumer response, int status) {
            if (response != null) {
                main.post(() -> response.accept(status == BluetoothGatt.GATT_SUCCESS ? CODE_SUCCESS : CODE_FAIL));
            }
        }
    }
}
