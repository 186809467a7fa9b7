// One short example of the SDK: what an app does to read an ID card over BLE, run under Robolectric
// (the Android host here) with the card-reader stand-in of stubs/. Run it with
//   mvn -q test -Dtest=ReadCardExample -Dcard=FILE
// where FILE is the card's JSON as EidInfo reads it (card.json beside this file by default).
import android.bluetooth.BluetoothDevice;

import com.lorvevia.sdk.BleCB;
import com.lorvevia.sdk.BleSdk;
import com.lorvevia.sdk.EidInfo;
import com.lorvevia.sdk.Wait;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import standin.CardReader;

@RunWith(RobolectricTestRunner.class)
public class ReadCardExample {
    /**
     * Written by the scan callback and polled by the test thread's waits, as are cardJson and
     * left; the waits drive the main looper so the callbacks get to run.
     */
    BluetoothDevice found;
    String cardJson;
    boolean left;

    @Test
    public void readCard() {
        String file = System.getProperty("card", "example/card.json");
        String json;
        try {
            json = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
            // Only checks that the file holds JSON with an "info" object; a missing file, bad JSON
            // or no "info" lands in the catch, which prints the reason and ends the run before
            // Bluetooth is touched.
            new JSONObject(json).getJSONObject("info");
        } catch (Exception e) {
            System.out.println("Can't read the card in " + file + ": " + e);
            return;
        }
        // The reader advertises at this MAC and answers the SDK, so the scan below can find it and
        // connect can bring the library up over it.
        CardReader reader = new CardReader("SAM-0001", "P1.0", "H1.0").ble("00:11:22:33:44:55", true);

        BleSdk.Init(RuntimeEnvironment.getApplication(), "example", new BleCB() {
            public void onStateChanged(boolean isOpen) { System.out.println("Bluetooth on: " + isOpen); }
            public void onScanStarted() { System.out.println("scan started"); }
            public void onScanCanceled() { System.out.println("scan canceled"); }
            public void onScanStop() { System.out.println("scan stopped"); }
            public void onDeviceFounded(BluetoothDevice device) {
                System.out.println("found " + device.getName() + " " + device.getAddress());
                found = device;
            }
            public void onStartConnect() { System.out.println("connecting"); }
            public void onConnectFail() { System.out.println("connect failed"); }
            public void onConnectSuccess() { System.out.println("connected"); }
            public void onDisConnected() { System.out.println("disconnected"); }
        });
        BleSdk.openBluetooth();
        // The scan reports devices through onDeviceFounded, which keeps the last one found for
        // connect.
        BleSdk.scan();
        Wait.until(() -> found != null);
        BleSdk.connect(found, (type, data) -> {
            System.out.println("card event " + type + ": " + data);
            // Type 2 carries the card's JSON, and any other type leaves the last JSON in place;
            // type 0 comes when the card leaves, so left turns true only on that event.
            cardJson = type == 2 ? data : cardJson;
            left = type == 0;
        }, status -> System.out.println("library status " + status));
        // Waits for the library to run over the link before the card is put, so the card's events
        // go to the listener given to connect.
        Wait.until(BleSdk::isStart);

        reader.putCard('A', new byte[] {0x12, 0x34, 0x56, 0x78}, "example-request", json);
        Wait.until(() -> cardJson != null);
        EidInfo info = new EidInfo(cardJson);
        System.out.println("name: " + info.getName() + ", sex: " + info.getSex() + ", nation: " + info.getNation()
                + ", birth date: " + info.getBirthDate());
        System.out.println("address: " + info.getAddress() + ", id number: " + info.getIdnum());
        System.out.println("issued by: " + info.getSigningOrganization() + ", valid: " + info.getBeginTime() + "-" + info.getEndTime());
        // getImg gives null when the JSON's img is empty, and the photo is then printed as "none".
        System.out.println("photo: " + (info.getImg() == null ? "none" : info.getImg().getWidth() + "x" + info.getImg().getHeight()));
        reader.removeCard();
        Wait.until(() -> left);

        // Teardown runs in the reverse order of setup: drop the link, wait until it is gone, then
        // release the SDK.
        BleSdk.disConnect();
        Wait.until(() -> !BleSdk.isConnected());
        BleSdk.Release();
    }
}
