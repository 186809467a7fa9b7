/*
 * Static entry point joining the BLE transport in EsBleManager to the library behind eidJni; most
 * methods just forward to one of them. Init must run first: it stores the BleCB that scan, connect
 * and the connection listener report to. Without it, scan returns false and connect does nothing.
 * A successful connect records connectedDevice and subscribes to notifications whose bytes go to
 * eidJni.onHidRead. It then registers mHidWriteCB and the card callbacks on a new thread and
 * starts eidJni. The library sends bytes out through mHidWriteCB, which blocks until the BLE write
 * answers.
 */
package com.lorvevia.sdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.lorvevia.ble.EsBleManager;
import com.lorvevia.util.HexUtil;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.search.SearchResult;

import java.util.Arrays;

import valrilia.LockHolder;

public class BleSdk {
    public static final EidJni eidJni = EidJni.getInst();
    public static final EsBleManager bleManager = EsBleManager.getInst();
    /**
     * Set only by ConnectStatusListener.onConnectSuccess and cleared by onDisConnected; disConnect
     * and mHidWriteCB read its address, and mHidWriteCB needs it non-null.
     */
    public static BluetoothDevice connectedDevice = null;

    public static BleCB bleCallback;

    /**
     * 初始化
     */
    public static boolean Init(Context context, String sdkInitConfig, BleCB cb){

        // Returns false at the first failing step, before bleCallback is stored, when the manager
        // can't initialise or reports no BLE support.
        if (!bleManager.init(context)){
            return false;
        }
        if (!bleManager.isSupportBle()){
            return false;
        }
        bleCallback = cb;

        // Reads bleCallback when each event arrives rather than capturing cb, and drops the event
        // while it is null.
        bleManager.regStateListener(new EsBleManager.EsStateListener() {
            @Override
            public void onStateChanged(boolean open) {
                if (bleCallback!= null)
                    bleCallback.onStateChanged(open);
            }
        });
        // Sets the mode flag to false before initBle; that call's result is ignored, so Init's
        // result is initBle's alone.
        eidJni.onApduMode(false);
        return eidJni.initBle(sdkInitConfig);
    }
    /**
     * 释放sdk
     */
    public static void Release(){
        // Tears down in this order: library stop, disconnect and release, then the BLE link (only
        // if connectedDevice is set), then the manager.
        eidJni.stop();
        eidJni.disconnect();
        eidJni.release();
        disConnect();
        bleManager.destroy();
    }

    /**
     * 注册日志回调函数
     */
    public static void setLogCB(LogCB cb){
        eidJni.setLogCB(cb);
    }
    /**
     * 判断身份证库是否运行
     */
    public static boolean isStart(){
        // Status values rise from STOP (0) to PAUSE (4), so STARTING (2), RUNNING (3) and PAUSE
        // count as started; lower values do not.
        return eidJni.getStatus() >= Codes.ES_IDCARD_STARTING;
    }
    /**
     * 启动身份证库
     */
    public static boolean Start(){
        return eidJni.start();
    }
    /**
     * 停止身份证库
     */
    public static boolean Stop(){
        return eidJni.stop();
    }

    /**
     * 判断身份证库是否暂停
     */
    public static boolean isPause(){
        return eidJni.getStatus() == Codes.ES_IDCARD_PAUSE;
    }

    /**
     * 暂停识读
     */
    public static boolean Pause(){
        return eidJni.pause();
    }
    /**
     * 恢复识读
     */
    public static boolean Resume(){
        return eidJni.resume();
    }

    /**
     * 重新启动
     */
    public static boolean restart(){
        return eidJni.restart();
    }

    /**
     * 注册APDU回调
     */
    public static void setApduCB(ApduCB cb){
        eidJni.setApduCB(cb);
    }
    /**
     * 发送一条 ISO14443 TypeA T=CL层的指令与末端设备通讯
     */
    public static boolean sendApduA(byte[] cmd){
        return eidJni.sendApduNfcA(cmd);
    }
    /**
     * 发送一条 ISO14443 TypeB T=CL层的指令与末端设备通讯
     */
    public static boolean sendApduB(byte[] cmd){
        return eidJni.sendApduNfcB(cmd);
    }

    /**
     * 指定SDK 运行模式
     */
    public static boolean onApduMode(boolean flag){
        return eidJni.onApduMode(flag);
    }

    /**
     * 重启NFC模块
     */
    public static boolean onRestartNfc(){
        return eidJni.onRestartNfc();
    }

    /**
     * 判断是否支持BLE
     */
    public static boolean  isSupportBle(){
        return bleManager.isSupportBle();
    }

    /**
     * 蓝牙是否开启
     */
    public static boolean isBluetoothOpened(){
        return bleManager.isBluetoothOpened();
    }

    /**
     * 打开蓝牙
     */
    public static void openBluetooth(){
        bleManager.openBluetooth();
    }

    /**
     * 关闭蓝牙
     */
    public static void closeBluetooth(){
        bleManager.closeBluetooth();
    }

    /**
     * 扫描设备
     */
    public static boolean scan(){
        // Returns false without scanning when Init has stored no BleCB, since every event below is
        // forwarded to it.
        if (bleCallback == null){
            return false;
        }
        return bleManager.scan(new EsBleManager.EsBleScanListener() {
            @Override
            public void onScanStarted() {
                bleCallback.onScanStarted();
            }

            @Override
            public void onScanCanceled() {
                bleCallback.onScanCanceled();
            }

            @Override
            public void onScanStop() {
                bleCallback.onScanStop();
            }

            @Override
            public void onDeviceFounded(SearchResult searchResult) {
                // Only the BluetoothDevice from each result reaches BleCB; the rest of the
                // SearchResult is dropped.
                bleCallback.onDeviceFounded(searchResult.device);
            }
        });
    }

    public static boolean scan(EsBleManager.EsBleScanListener listener){
        return bleManager.scan(listener);
    }

    /**
     * 取消扫描
     */
    public static void cancelScan(){
        bleManager.cancelScan();
    }

    /**
     * 返回是否连接设备
     */
    public static boolean isConnected(){
        return bleManager.isConnected();
    }

    /**
     * 连接设备
     */
    public static void connect(BluetoothDevice device, CheckCardCB cb, IdcardStatusCB idcardStatusCB){
        // Does nothing without Init's BleCB; device must be non-null, as its address is read at
        // once.
        if (bleCallback == null){
            return;
        }
        bleManager.connect(device.getAddress(),new ConnectStatusListener(device, cb, idcardStatusCB));
    }

    /**
     * 断开设备连接
     */
    public static void disConnect(){
        // A no-op before any connection succeeds and after onDisConnected has cleared the device.
        if (null != connectedDevice){
            bleManager.disConnectDevice(connectedDevice.getAddress());
        }
    }
    /**
     * Shared by every connection: each notified chunk is handed unchanged to eidJni.onHidRead, the
     * library's inbound path.
     */
    public static final EsBleManager.EsBleIndicateListener indicateListener = new EsBleManager.EsBleIndicateListener() {
        @Override
        public void onIndicateSuccess() {
            Log.d("BleSdk", "onConnectSuccess");
        }

        @Override
        public void onIndicateFailure(int code) {
            Log.e("BleSdk", "onIndicateFailure");
        }

        @Override
        public void onCharacteristicChanged(byte[] data) {
            eidJni.onHidRead(data);
        }
    };

    /**
     * One monitor for all writes; each mHidWriteCB.write call waits on it until its own callback
     * sets its answered flag.
     */
    public static final LockHolder writeLock = new LockHolder();

    /**
     * The library's outbound path: a write that blocks its caller and returns false as soon as any
     * BLE write in the chain reports failure.
     */
    public static final HidWriteCB mHidWriteCB = new HidWriteCB() {
        @Override
        public boolean write(byte[] data) {
            final boolean[] result = new boolean[1];
            // Starts true, so a wait cut short by an interrupt before any callback reports
            // success.
            result[0] = true;
            // Set with the answer, so an answer that comes before the wait below is not lost.
            final boolean[] answered = new boolean[1];
            // Writes go to the same service whose other characteristic is subscribed in
            // onConnectSuccess.
            bleManager.write(connectedDevice.getAddress(), "00001820-0000-1000-8000-00805F9B34FB", "00002A56-0000-1000-8000-00805F9B34FB", data, new EsBleManager.EsBleWriteListener() {
                @Override
                public void onWriteSuccess() {
                    if (data.length != 13) {
                        Log.i("BleSdk", String.format("onWriteSuccess: len=%d", data.length));
                    }
                    result[0] = true;
                    synchronized (writeLock.lock) {
                        answered[0] = true;
                        writeLock.lock.notify();
                    }
                }

                @Override
                public void onWriteFailure(int code) {
                    Log.e("BleSdk", String.format("mEsBleManager.write Fail(%d): len=%d", code, data.length));

                    Log.i("BleSdk", HexUtil.Hex2String(data));
                    result[0] = false;
                    synchronized (writeLock.lock) {
                        answered[0] = true;
                        writeLock.lock.notify();
                    }
                }
            });
            //等待写入回调
            synchronized (writeLock.lock) {
                try {
                    // Blocks the calling thread until a write callback has answered. An interrupt
                    // ends the wait, and the current result is returned.
                    while (!answered[0]) {
                        writeLock.lock.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            //超过128字节时继续写入第128字节之后的数据
            if (data.length > 128 && result[0]){
                // Example: 300 bytes; once the first write succeeds this sends the 172-byte tail
                // from index 128, whose call then sends its own 44-byte tail and returns that
                // write's result.
                return write(Arrays.copyOfRange(data, 128, data.length));
            }
            return result[0];
        }
    };

    public static class ConnectStatusListener implements EsBleManager.EsBleConnectStatusListener {
        public final BluetoothDevice device;
        public final CheckCardCB checkCb;
        public final IdcardStatusCB statusCb;
        public ConnectStatusListener(BluetoothDevice device, CheckCardCB cb, IdcardStatusCB idcardStatusCB){
            this.device = device;
            this.checkCb = cb;
            this.statusCb = idcardStatusCB;
        }
        @Override
        public void onStartConnect() {
            bleCallback.onStartConnect();
        }

        @Override
        public void onConnectFail() {
            bleCallback.onConnectFail();
        }

        @Override
        public void onConnectSuccess(int code, BleGattProfile bleGattProfile, String mac) {

            // Recorded before the worker thread registers mHidWriteCB, so the write path finds an
            // address when the library starts.
            connectedDevice = device;
            bleCallback.onConnectSuccess();

            // Subscribes to the notify characteristic on the write service; incoming bytes then
            // reach eidJni through indicateListener.
            bleManager.notify(mac,"00001820-0000-1000-8000-00805F9B34FB", "00002A57-0000-1000-8000-00805F9B34FB", indicateListener);

            //开启线程启动sdk
            new Thread(new JniStartTask(this)).start();
        }

        @Override
        public void onDisConnected(String mac) {
            // Cleared before the callback so disConnect becomes a no-op, then the library is
            // stopped.
            connectedDevice = null;
            bleCallback.onDisConnected();
            eidJni.stop();
        }
    }
    public static class JniStartTask implements Runnable{
        public final ConnectStatusListener listener;
        public JniStartTask(ConnectStatusListener listener){
            this.listener = listener;
        }
        @Override
        public void run() {
            // All three callbacks are set before start, so the library has its write path and card
            // listeners from the moment it begins.
            eidJni.setHidWriteCB(mHidWriteCB);
            eidJni.setCheckCardCB(listener.checkCb);
            eidJni.setIdcardStatusCB(listener.statusCb);
            eidJni.start();
        }
    }
    /**
     * 指定升级文件所在路径
     */
    public static boolean onUpdateFile(String path) {
        return eidJni.update(path);
    }
    /**
     * 发送升级开始信号
     */
    public static boolean onUpdateBegin() {
        return eidJni.onUpdateBegin();
    }
    /**
     * 发送固件升级数据
     */
    public static boolean onUpdateData(byte[] data, int size) {
        return eidJni.onUpdateData(data, size);
    }
    /**
     * 发送固件升级成功信号
     */

    public static boolean onUpdateSuccess() {
        return eidJni.onUpdateSuccess();
    }
    /**
     * 发送固件升级失败信号
     */
    public static boolean onUpdateError() {
        return eidJni.onUpdateError();
    }
}
