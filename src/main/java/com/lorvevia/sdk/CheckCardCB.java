/*
 * Status and message callback, registered on eidJni after a BLE connection succeeds.
 */
package com.lorvevia.sdk;

public interface CheckCardCB {
    void onNotify(int status, String message);
}
