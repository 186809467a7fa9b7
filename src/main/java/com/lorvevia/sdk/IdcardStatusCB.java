/*
 * Receives reader status values forwarded by EidJni.onIdcardStatusCB.
 */
package com.lorvevia.sdk;

public interface IdcardStatusCB {

    void onNotify(int status);

}
