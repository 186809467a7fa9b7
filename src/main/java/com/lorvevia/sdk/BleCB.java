package com.lorvevia.sdk;

import android.bluetooth.BluetoothDevice;

/**
 * Events come from BleSdk only after Init has stored this callback.
 */
public interface BleCB{
    //BLE状态变化
    void onStateChanged(boolean isOpen);
    //开始扫描
    void onScanStarted();
    //扫描取消
    void onScanCanceled();
    //扫描停止
    void onScanStop();
    //扫描到设备
    void onDeviceFounded(BluetoothDevice bluetoothDevice);
    //开始连接设备
    void onStartConnect();
    //连接设备失败
    void onConnectFail();
    //连接设备成功
    void onConnectSuccess();
    //断开连接
    void onDisConnected();
}
