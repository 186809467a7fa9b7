/*
 * Tests BleSdk end to end against the CardReader under Robolectric: each test brings the SDK up
 * through Init, openBluetooth and connect, moves a card in and out, and checks what reaches three
 * recorders. Ble keeps the BleCB events by name, events keeps the card events as "type:data", and
 * statuses keeps the library's status codes. The SDK holds its state in statics, so the @Before
 * clears them and the @After stops the library and waits for the link to go down before the next
 * test.
 */
package com.lorvevia.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.search.SearchResult;
import com.lorvevia.ble.EsBleManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.CardReader;

@RunWith(RobolectricTestRunner.class)
public class BleSdkTest {
    static final String MAC = "00:11:22:33:44:55";
    final Context context = RuntimeEnvironment.getApplication();
    final CardReader reader = new CardReader("SAM-B", "PB", "HB");
    final Ble ble = new Ble();
    final Wait.Events events = new Wait.Events();
    /**
     * These lists are written from callbacks on other threads while the test thread reads them,
     * hence copy-on-write lists.
     */
    final List<Integer> statuses = new CopyOnWriteArrayList<>();

    /** Records the BleCB events by name. */
    static class Ble implements BleCB {
        final List<String> list = new CopyOnWriteArrayList<>();

        public void onStateChanged(boolean isOpen) { list.add("state " + isOpen); }
        public void onScanStarted() { list.add("scanStarted"); }
        public void onScanCanceled() { list.add("scanCanceled"); }
        public void onScanStop() { list.add("scanStop"); }
        public void onDeviceFounded(BluetoothDevice device) { list.add("found " + device.getAddress()); }
        public void onStartConnect() { list.add("startConnect"); }
        public void onConnectFail() { list.add("connectFail"); }
        public void onConnectSuccess() { list.add("connectSuccess"); }
        public void onDisConnected() { list.add("disConnected"); }
    }

    @Before
    public void newProcess() {
        // The SDK's state is static; a new test is a new process with a new application.
        BleSdk.bleManager.bluetoothClient = null;
        BleSdk.bleCallback = null;
    }

    @After
    public void disconnect() {
        BleSdk.Stop();
        BleSdk.disConnect();
        Wait.until(() -> !BleSdk.isConnected());
    }

    /**
     * With answering false the reader stays silent, so no running status comes and the wait is
     * skipped; the test of a failing connect relies on that.
     */
    void connect(boolean answering) {
        statuses.clear();
        assertTrue(BleSdk.Init(context, "app", ble));
        BleSdk.openBluetooth();
        reader.ble(MAC, answering);
        BleSdk.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC), events, statuses::add);
        if (answering) {
            Wait.until(() -> statuses.contains(Codes.ES_IDCARD_RUNNING));
        }
    }

    @Test
    public void initFollowsTheBluetoothState() {
        assertTrue(BleSdk.Init(context, "app", ble));
        assertTrue(BleSdk.isSupportBle());
        BleSdk.openBluetooth();
        assertTrue(BleSdk.isBluetoothOpened());
        Wait.until(() -> ble.list.contains("state true"));
        BleSdk.closeBluetooth();
        assertFalse(BleSdk.isBluetoothOpened());
        Wait.until(() -> ble.list.contains("state false"));
    }

    @Test
    public void scansForTheReader() {
        // Scan refuses to start before any Init, which the @Before has undone by clearing the
        // callback and the client.
        assertFalse(BleSdk.scan());
        BleSdk.Init(context, "app", ble);
        BleSdk.openBluetooth();
        reader.ble(MAC, true);
        assertTrue(BleSdk.scan());
        Wait.until(() -> ble.list.contains("scanStop"));
        // Index 0 holds "state true" from openBluetooth, so the scan's three events sit at 1 to 3
        // in the order started, found, stop; stop here comes from the scan's time running out, not
        // from a cancel.
        assertEquals(Arrays.asList("scanStarted", "found " + MAC, "scanStop"), ble.list.subList(1, 4));
        assertTrue(BleSdk.scan());
        BleSdk.cancelScan();
        Wait.until(() -> ble.list.contains("scanCanceled"));

        List<String> own = new CopyOnWriteArrayList<>();
        // A listener given to scan gets the raw SearchResult, and its events are checked apart
        // from the BleCB list.
        assertTrue(BleSdk.scan(new EsBleManager.EsBleScanListener() {
            public void onScanStarted() { own.add("started"); }
            public void onScanCanceled() { own.add("canceled"); }
            public void onScanStop() { own.add("stop"); }
            public void onDeviceFounded(SearchResult result) { own.add(result.device.getAddress()); }
        }));
        Wait.until(() -> own.contains("stop"));
        assertEquals(Arrays.asList("started", MAC, "stop"), own);
    }

    @Test
    public void connectsAndReadsACard() throws Exception {
        connect(true);
        // Connecting straight to a known device gives no scan events, only the Bluetooth state,
        // the connect start and its success.
        assertEquals(Arrays.asList("state true", "startConnect", "connectSuccess"), ble.list);
        assertTrue(BleSdk.isConnected());
        String json = new String(Files.readAllBytes(new File("example/card.json").toPath()));
        reader.putCard('A', new byte[] {0x0A, 0x0B}, "req-ble", json);
        reader.removeCard();
        Wait.until(() -> events.has("0:null"));
        // The card's events come in a fixed order: 1 with the card type, 4 with the UID as hex
        // (0x0A, 0x0B give "0A0B"), 3 with the request id, 2 with the JSON, and 0 with no data
        // when the card leaves.
        assertEquals(Arrays.asList("1:A", "4:0A0B", "3:req-ble", "2:" + json, "0:null"), events.list);
        // substring(2) drops the "2:" prefix that Events adds.
        EidInfo info = new EidInfo(events.list.get(3).substring(2));
        assertEquals("张三", info.getName());
        assertEquals(102, info.getImg().getWidth());
    }

    @Test
    public void disconnectsAndReleases() {
        connect(true);
        BleSdk.disConnect();
        Wait.until(() -> ble.list.contains("disConnected"));
        assertFalse(BleSdk.isConnected());
        assertFalse(BleSdk.isStart());

        // A second connect after disConnect must work again, this time ended by Release, which
        // stops the library before the link goes down.
        connect(true);
        BleSdk.Release();
        assertFalse(BleSdk.isStart());
        Wait.until(() -> !BleSdk.isConnected());

        // The manager outlives Release: after a new Init it follows the state and the link again.
        ble.list.clear();
        connect(true);
        BleSdk.disConnect();
        Wait.until(() -> ble.list.contains("disConnected"));
        BleSdk.closeBluetooth();
        Wait.until(() -> ble.list.contains("state false"));
    }

    @Test
    public void answersThatComeAtOnceOrWithAnyFailureCodeAreHeard() {
        // This client answers inside the write and notify calls, before they return, and notify
        // fails with -7 rather than -1; the test checks that such answers are still heard and that
        // the failure code reaches onIndicateFailure unchanged.
        BleSdk.bleManager.bluetoothClient = new BluetoothClient(context) {
            @Override
            public void write(String mac, UUID service, UUID character, byte[] value, BleWriteResponse response) {
                response.onResponse(0);
            }

            @Override
            public void notify(String mac, UUID service, UUID character, BleNotifyResponse response) {
                response.onResponse(-7);
            }
        };
        // Setting the device directly gives the write a target without connecting; it is cleared
        // at the end so the static doesn't carry into the next test.
        BleSdk.connectedDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        assertTrue(Wait.offMain(() -> BleSdk.mHidWriteCB.write(new byte[] {1})));
        List<Integer> failures = new CopyOnWriteArrayList<>();
        BleSdk.bleManager.notify(MAC, CardReader.SERVICE.toString(), CardReader.NOTIFY.toString(), new EsBleManager.EsBleIndicateListener() {
            public void onIndicateSuccess() {}
            public void onIndicateFailure(int code) { failures.add(code); }
            public void onCharacteristicChanged(byte[] bytes) {}
        });
        assertEquals(Arrays.asList(-7), failures);
        BleSdk.connectedDevice = null;
    }

    @Test
    public void aReaderThatDoesNotAnswerFailsTheConnect() {
        connect(false);
        Wait.until(() -> ble.list.contains("connectFail"));
        assertFalse(BleSdk.isConnected());
    }

    @Test
    public void controlsTheLibraryOverBle() {
        connect(true);
        assertTrue(BleSdk.isStart());
        assertTrue(BleSdk.Pause());
        assertTrue(BleSdk.isPause());
        assertTrue(BleSdk.Resume());
        assertFalse(BleSdk.isPause());
        statuses.clear();
        assertTrue(BleSdk.restart());
        assertEquals(Arrays.asList(Codes.ES_IDCARD_STOPPING, Codes.ES_IDCARD_STOP, Codes.ES_IDCARD_STARTING, Codes.ES_IDCARD_RUNNING), statuses);
        assertTrue(BleSdk.Stop());
        assertFalse(BleSdk.isStart());
        assertTrue(BleSdk.Start());
        assertTrue(BleSdk.isStart());
    }

    @Test
    public void sendsApdusOverBle() {
        List<byte[]> answers = new CopyOnWriteArrayList<>();
        BleSdk.setApduCB((type, sw1, sw2, data) -> answers.add(data));
        connect(true);
        reader.putCard('B', new byte[] {1}, "req", "{}");
        // 300 bytes is far more than one ATT write carries at the default MTU (23 − 3 = 20 bytes),
        // and the last byte is set so a lost tail would show in the echoed answer.
        byte[] apdu = new byte[300];
        apdu[299] = 0x7F;
        // APDU mode is turned on first, since only then does the reader echo APDUs with data, as
        // EidSdk2Test shows.
        assertTrue(Wait.offMain(() -> BleSdk.onApduMode(true)));
        assertTrue(Wait.offMain(() -> BleSdk.sendApduA(apdu)));
        assertTrue(Wait.offMain(() -> BleSdk.sendApduB(new byte[] {0x00, (byte) 0xB0})));
        Wait.until(() -> answers.size() == 2);
        assertArrayEquals(apdu, answers.get(0));
        assertArrayEquals(new byte[] {0x00, (byte) 0xB0}, answers.get(1));
        assertTrue(Wait.offMain(BleSdk::onRestartNfc));
        // onRestartNfc makes the reader send the card's four events again, so the list doubles to
        // eight with both halves equal.
        Wait.until(() -> events.list.size() == 8);
        assertEquals(events.list.subList(0, 4), events.list.subList(4, 8));
    }

    @Test
    public void updatesFirmwareOverBle() throws Exception {
        byte[] file = new byte[1000];
        String path = Wait.firmwareFile(file).getPath();
        connect(true);
        assertTrue(Wait.offMain(() -> BleSdk.onUpdateFile(path)));
        // The reader holds exactly the file's bytes once onUpdateFile returns true.
        assertArrayEquals(file, reader.firmware());
    }
}
