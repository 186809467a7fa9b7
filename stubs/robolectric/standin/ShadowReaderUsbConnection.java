// Part of the card-reader stand-in: Robolectric gives every UsbDeviceConnection the descriptor 0, which
// EidJni.openUsbHid treats as failure. This shadow gives the card reader's connection a non-zero
// descriptor that the native-library stand-in maps back to the reader.
package standin;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class ShadowReaderUsbConnection extends ShadowUsbDeviceConnection {
    @RealObject
    UsbDeviceConnection connection;

    /**
     * Returns CardReader's value, not the open file descriptor that Android's connection returns.
     */
    @Implementation
    protected int getFileDescriptor() {
        UsbDevice device = ReflectionHelpers.getField(connection, "mDevice");
        return CardReader.descriptorOf(device);
    }
}
