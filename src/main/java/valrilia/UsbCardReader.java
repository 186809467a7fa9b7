/*
 * Finds a USB device by vendor and product id, gets permission for it, and opens a connection
 * through the Android USB manager. A lazily created shared instance keeps the manager and the
 * opened connection in public fields, and connect sets both. When permission is missing, connect
 * asks for it by broadcast and returns false, so callers must call connect again once it is
 * granted.
 */
package valrilia;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class UsbCardReader {
    public UsbManager usbManager;
    public UsbDeviceConnection connection;
    public static UsbCardReader instance;

    public static UsbCardReader getInstance(){
        // 双重检查锁定
        if (instance == null) {
            synchronized (UsbCardReader.class) {
                // The second check inside the class lock stops a thread that passed the outer
                // check from replacing an instance another thread has just created.
                if (instance == null) {
                    instance = new UsbCardReader();
                }
            }
        }
        return instance;

    }

    public boolean connect(Context context, int vendorId, int productId){
        UsbDevice retUsbdDevice = null;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> mDeviceList = usbManager.getDeviceList();

        for (Map.Entry<String, UsbDevice> entry : mDeviceList.entrySet()) {
            UsbDevice usbDevice = entry.getValue();
            Log.i("UsbCardReader", String.format("DeviceList: Path=%s, Name=%s, ProductId=0x%x, VendorId=0x%x",
                    usbDevice.getDeviceName(), usbDevice.getProductName(), usbDevice.getProductId(), usbDevice.getVendorId()));

            // The first device matching both ids wins, and any later match is ignored.
            if (usbDevice.getProductId() == productId && usbDevice.getVendorId() == vendorId) {
                retUsbdDevice = usbDevice;
                break;
            }
        }

        if (retUsbdDevice==null){
            return false;
        }

        // ---------------------------------------------------------------------
        // 处理usb设备连接权限
        // TODO 目前在设备连接弹出连接权限对话框时，用于第一次读卡，连接后的第二次读卡才生效
        if (!usbManager.hasPermission(retUsbdDevice)) {
            Intent intent = new Intent("com.lorvevia.hidusbmanager.USB_PERMISSION");
            // FLAG_CANCEL_CURRENT cancels any earlier matching pending intent before this one is
            // created.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            usbManager.requestPermission(retUsbdDevice, pendingIntent);
            return false;
        }
        // ---------------------------------------------------------------------

        // 获取连接，如果此时没有权限，则无法打开，返回null
        connection = usbManager.openDevice(retUsbdDevice);
        // On failure the connection field stays null, so the caller can see it.
        if (connection == null) {
            Log.e("UsbCardReader", "openDevice 失败");
            return false;
        }

        // 获取接口数量
        if (retUsbdDevice.getInterfaceCount() == 0)
        {
            Log.e("UsbCardReader", "getInterface 失败");
            return false;
        }

        return true;
    }
}
