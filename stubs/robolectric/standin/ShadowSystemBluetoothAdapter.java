// Stand-in for the part of Android's Bluetooth service that Robolectric leaves out: switching the
// adapter on or off broadcasts BluetoothAdapter.ACTION_STATE_CHANGED, as the system does.
package standin;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@Implements(BluetoothAdapter.class)
public class ShadowSystemBluetoothAdapter extends ShadowBluetoothAdapter {
    @Implementation
    protected boolean enable() {
        super.enable();
        return broadcast(BluetoothAdapter.STATE_ON);
    }

    @Implementation
    protected boolean disable() {
        super.disable();
        return broadcast(BluetoothAdapter.STATE_OFF);
    }

    /**
     * Always returns true, and skips Android's intermediate TURNING_ON/TURNING_OFF broadcasts and
     * EXTRA_PREVIOUS_STATE.
     */
    static boolean broadcast(int state) {
        Intent intent = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        return true;
    }
}
