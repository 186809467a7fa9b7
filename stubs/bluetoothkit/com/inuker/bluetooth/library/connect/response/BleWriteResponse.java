// Stand-in for BluetoothKit, which no registry here serves: part of a small working replacement (see BluetoothClient).
package com.inuker.bluetooth.library.connect.response;

public interface BleWriteResponse {
    void onResponse(int code);
}
