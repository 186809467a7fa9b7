/*
 * Receives log messages with their level instead of EidJni's level-mapped logcat output.
 */
package com.lorvevia.sdk;

public interface LogCB {

    void onLogCB(int level, String log);

}
