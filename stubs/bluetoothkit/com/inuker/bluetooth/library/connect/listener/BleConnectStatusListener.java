// Stand-in for BluetoothKit, which no registry here serves: part of a small working replacement (see BluetoothClient).
package com.inuker.bluetooth.library.connect.listener;

/** Told 16 when the link to mac is connected, 32 when it is disconnected. */
public interface BleConnectStatusListener {
    void onConnectStatusChanged(String mac, int status);
}
