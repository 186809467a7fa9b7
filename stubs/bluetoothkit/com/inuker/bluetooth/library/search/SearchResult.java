// Stand-in for BluetoothKit, which no registry here serves: part of a small working replacement (see BluetoothClient).
package com.inuker.bluetooth.library.search;

import android.bluetooth.BluetoothDevice;

public class SearchResult {
    /**
     * Keeps no rssi or scan record, which BluetoothKit's carries.
     */
    public final BluetoothDevice device;

    public SearchResult(BluetoothDevice device) {
        this.device = device;
    }
}
