/*
 * Sink for outgoing HID bytes; EidJni.onHidWrite returns its result.
 */
package com.lorvevia.sdk;

public interface HidWriteCB {

    boolean write(byte[] data);
}
