// Stand-in for BluetoothKit, which no registry here serves: part of a small working replacement (see BluetoothClient).
package com.inuker.bluetooth.library.connect.listener;

public interface BluetoothStateListener {
    void onBluetoothStateChanged(boolean openOrClosed);
}
