/*
 * Receives raw card events as a type code and byte payload.
 */
package com.lorvevia.sdk;

public interface IdcardCB {

    void onNotify(int type, byte[] data);

}
