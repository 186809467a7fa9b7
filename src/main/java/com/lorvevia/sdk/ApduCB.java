/*
 * Callback set through BleSdk.setApduCB, receiving type, sw1, sw2 and data bytes.
 */
package com.lorvevia.sdk;

public interface ApduCB {
    void onNotify(byte type, byte sw1, byte sw2, byte[] data);
}
