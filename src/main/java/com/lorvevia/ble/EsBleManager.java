/*
 * Wraps one shared BluetoothClient behind a lazily created instance, so callers scan for BLE
 * devices, connect, subscribe to notifications and write through one object. init must run first,
 * because several methods call bluetoothClient directly and only some return early when it is
 * null. connect registers a status listener, waits 100 ms on a timer, connects with retries,
 * requests an MTU and only then reports success. The status listener keeps the connected flag and
 * the stored connect listener in step with link events. notify records the device and UUIDs it
 * subscribed to, so unnotify, run on disconnect or teardown, can cancel that subscription later.
 */
package com.lorvevia.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.util.Log;

import com.inuker.bluetooth.library.BluetoothClient;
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

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Holds public mutable state shared by all callers: one connect listener, one write listener, one
 * notified characteristic and one connected flag. A second device's connect or notify replaces the
 * first one's.
 */
public class EsBleManager {
    public static EsBleManager instance;
    /**
     * Null until init. scan, connect, notify, write, read and cancelScan check it, while
     * isBluetoothOpened, openBluetooth, closeBluetooth, getConnectStatus and destroy use it
     * without a check.
     */
    public BluetoothClient bluetoothClient;
    public EsStateListener stateListener = null;
    /**
     * Replaced on every connect and cleared after a reported disconnect, so callbacks go to the
     * most recent connect caller.
     */
    public EsBleConnectStatusListener connectStatusListener;
    public EsBleWriteListener writeListener;
    /**
     * Handle for the delayed connect; disposing it before the 100 ms timer fires skips the connect
     * call entirely.
     */
    public Disposable connectDisposable;
    /**
     * Set by link status events rather than by the connect response, and it decides whether a
     * disconnect is reported to the caller.
     */
    public boolean connected = false;

    /**
     * The outer null test avoids locking once the instance exists; the inner one stops two threads
     * that both saw null from building two managers.
     */
    public static EsBleManager getInst() {
        if (instance == null) {
            synchronized (EsBleManager.class) {
                if (instance == null) {
                    instance = new EsBleManager();
                }
            }
        }
        return instance;
    }

    public interface EsBleScanListener {
        void onScanStarted();

        void onScanCanceled();

        void onScanStop();

        void onDeviceFounded(SearchResult searchResult);
    }

    public interface EsStateListener {
        void onStateChanged(boolean isOpened);
    }

    public interface EsBleConnectStatusListener {
        void onStartConnect();

        void onConnectFail();

        void onConnectSuccess(int status, BleGattProfile profile, String mac);

        void onDisConnected(String mac);
    }

    public interface EsBleIndicateListener {
        void onIndicateSuccess();

        void onIndicateFailure(int code);

        void onCharacteristicChanged(byte[] bytes);
    }

    /**
     * Registered by init; forwards adapter on/off changes to whatever EsStateListener is
     * registered at that moment and drops them when none is.
     */
    public BluetoothStateListener bluetoothStateListener = new BluetoothStateListener() {
        @Override
        public void onBluetoothStateChanged(boolean openOrClosed) {
            if (null != stateListener) {
                stateListener.onStateChanged(openOrClosed);
            }
        }
    };

    /**
     * Reuses an existing client, so repeated calls keep the same one, but registers the state
     * listener again on each call; the result is always true.
     */
    public boolean init(Context context) {
        if (bluetoothClient == null) {
            bluetoothClient = new BluetoothClient(context);
        }
        bluetoothClient.registerBluetoothStateListener(bluetoothStateListener);
        return true;
    }

    /**
     * Asks the platform adapter, not the client, so it gives an answer before init.
     */
    public boolean isSupportBle() {
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            return false;
        }
        return true;
    }

    public boolean isBluetoothOpened() {
        return bluetoothClient.isBluetoothOpened();
    }

    public void regStateListener(EsStateListener listener) {
        stateListener = listener;
    }

    public void unregStateListener() {
        stateListener = null;
    }

    public void openBluetooth() {
        bluetoothClient.openBluetooth();
    }

    public void closeBluetooth() {
        bluetoothClient.closeBluetooth();
    }

    /**
     * Starts one BLE search lasting 2000 ms and relays its four lifecycle events to the listener.
     * Returns false only when init has not run; true means the request was handed to the client.
     */
    public boolean scan(final EsBleScanListener listener) {
        if (bluetoothClient == null) {
            return false;
        }
        SearchRequest request = new SearchRequest.Builder()
                .searchBluetoothLeDevice(2000).build();
        bluetoothClient.search(request, new SearchResponse() {
            @Override
            public void onSearchStarted() {
                if (null != listener) {
                    listener.onScanStarted();
                }
            }

            @Override
            public void onDeviceFounded(SearchResult device) {
                if (null != listener) {
                    listener.onDeviceFounded(device);
                }
            }

            @Override
            public void onSearchStopped() {
                if (null != listener) {
                    listener.onScanStop();
                }
            }

            @Override
            public void onSearchCanceled() {
                if (null != listener) {
                    listener.onScanCanceled();
                }
            }
        });
        return true;
    }

    /**
     * Does nothing before init, which lets destroy call it unconditionally.
     */
    public void cancelScan() {
        if (bluetoothClient != null) {
            bluetoothClient.stopSearch();
        }
    }

    public int getConnectStatus(String mac) {
        return bluetoothClient.getConnectStatus(mac);
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Registers bleConnectStatusListener for this mac before connecting, so status events from
     * this attempt are seen; the connect itself runs after a 100 ms delay on the main thread.
     */
    public void connect(final String mac, EsBleConnectStatusListener listener) {
        if (bluetoothClient == null) {
            return;
        }
        connectStatusListener = listener;
        bluetoothClient.registerConnectStatusListener(mac, bleConnectStatusListener);
        // The delay makes cancellation possible: disConnectDevice disposes this handle, so a
        // disconnect issued within 100 ms prevents the connect call.
        connectDisposable = Flowable.timer(100, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
            public void accept(Long aLong) {
                // Three connect retries and three service discovery retries, with 5000 ms
                // timeouts.
                BleConnectOptions options = new BleConnectOptions.Builder().setConnectRetry(3).setConnectTimeout(5000).setServiceDiscoverRetry(3).setServiceDiscoverTimeout(5000).build();
                if (connectStatusListener != null) {
                    // Sent inside the timer callback, so it fires only when the delay was not
                    // disposed.
                    connectStatusListener.onStartConnect();
                }
                bluetoothClient.connect(mac, options, new BleConnectResponse() {
                    @Override
                    public void onResponse(int code, BleGattProfile data) {
                        // Code 0 is success; any other code reports onConnectFail without an MTU
                        // request.
                        if (code == 0) {
                            // connected: request a larger MTU before reporting success
                            bluetoothClient.requestMtu(mac, 131, new BleMtuResponse() {
                                // Success reaches the caller only after the MTU exchange, and the
                                // status passed on is this response's code, which is 0 here. On
                                // failure the link is dropped and onConnectFail is sent, so a
                                // caller never sees success without a completed MTU request.
                                public void onResponse(int code, Integer mtu) {
                                    if (code == 0) {
                                        Log.i("EsBleManager", "request mtu success,mtu = " + mtu);
                                        if (connectStatusListener != null) {
                                            connectStatusListener.onConnectSuccess(code, data, mac);
                                        }
                                    } else {
                                        Log.e("EsBleManager", "request mtu failed");
                                        bluetoothClient.disconnect(mac);
                                        if (null != connectStatusListener) {
                                            connectStatusListener.onConnectFail();
                                        }
                                    }
                                }
                            });
                            return;
                        }
                        if (null != connectStatusListener) {
                            connectStatusListener.onConnectFail();
                        }
                    }
                });
            }
        });
    }

    /**
     * Tracks link state for the mac registered by connect. On disconnect it unregisters itself, so
     * each new attempt relies on connect registering it again.
     */
    public BleConnectStatusListener bleConnectStatusListener = new BleConnectStatusListener() {

        @Override
        public void onConnectStatusChanged(String mac, int status) {
            // 16: connected, 32: disconnected
            if (status == 16) {
                connected = true;
            } else if (status == 32) {
                bluetoothClient.unregisterConnectStatusListener(mac, bleConnectStatusListener);
                // A disconnect with no earlier connected status means the link never came up. Only
                // the notification is cancelled and no onDisConnected is sent; the failed attempt
                // reaches the caller through the connect response instead.
                if (!connected) {
                    unnotify();
                    Log.i("EsBleManager", "STATUS_DISCONNECTED: stop");
                    return;
                }
                Log.e("EsBleManager", "STATUS_DISCONNECTED");
                if (connectStatusListener != null) {
                    if (connected) {
                        connectStatusListener.onDisConnected(mac);
                    }
                    // With the listener dropped, later link events go nowhere until the next
                    // connect stores a new one.
                    connectStatusListener = null;
                }
                connected = false;
            }
        }
    };

    /**
     * Cancels notifications, disconnects and clears queued requests for the mac, then disposes any
     * pending delayed connect. An empty mac skips the disconnect part, which is how destroy uses
     * it.
     */
    public void disConnectDevice(String mac) {
        unnotify();
        if (bluetoothClient != null && !mac.isEmpty()) {
            for (int i = 0; i < 10; i++) {
                bluetoothClient.disconnect(mac);
            }
            bluetoothClient.clearRequest(mac, 1);
            bluetoothClient.clearRequest(mac, 2);
            bluetoothClient.clearRequest(mac, 4);
            bluetoothClient.clearRequest(mac, 8);
        }
        if (connectDisposable != null) {
            connectDisposable.dispose();
            connectDisposable = null;
        }
    }

    /**
     * Together with the next two fields, remembers the one characteristic last subscribed by
     * notify; unnotify reads them and resets them to empty strings, so a second unnotify does
     * nothing.
     */
    public String deviceMac;
    public String serviceUuid;
    public String characteristicUuid;

    /**
     * Overwrites the stored target before subscribing, so only the newest subscription can be
     * cancelled through unnotify. UUID.fromString throws IllegalArgumentException for text that is
     * not a UUID.
     */
    public void notify(String mac, String service, String characteristic, final EsBleIndicateListener callback) {
        if (bluetoothClient == null) {
            return;
        }
        deviceMac = mac;
        serviceUuid = service;
        characteristicUuid = characteristic;
        bluetoothClient.notify(mac, UUID.fromString(service), UUID.fromString(characteristic), new BleNotifyResponse() {
            // Each notification's raw value goes to the callback, while onResponse only reports
            // whether enabling worked, passing the library code on failure.
            public void onNotify(UUID service, UUID character, byte[] value) {
                if (null != callback) {
                    callback.onCharacteristicChanged(value);
                }
            }

            public void onResponse(int code) {
                if (code == 0) {
                    if (null != callback) {
                        callback.onIndicateSuccess();
                    }
                } else if (null != callback) {
                    callback.onIndicateFailure(code);
                }
            }
        });
    }

    /**
     * Takes no arguments and works from the stored target, which must have all three values
     * non-empty. It is called from disConnectDevice and from the status listener.
     */
    public void unnotify() {
        if (bluetoothClient == null) {
            return;
        }
        if (deviceMac == null || deviceMac.isEmpty()) {
            return;
        }
        if (serviceUuid == null || serviceUuid.isEmpty()) {
            return;
        }
        if (characteristicUuid == null || characteristicUuid.isEmpty()) {
            return;
        }
        Log.i("EsBleManager", "unIndicate");
        bluetoothClient.unnotify(deviceMac, UUID.fromString(serviceUuid),
                UUID.fromString(characteristicUuid), new BleUnnotifyResponse() {
                    public void onResponse(int code) {
                    }
                });
        // Cleared right after the request is issued rather than in its response, so the stored
        // target is gone even when the unnotify fails.
        deviceMac = "";
        serviceUuid = "";
        characteristicUuid = "";
    }

    /**
     * Results arrive asynchronously; code 0 becomes onWriteSuccess and any other code is handed to
     * onWriteFailure unchanged.
     */
    public void write(String mac, String service, String characteristic, byte[] bytes,
                      final EsBleWriteListener listener) {
        if (bluetoothClient == null) {
            return;
        }
        // The field holds the newest listener; each response goes to the listener of its own write.
        writeListener = listener;
        bluetoothClient.write(mac, UUID.fromString(service), UUID.fromString(characteristic), bytes,
                new BleWriteResponse() {
                    @Override
                    public void onResponse(int code) {
                        if (code == 0) {
                            if (listener != null) {
                                listener.onWriteSuccess();
                            }
                        } else {
                            if (listener != null) {
                                listener.onWriteFailure(code);
                            }
                        }
                    }
                });
    }

    public void read(String mac, String service, String characteristic) {
        if (bluetoothClient == null) {
            return;
        }
        bluetoothClient.read(mac, UUID.fromString(service), UUID.fromString(characteristic),
                new BleReadResponse() {
                    @Override
                    public void onResponse(int code, byte[] data) {
                    }
                });
    }

    public interface EsBleWriteListener {
        void onWriteSuccess();

        void onWriteFailure(int code);
    }

    /**
     * Must follow init, since the listener unregistration calls the client without a null check.
     * The empty mac makes disConnectDevice only cancel notifications and the pending connect. The
     * client and instance stay in place, so init can register the state listener again.
     */
    public void destroy() {
        cancelScan();
        disConnectDevice("");
        bluetoothClient.unregisterBluetoothStateListener(bluetoothStateListener);
        if (null != writeListener) {
            writeListener = null;
        }
    }
}
